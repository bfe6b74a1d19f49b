/*
 * Renders a flat list of Category rows as an indented tree menu. getView inflates a row or reuses
 * one, then binds the name, counter, highlight icon and expand arrow. It indents each row by its
 * category's level and scales both text sizes by the app-wide font setting read from Caldelia. Row
 * order matters: a leaf whose name equals the row above it is relabelled with the "all" string,
 * and the current path held by Caldelia decides which row is tinted.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Category;

import java.util.List;

public class MyListViewAdapter extends BaseAdapter{

	protected LayoutInflater layoutInflater;
	protected List<Category> categories;
	protected int top,bottom,left,right;
	protected Caldelia caldelia;
	protected Utilities utilities;
	protected Context context;

	public MyListViewAdapter(Context context, List<Category> categories)
	{
		super();
		caldelia = (Caldelia) context.getApplicationContext();
		utilities = new Utilities(context);
		this.context = context;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.categories = categories;
		// These pixel values are converted once here and reused by every getView call; left is the
		// indent step added for each level below the first.
		top = utilities.dp2px(context, 10);
		bottom = utilities.dp2px(context, 10);
		left = utilities.dp2px(context, 18);
		right = utilities.dp2px(context, 10);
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
			convertView = layoutInflater.inflate(R.layout.mylistview_item,
					parent, false);
		}	

		Category category = categories.get(position);

		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
		holder.highlight = (ImageView) convertView.findViewById(R.id.highlight);
		holder.count = (TextView) convertView.findViewById(R.id.count);

		holder.name.setText(category.getName());
		if (category.getCatPath() != null){
			// Only categories with a path get a colour: the one matching the app's current path
			// turns light blue and the rest black. A null path is shown in black.
			holder.name.setTextColor((category.getCatPath().equals(caldelia.getCatPath())) ? context.getResources().getColor(R.color.light_blue) : context.getResources().getColor(R.color.black));
		}
		else holder.name.setTextColor(context.getResources().getColor(R.color.black));

		//0: not include, 1: inactive, 2:active
		holder.arrow.setImageResource(0);
		// The arrow is cleared just before this, so leaf rows and reused rows start with no arrow.
		switch(utilities.isContainHighlight(category.getCatPath())){
			case 0: 
				holder.highlight.setImageResource(0);
			break; 
			case 1: 
				holder.highlight.setImageResource(R.drawable.menu_hightlight_inactive);
				break;
			case 2: 
				holder.highlight.setImageResource(R.drawable.menu_hightlight_active); 
				break;
			
		}
		// The counter shows only when the flag string is exactly "1"; otherwise it is set empty,
		// so a reused row drops any old count.
		holder.count.setText(category.getShowCounter().equals("1") ? category.getCount() : "");

		//視乎 level
		convertView.setPadding(utilities.dp2px(context, 40) + left * (category.getLevel()- 1), top, right, bottom);
		// The padding just set is 40dp plus 18dp per level beyond 1, so level 3 gets 40 + 2×18 =
		// 76dp. Branch rows then get an up or down arrow matching their expanded state.
		if(!category.getIsLeaf())
			holder.arrow.setImageResource(category.getIsExpanded() ? R.drawable.menu_up : R.drawable.menu_down);
		else if (position > 0 && category.getName().equals(categories.get(position - 1).getName())){ // same as last title
			// Only the visible label changes; the Category keeps its real name, so the next row
			// still compares against the original name.
			holder.name.setText(context.getString(R.string.all));
			
		}

		// Both sizes are the medium dimension in pixels times the multiplier from getFontSize; a
		// multiplier of 1.0 keeps the layout's medium size.
		holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.my_listview_name_medium_size));
		holder.count.setTextSize(TypedValue.COMPLEX_UNIT_PX,  utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.my_listview_count_medium_size));

		convertView.setTag(holder);

		return convertView;
	}

	protected class ViewHolderCategory {
		public TextView name;
		public TextView count;
		public ImageView arrow, highlight;
	}
}
