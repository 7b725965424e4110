/*
 * Base for list screens whose items are tagged with an Enums.CollectionType. System collections
 * get neither a settings nor a delete button, and each row shows the item's name and description,
 * with a green background when highlighted.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;

public abstract class CollectionListAct extends CommonListAct
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected boolean isSettingsBtnVisibility(final int position)
	{
		final TMDriverClasses.ListItem listItem = (TMDriverClasses.ListItem)getListItem(position);

		// Both the superclass and a non-system tag must allow the button; the cast assumes every
		// item's tag is a CollectionType.
		return (super.isSettingsBtnVisibility(position) && listItem != null &&
				!((Enums.CollectionType)listItem.tag).isSystem());
	}
	
	@Override
	protected boolean isDeleteBtnVisibility(final int position)
	{
		final TMDriverClasses.ListItem listItem = (TMDriverClasses.ListItem)getListItem(position);

		return (super.isDeleteBtnVisibility(position) && listItem != null &&
				!((Enums.CollectionType)listItem.tag).isSystem());
	}
	
	@Override
	protected void configureView(final int position, final View row)
	{
		final TMDriverClasses.ListItem listItem = (TMDriverClasses.ListItem)getListItem(position);
		
        if(listItem != null)
        {
        	final TextView text = (TextView)row.findViewById(R.id.tv_text);
        	text.setText(listItem.name);
        	
        	final TextView info = (TextView)row.findViewById(R.id.tv_info);
        	info.setText(listItem.description);

    		row.setBackgroundResource(listItem.highlighted ? R.drawable.sel_row_green : R.drawable.sel_row);
        }
        else
        {
        	// When no item exists at this position, update is called instead of filling the row.
        	update();
        }
	}
}
