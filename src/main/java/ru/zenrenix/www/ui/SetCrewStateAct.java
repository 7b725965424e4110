/*
 * Lists the crew states that can be set and sends the tapped state's id to the server, then
 * closes. The list is fetched once in onCreate, and the adapter and the click listener both read
 * that same list. update refreshes the rows and switches the "no states" message on or off.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CrewState;

public class SetCrewStateAct extends CommonAct {

    private ArrayList<CrewState> list;
    /**
     * This is the activity itself, kept so the inner adapter can use its layout inflater.
     */
    private Activity context;
    private ListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.simple_list);
        ((TextView) findViewById(R.id.tv_caption)).setText(R.string.s_instal_state);

        list = CrewStates.getAvailableCrewStates();

        ListView listView = (ListView) findViewById(R.id.linearLayout);
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new ListOnItemClickListener());

        update();
    }

    /**
     * This only redraws from the list fetched in onCreate and does not fetch states again; an
     * empty list shows the not-available message instead of rows.
     */
    public void update() {
        listAdapter.notifyDataSetChanged();
        TextView tv = (TextView) findViewById(R.id.tv_no_data);
        if (list.size() == 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.not_state);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    private class ListAdapter extends BaseAdapter {

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a new row is inflated only when the ListView passes no
            // row to reuse.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(R.layout.simple_list_1row, null);
            }

            TextView text = (TextView) row.findViewById(R.id.text);
            // This guards against a position past the end of the list, for example if the list
            // shrank before notifyDataSetChanged; such a row shows "-".
            if (position < list.size()) {
                text.setText(list.get(position).name);
            } else {
                text.setText("-");
            }
            return row;
        }
    }

    private class ListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap outside the list's range is ignored, so nothing is sent and the screen stays
            // open.
            if (position < list.size()) {
                Network.getInstance().sendSetCrewState(list.get(position).id);
                finish();
            }
        }
    }

    public static boolean show(Context context) {
        boolean ok = true;
        try {
            Intent myIntent = new Intent(context, SetCrewStateAct.class);
            // REORDER_TO_FRONT brings a running instance of this screen forward instead of
            // stacking a second one.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            ok = false;
        }
        return ok;
    }
}
