/*
 * Serves the caller's string list as rows of R.layout.listview_item. It reuses a recycled row when
 * ListView offers one and always sets that row's R.id.text, so old text never shows.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;

import java.util.List;

/**
 * Plain text rows for the option lists of the pop-ups.
 */
public class ListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * The caller's list itself is kept, so changes to it appear after notifyDataSetChanged.
     */
    private List<String> textString;

    public ListAdapter(Context context, List<String> text) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.textString = text;
    }

    @Override
    public int getCount() {
        return textString.size();
    }

    @Override
    public Object getItem(int position) {
        return textString.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so click listeners cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The parent supplies the layout params, and false leaves adding the row to ListView.
            convertView = layoutInflater.inflate(R.layout.listview_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(textString.get(position));
        return convertView;
    }
}
