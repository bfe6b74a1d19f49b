/*
 * Lists a dashboard chart's series names for a spinner, skipping any series whose data list is
 * empty, so spinner position n is the nth non-empty series counted from 0. The constructor fills
 * the name list once. getView and getDropDownView bind rows the same way: each inflates the same
 * item layout and colors its circle with the application's color array at position modulo its
 * length.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.DashboardChartData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Spinner adapter listing the names of the non-empty chart series, each with a colored circle.
 */

public class ChartSpinnerAdapter extends BaseAdapter {
    private DashboardChartData chartData;
    /**
     * Series names in chart order, non-empty series only; fixed after construction.
     */
    private List<String> list = new ArrayList<>();

    private Context context;
    private Caldelia caldelia;
    private LayoutInflater layoutInflater;

    public ChartSpinnerAdapter(Context context, DashboardChartData chartData) {
        super();
        // The application object must be Caldelia, which supplies the color array.
        caldelia = (Caldelia) context.getApplicationContext();
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chartData = chartData;
        // Every entry must hold a "data" list, because isEmpty is called on it; the name is taken
        // from "seriesname".
        for(int i=0;i<chartData.getChartData().size();i++){
            if (!((List<Map<String, Object>>) chartData.getChartData().get(i).get("data")).isEmpty()) {
               list.add((String) chartData.getChartData().get(i).get("seriesname"));
            }

        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is rebuilt on every call and never stored as a tag, so both views are looked
        // up each time, whether the view is new or recycled.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = layoutInflater.inflate(
                    R.layout.spinner_item, parent, false);
        }

        viewHolder.circle = (ImageView) convertView
                .findViewById(R.id.circle);
        viewHolder.text = (TextView) convertView
                .findViewById(R.id.text);
        // The color index wraps: with five colors, position 6 takes color 1.
        viewHolder.circle.setColorFilter(caldelia.getColorArray()[position
                % caldelia.getColorArray().length]);
        viewHolder.text.setText(list.get(position));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // Same binding as getView, so the closed spinner and its dropdown show matching rows.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = layoutInflater.inflate(
                    R.layout.spinner_item, parent, false);
        }

        viewHolder.circle = (ImageView) convertView
                .findViewById(R.id.circle);
        viewHolder.text = (TextView) convertView
                .findViewById(R.id.text);
        viewHolder.circle.setColorFilter(caldelia.getColorArray()[position
                % caldelia.getColorArray().length]);
        viewHolder.text.setText(list.get(position));
        return convertView;
    }

    private class ViewHolder {

        private ImageView circle;
        private TextView text;
    }
}
