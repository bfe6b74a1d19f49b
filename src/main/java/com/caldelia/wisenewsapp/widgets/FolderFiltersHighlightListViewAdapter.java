/*
 * Shows saved highlights as rows with a name, a badge of new articles and the total article count,
 * and dims the row of the highlight the application currently has selected. The constructor takes
 * the Caldelia application object from the context, and getView asks it for the current highlight
 * and its highlight list on every call. Row data comes from the list passed in, but the selection
 * test indexes the application's list at the same position, so the two lists are expected to line
 * up.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Highlight;

import java.util.List;

/**
 * List view adapter - highlight.
 */
public class FolderFiltersHighlightListViewAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;
  private List<Highlight> list;
  private Context context;
  private Caldelia caldelia;

  /**
   * Create List view adapter Highlight.
   */
  public FolderFiltersHighlightListViewAdapter(Context appContext, List<Highlight> list) {
    caldelia = (Caldelia) appContext.getApplicationContext();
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

    ViewHolderHighlight viewHolder = new ViewHolderHighlight();

    if (listItemView == null) {
      listItemView = layoutInflater.inflate(R.layout.left_one_line_right_title_list_item_for_filters, parent, false);
    }

    viewHolder.name = (TextView) listItemView.findViewById(R.id.left_text);
    viewHolder.updateCount = (TextView) listItemView.findViewById(R.id.update_count);
    viewHolder.count = (TextView) listItemView.findViewById(R.id.right_text);

    viewHolder.name.setText(list.get(position).getSavedHighlightName());
    // A new-article count of zero or below hides the badge, so 0 hides it and 3 shows "3"; the
    // text is set either way.
    viewHolder.updateCount.setVisibility(list.get(position).getNewArticleCount() <= 0 ? View.GONE : View.VISIBLE);
    viewHolder.updateCount.setText(String.valueOf(list.get(position).getNewArticleCount()));
    viewHolder.count.setText(String.valueOf(list.get(position).getArticleCount()));

    // The position comes from this adapter, so the application's highlight list needs at least
    // position + 1 items.
    if (caldelia.getCurrentHighlight().equals(caldelia.getCurrentHighlights().get(position))) {
      viewHolder.name.setAlpha(0.5f);
      viewHolder.updateCount.setAlpha(0.5f);
      viewHolder.count.setAlpha(0.5f);
      listItemView.setBackgroundResource(R.color.white);
    } else {
      viewHolder.name.setAlpha(1);
      viewHolder.updateCount.setAlpha(1);
      viewHolder.count.setAlpha(1);
      listItemView.setBackgroundResource(R.drawable.list_item_selector);
    }

    listItemView.setTag(viewHolder);

    return listItemView;
  }

  /**
   * View holder.
   */
  private class ViewHolderHighlight {

    private TextView name;
    private TextView updateCount;
    private TextView count;
  }
}
