/*
 * Caches the views of a line-chart dashboard card, looking each one up once from the item view in
 * the constructor. It matches the bar-chart holder except that it holds a LineChart and adds a
 * Spinner inside the detail section beside the two list labels, the ExpandedListView and the
 * footer. Clicks and the expand flag are handled by the base holder.
 */
package com.caldelia.wisenewsapp.widgets.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.widgets.ExpandedListView;

public class SNSLiteDashboardLineChartViewHolder extends SNSLiteDashboardBaseViewHolder {
    public TextView tvName;
    public View progressBarLayout;
    public View noDataLayout;
    public LineChart chart;
    public LinearLayout vDetail;
    public Spinner spinner;
    public TextView tvListLeftLabel;
    public TextView tvRightLabel;
    public ExpandedListView listView;
    public LinearLayout vFooter;
    /**
     * Each lookup returns null if the inflated layout has no view with that id, so the layout must
     * define every id used here.
     */
    public SNSLiteDashboardLineChartViewHolder(View itemView) {
        super(itemView);
        tvName=itemView.findViewById(R.id.name);
        progressBarLayout=itemView.findViewById(R.id.progressBarLayout);
        noDataLayout=itemView.findViewById(R.id.noDataLayout);
        chart=itemView.findViewById(R.id.chart);
        vDetail=itemView.findViewById(R.id.detail_layout);
        spinner=itemView.findViewById(R.id.spinner);
        tvListLeftLabel=itemView.findViewById(R.id.list_left_label);
        tvRightLabel=itemView.findViewById(R.id.list_right_label);
        listView=itemView.findViewById(R.id.listview);
        vFooter=itemView.findViewById(R.id.footer);
    }
}
