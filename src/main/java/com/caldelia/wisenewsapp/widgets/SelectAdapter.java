/*
 * Extends the text rows by setting each row's R.id.image to the tick drawable where the position
 * equals index, and to resource 0 elsewhere.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldelia.wisenewsapp.R;

import java.util.List;

/**
 * Text rows with a tick on the selected index; -1 ticks none.
 */
public class SelectAdapter extends ListAdapter {
    private int index;

    public SelectAdapter(Context context, List<String> text, int index) {
        super(context, text);
        this.index = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(position == index ? R.drawable.tick : 0);
        return view;
    }
}
