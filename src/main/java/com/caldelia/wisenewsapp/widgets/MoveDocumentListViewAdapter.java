/*
 * Shows a flat list of Category folders as an indented tree for picking a destination. Each row's
 * name is black or grey by its read-only flag, and a selection circle, filled when checked,
 * appears only on leaves whose flag is "0". Non-leaf rows show an up or down arrow for their
 * expanded state, and a leaf with the same name as the row above is labelled "all".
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

public class MoveDocumentListViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<Category> categories;
    private Utilities utilities;
    private int top;
    private int bottom;
    private int left;
    private int right;

    public MoveDocumentListViewAdapter(Context context, List<Category> categories) {
        this.utilities = new Utilities(context);
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
        // Pixel values are converted once: 10dp top and bottom, 18dp per level beyond the first,
        // 20dp right.
        this.top = utilities.dp2px(context, 10);
        this.bottom = utilities.dp2px(context, 10);
        this.left = utilities.dp2px(context, 18);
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
            view = layoutInflater.inflate(R.layout.select_folder_listview_item, viewGroup, false);
        }

        final Category category = categories.get(position);

        viewHolder.name = (TextView) view.findViewById(R.id.name);
        viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
        viewHolder.check = (ImageView) view.findViewById(R.id.check);

        viewHolder.name.setText(category.getName());
        /**
         * read-only folders get a greyed out name and no check mark
         */
        viewHolder.name.setTextColor(category.getReadOnly().equals("1") ? context.getResources().getColor(R.color.light_grey) : context.getResources().getColor(R.color.black));
        // The arrow image is cleared first so a recycled row does not keep a previous folder's
        // arrow; unlike the landing page list, the arrow view is never hidden.
        viewHolder.arrow.setImageResource(0);
        viewHolder.check.setImageResource(category.getIsChecked() ? R.drawable.filters_circle_active : R.drawable.filters_circle_inactive);
        // The read-only flag is compared as a string, so a value other than "0" or "1" gives black
        // text but no circle, and a null flag throws NullPointerException. INVISIBLE keeps the
        // circle's space so names stay aligned.
        viewHolder.check.setVisibility(category.getIsLeaf() && category.getReadOnly().equals("0") ? View.VISIBLE : View.INVISIBLE);

        // Level 1 gets just the 40dp base; level 3 gets 2 × 18dp + 40dp = 76dp, each part
        // converted to pixels separately.
        view.setPadding(left * (category.getLevel() - 1) + (utilities.dp2px(context, 40)), top, right, bottom);

        if (!category.getIsLeaf()) {
            viewHolder.arrow.setImageResource(category.getIsExpanded() ? R.drawable.menu_up : R.drawable.menu_down);

        } else {
            // Position 0 is skipped so that position - 1 stays in range; a leaf repeating the name
            // of the row above is shown as "all".
            if (position > 0 && category.getName().equals(categories.get(position - 1).getName())) {
                viewHolder.name.setText(context.getString(R.string.all));

            }
        }

        view.setTag(viewHolder);

        return view;
    }

    private class ViewHolderCategory {
        private TextView name;
        private ImageView arrow;
        private ImageView check;
    }
}
