/*
 * Shows publication types as rows with a label and a tick or circle icon, where the first row sums
 * up the others. getView calls getState, which writes the shared state field, and then switches on
 * that field, so the two must run in that order within one call. The first row's icon reflects
 * only the checked flags of items 1 onward. Every other row shows its own flag.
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
import com.caldelia.wisenewsapp.classes.PubType;

import java.util.List;

/**
 * List view adapter - media.
 */
public class FolderFiltersMediaListViewAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;
  private List<PubType> list;
  private Context context;
  private Utilities utilities;

  /** The enum State. */
  private enum State {

    ALL, HAS, EMPTY
  }

  /**
   * Overwritten by getState for each row, so its value matters only within one getView call.
   */
  private State state;

  /**
   * Create List view adapter Filter - Media.
   */
  public FolderFiltersMediaListViewAdapter(Context appContext, List<PubType> list) {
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
    return 0;
  }

  @Override
  public View getView(final int position, View listItemView, final ViewGroup parent) {
    ViewHolderFilter viewHolder = new ViewHolderFilter();

    if (listItemView == null) {
      listItemView = layoutInflater.inflate(R.layout.filters_region_media_listview_item, parent, false);
    }

    viewHolder.name = (TextView) listItemView.findViewById(R.id.name);
    viewHolder.imageView = (ImageView) listItemView.findViewById(R.id.image);

    viewHolder.name.setText(list.get(position).getInformation().get(utilities.getValue()));

    getState(list, position);

    switch (state) {
      case ALL:
        viewHolder.imageView.setImageResource(R.drawable.filters_tick_active);
        break;
      case HAS:
        viewHolder.imageView.setImageResource(R.drawable.filters_tick_inactive);
        break;
      case EMPTY:
        viewHolder.imageView.setImageResource(R.drawable.filters_circle_inactive);
        break;
    }

    listItemView.setTag(viewHolder);

    return listItemView;
  }

  /**
   * Works out the check state of the item at the given position; the first item
   * reflects the check states of all other items.
   */
  private void getState(List<PubType> list, int position) {

    // For the first row, the state is ALL unless some later item is unchecked, and then EMPTY
    // unless some later item is checked, which makes it HAS. For example, flags [true, false,
    // true] on items 1 to 3 give HAS and [false, false] give EMPTY. A list holding only the first
    // item gives ALL because both loops are skipped.
    if (position == 0) {
      state = State.ALL;

      for (int i = 1; i < list.size(); i++) {
        if (!list.get(i).getIsChecked()) {
          state = State.HAS;
          break;
        }
      }

      if (state == State.HAS) {
        state = State.EMPTY;

        for (int i = 1; i < list.size(); i++) {
          if (list.get(i).getIsChecked()) {
            state = State.HAS;
            break;
          }
        }
      }
    } else {
      // Rows other than the first never get HAS: a checked item is ALL and an unchecked one is
      // EMPTY.
      if (list.get(position).getIsChecked()) {
        state = State.ALL;
      } else {
        state = State.EMPTY;
      }
    }
  }

  /**
   * View holder.
   */
  private class ViewHolderFilter {

    private TextView name;
    private ImageView imageView;
  }
}
