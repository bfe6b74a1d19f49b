/*
 * Caches the views of a bar-chart dashboard card, looking each one up once from the item view when
 * the holder is built. These are the title, the loading and no-data layouts, the BarChart, a
 * detail section with two list header labels and an ExpandedListView, and a footer. Click
 * forwarding and the expand flag come from the base holder.
 */
package com.caldelia.wisenewsapp.widgets.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.widgets.ExpandedListView;

public class SNSLiteDashboardBarChartViewHolder extends SNSLiteDashboardBaseViewHolder {
    public TextView tvName;
    public View progressBarLayout;
    public View noDataLayout;
    public BarChart chart;
    public LinearLayout vDetail;
    public TextView tvListLeftLabel;
    public TextView tvRightLabel;
    public ExpandedListView listView;
    public LinearLayout vFooter;
    /**
     * The fields are public so the binding code can read them directly; findViewById returns null
     * for any id missing from the inflated layout.
     */
    public SNSLiteDashboardBarChartViewHolder(View itemView) {
        super(itemView);
        tvName=itemView.findViewById(R.id.name);
        progressBarLayout=itemView.findViewById(R.id.progressBarLayout);
        noDataLayout=itemView.findViewById(R.id.noDataLayout);
        chart=itemView.findViewById(R.id.chart);
        vDetail=itemView.findViewById(R.id.detail_layout);
        tvListLeftLabel=itemView.findViewById(R.id.list_left_label);
        tvRightLabel=itemView.findViewById(R.id.list_right_label);
        listView=itemView.findViewById(R.id.listview);
        vFooter=itemView.findViewById(R.id.footer);
    }
}
