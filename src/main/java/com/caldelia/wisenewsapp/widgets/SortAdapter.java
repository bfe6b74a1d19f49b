/*
 * Lists sort-option labels and shows a tick beside the option currently in use. The constructor
 * takes the saved sort value, using the mclip sort order for mclip folder types and the general
 * one otherwise. It then finds the value's position in Caldelia's sort-order list, so the labels
 * must be in that list's order.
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
import com.caldelia.wisenewsapp.Caldelia;

import java.util.List;
import java.util.Map;

public class SortAdapter extends BaseAdapter{
	/**
	 * Defaults to 1, so when no sort order matches the saved value, the second row is ticked.
	 */
	private int index = 1;
	private Caldelia caldelia;
	private Context context;
	private LayoutInflater layoutInflater;
	private List<String> textString;
	
	public SortAdapter(Context context, List<String> text) {
		caldelia = (Caldelia) context.getApplicationContext();
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.textString = text;
		List<Map<String, String>> sortOrders = caldelia.getSortOrders();
		// A null folder type selects the general sort order.
		String sortOrderValue = caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip")) ? caldelia.getMClipSortOrder() : caldelia.getSortOrder();
		for (int i = 0; i < sortOrders.size(); i++) {
			if (sortOrderValue.equals(sortOrders.get(i).get("value"))) {
				index = i;
				break;
			}
		}
	}
	
	@Override
	public int getCount() {
		return textString.size();
	}

	@Override
	public Object getItem(int position) {
		return textString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.listview_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.text);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		textView.setText(textString.get(position));
		if (index == position) {
			imageView.setImageResource(R.drawable.tick);
		} else {
			// Resource 0 clears the image, so a recycled row that had the tick loses it.
			imageView.setImageResource(0);
		}
		return convertView;
	}
}
