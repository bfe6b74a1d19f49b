/*
 * Draws a flat list of Category entries as an indented tree. Left padding grows with each
 * category's level; non-leaf rows show an up or down arrow for their expanded state and hide the
 * tick, while leaf rows hide the arrow and show a small tick when checked. A leaf whose name
 * equals the row above is labelled with the "all" string instead.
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
import com.caldelia.wisenewsapp.classes.Category;

import java.util.List;

public class LandingPageListViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<Category> categories;
    private Utilities utilities;
    /**
     * Padding values are converted from dp to pixels once in the constructor: 10dp top and bottom,
     * 20dp per level on the left, 20dp on the right.
     */
    private int top;
    private int bottom;
    private int left;
    private int right;

    public LandingPageListViewAdapter(Context context, List<Category> categories) {
        this.utilities = new Utilities(context);
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
        this.top = utilities.dp2px(context, 10);
        this.bottom = utilities.dp2px(context, 10);
        this.left = utilities.dp2px(context, 20);
        this.right = utilities.dp2px(context, 20);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolderCategory viewHolder = new ViewHolderCategory();

        if (view == null) {
            view = layoutInflater.inflate(R.layout.landing_page_listview_item, viewGroup, false);
        }

        viewHolder.name = (TextView) view.findViewById(R.id.name);
        viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
        viewHolder.tick = (ImageView) view.findViewById(R.id.tick);

        viewHolder.name.setText(categories.get(position).getName());
        // Arrow and tick are reset before the branch below, since a recycled row may carry the
        // previous category's images and visibility.
        viewHolder.arrow.setImageResource(0);
        viewHolder.arrow.setVisibility(View.VISIBLE);
        viewHolder.tick.setImageResource(categories.get(position).getIsChecked() ? R.drawable.small_tick : 0);
        viewHolder.tick.setVisibility(View.VISIBLE);

        // Left padding is the per-level value times the level: level 2 gives twice the 20dp value,
        // level 0 gives none.
        view.setPadding(left * categories.get(position).getLevel(), top, right, bottom);

        if (!categories.get(position).getIsLeaf()) {
            viewHolder.arrow.setImageResource(categories.get(position).getIsExpanded() ? R.drawable.menu_up : R.drawable.menu_down);
            viewHolder.tick.setVisibility(View.GONE);

        } else {
            viewHolder.arrow.setVisibility(View.GONE);

            // Position 0 is skipped so that position - 1 stays in range; a leaf repeating the name
            // of the row above is shown as "all".
            if (position > 0 && categories.get(position).getName().equals(categories.get(position - 1).getName())) {
                viewHolder.name.setText(context.getString(R.string.all));

            }
        }

        view.setTag(viewHolder);

        return view;
    }

    private class ViewHolderCategory {
        private TextView name;
        private ImageView arrow;
        private ImageView tick;
    }
}
