/*
 * Feeds a spinner from a map of series key to chart data, where each position stands for the key
 * at that index in the map's insertion order. getView and getDropDownView draw a row the same way:
 * a circle tinted from the app palette, cycled by position, and a label. The label is found by
 * matching the key in the paired media id and label arrays, then in the sentiment arrays, where
 * the sentiment color replaces the palette color; any other key shows as raw text. Only the keys
 * are read, never the chart data lists.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.SNSChartData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class SNSLiteChartSpinnerAdapter extends ArrayAdapter<LinkedHashMap<String, ArrayList<SNSChartData>>> {

    private Caldelia                                      caldelia;
    private final LayoutInflater                        layoutInflater;
    private LinkedHashMap<String, ArrayList<SNSChartData>>  wholeDataSet;
    private ArrayList<String>                           mediaId;
    private ArrayList<String>                           mediaLabel;
    private ArrayList<String>                           sentimentId;
    private ArrayList<String>                           sentimentLabel;

    public SNSLiteChartSpinnerAdapter(Caldelia caldelia, int resource, LinkedHashMap<String, ArrayList<SNSChartData>> wholeDataSet) {
        super(caldelia, resource);
        this.caldelia = caldelia;
        this.layoutInflater = (LayoutInflater) caldelia.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.wholeDataSet = wholeDataSet;

        // Ids and labels are paired by index, so each id array and its label array must share
        // order and length.
        this.mediaId = new ArrayList<>(Arrays.asList(this.caldelia.getResources().getStringArray(R.array.snsLite_mediaTypeId)));
        this.mediaLabel = new ArrayList<>(Arrays.asList(this.caldelia.getResources().getStringArray(R.array.snsLite_mediaTypeLabel)));
        this.sentimentId = new ArrayList<>(Arrays.asList(this.caldelia.getResources().getStringArray(R.array.snsLite_sentimentId)));
        this.sentimentLabel = new ArrayList<>(Arrays.asList(this.caldelia.getResources().getStringArray(R.array.snsLite_sentimentLabel)));

    }

    private class ViewHolder {
        private ImageView circle;
        private TextView text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.spinner_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.circle = convertView.findViewById(R.id.circle);
            viewHolder.text = convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set icon color and text based on the position of spinner
        viewHolder.circle.setColorFilter(this.caldelia.getColorArray()[position % this.caldelia.getColorArray().length]);
        String key = new ArrayList<String>(this.wholeDataSet.keySet()).get(position);
        if (this.mediaId.contains(key)) {
            viewHolder.text.setText(this.mediaLabel.get(this.mediaId.indexOf(key)));
        } else if (this.sentimentId.contains(key)) {
            viewHolder.text.setText(this.sentimentLabel.get(this.sentimentId.indexOf(key)));
            // A sentiment key overrides the position color with that sentiment's own color.
            viewHolder.circle.setColorFilter(this.caldelia.getSentimentColorArray().get(key));
        } else {
            viewHolder.text.setText(key);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down row looks its views up on every call instead of caching a holder in the
        // tag.
        final ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.spinner_item, parent, false);
        }
        viewHolder.circle = convertView.findViewById(R.id.circle);
        viewHolder.text = convertView.findViewById(R.id.text);
        viewHolder.circle.setColorFilter(this.caldelia.getColorArray()[position % this.caldelia.getColorArray().length]);
        String key = new ArrayList<String>(this.wholeDataSet.keySet()).get(position);
        if (this.mediaId.contains(key)) {
            viewHolder.text.setText(this.mediaLabel.get(this.mediaId.indexOf(key)));
        } else if (this.sentimentId.contains(key)) {
            viewHolder.text.setText(this.sentimentLabel.get(this.sentimentId.indexOf(key)));
            viewHolder.circle.setColorFilter(this.caldelia.getSentimentColorArray().get(key));
        } else {
            viewHolder.text.setText(key);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null map counts as empty, so the spinner shows no rows.
        return this.wholeDataSet != null ? this.wholeDataSet.keySet().size() : 0;
    }
}
