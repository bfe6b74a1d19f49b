/*
 * Runs a dashboard in a RecyclerView with a fixed seven rows. Row 0 is a header that shows the
 * date range of the current filter, and rows 1–6 are chart cards (line, pie or bar) whose data
 * arrives through the chainable setters. Each setter stores its data and calls notifyItemChanged
 * for its fixed row. onBindViewHolder then dispatches on the row's view type to a bind method,
 * which shows one of three states: a progress layout while the data is null, a no-data layout
 * while it is empty, or a chart built by a generate method. The shared expandedList records which
 * cards show their detail list; spinner touches add to it, footer taps remove from it, and each
 * change rebinds that card's row.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.SNSChartData;
import com.caldelia.wisenewsapp.classes.SNSLiteFilter;
import com.caldelia.wisenewsapp.widgets.viewholder.SNSLiteChartDetailListAdapter;
import com.caldelia.wisenewsapp.widgets.viewholder.SNSLiteDashboardBarChartViewHolder;
import com.caldelia.wisenewsapp.widgets.viewholder.SNSLiteDashboardBaseViewHolder;
import com.caldelia.wisenewsapp.widgets.viewholder.SNSLiteDashboardHeaderViewHolder;
import com.caldelia.wisenewsapp.widgets.viewholder.SNSLiteDashboardLineChartViewHolder;
import com.caldelia.wisenewsapp.widgets.viewholder.SNSLiteDashboardPieChartViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The row positions hard-coded in notifyItemChanged calls throughout this class (1 to 6) must stay
 * in step with the position-to-type mapping in getItemViewType.
 */
public class SNSLiteDashboardAdapter extends RecyclerView.Adapter<SNSLiteDashboardBaseViewHolder> {
    /**
     * Ordinals double as RecyclerView view types and the constant count is the item count, so
     * declaration order fixes both the row order and the number of rows; reordering or adding a
     * constant moves rows and changes getItemCount.
     */
    public enum ViewType {
        HEADER,
        SENTIMENT_TREND,
        SENTIMENT_DISTRIBUTION,
        MOST_NEGATIVE_AUTHOR,
        VOLUME_TREND,
        SOURCE_DISTRIBUTION,
        MOST_ACTIVE_AUTHOR
    }

    private Activity activity;
    private Caldelia caldelia;
    /**
     * Each map key is one series, and the map's insertion order sets the series order in the
     * chart, the spinner and the colour index. In this field and each data set below, null means
     * still loading and an empty collection means no data.
     */
    protected LinkedHashMap<String, ArrayList<SNSChartData>> sentimentTrendDataSet;
    protected ArrayList<SNSChartData> sentimentDistributionDataSet;
    protected ArrayList<SNSChartData> mostNegativeAuthorDataSet;
    protected LinkedHashMap<String, ArrayList<SNSChartData>> volumeTrendDataSet;
    protected ArrayList<SNSChartData> sourceDistributionDataSet;
    protected ArrayList<SNSChartData> mostActiveAuthorDataSet;
    protected RecyclerViewOnItemClickListener onItemClickListener;
    /**
     * Holds the ViewType of every card whose detail list is open. The spinner touch handler checks
     * contains before add, so a card appears at most once; removing a type that is absent changes
     * nothing.
     */
    protected ArrayList<ViewType> expandedList = new ArrayList<>();
    /**
     * Built from whichever map is current when first requested; the trend setters reset these to
     * null so the next request builds one over the new map.
     */
    protected SNSLiteChartSpinnerAdapter sentimentTrendSpinnerAdapter, volumeTrendSpinnerAdapter;
    /**
     * Created once on first use and kept across rebinds and data changes; each expanded bind
     * pushes the current data into them with setDataSet.
     */
    protected SNSLiteChartDetailListAdapter sentimentTrendListAdapter, sentimentDistributionListAdapter,
            mostNegativeAuthorListAdapter, volumeTrendListAdapter, sourceDistributionListAdapter,
            mostActiveAuthorListAdapter;

    /**
     * The cast requires the activity's application to be a Caldelia instance, or construction
     * throws ClassCastException. The activity itself is kept for the subscribe dialog opened from
     * detail rows.
     */
    public SNSLiteDashboardAdapter(Activity activity) {
        this.activity = activity;
        this.caldelia = (Caldelia) activity.getApplication();
    }

    @Override
    public SNSLiteDashboardBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SNSLiteDashboardBaseViewHolder viewHolder = null;
        // values()[viewType] throws for the -1 that getItemViewType returns outside positions 0–6;
        // getItemCount keeps positions inside that range.
        switch (SNSLiteDashboardAdapter.ViewType.values()[viewType]) {
            case HEADER:
                viewHolder = new SNSLiteDashboardHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_sns_lite_dashboard_header, parent, false));
                break;
            case SENTIMENT_TREND:
            case VOLUME_TREND:
                viewHolder = new SNSLiteDashboardLineChartViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_sns_lite_dashboard_line_chart, parent, false));
                break;
            case SENTIMENT_DISTRIBUTION:
            case SOURCE_DISTRIBUTION:
                viewHolder = new SNSLiteDashboardPieChartViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_sns_lite_dashboard_pie_chart, parent, false));
                break;
            case MOST_NEGATIVE_AUTHOR:
            case MOST_ACTIVE_AUTHOR:
                viewHolder = new SNSLiteDashboardBarChartViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_sns_lite_dashboard_bar_chart, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SNSLiteDashboardBaseViewHolder viewHolder, int position) {
        // The casts below succeed only because onCreateViewHolder built the matching holder class
        // for the same view type.
        switch (SNSLiteDashboardAdapter.ViewType.values()[getItemViewType(position)]) {
            case HEADER:
                onBindHeader((SNSLiteDashboardHeaderViewHolder) viewHolder);
                break;
            case SENTIMENT_TREND:
                onBindSentimentTrend((SNSLiteDashboardLineChartViewHolder) viewHolder);
                break;
            case SENTIMENT_DISTRIBUTION:
                onBindSentimentDistribution((SNSLiteDashboardPieChartViewHolder) viewHolder);
                break;
            case MOST_NEGATIVE_AUTHOR:
                onBindMostNegativeAuthor((SNSLiteDashboardBarChartViewHolder) viewHolder);
                break;
            case VOLUME_TREND:
                onBindVolumeTrend((SNSLiteDashboardLineChartViewHolder) viewHolder);
                break;
            case SOURCE_DISTRIBUTION:
                onBindSourceDistribution((SNSLiteDashboardPieChartViewHolder) viewHolder);
                break;
            case MOST_ACTIVE_AUTHOR:
                onBindMostActiveAuthor((SNSLiteDashboardBarChartViewHolder) viewHolder);
                break;
        }
        // Set on every bind, so a row picks up the current listener only once it is bound again
        // after setOnItemClickListener.
        viewHolder.setOnClickListener(getOnItemClickListener());
    }

    /**
     * Finds the filter's time sign in the id array and shows the label at the same index of the
     * label array, so the two string arrays must be parallel and equal in length. For example, a
     * sign found at index 2 of the ids shows label 2. A sign that is not in the array leaves the
     * date blank.
     */
    private void onBindHeader(SNSLiteDashboardHeaderViewHolder viewHolder) {
        SNSLiteFilter filter = caldelia.getCurrentSNSLiteFilter();
        ArrayList<String> dateIdList = new ArrayList<String>(Arrays.asList(caldelia.getResources().getStringArray(R.array.snsLite_dateId)));
        ArrayList<String> dateLabelList = new ArrayList<String>(Arrays.asList(caldelia.getResources().getStringArray(R.array.snsLite_dateLabel)));

        if (dateIdList.contains(filter.getCurrentTimeSign())) {
            viewHolder.tvDate.setText(dateLabelList.get(dateIdList.indexOf(filter.getCurrentTimeSign())));

            // Time sign "5" is a custom range, so show the actual from/to dates instead of the label
            if (filter.getCurrentTimeSign().equals("5")) {
                // getFromDate and getToDate are used as epoch milliseconds for Date; both ends are
                // printed as year-month-day in the device locale and joined by " - ".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                viewHolder.tvDate.setText(String.format("%s - %s", sdf.format(new Date(filter.getFromDate())), sdf.format(new Date(filter.getToDate()))));
            }
        } else {
            viewHolder.tvDate.setText("");
        }
    }

    /**
     * Binds row 1. The chart's series and the spinner both come from sentimentTrendDataSet, and
     * the detail list shows the series picked in the spinner.
     */
    private void onBindSentimentTrend(SNSLiteDashboardLineChartViewHolder viewHolder) {
        viewHolder.tvName.setText(R.string.sentiment_trend);
        // Null means loading: only the progress layout shows, and the card is taken out of
        // expandedList so it does not reopen expanded once the data arrives.
        if (this.sentimentTrendDataSet == null) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.spinner.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.SENTIMENT_TREND);
        } else if (this.sentimentTrendDataSet.isEmpty()) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.VISIBLE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.spinner.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.SENTIMENT_TREND);
        } else {
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.VISIBLE);
            viewHolder.spinner.setVisibility(View.VISIBLE);

            // The chart is set up as a static thumbnail with no axis labels, values, legend, zoom
            // or touch, so any interaction comes from the spinner and footer, not the chart.
            viewHolder.chart.setDrawXLabels(false);
            viewHolder.chart.setDrawYLabels(false);
            viewHolder.chart.setDrawYValues(false);
            viewHolder.chart.setDrawVerticalGrid(false);
            viewHolder.chart.setScaleEnabled(false);
            viewHolder.chart.setDoubleTapToZoomEnabled(false);
            viewHolder.chart.setTouchEnabled(false);
            viewHolder.chart.setHighlightIndicatorEnabled(false);
            viewHolder.chart.setDrawLegend(false);
            viewHolder.chart.setDrawGridBackground(false);
            viewHolder.chart.setDescription("");
            viewHolder.chart.setBorderColor(caldelia.getResources().getColor(R.color.light_grey));
            viewHolder.chart.setGridColor(caldelia.getResources().getColor(R.color.light_grey));

            // true asks generateMultipleLineData to colour each series by its key from the
            // sentiment colour map; it returns null when the first series is null or empty.
            viewHolder.chart.setData(generateMultipleLineData(this.sentimentTrendDataSet, true));
            viewHolder.chart.notifyDataSetChanged();
            viewHolder.chart.invalidate();

            // The adapter is the one built over the current map; because the setter clears it, a
            // newly set map gets a fresh adapter on this bind.
            viewHolder.spinner.setAdapter(getSentimentTrendSpinnerAdapter());
            getSentimentTrendSpinnerAdapter().notifyDataSetChanged();

            // Touching the spinner expands the detail list
            viewHolder.spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Reacts only to ACTION_UP and returns false, so the spinner still gets the
                    // touch and opens its dropdown; notifyItemChanged(1) rebinds this row in its
                    // expanded state.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (!getExpandedList().contains(ViewType.SENTIMENT_TREND)) {
                            getExpandedList().add(ViewType.SENTIMENT_TREND);
                            notifyItemChanged(1);
                        }
                    }
                    return false;
                }
            });
            // The selected position is used as an index into the map's key order, and that same
            // index becomes the list adapter's colour index. For example, selecting position 1
            // loads the second series and uses colour index 1.
            viewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ArrayList<String> keySet = new ArrayList<>(sentimentTrendDataSet.keySet());
                    String key = keySet.get(i);
                    getSentimentTrendListAdapter().setDataSet(sentimentTrendDataSet.get(key))
                            .setColorIndex(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Collapsed cards hide the detail list and footer; expanded ones attach the list
            // adapter and labels again because the holder may have been recycled from another
            // state.
            if (!expandedList.contains(ViewType.SENTIMENT_TREND)) {
                viewHolder.vDetail.setVisibility(View.GONE);
                viewHolder.vFooter.setVisibility(View.GONE);
            } else {
                viewHolder.vDetail.setVisibility(View.VISIBLE);
                viewHolder.vFooter.setVisibility(View.VISIBLE);

                viewHolder.tvListLeftLabel.setText(R.string.date);
                viewHolder.tvRightLabel.setText(R.string.number_of_articles_change);

                viewHolder.listView.setAdapter(getSentimentTrendListAdapter());
                viewHolder.listView.setOnItemClickListener(detailItemClickListener);

                // Each expanded bind resets the spinner to the first series; the list contents are
                // loaded by onItemSelected, not by this block.
                viewHolder.spinner.setSelection(0);
                getSentimentTrendListAdapter().notifyDataSetChanged();
            }

            // The footer collapses the card by removing it from expandedList and rebinding row 1.
            viewHolder.vFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getExpandedList().remove(ViewType.SENTIMENT_TREND);
                    notifyItemChanged(1);
                }
            });
        }
    }

    /**
     * Binds row 2 as a pie chart. The detail list, shown when the card is expanded, gets the same
     * list as the pie.
     */
    private void onBindSentimentDistribution(SNSLiteDashboardPieChartViewHolder viewHolder) {
        viewHolder.tvName.setText(R.string.sentiment_distribution);
        if (this.sentimentDistributionDataSet == null) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.SENTIMENT_DISTRIBUTION);
        } else if (this.sentimentDistributionDataSet.isEmpty()) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.VISIBLE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.SENTIMENT_DISTRIBUTION);
        } else {
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.VISIBLE);

            viewHolder.chart.setDrawXValues(false);
            viewHolder.chart.setDrawYValues(false);
            viewHolder.chart.setDrawLegend(false);
            viewHolder.chart.setDrawHoleEnabled(false);
            viewHolder.chart.setTouchEnabled(false);
            viewHolder.chart.setDescription("");
            // true makes generatePieData colour each slice by the item's sentiment rather than
            // from the general palette.
            if (this.sentimentDistributionDataSet != null && !this.sentimentDistributionDataSet.isEmpty()) {
                viewHolder.chart.setData(generatePieData(this.sentimentDistributionDataSet, true));
            } else {
                viewHolder.chart.clear();
            }
            viewHolder.chart.notifyDataSetChanged();
            viewHolder.chart.invalidate();

            if (!expandedList.contains(ViewType.SENTIMENT_DISTRIBUTION)) {
                viewHolder.vDetail.setVisibility(View.GONE);
                viewHolder.vFooter.setVisibility(View.GONE);
            } else {
                viewHolder.vDetail.setVisibility(View.VISIBLE);
                viewHolder.vFooter.setVisibility(View.VISIBLE);

                viewHolder.tvListLeftLabel.setText(R.string.sentiment);
                viewHolder.tvRightLabel.setText(R.string.number_of_articles_coverage);

                viewHolder.listView.setAdapter(getSentimentDistributionListAdapter());
                viewHolder.listView.setOnItemClickListener(detailItemClickListener);

                // The list adapter gets the same ArrayList as the pie, and notifyDataSetChanged
                // refreshes the rows.
                if (this.sentimentDistributionDataSet != null && !this.sentimentDistributionDataSet.isEmpty()) {
                    getSentimentDistributionListAdapter().setDataSet(this.sentimentDistributionDataSet);
                } else {
                    getSentimentDistributionListAdapter().setDataSet(new ArrayList<>());
                }
                getSentimentDistributionListAdapter().notifyDataSetChanged();
            }

            // Collapses this card and rebinds row 2.
            viewHolder.vFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getExpandedList().remove(ViewType.SENTIMENT_DISTRIBUTION);
                    notifyItemChanged(2);
                }
            });
        }
    }

    /**
     * Binds row 3 as a bar chart of authors; the detail list, shown when expanded, lists the same
     * items.
     */
    private void onBindMostNegativeAuthor(SNSLiteDashboardBarChartViewHolder viewHolder) {
        viewHolder.tvName.setText(R.string.most_negative_author);
        if (this.mostNegativeAuthorDataSet == null) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.MOST_NEGATIVE_AUTHOR);
        } else if (this.mostNegativeAuthorDataSet.isEmpty()) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.VISIBLE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.MOST_NEGATIVE_AUTHOR);
        } else {
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.VISIBLE);

            // Strips the bar chart of labels, grids, border, legend, shadow and touch; the Y axis
            // is drawn inverted.
            viewHolder.chart.set3DEnabled(false);
            viewHolder.chart.setDrawXLabels(false);
            viewHolder.chart.setDrawYLabels(false);
            viewHolder.chart.setDrawYValues(false);
            viewHolder.chart.setDrawHorizontalGrid(false);
            viewHolder.chart.setDrawVerticalGrid(false);
            viewHolder.chart.setDrawBorder(false);
            viewHolder.chart.setScaleEnabled(false);
            viewHolder.chart.setDoubleTapToZoomEnabled(false);
            viewHolder.chart.setTouchEnabled(false);
            viewHolder.chart.setHighlightIndicatorEnabled(false);
            viewHolder.chart.setDrawLegend(false);
            viewHolder.chart.setDrawGridBackground(false);
            viewHolder.chart.setDrawBarShadow(false);
            viewHolder.chart.setInvertYAxisEnabled(true);
            viewHolder.chart.setDescription("");
            if (this.mostNegativeAuthorDataSet != null && !this.mostNegativeAuthorDataSet.isEmpty()) {
                // Bars are coloured from the general palette by generateBarData, not by sentiment.
                viewHolder.chart.setData(generateBarData(this.mostNegativeAuthorDataSet));
            } else {
                viewHolder.chart.clear();
            }
            viewHolder.chart.notifyDataSetChanged();
            viewHolder.chart.invalidate();

            if (!expandedList.contains(ViewType.MOST_NEGATIVE_AUTHOR)) {
                viewHolder.vDetail.setVisibility(View.GONE);
                viewHolder.vFooter.setVisibility(View.GONE);
            } else {
                viewHolder.vDetail.setVisibility(View.VISIBLE);
                viewHolder.vFooter.setVisibility(View.VISIBLE);

                // Left column shows the author and right column the article count for each bar.
                viewHolder.tvListLeftLabel.setText(R.string.author);
                viewHolder.tvRightLabel.setText(R.string.number_of_articles);

                viewHolder.listView.setAdapter(getMostNegativeAuthorListAdapter());
                viewHolder.listView.setOnItemClickListener(detailItemClickListener);

                if (this.mostNegativeAuthorDataSet != null && !this.mostNegativeAuthorDataSet.isEmpty()) {
                    getMostNegativeAuthorListAdapter().setDataSet(this.mostNegativeAuthorDataSet);
                } else {
                    getMostNegativeAuthorListAdapter().setDataSet(new ArrayList<>());
                }
                getMostNegativeAuthorListAdapter().notifyDataSetChanged();
            }

            viewHolder.vFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getExpandedList().remove(ViewType.MOST_NEGATIVE_AUTHOR);
                    // Collapses this card and rebinds row 3.
                    notifyItemChanged(3);
                }
            });
        }
    }

    /**
     * Binds row 4. It runs the same three states as the sentiment trend, but the spinner stays
     * hidden in every state and series colours come from the general palette.
     */
    private void onBindVolumeTrend(SNSLiteDashboardLineChartViewHolder viewHolder) {
        viewHolder.tvName.setText(R.string.volume_trend);
        if (this.volumeTrendDataSet == null) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.spinner.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.VOLUME_TREND);
        } else if (this.volumeTrendDataSet.isEmpty()) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.VISIBLE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.spinner.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.VOLUME_TREND);
        } else {
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.VISIBLE);
            viewHolder.spinner.setVisibility(View.GONE);

            viewHolder.chart.setDrawXLabels(false);
            viewHolder.chart.setDrawYLabels(false);
            viewHolder.chart.setDrawYValues(false);
            viewHolder.chart.setDrawVerticalGrid(false);
            viewHolder.chart.setScaleEnabled(false);
            viewHolder.chart.setDoubleTapToZoomEnabled(false);
            viewHolder.chart.setTouchEnabled(false);
            viewHolder.chart.setHighlightIndicatorEnabled(false);
            viewHolder.chart.setDrawLegend(false);
            viewHolder.chart.setDrawGridBackground(false);
            viewHolder.chart.setDescription("");
            viewHolder.chart.setBorderColor(caldelia.getResources().getColor(R.color.light_grey));
            viewHolder.chart.setGridColor(caldelia.getResources().getColor(R.color.light_grey));

            if (this.volumeTrendDataSet != null && !this.volumeTrendDataSet.isEmpty()) {
                // false makes generateMultipleLineData colour series by position in the palette,
                // ignoring the series keys.
                viewHolder.chart.setData(generateMultipleLineData(this.volumeTrendDataSet, false));
            } else {
                viewHolder.chart.clear();
            }
            viewHolder.chart.notifyDataSetChanged();
            viewHolder.chart.invalidate();

            // The spinner is hidden here, so the detail list always shows the first series
            ArrayList<String> keySet = new ArrayList<>(this.volumeTrendDataSet.keySet());
            // The map is non-empty in this branch, so index 0 exists. Colour index 0 matches the
            // first series line, which takes palette entry 0 because its key index is 0 and 0
            // modulo the palette length is 0.
            String key = keySet.get(0);
            getVolumeTrendListAdapter().setDataSet(this.volumeTrendDataSet.get(key))
                    .setColorIndex(0);
            // Calling the getter builds the volume spinner adapter over the current map if it was
            // cleared by the setter.
            getVolumeTrendSpinnerAdapter().notifyDataSetChanged();

            if (!expandedList.contains(ViewType.VOLUME_TREND)) {
                viewHolder.vDetail.setVisibility(View.GONE);
                viewHolder.vFooter.setVisibility(View.GONE);
            } else {
                viewHolder.vDetail.setVisibility(View.VISIBLE);
                viewHolder.vFooter.setVisibility(View.VISIBLE);

                viewHolder.tvListLeftLabel.setText(R.string.date);
                viewHolder.tvRightLabel.setText(R.string.number_of_articles_change);

                // The list adapter already holds the first series from the step above, so
                // attaching it here shows that series.
                viewHolder.listView.setAdapter(getVolumeTrendListAdapter());
                viewHolder.listView.setOnItemClickListener(detailItemClickListener);

                if (this.volumeTrendDataSet != null && !this.volumeTrendDataSet.isEmpty()) {
                    viewHolder.spinner.setSelection(0);
                } else {
                    getVolumeTrendListAdapter().setDataSet(new ArrayList<>());
                }
                getVolumeTrendListAdapter().notifyDataSetChanged();
            }

            viewHolder.vFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getExpandedList().remove(ViewType.VOLUME_TREND);
                    // Collapses this card and rebinds row 4.
                    notifyItemChanged(4);
                }
            });
        }
    }

    /**
     * Binds row 5 as a pie chart whose slice colours come from the general palette rather than
     * from sentiment.
     */
    private void onBindSourceDistribution(SNSLiteDashboardPieChartViewHolder viewHolder) {
        viewHolder.tvName.setText(R.string.source_distribution);
        if (this.sourceDistributionDataSet == null) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.SOURCE_DISTRIBUTION);
        } else if (this.sourceDistributionDataSet.isEmpty()) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.VISIBLE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.SOURCE_DISTRIBUTION);
        } else {
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.VISIBLE);

            viewHolder.chart.setDrawXValues(false);
            viewHolder.chart.setDrawYValues(false);
            viewHolder.chart.setDrawLegend(false);
            viewHolder.chart.setDrawHoleEnabled(false);
            viewHolder.chart.setTouchEnabled(false);
            viewHolder.chart.setDescription("");
            if (this.sourceDistributionDataSet != null && !this.sourceDistributionDataSet.isEmpty()) {
                // false makes generatePieData use the general palette in order, so slice n takes
                // palette colour n.
                viewHolder.chart.setData(generatePieData(this.sourceDistributionDataSet, false));
            } else {
                viewHolder.chart.clear();
            }
            viewHolder.chart.notifyDataSetChanged();
            viewHolder.chart.invalidate();

            if (!expandedList.contains(ViewType.SOURCE_DISTRIBUTION)) {
                viewHolder.vDetail.setVisibility(View.GONE);
                viewHolder.vFooter.setVisibility(View.GONE);
            } else {
                viewHolder.vDetail.setVisibility(View.VISIBLE);
                viewHolder.vFooter.setVisibility(View.VISIBLE);

                // Left column shows the source and right column its article coverage.
                viewHolder.tvListLeftLabel.setText(R.string.source);
                viewHolder.tvRightLabel.setText(R.string.number_of_articles_coverage);

                viewHolder.listView.setAdapter(getSourceDistributionListAdapter());
                viewHolder.listView.setOnItemClickListener(detailItemClickListener);

                if (this.sourceDistributionDataSet != null && !this.sourceDistributionDataSet.isEmpty()) {
                    getSourceDistributionListAdapter().setDataSet(this.sourceDistributionDataSet);
                } else {
                    getSourceDistributionListAdapter().setDataSet(new ArrayList<>());
                }
                getSourceDistributionListAdapter().notifyDataSetChanged();
            }

            viewHolder.vFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getExpandedList().remove(ViewType.SOURCE_DISTRIBUTION);
                    // Collapses this card and rebinds row 5.
                    notifyItemChanged(5);
                }
            });
        }
    }

    /**
     * Binds row 6 with the same bar chart setup as the most negative author card. Its list adapter
     * does not set the ignore-sentiment-circle-colour option.
     */
    private void onBindMostActiveAuthor(SNSLiteDashboardBarChartViewHolder viewHolder) {
        viewHolder.tvName.setText(R.string.most_active_author);
        if (this.mostActiveAuthorDataSet == null) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.MOST_ACTIVE_AUTHOR);
        } else if (this.mostActiveAuthorDataSet.isEmpty()) {
            viewHolder.chart.clear();
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.VISIBLE);
            viewHolder.chart.setVisibility(View.GONE);
            viewHolder.vDetail.setVisibility(View.GONE);
            viewHolder.vFooter.setVisibility(View.GONE);
            getExpandedList().remove(ViewType.MOST_ACTIVE_AUTHOR);
        } else {
            viewHolder.progressBarLayout.setVisibility(View.GONE);
            viewHolder.noDataLayout.setVisibility(View.GONE);
            viewHolder.chart.setVisibility(View.VISIBLE);

            viewHolder.chart.set3DEnabled(false);
            viewHolder.chart.setDrawXLabels(false);
            viewHolder.chart.setDrawYLabels(false);
            viewHolder.chart.setDrawYValues(false);
            viewHolder.chart.setDrawHorizontalGrid(false);
            viewHolder.chart.setDrawVerticalGrid(false);
            viewHolder.chart.setDrawBorder(false);
            viewHolder.chart.setScaleEnabled(false);
            viewHolder.chart.setDoubleTapToZoomEnabled(false);
            viewHolder.chart.setTouchEnabled(false);
            viewHolder.chart.setHighlightIndicatorEnabled(false);
            viewHolder.chart.setDrawLegend(false);
            viewHolder.chart.setDrawGridBackground(false);
            viewHolder.chart.setDrawBarShadow(false);
            viewHolder.chart.setInvertYAxisEnabled(true);
            viewHolder.chart.setDescription("");
            if (this.mostActiveAuthorDataSet != null && !this.mostActiveAuthorDataSet.isEmpty()) {
                // Builds the bars with generateBarData, so colours come from the general palette.
                viewHolder.chart.setData(generateBarData(this.mostActiveAuthorDataSet));
            } else {
                viewHolder.chart.clear();
            }
            viewHolder.chart.notifyDataSetChanged();
            viewHolder.chart.invalidate();

            if (!expandedList.contains(ViewType.MOST_ACTIVE_AUTHOR)) {
                viewHolder.vDetail.setVisibility(View.GONE);
                viewHolder.vFooter.setVisibility(View.GONE);
            } else {
                viewHolder.vDetail.setVisibility(View.VISIBLE);
                viewHolder.vFooter.setVisibility(View.VISIBLE);

                viewHolder.tvListLeftLabel.setText(R.string.author);
                viewHolder.tvRightLabel.setText(R.string.number_of_articles);

                viewHolder.listView.setAdapter(getMostActiveAuthorListAdapter());
                viewHolder.listView.setOnItemClickListener(detailItemClickListener);

                if (this.mostActiveAuthorDataSet != null && !this.mostActiveAuthorDataSet.isEmpty()) {
                    getMostActiveAuthorListAdapter().setDataSet(this.mostActiveAuthorDataSet);
                } else {
                    getMostActiveAuthorListAdapter().setDataSet(new ArrayList<>());
                }
                getMostActiveAuthorListAdapter().notifyDataSetChanged();
            }

            viewHolder.vFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getExpandedList().remove(ViewType.MOST_ACTIVE_AUTHOR);
                    // Collapses this card and rebinds row 6.
                    notifyItemChanged(6);
                }
            });
        }
    }

    /**
     * Builds one LineDataSet per map key, in key order; the x labels come from the first series.
     * Each entry's x index is the item's position in its own series. For example, keys A and B
     * with three items each give three x labels and two data sets of three entries. Returns null
     * when the first series is null or empty.
     */
    private LineData generateMultipleLineData(LinkedHashMap<String, ArrayList<SNSChartData>> dataSet, boolean isHasSentiment) {
        ArrayList<String> xValueList = new ArrayList<>();
        ArrayList<LineDataSet> lineDataSetList = new ArrayList<>();
        ArrayList<String> keySet = new ArrayList<>(dataSet.keySet());

        // keySet.get(0) throws on an empty map, so callers must pass a non-empty map; every caller
        // checks isEmpty before calling.
        if (dataSet.get(keySet.get(0)) == null || dataSet.get(keySet.get(0)).isEmpty()) {
            return null;
        }

        // X labels are taken from the first series
        for (SNSChartData item : dataSet.get(keySet.get(0))) {
            xValueList.add(item.getLabel());
        }

        for (String key : keySet) {
            ArrayList<Entry> entryList = new ArrayList<>();

            for (SNSChartData item : dataSet.get(key)) {
                // indexOf returns the first element equal to item, so the x index is the item's
                // own position unless an earlier element in the series compares equal; indexOf
                // also scans the list once per item.
                entryList.add(new Entry((float) item.getValue(), dataSet.get(key).indexOf(item)));

                String label = "";
                if (item.getPubType() != null) {
                    label = item.getPubType();
                } else {
                    label = item.getLabel();
                }
                if (item.getSentiment() != null) {
                    String sentiment = item.getSentiment();
                }
            }

            LineDataSet lineDataSet = new LineDataSet(entryList, "");
            int color;
            // With isHasSentiment, a key found in the sentiment colour map takes that colour.
            // Otherwise the series index picks a palette entry modulo the palette length; with a
            // five-colour palette, the seventh series (index 6) gets entry 6 % 5 = 1.
            if (isHasSentiment && caldelia.getSentimentColorArray().containsKey(key)) {
                color = caldelia.getSentimentColorArray().get(key);
            } else {
                color = caldelia.getColorArray()[keySet.indexOf(key) % caldelia.getColorArray().length];
            }
            lineDataSet.setColor(color);
            lineDataSet.setCircleColor(color);
            // Every series gets the same point size and line width, so only colour tells series
            // apart.
            lineDataSet.setCircleSize(2.5f);
            lineDataSet.setLineWidth(2f);
            lineDataSetList.add(lineDataSet);
        }
        // The x labels from the first series serve as the shared x axis for all series.
        return new LineData(xValueList, lineDataSetList);
    }

    /**
     * Turns each item into one slice. The slice name is pubType when it is non-null, otherwise the
     * label, and the slice value is getValue cast to float. Slice colours follow the
     * isHasSentiment choice.
     */
    private PieData generatePieData(ArrayList<SNSChartData> dataSet, boolean isHasSentiment) {
        ArrayList<Entry> entryList = new ArrayList<>();
        ArrayList<String> sourceList = new ArrayList<>();
        ArrayList<Integer> sourceColorList = new ArrayList<>();

        for (SNSChartData item : dataSet) {
            String label = "";
            if (item.getPubType() != null) {
                label = item.getPubType();
            } else {
                label = item.getLabel();
            }
            sourceList.add(label);

            // The x index comes from indexOf, which is the item's position unless an earlier item
            // compares equal.
            entryList.add(new Entry((float) item.getValue(), dataSet.indexOf(item)));

            // Only items whose sentiment is a key of the sentiment colour map add a colour; any
            // other item adds none, so the colour list then holds fewer entries than there are
            // slices.
            if (isHasSentiment && caldelia.getSentimentColorArray().containsKey(item.getSentiment())) {
                sourceColorList.add(caldelia.getSentimentColorArray().get(item.getSentiment()));
            }
        }

        PieDataSet pieDataSet = new PieDataSet(entryList, "");
        // Without sentiment, any gathered colours are dropped and the whole palette is used in its
        // order, so slice 0 takes palette colour 0, slice 1 colour 1, and so on.
        if (!isHasSentiment) {
            sourceColorList.clear();
            for (int i : caldelia.getColorArray()) {
                sourceColorList.add(i);
            }
        }
        pieDataSet.setColors(sourceColorList);
        return new PieData(sourceList, pieDataSet);
    }

    /**
     * Turns each item into one bar, named by pubType when it is non-null, otherwise by label, at
     * the item's position. Bars take colours from the whole palette in order.
     */
    private BarData generateBarData(ArrayList<SNSChartData> dataSet) {
        ArrayList<BarEntry> entryList = new ArrayList<>();
        ArrayList<String> xValueList = new ArrayList<>();
        for (SNSChartData item : dataSet) {
            String label = "";
            if (item.getPubType() != null) {
                label = item.getPubType();
            } else {
                label = item.getLabel();
            }
            xValueList.add(label);
            entryList.add(new BarEntry((float) item.getValue(), dataSet.indexOf(item)));
        }

        BarDataSet barDataSet = new BarDataSet(entryList, "");
        ArrayList<Integer> colorList = new ArrayList<>();
        for (int i : caldelia.getColorArray()) {
            colorList.add(i);
        }
        barDataSet.setColors(colorList);
        return new BarData(xValueList, barDataSet);
    }

    // Tries each known input date pattern in turn; returns "--" if none matches
    private String getDate(String label) {
        // The four input patterns are tried in this order: dd/MM/yy, yyyy-MM-dd HH:mm, yyyy-MM-dd,
        // MM/yy; each match is reformatted with the pattern from the multi_line_label_format
        // string. The date-and-time pattern comes before date-only, so a value with a time matches
        // it; a value without a time fails it for lack of fields and reaches the date-only
        // pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat format = new SimpleDateFormat(caldelia.getString(R.string.multi_line_label_format));
        try {
            Date date = sdf.parse(label);
            return format.format(date);
        } catch (ParseException ignored) {
        }

        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format = new SimpleDateFormat(caldelia.getString(R.string.multi_line_label_format));
        try {
            Date date = sdf.parse(label);
            return format.format(date);
        } catch (ParseException ignored) {
        }

        sdf = new SimpleDateFormat("yyyy-MM-dd");
        format = new SimpleDateFormat(caldelia.getString(R.string.multi_line_label_format));
        try {
            Date date = sdf.parse(label);
            return format.format(date);
        } catch (ParseException ignored) {
        }

        sdf = new SimpleDateFormat("MM/yy");
        format = new SimpleDateFormat(caldelia.getString(R.string.multi_line_label_format));
        try {
            Date date = sdf.parse(label);
            return format.format(date);
        } catch (ParseException e) {
            // Only the last attempt logs its failure; the earlier ones are skipped silently.
            e.printStackTrace();
        }

        // Returned when none of the four patterns parse the label.
        return "--";
    }

    /**
     * Built once over the map held when first requested; setSentimentTrendDataSet clears the
     * field, which is what lets a new map get its own adapter.
     */
    private SNSLiteChartSpinnerAdapter getSentimentTrendSpinnerAdapter() {
        if (this.sentimentTrendSpinnerAdapter == null) {
            this.sentimentTrendSpinnerAdapter = new SNSLiteChartSpinnerAdapter(caldelia, R.layout.spinner_item, this.sentimentTrendDataSet);
        }
        return this.sentimentTrendSpinnerAdapter;
    }

    private SNSLiteChartDetailListAdapter getSentimentTrendListAdapter() {
        if (this.sentimentTrendListAdapter == null) {
            // The five boolean options are passed by position; the volume trend list uses the same
            // set, so both trend lists look alike.
            this.sentimentTrendListAdapter = new SNSLiteChartDetailListAdapter(caldelia, R.layout.listitem_sns_lite_chart_detail, false, true, true, true, false);
        }
        return this.sentimentTrendListAdapter;
    }

    private SNSLiteChartDetailListAdapter getSentimentDistributionListAdapter() {
        if (this.sentimentDistributionListAdapter == null) {
            // Uses the same option set as the source distribution list, so both pie cards list
            // their items the same way.
            this.sentimentDistributionListAdapter = new SNSLiteChartDetailListAdapter(caldelia, R.layout.listitem_sns_lite_chart_detail, true, false, false, false, true);
        }
        return this.sentimentDistributionListAdapter;
    }

    private SNSLiteChartDetailListAdapter getMostNegativeAuthorListAdapter() {
        if (this.mostNegativeAuthorListAdapter == null) {
            this.mostNegativeAuthorListAdapter = new SNSLiteChartDetailListAdapter(caldelia, R.layout.listitem_sns_lite_chart_detail, true, false, false, false, false);
            // Only this adapter ignores the sentiment circle colour; the most active author list
            // uses the same options without it.
            this.mostNegativeAuthorListAdapter.setIgnoreSentimentCircleColor(true);
        }
        return this.mostNegativeAuthorListAdapter;
    }

    private SNSLiteChartSpinnerAdapter getVolumeTrendSpinnerAdapter() {
        // Built over the volume map held when first requested and rebuilt after
        // setVolumeTrendDataSet clears the field.
        if (this.volumeTrendSpinnerAdapter == null) {
            this.volumeTrendSpinnerAdapter = new SNSLiteChartSpinnerAdapter(caldelia, R.layout.spinner_item, this.volumeTrendDataSet);
        }
        return this.volumeTrendSpinnerAdapter;
    }

    private SNSLiteChartDetailListAdapter getVolumeTrendListAdapter() {
        if (this.volumeTrendListAdapter == null) {
            // Shares its option set with the sentiment trend list.
            this.volumeTrendListAdapter = new SNSLiteChartDetailListAdapter(caldelia, R.layout.listitem_sns_lite_chart_detail, false, true, true, true, false);
        }
        return this.volumeTrendListAdapter;
    }

    private SNSLiteChartDetailListAdapter getSourceDistributionListAdapter() {
        if (this.sourceDistributionListAdapter == null) {
            // Same options as the sentiment distribution list.
            this.sourceDistributionListAdapter = new SNSLiteChartDetailListAdapter(caldelia, R.layout.listitem_sns_lite_chart_detail, true, false, false, false, true);
        }
        return this.sourceDistributionListAdapter;
    }

    private SNSLiteChartDetailListAdapter getMostActiveAuthorListAdapter() {
        if (this.mostActiveAuthorListAdapter == null) {
            // Same options as the most negative author list, except that it keeps the sentiment
            // circle colour.
            this.mostActiveAuthorListAdapter = new SNSLiteChartDetailListAdapter(caldelia, R.layout.listitem_sns_lite_chart_detail, true, false, false, false, false);
        }
        return this.mostActiveAuthorListAdapter;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return ViewType.HEADER.ordinal();
            case 1:
                return ViewType.SENTIMENT_TREND.ordinal();
            case 2:
                return ViewType.SENTIMENT_DISTRIBUTION.ordinal();
            case 3:
                return ViewType.MOST_NEGATIVE_AUTHOR.ordinal();
            case 4:
                return ViewType.VOLUME_TREND.ordinal();
            case 5:
                return ViewType.SOURCE_DISTRIBUTION.ordinal();
            case 6:
                return ViewType.MOST_ACTIVE_AUTHOR.ordinal();
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // Always seven rows, one per ViewType constant, whether or not any data has been set.
        return ViewType.values().length;
    }

    /**
     * Clears the spinner adapter so the next bind builds one over the new map, then rebinds row 1.
     * Passing null puts the card back in its loading state, and an empty map gives the no-data
     * state. Returns this so setters can be chained.
     */
    public SNSLiteDashboardAdapter setSentimentTrendDataSet(LinkedHashMap<String, ArrayList<SNSChartData>> sentimentTrendDataSet) {
        this.sentimentTrendDataSet = sentimentTrendDataSet;
        this.sentimentTrendSpinnerAdapter = null;
        notifyItemChanged(1);
        return this;
    }

    /**
     * Rebinds row 2: null shows the loading state, an empty list shows the no-data state.
     */
    public SNSLiteDashboardAdapter setSentimentDistributionDataSet(ArrayList<SNSChartData> sentimentDistributionDataSet) {
        this.sentimentDistributionDataSet = sentimentDistributionDataSet;
        notifyItemChanged(2);
        return this;
    }

    /**
     * Rebinds row 3 with the new list; null shows loading and empty shows no data.
     */
    public SNSLiteDashboardAdapter setMostNegativeAuthorDataSet(ArrayList<SNSChartData> mostNegativeAuthorDataSet) {
        this.mostNegativeAuthorDataSet = mostNegativeAuthorDataSet;
        notifyItemChanged(3);
        return this;
    }

    /**
     * Like the sentiment trend setter, it clears the volume spinner adapter before rebinding row
     * 4.
     */
    public SNSLiteDashboardAdapter setVolumeTrendDataSet(LinkedHashMap<String, ArrayList<SNSChartData>> volumeTrendDataSet) {
        this.volumeTrendDataSet = volumeTrendDataSet;
        this.volumeTrendSpinnerAdapter = null;
        notifyItemChanged(4);
        return this;
    }

    /**
     * Rebinds row 5 with the new list; null shows loading and empty shows no data.
     */
    public SNSLiteDashboardAdapter setSourceDistributionDataSet(ArrayList<SNSChartData> sourceDistributionDataSet) {
        this.sourceDistributionDataSet = sourceDistributionDataSet;
        notifyItemChanged(5);
        return this;
    }

    /**
     * Rebinds row 6 with the new list; null shows loading and empty shows no data.
     */
    public SNSLiteDashboardAdapter setMostActiveAuthorDataSet(ArrayList<SNSChartData> mostActiveAuthorDataSet) {
        this.mostActiveAuthorDataSet = mostActiveAuthorDataSet;
        notifyItemChanged(6);
        return this;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it decide which cards are
     * expanded at their next bind.
     */
    public ArrayList<ViewType> getExpandedList() {
        return expandedList;
    }

    public ArrayList<SNSChartData> getMostActiveAuthorDataSet() {
        return mostActiveAuthorDataSet;
    }

    public ArrayList<SNSChartData> getMostNegativeAuthorDataSet() {
        return mostNegativeAuthorDataSet;
    }

    public RecyclerViewOnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public ArrayList<SNSChartData> getSentimentDistributionDataSet() {
        return sentimentDistributionDataSet;
    }

    public LinkedHashMap<String, ArrayList<SNSChartData>> getSentimentTrendDataSet() {
        return sentimentTrendDataSet;
    }

    public ArrayList<SNSChartData> getSourceDistributionDataSet() {
        return sourceDistributionDataSet;
    }

    public LinkedHashMap<String, ArrayList<SNSChartData>> getVolumeTrendDataSet() {
        return volumeTrendDataSet;
    }

    /**
     * Takes effect on rows as they are bound again, since onBindViewHolder is where the listener
     * is handed to each holder.
     */
    public SNSLiteDashboardAdapter setOnItemClickListener(RecyclerViewOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    // Tapping a detail row prompts the user to subscribe
    protected AdapterView.OnItemClickListener detailItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // A new helper is made for each tap using the stored activity, and the tapped position
            // and id are not used.
            SNSAdvancedHelper sh = new SNSAdvancedHelper(activity);
            sh.showSubscribeAlert();
        }
    };
}
