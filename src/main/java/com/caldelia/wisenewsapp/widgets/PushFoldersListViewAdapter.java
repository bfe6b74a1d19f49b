/*
 * Renders Category rows as an indented checklist. Each row shows the category name and a tick or
 * an empty circle for its checked state; that icon is hidden unless the push flag is "1". Level-1
 * rows use their own background selector, and indentation grows with the category level.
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

public class PushFoldersListViewAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<Category> categories;
	private int top,bottom,left,right;
	private Utilities utilities;
	private Context context;
	
	public PushFoldersListViewAdapter(Context context, List<Category> categories)
	{
		super();
		utilities = new Utilities(context);
		this.context = context;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.categories = categories;
		top = utilities.dp2px(context, 10);
		bottom = utilities.dp2px(context, 10);
		left = utilities.dp2px(context, 18);
		// The right padding here is 20dp, wider than in the menu list adapter.
		right = utilities.dp2px(context, 20);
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolderCategory holder = new ViewHolderCategory();
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.select_folder_listview_item, parent, false);
		}	
		
		Category category = categories.get(position);

		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
		holder.check = (ImageView) convertView.findViewById(R.id.check);
		
		holder.name.setText(category.getName());

		// The arrow is always cleared, so these rows never show an expand arrow.
		holder.arrow.setImageResource(0);
		holder.check.setImageResource(category.getIsChecked() ? R.drawable.filters_tick_active : R.drawable.filters_circle_inactive);
		// INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or not
		// the icon shows.
		holder.check.setVisibility((category.getPushEnable().equals("1")? View.VISIBLE : View.INVISIBLE));
		//Root
		if(category.getLevel() == 1){
			// Level-1 rows get their own background selector; all deeper levels share the ordinary
			// list selector.
			convertView.setBackgroundResource(R.drawable.list_item_selector_for_choose_folders);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		}
		//視乎 level
		convertView.setPadding(left + utilities.dp2px(context, 18) * (category.getLevel()- 1), top, right, bottom);

		// The indent set above is 18dp plus 18dp per level beyond 1, so level 3 gets 54dp.
		convertView.setTag(holder);
		
		return convertView;
	}
		
	private class ViewHolderCategory {
		private TextView name;
		private ImageView arrow, check;
	}
}
