/*
 * Shows SNS campaigns as rows of a shared list-item layout, reading each one from the list passed
 * in rather than from ArrayAdapter's storage. Each row's name comes from the localized-name map
 * according to the app's language code and is tinted light blue when "SNS_" plus the campaign id
 * equals the app's current category path. The arrow, highlight and count of the layout are
 * cleared, the row is indented by 40dp, and text sizes scale with the user's font setting.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.SNSLiteCampaign;

import java.util.List;

public class SNSLiteCampaignAdapter extends ArrayAdapter<SNSLiteCampaign> {

    private final Caldelia caldelia;
    private final Utilities utilities;
    private final LayoutInflater layoutInflater;
    private final int bottom;
    private final int right;
    private final int left;
    private final int top;
    private List<SNSLiteCampaign> campaigns;

    public SNSLiteCampaignAdapter(Context context, int resourceId, List<SNSLiteCampaign> campaigns) {
        super(context, resourceId);
        // The application context is cast to Caldelia, so the context passed in must belong to
        // this app.
        this.caldelia = ((Caldelia) context.getApplicationContext());
        this.utilities = new Utilities(context);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Top, right and bottom paddings are converted from dp to pixels once here rather than on
        // every bind.
        top = utilities.dp2px(context, 10);
        bottom = utilities.dp2px(context, 10);
        left = utilities.dp2px(context, 18);
        right = utilities.dp2px(context, 10);
        this.campaigns = campaigns;
    }

    @Override
    public int getCount() {
        return this.campaigns.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a recycled view this fresh holder is replaced by the one stored in the tag.
        ViewHolderCategory viewHolder = new ViewHolderCategory();
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.mylistview_item, parent, false);
            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.arrow = convertView.findViewById(R.id.arrow);
            viewHolder.highlight = convertView.findViewById(R.id.highlight);
            viewHolder.count = convertView.findViewById(R.id.count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderCategory) convertView.getTag();
        }

        SNSLiteCampaign campaign = this.campaigns.get(position);
        viewHolder.name.setText(campaign.getName());
        // For each known language code, a raw string is set first and then overwritten by the
        // converted string when that one is non-empty; for example "zh-zh" starts from
        // rawBig5String and switches to big5String. Unknown codes keep getName.
        if (campaign.getNameLocalized() != null && !campaign.getNameLocalized().isEmpty()) {
            switch (this.caldelia.getLanguage()) {
                case "zh-zh":
                    viewHolder.name.setText(campaign.getNameLocalized().get("rawBig5String"));
                    if (!campaign.getNameLocalized().get("big5String").isEmpty()) {
                        viewHolder.name.setText(campaign.getNameLocalized().get("big5String"));
                    }
                    break;
                case "zh_CN-zh_CN":
                    viewHolder.name.setText(campaign.getNameLocalized().get("rawBig5String"));
                    if (!campaign.getNameLocalized().get("gbstring").isEmpty()) {
                        viewHolder.name.setText(campaign.getNameLocalized().get("gbstring"));
                    }
                    break;
                case "en-zh":
                    viewHolder.name.setText(campaign.getNameLocalized().get("rawEngString"));
                    if (!campaign.getNameLocalized().get("big5String").isEmpty()) {
                        viewHolder.name.setText(campaign.getNameLocalized().get("big5String"));
                    }
                    break;
                case "en-zh_CN":
                    viewHolder.name.setText(campaign.getNameLocalized().get("rawEngString"));
                    if (!campaign.getNameLocalized().get("gbstring").isEmpty()) {
                        viewHolder.name.setText(campaign.getNameLocalized().get("gbstring"));
                    }
                    break;
                default:
                    break;
            }
        }

        // set the color of name
        if (campaign.getId() != null) {
            // The campaign counts as current when "SNS_" plus its id equals the category path;
            // campaigns without an id keep whatever color the view already had.
            viewHolder.name.setTextColor((("SNS_" + campaign.getId()).equals(caldelia.getCatPath())) ?
                    caldelia.getResources().getColor(R.color.light_blue) :
                    caldelia.getResources().getColor(R.color.black)
            );
        }

        // This layout also serves other lists, so the arrow, highlight and count are cleared for
        // campaign rows.
        viewHolder.arrow.setImageResource(0);
        viewHolder.highlight.setImageResource(0);
        viewHolder.count.setText("");
        convertView.setPadding(utilities.dp2px(caldelia, 40), top, right, bottom);
        // The size in pixels is the user-setting multiplier times the dimension resource; for
        // example, a multiplier of 1.2 on a 40px dimension gives 48px.
        viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * caldelia.getResources().getDimension(R.dimen.my_listview_name_medium_size));
        viewHolder.count.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * caldelia.getResources().getDimension(R.dimen.my_listview_count_medium_size));

        return convertView;
    }

    protected class ViewHolderCategory {
        public TextView name;
        public ImageView arrow;
        public ImageView highlight;
        public TextView count;
    }

}
