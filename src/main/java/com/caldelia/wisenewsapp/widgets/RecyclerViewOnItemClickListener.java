/*
 * Callback contract for reporting a clicked RecyclerView row's holder and position.
 */
package com.caldelia.wisenewsapp.widgets;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerViewOnItemClickListener {

	void onItemClicked(RecyclerView.ViewHolder holder, int position);

}
