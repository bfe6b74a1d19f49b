/*
 * Binds a list of SNSChartData items to list rows, each with an optional coloured circle, a
 * display label and a value string. The constructor reads the display flags and four string-array
 * resources; the id arrays and the label arrays are used in pairs that share indexes. A row's
 * colour comes from the colour array of caldelia, cycled by row position or by a fixed colorIndex,
 * and the sentiment colour map replaces it unless isIgnoreSentimentCircleColor is set. Rows need
 * setDataSet first, because getCount reports zero while dataSet is null, and the setters return
 * the adapter so calls can be chained.
 */
package com.caldelia.wisenewsapp.widgets.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.SNSChartData;

import java.util.ArrayList;
import java.util.Arrays;

public class SNSLiteChartDetailListAdapter extends ArrayAdapter<SNSChartData> {

    /**
     * Serves as the Context for inflation and resources and supplies the colour array and the
     * sentiment colour map.
     */
    private Caldelia caldelia;
    private ArrayList<SNSChartData> dataSet;
    private final LayoutInflater layoutInflater;
    private boolean isShowCircle = false;
    private boolean isCustomColor = false;
    /**
     * Read only when isCustomColor is true, and it defaults to 0, so every row takes the first
     * colour until setColorIndex is called.
     */
    private int colorIndex;
    private boolean isValueInColor = false;
    private boolean isIgnoreSentimentCircleColor = false;
    private boolean isShowChangePercentage = false;
    private boolean isShowCoverPercentage = false;
    /**
     * mediaLabel must hold the label for each media id at the same index, because getView looks up
     * a label by the index of the id; the sentiment pair works the same way.
     */
    private ArrayList<String> mediaId;
    private ArrayList<String> mediaLabel;
    private ArrayList<String> sentimentId;
    private ArrayList<String> sentimentLabel;


    public SNSLiteChartDetailListAdapter(Caldelia caldelia, int layoutId, boolean isShowCircle, boolean isCustomColor,
            boolean isValueInColor, boolean isShowChangePercentage, boolean isShowCoverPercentage) {
        super(caldelia, layoutId);
        this.caldelia = caldelia;
        layoutInflater = (LayoutInflater) caldelia.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isShowCircle = isShowCircle;
        this.isCustomColor=isCustomColor;
        this.isValueInColor=isValueInColor;
        this.isShowChangePercentage = isShowChangePercentage;
        this.isShowCoverPercentage = isShowCoverPercentage;
        // The resource arrays are wrapped in ArrayLists so that getView can call contains and
        // indexOf on them.
        mediaId = new ArrayList<String>(Arrays.asList(caldelia.getResources().getStringArray(R.array.snsLite_mediaTypeId)));
        mediaLabel = new ArrayList<String>(Arrays.asList(caldelia.getResources().getStringArray(R.array.snsLite_mediaTypeLabel)));
        sentimentId = new ArrayList<String>(Arrays.asList(caldelia.getResources().getStringArray(R.array.snsLite_sentimentId)));
        sentimentLabel = new ArrayList<String>(Arrays.asList(caldelia.getResources().getStringArray(R.array.snsLite_sentimentLabel)));
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated once and its child views are cached in a ViewHolder stored as the
        // tag, so a recycled row skips the findViewById calls.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listitem_sns_lite_chart_detail, parent, false);

            holder = new ViewHolder();
            holder.circle = convertView.findViewById(R.id.circle);
            holder.tvLable = convertView.findViewById(R.id.label);
            holder.tvValue = convertView.findViewById(R.id.value);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int tempColor;
        // The index wraps around the colour array: with five colours, row 7 takes colour 2, and in
        // custom mode a colorIndex of 7 gives colour 2 to every row.
        if(isCustomColor){
            tempColor=caldelia.getColorArray()[colorIndex % caldelia.getColorArray().length];
        }else{
            tempColor=caldelia.getColorArray()[position % caldelia.getColorArray().length];
        }
        // A sentiment that is a key in the sentiment colour map overrides the colour chosen above,
        // unless the ignore flag is set.
        if (caldelia.getSentimentColorArray().containsKey(dataSet.get(position).getSentiment())&&(!isIgnoreSentimentCircleColor)) {
            tempColor = caldelia.getSentimentColorArray().get(dataSet.get(position).getSentiment());
        }

        if (isShowCircle) {
            holder.circle.setVisibility(View.VISIBLE);
        } else {
            holder.circle.setVisibility(View.GONE);
        }
        // The tint is set even when the circle is hidden; tempColor is also used for the value
        // text below.
        holder.circle.setColorFilter(tempColor);

        String key = dataSet.get(position).getLabel();
        // label
        if(mediaId.contains(key)){
            holder.tvLable.setText(mediaLabel.get(mediaId.indexOf(key)));
        }else if (sentimentId.contains(key)){
            holder.tvLable.setText(sentimentLabel.get(sentimentId.indexOf(key)));
        }else{
            holder.tvLable.setText(key);
        }

        // value
        if (this.isShowCoverPercentage) {
            holder.tvValue.setText(String.format("%s(%s)", dataSet.get(position).getValue(),dataSet.get(position).getTipChangePercentage()));
        } else if(this.isShowChangePercentage){
            // In change mode the first row shows only its value, and every later row gets the
            // bracketed tip.
            if(position==0){
                // top one
                holder.tvValue.setText(String.format("%s", dataSet.get(position).getValue()));
            }else{
                holder.tvValue.setText(String.format("%s(%s)", dataSet.get(position).getValue(),dataSet.get(position).getTipChangePercentage()));
            }
        }else{
            holder.tvValue.setText(String.format("%s", dataSet.get(position).getValue()));
        }

        // value color
        if (this.isValueInColor) {
            holder.tvValue.setTextColor(tempColor);
        } else {
            holder.tvValue.setTextColor(caldelia.getResources().getColor(R.color.grey));
        }




        return convertView;
    }

    @Override
    public int getCount() {
        // A null dataSet counts as empty, so the list draws no rows before setDataSet is called.
        if(dataSet!=null){
            return dataSet.size();
        }else{
            return 0;
        }
    }

    /**
     * Stores the given list reference and calls notifyDataSetChanged so the list redraws right
     * away.
     */
    public SNSLiteChartDetailListAdapter setDataSet(ArrayList<SNSChartData> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
        return this;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * This setter does not notify the list, so a new index appears only on the next redraw.
     */
    public SNSLiteChartDetailListAdapter setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
        return this;
    }

    private class ViewHolder {
        private ImageView circle;
        private TextView tvLable;
        private TextView tvValue;
    }

    public ArrayList<SNSChartData> getDataSet() {
        return dataSet;
    }

    public boolean isIgnoreSentimentCircleColor() {
        return isIgnoreSentimentCircleColor;
    }

    /**
     * This setter does not redraw either, so it takes effect the next time rows are bound.
     */
    public SNSLiteChartDetailListAdapter setIgnoreSentimentCircleColor(boolean ignoreSentimentCircleColor) {
        isIgnoreSentimentCircleColor = ignoreSentimentCircleColor;
        return this;
    }
}
