/*
 * Binds a list of DateRangPeriod entries to list rows, one row per entry in list order. The list
 * is kept without copying, and getCount and getView read it on every call. For each row, getView
 * reuses the recycled view or inflates a new one. It writes the entry's label from its information
 * map under the key that utilities.getValue() returns. Checked entries get light blue text and an
 * active circle, unchecked ones black text and an inactive circle.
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
import com.caldelia.wisenewsapp.classes.DateRangPeriod;

import java.util.List;

/**
 * List view adapter - date.
 */
public class FolderFiltersDateListViewAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;
  private List<DateRangPeriod> list;
  private Context context;
  private Utilities utilities;

  /**
   * Create List view adapter Filter
   */
  public FolderFiltersDateListViewAdapter(Context appContext, List<DateRangPeriod> list) {
    utilities = new Utilities(appContext);
    context = appContext;
    layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }

  @Override
  public View getView(final int position, View listItemView, final ViewGroup parent) {
    ViewHolderFilter viewHolder = new ViewHolderFilter();

    if (listItemView == null) {
      listItemView = layoutInflater.inflate(R.layout.filters_date_listview_item, parent, false);
    }

    DateRangPeriod data = list.get(position);

    viewHolder.name = (TextView) listItemView.findViewById(R.id.name);
    viewHolder.imageView = (ImageView) listItemView.findViewById(R.id.image);

    viewHolder.name.setText(data.getInformation().get(utilities.getValue()));
    // Each ternary sets a value in both cases, so a recycled row never keeps the colour or icon of
    // the entry it showed before.
    viewHolder.name.setTextColor(data.getIsChecked() ? context.getResources().getColor(R.color.light_blue) : context.getResources().getColor(R.color.black));
    viewHolder.imageView.setImageResource(data.getIsChecked() ? R.drawable.filters_circle_active : R.drawable.filters_circle_inactive);

    listItemView.setTag(viewHolder);

    return listItemView;
  }

  /**
   * View holder.
   */
  private class ViewHolderFilter {

    private TextView name;
    private ImageView imageView;
  }
}
