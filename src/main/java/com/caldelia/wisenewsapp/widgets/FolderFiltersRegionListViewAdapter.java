/*
 * Shows a region tree one level at a time: row 0 stands for the root region under the "all"
 * string, and each further row is one direct child. For the row's region, getView works out
 * whether all, some or none of its descendants are checked, using the shared state field and the
 * recursive getState. It then draws a tick or circle to match and writes the result back to that
 * region's checked flag, so rendering a row changes the model. The arrow shows only on child rows
 * that have children of their own.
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
import com.caldelia.wisenewsapp.classes.Region;

/**
 * List view adapter - region.
 */
public class FolderFiltersRegionListViewAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;
  private Region regions;
  private Context context;
  private Utilities utilities;

  /**
   * The enum State.
   */
  private enum State {
    ALL, HAS, EMPTY
  }

  /**
   * Shared by getView and getState; getView sets it afresh for every row before getState can only
   * lower ALL or EMPTY to HAS.
   */
  private State state;

  /**
   * Create List view adapter Filter - Region.
   */
  public FolderFiltersRegionListViewAdapter(Context appContext, Region regions) {
    utilities = new Utilities(appContext);
    context = appContext;
    layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    this.regions = regions;
  }

  @Override
  public int getCount() {
    // One extra row for the root at position 0, so the children sit at position - 1.
    return regions.getChildRegion().size() + 1;
  }

  @Override
  public Region getItem(int position) {
    return position == 0 ? regions : regions.getChildRegion().get(position - 1);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View listItemView, final ViewGroup parent) {
    ViewHolderFilter viewHolder = new ViewHolderFilter();

    if (listItemView == null) {
      listItemView = layoutInflater.inflate(R.layout.filters_region_media_listview_item, parent, false);
    }

    Region data = regions;

    if (position != 0) {
      data = data.getChildRegion().get(position - 1);
    }

    if (data.getChildRegion().isEmpty()) {
      if (data.getIsChecked()) {
        state = State.ALL;
      } else {
        state = State.EMPTY;
      }
    } else {
      // The first child sets ALL or EMPTY, and later children only turn either into HAS; getState
      // then applies the same rule to every deeper descendant. For example, children flagged
      // [true, false, true] give ALL, then HAS at the second, and HAS stays.
      for (int i = 0; i < data.getChildRegion().size(); i++) {
        if (data.getChildRegion().get(i).getIsChecked()) {
          if (i == 0) {
            state = State.ALL;
          } else {
            if (state == State.EMPTY) {
              state = State.HAS;
            }
          }
        } else {
          if (i == 0) {
            state = State.EMPTY;
          } else {
            if (state == State.ALL) {
              state = State.HAS;
            }
          }
        }
      }

      for (Region item : data.getChildRegion()) {
        getState(item);
      }
    }

    viewHolder.name = (TextView) listItemView.findViewById(R.id.name);
    viewHolder.imageView = (ImageView) listItemView.findViewById(R.id.image);
    viewHolder.arrow = (ImageView) listItemView.findViewById(R.id.arrow);

    viewHolder.name.setText(position == 0 ? context.getString(R.string.all) : data.getInformation().get(utilities.getValue()));
    viewHolder.arrow.setVisibility(position == 0 || data.getChildRegion().isEmpty() ? View.INVISIBLE : View.VISIBLE);

    switch (state) {
      case ALL:
        viewHolder.imageView.setImageResource(R.drawable.filters_tick_active);
        // After this write-back, a parent reads as checked only when all its descendants are, and
        // getState reads these flags of intermediate regions in turn.
        data.setIsChecked(true);
        break;
      case HAS:
        viewHolder.imageView.setImageResource(R.drawable.filters_tick_inactive);
        data.setIsChecked(false);
        break;
      case EMPTY:
        viewHolder.imageView.setImageResource(R.drawable.filters_circle_inactive);
        data.setIsChecked(false);
        break;
      default:
        break;
    }

    listItemView.setTag(viewHolder);

    return listItemView;
  }

  /**
   * Updates the state from the checked flags of all nested child regions.
   */
  private void getState(Region data) {

    for (Region item : data.getChildRegion()) {
      if (item.getIsChecked()) {
        if (state == State.EMPTY) {
          state = State.HAS;
        }
      } else {
        if (state == State.ALL) {
          state = State.HAS;
        }
      }
    }

    for (Region item : data.getChildRegion()) {
      getState(item);
    }
  }

  /**
   * View holder.
   */
  private class ViewHolderFilter {

    private TextView name;
    private ImageView imageView;
    private ImageView arrow;
  }
}
