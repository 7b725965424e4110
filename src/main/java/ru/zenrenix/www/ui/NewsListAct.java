/*
 * Lists news items through the CommonListAct hooks and reads each item straight from the News
 * store by position, with no local copy. A tap passes the position to News.showNews. The activity
 * registers with News on resume and unregisters only when it is finishing.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.utils.Utils;

public class NewsListAct extends CommonListAct
{
	//***********************************************************************
	@Override
	protected Object getListItem(int position)
	{
		// Reads live from News on each call, so the count and the items always match the store's
		// current contents.
		return News.getNews(position);
	}

	//***********************************************************************
	@Override
	protected int getListCount()
	{
		return News.getNewsListSize();
	}

	@Override
	protected int getTextNotDataResource()
	{
		return R.string.s_not_news;
	}

	//***********************************************************************
	@Override
	protected int getCaptionResource()
	{
		return R.string.news;
	}

	@Override
	protected int getRowLayoutResource()
	{
		return R.layout.simple_list_row;
	}

	//***********************************************************************
	protected void onClickItem(int position)
	{
		News.showNews(position);
	}

	//***********************************************************************
	@Override
	protected void configureView(int position, View row)
	{
		NewsItem item = (NewsItem)getListItem(position);

		TextView textView = (TextView)row.findViewById(R.id.tv_text);
		// A null item shows "-" and returns early, leaving the other row fields as they were.
		textView.setText(item!=null ? item.header : "-");

		if(item!=null)
		{
			textView = (TextView)row.findViewById(R.id.tv_info);
			// Unread items hide the body and time lines and get the blue selector. Read items show
			// both lines.
			setViewVisibility(textView, !item.isNew);
			textView.setText(item.body);

			textView = (TextView)row.findViewById(R.id.tv_time);
			setViewVisibility(textView, !item.isNew);
			// changeTimeSec is in seconds and is formatted to text by Utils.dateTime2Text.
			textView.setText(Utils.dateTime2Text(item.changeTimeSec));

			row.setBackgroundResource(item.isNew ? R.drawable.sel_row_blue : R.drawable.sel_row);
		}
	}

	//***********************************************************************
	protected void onResume()
	{
		super.onResume();
		// Registers on every resume so News has the visible list.
		News.setNewsListActivity(this);
	}

	//***********************************************************************
	protected void onPause()
	{
		super.onPause();

		if(isFinishing())
		{
			// Clears the registration only when finishing. A plain pause keeps this instance
			// registered.
			News.setNewsListActivity(null);
		}
	}

	//***********************************************************************
	public static boolean show(Context context)
	{
		boolean started = false;
		Intent intent;

		try
		{
			intent = new Intent(context, NewsListAct.class);
			// REORDER_TO_FRONT reuses an existing list instance instead of creating a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			started = true;
		}
		catch (ActivityNotFoundException e)
		{
		}

		// Returns false when the activity cannot be resolved.
		return started;
	}
}
