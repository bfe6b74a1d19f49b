/*
 * Shows a user's saved highlights in a list, one row per highlight, with its name, article counts,
 * keyword and a comma-joined summary of its region and publication-type filters, and lets the user
 * edit or delete each one. Edit hands the highlight to the static filters fragment instance and to
 * the application object. Delete asks for confirmation, then packs the highlight's fields into a
 * 20-slot array that SetSavedHighlightTask posts as JSON on a background thread. When the reply
 * carries return code "50000", the task rebuilds the highlight from the reply, removes it from the
 * application's two highlight lists and asks the fragment to refresh; other codes go to
 * Utilities.handleReturnCode. Rows whose highlight equals the application's current filter
 * highlight are drawn faded on a white background.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.classes.Region;
import com.caldelia.wisenewsapp.fragments.FolderFiltersFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the touch listener for every row's edit and delete buttons, so one instance
 * gives press feedback for the whole list.
 */
public class FolderFiltersSavedHighlightListViewAdapter extends BaseAdapter implements View.OnTouchListener {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<Highlight> list;
    /**
     * Application object, cast from the context's application context; it supplies the regions,
     * publication types, language, mobile token, both highlight lists and the filter highlight
     * that getView compares against.
     */
    private Caldelia caldelia;
    private Utilities utilities;
    /**
     * Scratch result of getRegionByLanguage; it is cleared before each lookup, so a region code
     * with no match leaves it null.
     */
    private String value;
    /**
     * Argument array built by the delete confirmation and handed to the task; it is replaced on
     * each delete, and its slot order must match the casts in doInBackground.
     */
    private Object[] params;

    /**
     * The application context must be of the app's application class or the cast throws
     * ClassCastException; the error path in onPostExecute also casts this context to Activity.
     */
    public FolderFiltersSavedHighlightListViewAdapter(Context context, List<Highlight> list) {
        this.caldelia = (Caldelia) context.getApplicationContext();
        this.utilities = new Utilities(context);
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new holder is made on every call and is not stored on the view, so each call repeats
        // the findViewById lookups; the holder only groups the references.
        ViewHolderHighlight viewHolder = new ViewHolderHighlight();

        // A recycled row is reused when the list offers one; every text, visibility, alpha and
        // background below is set again so nothing from the previous highlight remains.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.filters_saved_highlight_listview_item, viewGroup, false);
        }

        final Highlight highlight = list.get(position);

        viewHolder.name = (TextView) view.findViewById(R.id.saved_highlight_name);
        viewHolder.updateCount = (TextView) view.findViewById(R.id.saved_highlight_update_count);
        viewHolder.count = (TextView) view.findViewById(R.id.saved_highlight_count);
        viewHolder.keyword = (TextView) view.findViewById(R.id.saved_highlight_keyword);
        viewHolder.filters = (TextView) view.findViewById(R.id.saved_highlight_filters);
        viewHolder.edit = (Button) view.findViewById(R.id.edit);
        viewHolder.delete = (Button) view.findViewById(R.id.delete);

        viewHolder.name.setText(highlight.getSavedHighlightName());
        // The badge is hidden when the new-article count is zero or less, but its text is still
        // set so it is current if it becomes visible.
        viewHolder.updateCount.setVisibility(highlight.getNewArticleCount() > 0 ? View.VISIBLE : View.GONE);
        viewHolder.updateCount.setText(String.valueOf(highlight.getNewArticleCount()));
        viewHolder.count.setText(String.valueOf(highlight.getArticleCount()));
        viewHolder.keyword.setText(highlight.getKeyword());

        String result = "";

        // For each region code the scratch field is cleared and the region tree searched; codes
        // with no match are skipped instead of appearing as "null".
        for (String regionType : highlight.getRegionTypeSet()) {
            value = null;
            getRegionByLanguage(regionType, caldelia.getRegions());
            if (value != null) result += value + ", ";
        }

        for (String pubType : highlight.getPubTypeSet()) {
            // Publication types are appended with whatever getPubTypeByLanguage returns, with no
            // check for a missing match.
            result += utilities.getPubTypeByLanguage(pubType, caldelia.getPubTypes()) + ", ";
        }

        // Drops the trailing separator: region "A" and publication type "B" build "A, B, ", and
        // cutting the last two characters leaves "A, B"; an empty result is shown as is.
        viewHolder.filters.setText(!result.isEmpty() ? result.substring(0, result.length() - 2) : result);

        // The touch listener returns false, so the click listener set next still receives the
        // click.
        viewHolder.edit.setOnTouchListener(this);

        viewHolder.edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Needs FolderFiltersFragment.instance to be set; the saved list is closed, the
                // editor opened with this highlight, and then the highlight is recorded as the
                // application's filter highlight.
                FolderFiltersFragment.instance.closeSavedHighlightListView();
                FolderFiltersFragment.instance.editExistingSavedHighlight(highlight);
                caldelia.setFilterHighlight(highlight);

            }
        });

        viewHolder.delete.setOnTouchListener(this);

        viewHolder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The list closes as soon as delete is tapped, before the dialog shows and whether
                // or not the user confirms.
                FolderFiltersFragment.instance.closeSavedHighlightListView();

                new AlertDialog.Builder(context).setMessage(context.getString(R.string.delete_message) + "\"" + highlight.getSavedHighlightName() + "\"?").setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete request sends zero for the counter and article count and
                        // empty strings for the name, publication id, publication type and single
                        // region type; only the keyword, folder, author, dates, id, period and
                        // filter sets come from the highlight.
                        final int SHOW_COUNTER = 0;
                        final int ARTICLE_COUNT = 0;
                        final String regionType = "";
                        final String PUB_ID = "";
                        final String PUB_TYPE = "";

                        String language = caldelia.getLanguage();
                        String keyword = highlight.getKeyword();
                        String folderId = highlight.getFolderId();
                        String pubId = PUB_ID;
                        String author = highlight.getAuthor();
                        String pubType = PUB_TYPE;
                        String fromDate = highlight.getFromDate();
                        String toDate = highlight.getToDate();
                        String savedHighlightId = highlight.getSavedHighlightId();
                        // The same endpoint URL is used, and this action type selects deletion.
                        String actionType = "delete";
                        int showCounter = SHOW_COUNTER;
                        String savedHighlightName = "";
                        String dateRangePeriods = highlight.getDateRangePeriod();
                        int articleCount = ARTICLE_COUNT;
                        Set<String> regionTypes = highlight.getRegionTypeSet();
                        Set<String> pubTypes = highlight.getPubTypeSet();
                        Set<String> pubIds = highlight.getPubIdSet();
                        String pubIdRegionType = regionType;
                        String mobileToken = caldelia.getMobileToken();

                        // Slot order must match the casts in doInBackground; the two ints are
                        // autoboxed to Integer and unboxed by the (int) casts, and the three sets
                        // are passed as the highlight returns them.
                        params = new Object[20];
                        params[0] = caldelia.getSetSavedHighlightURL();
                        params[1] = language;
                        params[2] = keyword;
                        params[3] = folderId;
                        params[4] = pubId;
                        params[5] = author;
                        params[6] = pubType;
                        params[7] = fromDate;
                        params[8] = toDate;
                        params[9] = savedHighlightId;
                        params[10] = actionType;
                        params[11] = showCounter;
                        params[12] = savedHighlightName;
                        params[13] = dateRangePeriods;
                        params[14] = articleCount;
                        params[15] = regionTypes;
                        params[16] = pubTypes;
                        params[17] = pubIds;
                        params[18] = pubIdRegionType;
                        params[19] = mobileToken;
                        // The request runs on a background thread; its reply is handled in
                        // onPostExecute on the main thread.
                        new SetSavedHighlightTask().execute(params);

                    }
                }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                }).create().show();

            }
        });

        // The row's highlight is compared with the entry at the same position in the application's
        // current-highlight list, not in this adapter's list, so position must be valid there too,
        // and getFilterHighlight must not return null or equals throws NullPointerException.
        if (caldelia.getFilterHighlight().equals(caldelia.getCurrentHighlights().get(position))) {
            viewHolder.name.setAlpha(0.5f);
            viewHolder.updateCount.setAlpha(0.5f);
            viewHolder.count.setAlpha(0.5f);
            viewHolder.keyword.setAlpha(0.5f);
            viewHolder.filters.setAlpha(0.5f);
            view.setBackgroundResource(R.color.white);

        } else {
            viewHolder.name.setAlpha(1.0f);
            viewHolder.updateCount.setAlpha(1.0f);
            viewHolder.count.setAlpha(1.0f);
            viewHolder.keyword.setAlpha(1.0f);
            viewHolder.filters.setAlpha(1.0f);
            view.setBackgroundResource(R.drawable.list_item_selector);
        }

        // The row's tag is the Highlight itself, not the view holder.
        view.setTag(highlight);

        return view;
    }

    private class ViewHolderHighlight {
        private TextView name;
        private TextView updateCount;
        private TextView count;
        private TextView keyword;
        private TextView filters;
        private Button edit;
        private Button delete;
    }

    /**
     * Press feedback for a button: DOWN dims it to 0.2 and returns at once; UP restores full
     * opacity and scrolls the button's parent's parent back to (0, 0), then falls through. Every
     * other action, MOVE and CANCEL included, also restores full opacity at the end. Returning
     * false leaves the event unconsumed, so the button's own click handling still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.2f);
                return false;
            case MotionEvent.ACTION_UP:
                view.setAlpha(1.0f);
                ((View)view.getParent().getParent()).scrollTo(0, 0);
        }
        view.setAlpha(1.0f);

        return false;
    }

    /**
     * Depth-first search of the region tree for a region whose "value" entry equals the code; on a
     * match it stores that region's entry under the key from utilities.getValue() and does not
     * descend into its children. The loop over siblings continues after a match, so if several
     * regions match, the last one reached in traversal order sets the field.
     */
    private void getRegionByLanguage(String regionCodeToFind, Region region) {
        if (regionCodeToFind.equals(region.getInformation().get("value"))) {
            value = region.getInformation().get(utilities.getValue());

        } else if(!region.getChildRegion().isEmpty()) {
            for (Region childRegion : region.getChildRegion()) {
                getRegionByLanguage(regionCodeToFind, childRegion);

            }
        }
    }

    /**
     * Posts one saved-highlight request and returns the response body, or an empty string when the
     * status is not 200 or the request fails.
     */
    class SetSavedHighlightTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Object... params) {
            // Each cast must match the type placed in that slot; a mismatch throws
            // ClassCastException on the background thread.
            String urlString = (String) params[0];
            String language = (String) params[1];
            String keyword = (String) params[2];
            String folderId = (String) params[3];
            String pubId = (String) params[4];
            String author = (String) params[5];
            String pubType = (String) params[6];
            String fromDate = (String) params[7];
            String toDate = (String) params[8];
            String savedHighlightId = (String) params[9];
            String actionType = (String) params[10];
            int showCounter = (int) params[11];
            String savedHighlightName = (String) params[12];
            String dateRangePeriods = (String) params[13];
            int articleCount = (int) params[14];
            Set<String> regionTypes = (Set<String>) params[15];
            Set<String> pubTypes = (Set<String>) params[16];
            Set<String> pubIds = (Set<String>) params[17];
            String regionType = (String) params[18];
            String mobileToken = (String) params[19];

            // Each element of a set becomes one element of the JSON array.
            JSONArray RegionTypes = new JSONArray(regionTypes);
            JSONArray PubTypes = new JSONArray(pubTypes);
            JSONArray PubIds = new JSONArray(pubIds);
            JSONObject JSON = new JSONObject();

            // A JSONException from any put is printed and the request still goes out with the
            // fields already set.
            try {
                JSON.put("language", language);
                JSON.put("keyword", keyword);
                JSON.put("folderId", folderId);
                JSON.put("pubId", pubId);
                JSON.put("author", author);
                JSON.put("pubType", pubType);
                JSON.put("fromDate", fromDate);
                JSON.put("toDate", toDate);
                JSON.put("savedHighlightId", savedHighlightId);
                JSON.put("actionType", actionType);
                JSON.put("showCounter", showCounter);
                JSON.put("savedHighlightName", savedHighlightName);
                JSON.put("dateRangePeriods", dateRangePeriods);
                JSON.put("articleCount", articleCount);
                JSON.put("regionTypes", RegionTypes);
                JSON.put("pubTypes", PubTypes);
                JSON.put("pubIds", PubIds);
                JSON.put("regionType", regionType);
                JSON.put("mobileToken", mobileToken);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The body is collected here line by line with no separators; it stays empty on a
            // non-200 status or any exception, which is what onPostExecute receives in those
            // cases.
            StringBuilder stringBuilder = new StringBuilder();
            DefaultHttpClient httpClient = new DefaultHttpClient();

            try {
                HttpPost httpPost = new HttpPost(urlString);
                httpPost.setHeader("Content-type", "application/json");
                StringEntity stringEntity = new StringEntity(JSON.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);
                HttpResponse response = httpClient.execute(httpPost);
                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_OK) {
                    // No charset is given, so the body is decoded with the platform default.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String responseLine;

                    try {
                        while ((responseLine = reader.readLine()) != null) {
                            stringBuilder.append(responseLine);
                        }
                    } finally {
                        reader.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A new client is made per request, so its connection manager is shut down here on
                // every path.
                httpClient.getConnectionManager().shutdown();
            }

            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // An empty result makes the JSONObject constructor throw JSONException, which is
                // caught and printed, so nothing is removed and the list is not refreshed.
                JSONObject JSONResult = new JSONObject(result);
                String returnCode = JSONResult.getString("returnCode");

                // Only return code "50000" takes the success path.
                if (returnCode.equals("50000")) {
                    JSONObject dataObject = JSONResult.getJSONObject("savedHighlight");
                    // isNull is true for a missing key or a JSON null, so such fields skip their
                    // setter and keep the Highlight's defaults.
                    Highlight highlight = new Highlight();

                    if (!dataObject.isNull("language")) highlight.setLanguage(dataObject.getString("language"));
                    if (!dataObject.isNull("keyword")) highlight.setKeyword(dataObject.getString("keyword"));
                    if (!dataObject.isNull("folderId")) highlight.setFolderId(dataObject.getString("folderId"));
                    if (!dataObject.isNull("author")) highlight.setAuthor(dataObject.getString("author"));
                    if (!dataObject.isNull("fromDate")) highlight.setFromDate(dataObject.getString("fromDate"));
                    if (!dataObject.isNull("toDate")) highlight.setToDate(dataObject.getString("toDate"));
                    if (!dataObject.isNull("savedHighlightId")) highlight.setSavedHighlightId(dataObject.getString("savedHighlightId"));
                    if (!dataObject.isNull("showCounter")) highlight.setShowCounter(dataObject.getInt("showCounter"));
                    if (!dataObject.isNull("savedHighlightName")) highlight.setSavedHighlightName(dataObject.getString("savedHighlightName"));
                    if (!dataObject.isNull("dateRangePeriods")) highlight.setDateRangePeriod(dataObject.getString("dateRangePeriods"));
                    if (!dataObject.isNull("articleCount")) highlight.setArticleCount(dataObject.getInt("articleCount"));

                    if (!dataObject.isNull("regionTypes")) {
                        JSONArray regionTypes = dataObject.getJSONArray("regionTypes");
                        // TreeSet sorts the codes and drops duplicates: ["b", "a", "a"] becomes
                        // {a, b}.
                        Set<String> regionTypeSet = new TreeSet<String>();

                        for (int i = 0; i < regionTypes.length(); i++) {
                            regionTypeSet.add(regionTypes.getString(i));
                        }

                        highlight.setRegionTypeSet(regionTypeSet);
                    }

                    if (!dataObject.isNull("pubTypes")) {
                        JSONArray pubTypes = dataObject.getJSONArray("pubTypes");
                        Set<String> pubTypeSet = new TreeSet<String>();

                        for (int i = 0; i < pubTypes.length(); i++) {
                            pubTypeSet.add(pubTypes.getString(i));
                        }

                        highlight.setPubTypeSet(pubTypeSet);
                    }

                    if (!dataObject.isNull("pubIds")) {
                        JSONArray pubIds = dataObject.getJSONArray("pubIds");
                        Set<String> pubIdSet = new TreeSet<String>();

                        for (int i = 0; i < pubIds.length(); i ++) {
                            pubIdSet.add(pubIds.getString(i));
                        }

                        highlight.setPubIdSet(pubIdSet);
                    }

                    // A new instance is passed, so removal succeeds only if Highlight.equals
                    // matches it to the stored entry.
                    caldelia.getHighlights().remove(highlight);
                    caldelia.getCurrentHighlights().remove(highlight);
                    FolderFiltersFragment.instance.refreshSavedHighlightListView();

                } else {
                    // Any other code is printed and passed to handleReturnCode, which needs the
                    // adapter to have been built with an Activity context for the cast to succeed.
                    System.out.println(returnCode);
                    utilities.handleReturnCode((Activity) context, returnCode);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
