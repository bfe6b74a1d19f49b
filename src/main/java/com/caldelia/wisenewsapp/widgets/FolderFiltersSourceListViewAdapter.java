/*
 * Shows a list of Source items, each row giving the source's "name" information entry in light
 * blue and a tick or an empty circle depending on whether it is checked. A recycled row is reused
 * and its text, colour and image are set again on every call.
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
import com.caldelia.wisenewsapp.classes.Source;

import java.util.List;

public class FolderFiltersSourceListViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<Source> list;

    public FolderFiltersSourceListViewAdapter(Context context, List<Source> list) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The holder is rebuilt on each call and only stored as the tag afterwards, so the lookups
        // run every time.
        ViewHolderFilter viewHolder = new ViewHolderFilter();

        if (view == null) {
            view = layoutInflater.inflate(R.layout.filters_region_media_listview_item, viewGroup, false);
        }

        viewHolder.name = (TextView) view.findViewById(R.id.name);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.image);

        viewHolder.name.setText(list.get(position).getInformation().get("name"));
        viewHolder.name.setTextColor(context.getResources().getColor(R.color.light_blue));
        // The image is chosen again for every call so a recycled row never keeps the previous
        // source's tick.
        viewHolder.imageView.setImageResource(list.get(position).getIsChecked() ? R.drawable.filters_tick_active : R.drawable.filters_circle_inactive);

        view.setTag(viewHolder);

        return view;
    }

    private class ViewHolderFilter {
        private TextView name;
        private ImageView imageView;
    }
}
