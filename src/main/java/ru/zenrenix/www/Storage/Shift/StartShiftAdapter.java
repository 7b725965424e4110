package ru.zenrenix.www.Storage.Shift;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * Supplies rows to the shift picker dialog. Items tagged with a Shift inflate row_shift, showing
 * the status label, colour and icon plus the picker text. Items with no tag inflate a grey,
 * disabled caption row. A fresh row is inflated on every call, and the recycled view passed in is
 * not reused.
 */
class StartShiftAdapter extends BaseAdapter {
    private ArrayList<TMDriverClasses.ListItem> items = null;
    private Activity activity = null;

    StartShiftAdapter(Activity activity, ArrayList<TMDriverClasses.ListItem> items) {
        this.items = items;
        this.activity = activity; 
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TMDriverClasses.ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the picker works with positions into the same items list.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TMDriverClasses.ListItem item = getItem(position);

        // If the item is null, the passed-in view is returned unchanged.
        if (item != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            if (item.tag != null) {
	            view = inflater.inflate(R.layout.row_shift, null);
	            
	            Shift shift = (Shift) item.tag;
	            TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
	            tvStatus.setText(shift.getStatusForStart(activity));
	            tvStatus.setTextColor(shift.getStatusColor(activity));
	            // The icon goes on the left of the status text, since the arguments run left, top,
	            // right, bottom.
	            tvStatus.setCompoundDrawablesWithIntrinsicBounds(shift.getStatusDrawableId(), 0, 0, 0);
	            TextView tvText = (TextView) view.findViewById(R.id.tv_text);
	            tvText.setText(shift.getTextForStart(activity));
            } else {
                view = inflater.inflate(R.layout.row_caption, null);
                TextView tvText = (TextView) view.findViewById(R.id.tv_text);
                view.setBackgroundResource(R.drawable.sel_row_gray);
                tvText.setText(item.name);
                // Disabled so the caption cannot be picked like a shift row.
                view.setEnabled(false);
            }
        }

        return view;
    }
}
