/*
 * Lists media sources by name, bolding every case-insensitive occurrence of a search query in each
 * name. The constructor lowercases the query once and needs it non-null. getView passes the query
 * and the source's "name" information entry to boldKeyword. boldKeyword wraps each match in b tags
 * and turns the result into a Spanned with Html.fromHtml for the row's TextView.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.classes.Source;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List view adapter - media.
 */
public class FolderFiltersMediaSearchListViewAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;
  private List<Source> list;
  private Context context;
  private String query;

  /** Create List view adapter Filter - Media. */
  public FolderFiltersMediaSearchListViewAdapter(Context appContext, List<Source> list, String query) {
    context = appContext;
    layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    this.list = list;
    this.query = query.toLowerCase(Locale.getDefault());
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
      listItemView = layoutInflater.inflate(R.layout.filters_media_listview_item, parent, false);
    }

    viewHolder.name = (TextView) listItemView.findViewById(R.id.name);

    viewHolder.name.setText(boldKeyword(query, list.get(position).getInformation().get("name")));

    listItemView.setTag(viewHolder);

    return listItemView;
  }

  private Spanned boldKeyword(String query, String article) {

    int queryLength = query.length();
    int startPosition;
    int afterMatch;
    int convertTagCount = 1;
    // length of the inserted "<b></b>" tags
    int relaxationInterval = 7;
    int nextIndex;

    String result = new String(article);

    // Searching a lowercased copy makes the match case-insensitive, while the positions still
    // index into result.
    startPosition = result.toLowerCase(Locale.getDefault()).indexOf(query);

    while (startPosition != -1) {
      // Text before startPosition is kept as it is, and only the first match from there on is
      // wrapped. The wrapped text is sliced from result, so the name keeps its own case.
      // Pattern.quote and Matcher.quoteReplacement keep regex characters, dollar signs and
      // backslashes from the query and the name literal.
      result = result.substring(0, startPosition) + result.substring(startPosition).replaceFirst("(?i)" + Pattern.quote(query), Matcher.quoteReplacement("<b>" + result.substring(startPosition, startPosition + queryLength) + "</b>"));
      afterMatch = queryLength + startPosition;

      // Adding 7 skips the tags just inserted, because startPosition already includes the earlier
      // ones. For example, with query "ab" in "ab ab": the first match is at 0, so the
      // next search starts at 0+2+7=9, which is just past "<b>ab</b>".
      if (afterMatch + relaxationInterval < result.length()) {
        nextIndex = startPosition + queryLength + relaxationInterval;
        startPosition = result.toLowerCase(Locale.getDefault()).indexOf(query, nextIndex);
      } else {
        // Stops once the text after the match is no longer than the inserted tags. For example,
        // query "ab" in "ab" gives "<b>ab</b>" of length 9, and 2 + 7 is not below 9, so the loop
        // ends.
        startPosition = -1;
      }

      convertTagCount++;
    }

    return Html.fromHtml(result);
  }

  /**
   * View holder.
   */
  private class ViewHolderFilter {

    private TextView name;
  }
}
