/*
 * Keeps an ordered list of route points and shows it in a list view through the nested adapter.
 * The list constructor copies its argument and turns null into an empty list, so later changes to
 * the caller's list do not reach this object. getRouteWithOutNullCoords builds a new RoutePoints
 * holding only points whose coordinates are both nonzero, and it shares the point objects rather
 * than copying them. The adapter reads size and get on every call, so points added after the
 * adapter is built appear on the next refresh.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class RoutePoints implements Serializable{
    private ArrayList<RoutePoint> route;

    public RoutePoints(){
        route = new ArrayList<RoutePoint>();
    }

    public RoutePoints(ArrayList<RoutePoint> route){
        this.route = (route == null) ? new ArrayList<RoutePoint>() : new ArrayList<RoutePoint>(route);
    }

    public void add(RoutePoint routePoint){
        route.add(routePoint);
    }

    public RoutePoint get(int index){
        return route.get(index);
    }

    public boolean isEmpty(){
        return route == null || route.isEmpty();
    }

    public int size(){
        return route == null ? 0 : route.size();
    }

    public RoutePoints getRouteWithOutNullCoords(){
        RoutePoints result = new RoutePoints();

        for (RoutePoint  point : route){
            if (!point.isEmptyCoords()){
                result.add(point);
            }
        }

        return result;
    }

    public static class GetRoutePointsAdapter extends BaseAdapter{
        private RoutePoints route = null;
        private Activity activity = null;

        public GetRoutePointsAdapter(Activity activity, RoutePoints route){
            super();
            this.route = route;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return route != null ? route.size() : 0;
        }

        @Override
        public RoutePoint getItem(int i) {
            // An index out of range gives null instead of throwing, and getView then leaves that
            // row unfilled.
            return (i > -1) && (i < route.size()) ? route.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            View row = view;

            // A recycled row is reused as given; a new row is inflated only when none is passed
            // in.
            if (row == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(R.layout.simple_list_1row, null);
            }

            RoutePoint routePoint = getItem(index);
            if (routePoint != null) {

                int iconId = R.drawable.arrow_p;

                // The first point gets the start arrow, the last gets the finish arrow, and all
                // others get the middle arrow. With a single point, index 0 is checked first, so
                // it shows the start arrow.
                if (index == 0)
                    iconId = R.drawable.arrow_s;
                else if (index == route.size() - 1) iconId = R.drawable.arrow_f;

                TextView text = (TextView) row.findViewById(R.id.text);

                ImageView icon = (ImageView) row.findViewById(R.id.icon);

                text.setText(routePoint.name);

                // The drawable is loaded through the main activity held by Core, not through the
                // adapter's own activity.
                icon.setImageDrawable(Core.getMainActivity().getResources().getDrawable(iconId));
                icon.setVisibility(View.VISIBLE);
            }
            return row;
        }
    }

}
