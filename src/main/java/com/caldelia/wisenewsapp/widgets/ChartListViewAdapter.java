/*
 * Feeds a list view with the rows of one dashboard chart, picking one of four row layouts from the
 * chart id. The constructor stores the chart data and series index and then builds the highlight
 * list, so getItemViewType, getCount, getView and setHighlights all read the same chartData. The
 * chart id fixes one type for every row. Rows come from the top-level chart entries, from the
 * index-th non-empty series, or from the first two series side by side. setHighlights walks the
 * same source, so highlight i belongs to row i. Colors come from the application's color array,
 * indexed modulo its length.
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
import com.caldelia.wisenewsapp.classes.DashboardChartData;
import com.caldelia.wisenewsapp.classes.Highlight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChartListViewAdapter extends BaseAdapter {

    /**
     * Entries are maps; multi-series entries carry a "seriesname" and a "data" list of row maps,
     * and rows are read through their "label", "toolText" and optional "filterCriteria" keys.
     */
    private DashboardChartData chartData;
    /**
     * Zero-based position among the non-empty series; only color-text rows use it, to pick both
     * their series and their text color.
     */
    private int index;

    /**
     * One entry per row, null where the row has no "filterCriteria"; built once in the
     * constructor, so it reflects chartData as it was then.
     */
    private List<Highlight> highlights;

    /**
     * Row view types; getItemViewType must stay below getViewTypeCount, which returns
     * TYPE_MAX_COUNT.
     */
    private static final int TYPE_LEFT_TEXT_RIGHT_TEXT = 0;
    private static final int TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT = 1;
    private static final int TYPE_LEFT_TEXT_RIGHT_COLOR_TEXT = 2;
    private static final int TYPE_LEFT_TEXT_RIGHT_TWO_COLOR_TEXT = 3;
    /**
     * Also serves as the count of view types, and is what getItemViewType returns for chart ids it
     * does not list.
     */
    private static final int TYPE_MAX_COUNT = 4;

    private Context context;
    private Caldelia caldelia;
    private LayoutInflater layoutInflater;

    public ChartListViewAdapter(Context context, DashboardChartData chartData, int index) {
        super();

        // The application object must be Caldelia, because it supplies the shared color array used
        // for circles and text colors.
        caldelia = (Caldelia) context.getApplicationContext();
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chartData = chartData;
        this.index = index;
        // Must run after chartData is assigned, because setHighlights calls getItemViewType, which
        // reads the chart id.
        setHighlights(index);
    }

    @Override
    public int getCount() {
        // Color-text rows come from the series chosen by index, with one highlight entry per row.
        if (getItemViewType(0) == TYPE_LEFT_TEXT_RIGHT_COLOR_TEXT) {
            return highlights.size();
        }
        // When the first entry has a "seriesname" key the chart is multi-series, and rows come
        // from that first series' "data" list, or from the second series for a two-column chart
        // whose first series is empty. An empty chart data list throws here.
        if (((Map<String, Object>) chartData.getChartData().get(0)).containsKey("seriesname")) {
            List<Map<String, Object>> first = (List<Map<String, Object>>) ((Map<String, Object>) chartData
                    .getChartData().get(0)).get("data");
            if (first.isEmpty() && getItemViewType(0) == TYPE_LEFT_TEXT_RIGHT_TWO_COLOR_TEXT) {
                return ((List<Map<String, Object>>) chartData.getChartData().get(1).get("data")).size();
            }
            return first.size();
        }
        return chartData.getChartData().size();
    }

    @Override
    public Object getItem(int position) {
        // Follows the first series for multi-series charts, otherwise the chart data entry.
        if (((Map<String, Object>) chartData.getChartData().get(0)).containsKey("seriesname")) {
            return ((List<Map<String, Object>>) ((Map<String, Object>) chartData
                    .getChartData().get(0)).get("data")).get(position);
        }
        return chartData.getChartData().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle pool per type and only hands getView a convertView from the
        // row's own pool, which is what makes the tag casts in getView hold.
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the chart id, never on position, so all rows of one adapter
        // share a type. Ids not listed fall through to TYPE_MAX_COUNT, which matches no case in
        // getView's switches or in setHighlights.
        if (chartData.getChartId().equals("TREND")) {
            return TYPE_LEFT_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("TOP_SOURCES")) {
            return TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("MEDIA_COVERAGE")) {
            return TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("TOP_AUTHOR")) {
            return TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("MEDIA_TREND")) {
            return TYPE_LEFT_TEXT_RIGHT_COLOR_TEXT;
        }
        if (chartData.getChartId().equals("TOP_REGION")) {
            return TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("LANGUAGE")) {
            return TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("TONE")) {
            return TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("IMPACT")) {
            return TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("CIRCULATION")) {
            return TYPE_LEFT_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("IMAGE_SIZE")) {
            return TYPE_LEFT_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("PRINT_WEB_ARTICLE")) {
            return TYPE_LEFT_TEXT_RIGHT_TWO_COLOR_TEXT;
        }
        if (chartData.getChartId().equals("WEB_MEDIA_COVERAGE")) {
            return TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT;
        }
        if (chartData.getChartId().equals("WEB_MEDIA_TREND")) {
            return TYPE_LEFT_TEXT_RIGHT_COLOR_TEXT;
        }
        if (chartData.getChartId().equals("TREND_THREAD")) {
            return TYPE_LEFT_TEXT_RIGHT_TEXT;
        }
        return  TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolderLeftTextRightText viewHolderLeftTextRightText = null;
        ViewHolderLeftImageTextRightText viewHolderLeftImageTextRightText = null;
        ViewHolderLeftTextRightTwoText viewHolderLeftTextRightTwoText = null;

        List<Map<String, Object>> chartDataArray = chartData.getChartData();

        // Create the view.
        if (convertView == null) {
            switch (type) {
                // Plain and color-text rows share one holder and layout; color-text rows differ
                // only in which series they read and in their text color.
                case TYPE_LEFT_TEXT_RIGHT_TEXT:
                case TYPE_LEFT_TEXT_RIGHT_COLOR_TEXT:
                    viewHolderLeftTextRightText = new ViewHolderLeftTextRightText();
                    convertView = layoutInflater.inflate(
                            R.layout.left_one_line_right_title_list_item_for_chart, parent, false);
                    viewHolderLeftTextRightText.label = (TextView) convertView
                            .findViewById(R.id.left_text);
                    viewHolderLeftTextRightText.toolText = (TextView) convertView
                            .findViewById(R.id.right_text);
                    convertView.setTag(viewHolderLeftTextRightText);
                    break;
                // Uses the same layout as the text rows but also binds the circle image, which
                // only this type makes visible.
                case TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT:
                    viewHolderLeftImageTextRightText = new ViewHolderLeftImageTextRightText();
                    convertView = layoutInflater.inflate(
                            R.layout.left_one_line_right_title_list_item_for_chart, parent, false);
                    viewHolderLeftImageTextRightText.circle = (ImageView) convertView
                            .findViewById(R.id.circle);
                    viewHolderLeftImageTextRightText.label = (TextView) convertView
                            .findViewById(R.id.left_text);
                    viewHolderLeftImageTextRightText.toolText = (TextView) convertView
                            .findViewById(R.id.right_text);
                    convertView.setTag(viewHolderLeftImageTextRightText);
                    break;
                case TYPE_LEFT_TEXT_RIGHT_TWO_COLOR_TEXT:
                    viewHolderLeftTextRightTwoText = new ViewHolderLeftTextRightTwoText();
                    convertView = layoutInflater.inflate(
                            R.layout.left_one_line_right_two_title_list_item_for_chart, parent, false);
                    viewHolderLeftTextRightTwoText.label = (TextView) convertView
                            .findViewById(R.id.left_text);
                    viewHolderLeftTextRightTwoText.firstText = (TextView) convertView
                            .findViewById(R.id.right_first_text);
                    viewHolderLeftTextRightTwoText.secondText = (TextView) convertView
                            .findViewById(R.id.right_second_text);
                    convertView.setTag(viewHolderLeftTextRightTwoText);
                    break;
            }
        } else {
            // A recycled view still carries the holder set when it was created, and since it came
            // from this type's pool the cast matches.
            switch (type) {
                case TYPE_LEFT_TEXT_RIGHT_TEXT:
                case TYPE_LEFT_TEXT_RIGHT_COLOR_TEXT:
                    viewHolderLeftTextRightText = (ViewHolderLeftTextRightText) convertView.getTag();
                    break;
                case TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT:
                    viewHolderLeftImageTextRightText = (ViewHolderLeftImageTextRightText) convertView
                            .getTag();
                    break;
                case TYPE_LEFT_TEXT_RIGHT_TWO_COLOR_TEXT:
                    viewHolderLeftTextRightTwoText = (ViewHolderLeftTextRightTwoText) convertView
                            .getTag();
                    break;
            }
        }

        // Update the view.
        switch (type) {
            // Reads the top-level entry at the row position.
            case TYPE_LEFT_TEXT_RIGHT_TEXT:
                viewHolderLeftTextRightText.label.setText((String) chartDataArray.get(position)
                        .get("label"));
                viewHolderLeftTextRightText.toolText
                        .setText((String) chartDataArray.get(position).get("toolText"));
                break;
            case TYPE_LEFT_TEXT_RIGHT_COLOR_TEXT:
                // Selects the index-th non-empty series, counting from 0: count rises only on
                // non-empty data lists, and the loop stops once count equals index. With data
                // sizes [0, 3, 5] and index 1, i=1 makes count 0 and i=2 makes count 1, so series
                // 2 is used. If index is past the last non-empty series, data ends as the last
                // series read.
                List<Map<String, Object>> data = null;
                int count = -1;
                for (int i = 0; i < chartDataArray.size(); i++) {
                    data = (List<Map<String, Object>>) chartDataArray.get(i).get("data");
                    if (!data.isEmpty()) {
                        count = count + 1;
                    }
                    if (count == index) {
                        break;
                    }
                }
                viewHolderLeftTextRightText.label.setText((String) data.get(position).get("label"));
                viewHolderLeftTextRightText.toolText.setText((String) data.get(position).get(
                        "toolText"));
                // All rows of this series share one color, at index modulo the array length.
                // ChartSpinnerAdapter gives its entry at position index the same color, and that
                // entry is also the index-th non-empty series.
                viewHolderLeftTextRightText.toolText.setTextColor(caldelia.getColorArray()[index
                        % caldelia.getColorArray().length]);
                break;
            case TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT:
                // The circle is colored per row, so with five colors row 7 takes color 2.
                viewHolderLeftImageTextRightText.circle.setVisibility(View.VISIBLE);
                viewHolderLeftImageTextRightText.circle.setColorFilter(caldelia.getColorArray()[position
                       % caldelia.getColorArray().length]);
                viewHolderLeftImageTextRightText.label.setText((String) chartDataArray.get(position)
                        .get("label"));
                // Keeps only the text after the first colon, so "a:b:c" shows "b:c"; text without
                // a colon is shown whole. toolText must be present, because contains is called on
                // it.
                String text = (String) chartDataArray.get(position).get("toolText");
                if (text.contains(":")) {
                    text = text.substring(text.indexOf(":") + 1);
                }
                viewHolderLeftImageTextRightText.toolText.setText(text);
                break;
            case TYPE_LEFT_TEXT_RIGHT_TWO_COLOR_TEXT:
                // Needs at least two series. The label comes from whichever series feeds getCount,
                // and an empty series shows "-" in its column. When both series have data, the
                // second must be at least as long as the first, because getCount takes its row
                // count from the first.
                List<Map<String, Object>> list1 = (List<Map<String, Object>>) chartDataArray.get(0).get("data");
                List<Map<String, Object>> list2 = (List<Map<String, Object>>) chartDataArray.get(1).get("data");
                viewHolderLeftTextRightTwoText.label.setText((String) (list1.isEmpty()
                        ? list2.get(position).get("label")
                        : list1.get(position).get("label")));
                viewHolderLeftTextRightTwoText.firstText.setText(list1.isEmpty()
                        ? "-"
                        : (String) list1.get(position).get("toolText"));
                viewHolderLeftTextRightTwoText.secondText.setText(list2.isEmpty() ?
                        "-" :
                        (String) list2.get(position).get("toolText"));
                break;
        }
        return convertView;
    }

    /**
     * Views found once at inflation and kept as the view's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolderLeftTextRightText {

        private TextView label;
        private TextView toolText;
    }

    /**
     * Image-row holder; the circle is colored per row position.
     */
    private class ViewHolderLeftImageTextRightText {

        private ImageView circle;
        private TextView label;
        private TextView toolText;
    }

    /**
     * Holder for the label and the two series columns.
     */
    private class ViewHolderLeftTextRightTwoText {
        private TextView label;
        private TextView firstText;
        private TextView secondText;
    }

    /**
     * Builds one Highlight per row, in row order, taking "filterCriteria" from the same source
     * getView reads and null for rows without it. For unlisted chart ids the list stays empty. The
     * parameter shadows the field; the constructor passes the same value.
     */
    private void setHighlights(int index) {
        highlights = new ArrayList<>();
        List<Map<String, Object>> data = null;
        List<Map<String, Object>> chartDataArray;
        switch (getItemViewType(0)) {
            // Plain text rows map one-to-one onto top-level entries.
            case TYPE_LEFT_TEXT_RIGHT_TEXT:
                chartDataArray = chartData.getChartData();
                for (int i = 0; i < chartDataArray.size(); i++) {
                    if (chartDataArray.get(i).containsKey("filterCriteria")) {
                        highlights.add((Highlight) chartDataArray.get(i).get("filterCriteria"));
                    } else {
                        highlights.add(null);
                    }
                }
                break;
            case TYPE_LEFT_TEXT_RIGHT_TWO_COLOR_TEXT:
                chartDataArray = chartData.getChartData();
                // Highlights for two-column rows come from the series that supplies the rows: the
                // first, or the second when the first series' data is empty.
                data = (List<Map<String, Object>>) chartDataArray.get(0).get("data");
                if (data.isEmpty()) {
                    data = (List<Map<String, Object>>) chartDataArray.get(1).get("data");
                }
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).containsKey("filterCriteria")) {
                        highlights.add((Highlight) data.get(i).get("filterCriteria"));
                    } else {
                        highlights.add(null);
                    }
                }
                break;
            // Image rows, like plain text rows, map one-to-one onto top-level entries.
            case TYPE_LEFT_IMAGE_TEXT_RIGHT_TEXT:
                chartDataArray = chartData.getChartData();
                for (int i = 0; i < chartDataArray.size(); i++) {
                    if (chartDataArray.get(i).containsKey("filterCriteria")) {
                        highlights.add((Highlight) chartDataArray.get(i).get("filterCriteria"));
                    } else {
                        highlights.add(null);
                    }
                }
                break;
            case TYPE_LEFT_TEXT_RIGHT_COLOR_TEXT:
                chartDataArray = chartData.getChartData();
                // Same series walk as getView's color-text case, so highlight i matches row i, and
                // the size of highlights serves as getCount for this type.
                int count = -1;
                for (int i = 0; i < chartDataArray.size(); i++) {
                    data = (List<Map<String, Object>>) chartDataArray.get(i).get("data");
                    if (!data.isEmpty()) {
                        count = count + 1;
                    }
                    if (count == index) {
                        break;
                    }
                }
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).containsKey("filterCriteria")) {
                        highlights.add((Highlight) data.get(i).get("filterCriteria"));
                    } else {
                        highlights.add(null);
                    }
                }
                break;
        }
    }

    /**
     * Returns the adapter's own list, not a copy; entry i belongs to row i and may be null.
     */
    public List<Highlight> getHighlights() {
        return highlights;
    }
}
