/*
 * Lists the regular and the DIY notification folders, lets the user tick which ones push to this
 * device, and sends the ticked set when the fragment is destroyed. onCreate reads session values
 * from the Caldelia application object and starts GetPushFoldersTask. Its onPostExecute builds
 * Category trees with initCategory, flattens them into the adapters' backing lists with
 * initCategoryListView, and sets foldersLoaded. initCategory and both list click handlers share
 * folderIds, the catPath list that onDestroy passes to SetPushFoldersTask.
 * GetPushFoldersTask.onPostExecute uses the views bound in onCreateView, so it relies on the view
 * already existing when the response arrives.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Category;
import com.caldelia.wisenewsapp.classes.CategoryInfoResult;
import com.caldelia.wisenewsapp.widgets.PushFoldersListViewAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class implements the system notification folders.
 */

public class PushFoldersFragment extends Fragment {

    /**
     * Application object that holds the session values read in onCreate and is saved to the Bundle
     * in onSaveInstanceState.
     */
    private Caldelia caldelia;
    private Utilities utilities;
    private String language;
    private String groupId;
    private String userId;
    private String deviceId;
    private String mobileToken;

    private ListView folderListView;
    private ListView diyFolderListView;
    private PushFoldersListViewAdapter folderAdapter;
    private PushFoldersListViewAdapter diyFolderAdapter;
    private List<Category> folderCategories;
    private List<Category> diyFolderCategories;
    /**
     * catPaths currently enabled for push across both lists; initCategory seeds it and the click
     * handlers add or remove entries.
     */
    private List<String> folderIds;
    private TextView folderHeader;
    private TextView diyFolderHeader;
    private ProgressBar progressBar;
    private ImageView back;
    private LinearLayout detail;
    private CategoryInfoResult categoryInfoResult;

    private GetPushFoldersTask getPushFoldersTask;
    private SetPushFoldersTask setPushFoldersTask;
    /**
     * Set to true only at the end of a successful parse in GetPushFoldersTask.onPostExecute;
     * onDestroy checks it before sending.
     */
    private boolean foldersLoaded;

    /**
     * This function initializes the variables.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the activity's application class to be Caldelia.
        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());

        // On recreation, the state saved under "caldelia" is restored before the session values
        // below are read from it.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
        }

        language = caldelia.getLanguage();
        groupId = caldelia.getGroupId();
        userId = caldelia.getUserId_2();
        deviceId = caldelia.getWiserDeviceId();
        folderIds = new ArrayList<>();
        mobileToken = caldelia.getMobileToken();
        getPushFoldersTask = new GetPushFoldersTask();
        setPushFoldersTask = new SetPushFoldersTask();
        categoryInfoResult = new CategoryInfoResult();
        folderCategories = new ArrayList<>();
        diyFolderCategories = new ArrayList<>();
        // Each adapter wraps the same list object that onPostExecute later fills, so
        // notifyDataSetChanged is enough to show the loaded rows.
        folderAdapter = new PushFoldersListViewAdapter(getActivity(), folderCategories);
        diyFolderAdapter = new PushFoldersListViewAdapter(getActivity(), diyFolderCategories);
        // This instance replaces the one created a few lines up, and it is the one onDestroy later
        // cancels and checks.
        getPushFoldersTask = new GetPushFoldersTask();
        // The argument order (URL, language, token) must match the indexes read in
        // GetPushFoldersTask.doInBackground.
        getPushFoldersTask.execute(caldelia.getGetPushFoldersURL(), language, mobileToken);
    }


    /**
     * This function initializes the View-related element.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.push_folders, container, false);

        back = (ImageView) v.findViewById(R.id.back);
        folderHeader = (TextView) v.findViewById(R.id.folder_header);
        diyFolderHeader = (TextView) v.findViewById(R.id.diy_folder_header);
        folderListView = (ListView) v.findViewById(R.id.folder);
        diyFolderListView = (ListView) v.findViewById(R.id.diy_folder);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        detail = (LinearLayout) v.findViewById(R.id.detail);

        folderHeader.setText(getString(R.string.folder));
        folderListView.setAdapter(folderAdapter);
        folderListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes the flattened list, so a nested child row maps straight to its
                // own Category.
                Category category = folderCategories.get(position);

                // Rows whose pushEnable is not "1" ignore clicks and keep their checked state.
                if (category.getPushEnable().equals("1")) {
                    // Example: an unchecked row with catPath "a" becomes checked and "a" is
                    // appended; a second click unchecks it and removes the first "a" from
                    // folderIds.
                    category.setIsChecked(!category.getIsChecked());

                    if (category.getIsChecked()) {
                        folderIds.add(category.getCatPath());
                    } else {
                        folderIds.remove(category.getCatPath());
                    }

                    folderAdapter.notifyDataSetChanged();
                }
            }
        });

        diyFolderHeader.setText(getString(R.string.diy_folder));
        diyFolderListView.setAdapter(diyFolderAdapter);
        diyFolderListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Same toggle as the regular list, writing to the shared folderIds so both lists
                // are sent together.
                Category category = diyFolderCategories.get(position);

                if (category.getPushEnable().equals("1")) {
                    category.setIsChecked(!category.getIsChecked());

                    if (category.getIsChecked()) {
                        folderIds.add(category.getCatPath());
                    } else {
                        folderIds.remove(category.getCatPath());
                    }

                    diyFolderAdapter.notifyDataSetChanged();
                }
            }
        });

        return v;
    }


    /**
     * This function handles the event when the fragment's activity has been created and this fragment's view hierarchy instantiated.
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dims the back icon while it is pressed and restores full opacity on release or
                // cancel.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.2f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }

                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }


    /**
     * This function cancels the folder request and sends the selected system notification folders.
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a load that is still running; a load that already completed
        // keeps FINISHED status, so the check below still passes.
        getPushFoldersTask.cancel(true);
        // The selection is sent only once the list has loaded; before that folderIds is empty and
        // would unsubscribe the device from every folder.
        if (getPushFoldersTask.getStatus() == AsyncTask.Status.FINISHED && foldersLoaded) {
            // The six arguments must stay in the order that SetPushFoldersTask.doInBackground
            // casts them (indexes 0 to 5).
            setPushFoldersTask.execute(caldelia.getSetPushFoldersURL(), groupId, userId, deviceId, folderIds, mobileToken);
        }
    }


    /**
     * This function saves this fragment's current state.
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putSerializable("caldelia", caldelia);
    }


    /**
     * This function extracts the category data from JSON object.
     */

    private void initCategory(JSONObject categoryItem, Category category, int level, String value) {
        // Fills category from categoryItem and recurses into its children; level is the depth (top
        // level is 1) and value is a catPath to mark checked. isNull is true for both a missing
        // key and JSON null, so absent fields become "" and absent arrays stay empty.
        try {
            JSONArray savedHighlightIds = new JSONArray();
            JSONArray categoryItems = new JSONArray();
            String name = categoryItem.isNull("name") ? "" : categoryItem.getString("name");
            String catPath = categoryItem.isNull("catPath") ? "" : categoryItem.getString("catPath");
            String showCounter = categoryItem.isNull("showCounter") ? "" : categoryItem.getString("showCounter");
            String pushEnable = categoryItem.isNull("pushEnable") ? "" : categoryItem.getString("pushEnable");
            String highlightFolder = categoryItem.isNull("highlightFolder") ? "" : categoryItem.getString("highlightFolder");
            String readOnly = categoryItem.isNull("readOnly") ? "" : categoryItem.getString("readOnly");
            String count = categoryItem.isNull("count") ? "" : categoryItem.getString("count");
            savedHighlightIds = categoryItem.isNull("savedHighlightIds") ? savedHighlightIds : categoryItem.getJSONArray("savedHighlightIds");
            String deviceEnable = categoryItem.isNull("deviceEnable") ? "" : categoryItem.getString("deviceEnable");
            categoryItems = categoryItem.isNull("categoryItem") ? categoryItems : categoryItem.getJSONArray("categoryItem");
            String searchUrl = categoryItem.isNull("url") ? "" : categoryItem.getString("url");
            String type = categoryItem.isNull("type") ? "" : categoryItem.getString("type");

            category.setName(name);
            category.setCatPath(catPath);
            category.setShowCounter(showCounter);
            category.setPushEnable(pushEnable);
            category.setHighlightFolder(highlightFolder);
            category.setDeviceEnable(deviceEnable);
            category.setReadOnly(readOnly);
            category.setCount(count);
            category.setLevel(level);
            // The initial checked state comes from matching value; it can be overridden by
            // deviceEnable below.
            category.setIsChecked(catPath.equals(value));
            category.setUrl(searchUrl);
            category.setType(type);

            // Folders the server reports as enabled for this device start checked and are put in
            // folderIds, so leaving the screen unchanged sends the same set back.
            if (category.getDeviceEnable().equals("1")) {
                folderIds.add(category.getCatPath());
                category.setIsChecked(true);
            }

            for (int i = 0; i < savedHighlightIds.length(); i++) {
                category.getSavedHighlightIds().add(savedHighlightIds.getString(i));
            }

            // A category with no child array or an empty one is marked as a leaf.
            if (categoryItems.length() == 0) {
                category.setIsLeaf(true);
            }

            for (int i = 0; i < categoryItems.length(); i++) {
                // The new child is appended first, so index i points to it when it is filled. Its
                // level is one deeper, e.g. a grandchild of a top-level folder gets level 3.
                category.getCategoryItem().add(new Category());
                initCategory(categoryItems.getJSONObject(i), category.getCategoryItem().get(i), level + 1, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * This function generates the category list view.
     */

    private void initCategoryListView(List<Category> categoryListViewItems, List<Category> categories) {
        // Depth-first, pre-order flattening. Example: A with children B and C, C with child D,
        // then E, gives the rows A, B, C, D, E.
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);

            categoryListViewItems.add(category);

            if (!category.getCategoryItem().isEmpty()) {
                initCategoryListView(categoryListViewItems, category.getCategoryItem());
            }
        }
    }


    /**
     * This function gets the list of system notification folders.
     */

    class GetPushFoldersTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the JSON {language, mobileToken} and returns the body with its lines joined and no
         * separators. A non-200 status or any exception yields an empty string.
         */
        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            String language = params[1];
            String mobileToken = params[2];

            JSONObject requestBody = new JSONObject();

            try {
                requestBody.put("language", language);
                requestBody.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder result = new StringBuilder();

            try {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(requestBody.toString(), "UTF-8"));
                DefaultHttpClient httpClient = new DefaultHttpClient();

                try {
                    HttpResponse response = httpClient.execute(httpPost);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                        try {
                            String line;

                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                        } finally {
                            reader.close();
                        }
                    }
                } finally {
                    // Runs in finally so the client's connections are released even when execute
                    // or the read throws.
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // An empty result from a failed request throws JSONException here, which skips
                // straight to the progress bar and detail updates at the end.
                JSONObject jsonObject = new JSONObject(result);
                String returnCode = jsonObject.getString("returnCode");

                // The folder trees are built only when returnCode is "50000"; any other code goes
                // to utilities.handleReturnCode.
                if (returnCode.equals("50000")) {
                    JSONArray categories = new JSONArray();
                    JSONArray diyFolderCategories = new JSONArray();
                    // A missing or null array is treated as an empty list, leaving that section
                    // with no rows.
                    categories = jsonObject.isNull("category") ? categories : jsonObject.getJSONArray("category");
                    diyFolderCategories = jsonObject.isNull("category_DIYFD") ? diyFolderCategories : jsonObject.getJSONArray("category_DIYFD");

                    // Top-level folders get level 1, and each one is kept in categoryInfoResult as
                    // the root of its tree.
                    for (int i = 0; i < categories.length(); i++) {
                        categoryInfoResult.getCategory().add(new Category());
                        initCategory(categories.getJSONObject(i), categoryInfoResult.getCategory().get(i), 1, "");
                    }

                    // The trees are flattened into folderCategories, the list backing
                    // folderAdapter.
                    initCategoryListView(folderCategories, categoryInfoResult.getCategory());
                    folderAdapter.notifyDataSetChanged();

                    // Posted to the list's message queue, so the height is set after this callback
                    // returns.
                    folderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(folderListView, 0);
                        }
                    });

                    // The section header is hidden when the flattened list has no rows.
                    if (folderAdapter.getCount() == 0) {
                        folderHeader.setVisibility(View.GONE);
                    } else {
                        folderHeader.setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i < diyFolderCategories.length(); i++) {
                        categoryInfoResult.getCategory_DIYPD().add(new Category());
                        initCategory(diyFolderCategories.getJSONObject(i), categoryInfoResult.getCategory_DIYPD().get(i), 1, "");
                    }

                    // The outer field is qualified because the local JSONArray of the same name
                    // shadows it.
                    initCategoryListView(PushFoldersFragment.this.diyFolderCategories, categoryInfoResult.getCategory_DIYPD());
                    diyFolderAdapter.notifyDataSetChanged();

                    diyFolderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(diyFolderListView, 0);
                        }
                    });

                    if (diyFolderAdapter.getCount() == 0) {
                        diyFolderHeader.setVisibility(View.GONE);
                    } else {
                        diyFolderHeader.setVisibility(View.VISIBLE);
                    }

                    // Set only here, after both lists are built, which lets onDestroy send
                    // folderIds.
                    foldersLoaded = true;
                } else {
                    // Unexpected return codes are printed and passed to
                    // utilities.handleReturnCode.
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs on every path, including a failed parse, so the spinner is always replaced by
            // the detail view.
            progressBar.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
        }
    }


    /**
     * This function sends the selected system notification folders.
     */

    class SetPushFoldersTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Takes Object parameters because the folder list travels with the strings; it is turned
         * into a JSON array for the request body.
         */
        @Override
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            String groupId = (String) params[1];
            String userId = (String) params[2];
            String deviceId = (String) params[3];
            List<String> folderIds = (List<String>) params[4];
            String mobileToken = (String) params[5];

            // Each catPath becomes one array element, in list order; an empty list is sent as an
            // empty array.
            JSONArray folderIdsJsonArray = new JSONArray(folderIds);
            JSONObject requestBody = new JSONObject();

            try {
                requestBody.put("groupId", groupId);
                requestBody.put("userId", userId);
                requestBody.put("deviceId", deviceId);
                requestBody.put("folderIds", folderIdsJsonArray);
                requestBody.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder result = new StringBuilder();

            try {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(requestBody.toString(), "UTF-8"));
                DefaultHttpClient httpClient = new DefaultHttpClient();

                try {
                    HttpResponse response = httpClient.execute(httpPost);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                        try {
                            String line;

                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                        } finally {
                            reader.close();
                        }
                    }
                } finally {
                    // Runs in finally so the connection manager is shut down even when the request
                    // fails.
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // An empty result from a failed request makes this throw, so the failure is only
                // printed.
                JSONObject jsonObject = new JSONObject(result);
                String returnCode = jsonObject.getString("returnCode");

                // Only codes other than "50000" are reported; a "50000" reply is ignored.
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
