/*
 * Lists date-range options from two resource arrays paired by index: labels are displayed and ids
 * are returned by getItem. The selected id starts as the current filter's time sign and turns its
 * matching row blue with an active circle. setSelectedId only updates the field and returns the
 * adapter for chaining, so the list needs a refresh to redraw.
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

public class SNSLiteFilterDateAdapter extends ArrayAdapter<String> {

    private final Caldelia caldelia;
    private final LayoutInflater layoutInflater;
    private final String[] dateLabel;
    private final String[] dateId;
    private String selectedId;

    public SNSLiteFilterDateAdapter(Caldelia caldelia, int resource) {
        super(caldelia, resource);
        this.caldelia = caldelia;
        this.layoutInflater = (LayoutInflater) caldelia.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dateLabel = caldelia.getResources().getStringArray(R.array.snsLite_dateLabel);

        // The row count comes from the id array and each row reads the label at the same index, so
        // the label array must be at least as long.
        this.dateId = caldelia.getResources().getStringArray(R.array.snsLite_dateId);
        this.selectedId = this.caldelia.getCurrentSNSLiteFilter().getCurrentTimeSign();
    }

    private class ViewHolderFilter {
        private TextView name;
        private ImageView imageView;
    }

    @Override
    public String getItem(int position) {
        return this.dateId[position];
    }

    @Override
    public int getCount() {
        return this.dateId.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderFilter viewHolder = new ViewHolderFilter();
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.filters_date_listview_item, parent, false);
        }
        viewHolder.name = convertView.findViewById(R.id.name);
        viewHolder.imageView = convertView.findViewById(R.id.image);
        viewHolder.name.setText(this.dateLabel[position]);
        // Both the text color and the circle depend on an exact string match between the row's id
        // and the selected id.
        viewHolder.name.setTextColor((this.selectedId.equals(dateId[position])) ?
                getContext().getResources().getColor(R.color.light_blue) :
                getContext().getResources().getColor(R.color.black)
        );
        viewHolder.imageView.setImageResource((this.selectedId.equals(dateId[position])) ?
                R.drawable.filters_circle_active :
                R.drawable.filters_circle_inactive
        );
        convertView.setTag(viewHolder);
        return convertView;
    }

    public String getSelectedId() {
        return selectedId;
    }

    /**
     * Returns this adapter so the call can be chained, for example with notifyDataSetChanged.
     */
    public SNSLiteFilterDateAdapter setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        return this;
    }
}
