/*
 * Holder for the dashboard header card; it caches the date TextView and inherits click forwarding
 * from the base holder.
 */
package com.caldelia.wisenewsapp.widgets.viewholder;

import android.view.View;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;

public class SNSLiteDashboardHeaderViewHolder extends SNSLiteDashboardBaseViewHolder {

    public TextView tvDate;
    public SNSLiteDashboardHeaderViewHolder(View itemView) {
        super(itemView);
        tvDate = itemView.findViewById(R.id.date);
    }
}
