/*
 * Lets a user choose which category the app opens on, from three lists: a single navigation-page
 * entry, a folder tree and a DIY folder tree. onCreate reads the group and user ids from
 * preferences and starts a background POST. onPostExecute parses the JSON reply, fills the three
 * category lists that the adapters share, and checks the entry whose catPath matches the stored
 * one. Tapping a leaf in any list clears the checks in all three lists, checks that leaf and
 * commits its name and catPath under keys built from the two ids. Tapping a folder that is not a
 * leaf expands or collapses it in place, and the back button pops the fragment back stack.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Category;
import com.caldelia.wisenewsapp.classes.CategoryInfoResult;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.LandingPageListViewAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSelectLandingPageFragment extends Fragment{

    private ListView navigationListView;
    /**
     * Filled in onPostExecute with one Category for the navigation page, whose catPath is empty.
     */
    private List<Category> navigationCategories;
    private LandingPageListViewAdapter navigationAdapter;
    private TextView diyFolderHeader;
    private ListView diyFolderListView;
    private List<Category> diyFolderCategories;
    private LandingPageListViewAdapter diyFolderAdapter;
    private ListView folderListView;
    private LandingPageListViewAdapter folderAdapter;
    /**
     * Rows shown by folderAdapter; the click handler changes this list through
     * utilities.insertCategories and deleteCategories when a folder is expanded or collapsed, so
     * row positions shift after each toggle.
     */
    private List<Category> folderCategories;

    private ImageButton back;
    private TextView title, folderHeader;
    private String titleString;
    private ProgressBar progressBar;
    private LinearLayout detail;

    private Utilities utilities;
    /**
     * Holds the parsed category trees: getCategory() for the folder list and getCategory_DIYPD()
     * for the DIY list, which initCategoryListView then turns into rows.
     */
    private CategoryInfoResult categoryInfoResult;

    /**
     * Both go into the preference keys for the chosen page; with groupId "g1" and userId "u7" the
     * keys are "g1_u7_landing_page" and "g1_u7_catPath".
     */
    private String groupStr, usernameStr;

    private Caldelia caldelia;
    private SharedPreferences settings;
    private GetCategoryWithNumTask getCategoryWithNumTask;
    /**
     * Order matters: doInBackground reads the URL, language and mobile token back by index 0, 1
     * and 2.
     */
    private String[] params;

    public SettingsSelectLandingPageFragment() {

    }

    /**
     * The title is also written to the saved state, because Android recreates fragments through
     * the no-argument constructor, which leaves titleString unset.
     */
    public SettingsSelectLandingPageFragment(String titleString) {
        this.titleString = titleString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        caldelia = ((Caldelia) getActivity().getApplication());
        utilities = new Utilities(getActivity());

        // On recreation the saved application state and title are restored before settings are
        // read, since caldelia.getXML() names the preferences file.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            titleString = savedInstanceState.getString("titleString");
        }

        // Mode 0 is MODE_PRIVATE; a missing groupId or userId becomes "", giving keys that start
        // with "_".
        settings = getActivity().getSharedPreferences(caldelia.getXML(), 0);
        groupStr = settings.getString("groupId", "");
        usernameStr = settings.getString("userId", "");

        categoryInfoResult = new CategoryInfoResult();

        // Each adapter is built over one of these list objects, so the code edits the lists in
        // place and calls notifyDataSetChanged; replacing a list would leave its adapter showing
        // the old one.
        navigationCategories = new ArrayList<>();
        folderCategories = new ArrayList<>();
        diyFolderCategories = new ArrayList<>();

        navigationAdapter = new LandingPageListViewAdapter(getActivity(), navigationCategories);
        folderAdapter = new LandingPageListViewAdapter(getActivity(), folderCategories);
        diyFolderAdapter = new LandingPageListViewAdapter(getActivity(), diyFolderCategories);

        params = new String[3];
        params[0] = caldelia.getGetCategoryWithNumURL();
        params[1] = caldelia.getLanguage();
        params[2] = caldelia.getMobileToken();
        // The request starts before any view exists; onPostExecute later uses the list views,
        // headers, progress bar and detail layout assigned in onCreateView.
        getCategoryWithNumTask = new GetCategoryWithNumTask();
        getCategoryWithNumTask.execute(params);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance) {
        View view = layoutInflater.inflate(R.layout.settings_select_landing_page, container, false);

        back = (ImageButton) view.findViewById(R.id.back);
        title = (TextView) view.findViewById(R.id.title);
        folderHeader = (TextView) view.findViewById(R.id.folder_header);
        diyFolderHeader  =(TextView) view.findViewById(R.id.diy_folder_header);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        detail = (LinearLayout) view.findViewById(R.id.detail);

        navigationListView = (ListView) view.findViewById(R.id.navigation_page);
        folderListView = (ListView) view.findViewById(R.id.folder);
        diyFolderListView = (ListView) view.findViewById(R.id.diy_folder);

        title.setText(titleString);

        navigationListView.setAdapter(navigationAdapter);
        navigationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = navigationCategories.get(position);

                // All three lists are cleared, nested children included, so only one entry on the
                // whole screen stays checked.
                resetCategoriesChecked(navigationCategories);
                resetCategoriesChecked(folderCategories);
                resetCategoriesChecked(diyFolderCategories);

                category.setIsChecked(true);

                SharedPreferences.Editor editor = settings.edit();
                // The catPath key written here is the one onPostExecute reads to pre-check the
                // stored choice on the next visit.
                editor.putString(groupStr + "_" + usernameStr + "_landing_page", category.getName());
                editor.putString(groupStr + "_" + usernameStr + "_catPath", category.getCatPath());
                // commit writes synchronously, so the choice is stored before the handler returns.
                editor.commit();

                // All three adapters are refreshed because the reset may have unchecked a row in a
                // list other than the one tapped.
                navigationAdapter.notifyDataSetChanged();
                diyFolderAdapter.notifyDataSetChanged();
                folderAdapter.notifyDataSetChanged();
            }
        });

        folderHeader.setText(getString(R.string.folder));
        folderListView.setAdapter(folderAdapter);
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = folderCategories.get(position);
                // Only a leaf can become the landing page; tapping any other category toggles its
                // expansion instead.
                if (category.getIsLeaf()) {
                    resetCategoriesChecked(navigationCategories);
                    resetCategoriesChecked(folderCategories);
                    resetCategoriesChecked(diyFolderCategories);

                    category.setIsChecked(true);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(groupStr + "_" + usernameStr + "_landing_page", category.getName());
                    editor.putString(groupStr + "_" + usernameStr + "_catPath", category.getCatPath());
                    editor.commit();
                } else {
                    // The flag is flipped first, so the test below sees the new state: tapping a
                    // collapsed folder sets it to true and its children are inserted after its
                    // position.
                    category.setIsExpanded(!category.getIsExpanded());
                    if (category.getIsExpanded())
                        utilities.insertCategories(folderCategories, position);
                    else
                        utilities.deleteCategories(folderCategories, folderCategories.get(position));
                }
                navigationAdapter.notifyDataSetChanged();
                diyFolderAdapter.notifyDataSetChanged();
                folderAdapter.notifyDataSetChanged();

                // The list height is recomputed in a posted Runnable, after the changed rows have
                // been laid out.
                folderListView.post(new Runnable() {
                    public void run() {
                        utilities.setListViewHeight(folderListView, 0);
                    }
                });
            }
        });

        diyFolderHeader.setText(getString(R.string.diy_folder));
        diyFolderListView.setAdapter(diyFolderAdapter);
        diyFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same selection and expand/collapse rules as the folder list, applied to the DIY
                // rows.
                Category category = diyFolderCategories.get(position);
                if (category.getIsLeaf()) {
                    resetCategoriesChecked(navigationCategories);
                    resetCategoriesChecked(folderCategories);
                    resetCategoriesChecked(diyFolderCategories);

                    category.setIsChecked(true);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(groupStr + "_" + usernameStr + "_landing_page", category.getName());
                    editor.putString(groupStr + "_" + usernameStr + "_catPath", category.getCatPath());
                    editor.commit();
                } else {
                    category.setIsExpanded(!category.getIsExpanded());
                    if (category.getIsExpanded())
                        utilities.insertCategories(diyFolderCategories, position);
                    else
                        utilities.deleteCategories(diyFolderCategories, diyFolderCategories.get(position));
                }
                navigationAdapter.notifyDataSetChanged();
                diyFolderAdapter.notifyDataSetChanged();
                folderAdapter.notifyDataSetChanged();

                diyFolderListView.post(new Runnable() {
                    public void run() {
                        utilities.setListViewHeight(diyFolderListView, 0);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The button dims to 0.2 alpha while pressed and goes back to full alpha on any
                // other touch event; returning false lets the click listener still fire.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    view.setAlpha(1);
                } else {
                    view.setAlpha((float) 0.2);
                }
                return false;
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the request, and a cancelled AsyncTask runs onCancelled
        // instead of onPostExecute, so the views are not touched after the fragment is gone.
        getCategoryWithNumTask.cancel(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The application object is saved so it can be restored with setCaldelia on recreation.
        outState.putSerializable("caldelia", caldelia);
        outState.putString("titleString", titleString);
    }

    /**
     * Depth-first: children from getCategoryItem are cleared before their parent, down to every
     * level of the tree.
     */
    private void resetCategoriesChecked(List<Category> categories) {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (category.getCategoryItem().size() > 0)
                resetCategoriesChecked(category.getCategoryItem());
            category.setIsChecked(false);
        }
    }

    class GetCategoryWithNumTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0], language = params[1], mobileToken = params[2];

            // The request body is a JSON object holding language and mobileToken; if put fails,
            // the body is sent with whatever fields were set.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("language", language);
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Only status 200 reads the body. Any other status, or any exception, returns "",
                // and new JSONObject("") then throws the JSONException caught in onPostExecute.
                if (statusCode == 200) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line;
                    try {
                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine strips line breaks, so the lines are joined with no
                            // separator; this does not change the parsed JSON.
                            builder.append(line);
                        }
                    } finally {
                        bufferedReader.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down on success and failure alike, releasing the
                // client's connections.
                httpClient.getConnectionManager().shutdown();
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The stored catPath is read here so that the entry matching the current choice starts
            // out checked.
            SharedPreferences settings = getActivity().getSharedPreferences(caldelia.getXML(), 0);
            String groupId = settings.getString("groupId", "");
            String username = settings.getString("userId", "");
            String catPath = settings.getString(groupId + "_" + username + "_catPath", "");

            try {
                JSONObject jo = new JSONObject(result);
                String returnCode = jo.getString("returnCode");
                // Only a returnCode of "50000" fills the lists; any other code is passed to
                // utilities.handleReturnCode.
                if (returnCode.equals("50000")) {
                    JSONArray ja = new JSONArray();
                    JSONArray ja_DIYFD = new JSONArray();
                    // A missing or null key leaves an empty array, so the matching loop below runs
                    // zero times and that list stays empty.
                    if (!jo.isNull("category"))
                        ja = jo.getJSONArray("category");
                    if (!jo.isNull("category_DIYFD"))
                        ja_DIYFD = jo.getJSONArray("category_DIYFD");

                    Category category = new Category();
                    category.setName(getString(R.string.navigation_page));
                    category.setCatPath("");
                    category.setLevel(1);
                    category.setIsLeaf(true);
                    // The navigation entry's catPath is "", so it starts checked when the stored
                    // catPath is "", which includes the case where nothing has been stored yet.
                    category.setIsChecked(category.getCatPath().equals(catPath));

                    navigationCategories.add(category);

                    navigationAdapter.notifyDataSetChanged();
                    // Showing the list and setting its height are deferred until after the adapter
                    // change is laid out.
                    navigationListView.post(new Runnable() {
                        public void run() {
                            navigationListView.setVisibility(View.VISIBLE);
                            utilities.setListViewHeight(navigationListView, 0);
                        }
                    });

                    // category
                    for (int i = 0; i < ja.length(); i++) {
                        // Each new Category is appended and then filled at index i. This lines up
                        // only because categoryInfoResult is created empty in onCreate and the
                        // task runs once per fragment.
                        categoryInfoResult.getCategory().add(new Category());
                        utilities.initCategory(getActivity(),
                                new DocumentList(""), ja.getJSONObject(i), categoryInfoResult.getCategory().get(i), 1, catPath);
                    }
                    // Turns the parsed trees into the rows folderAdapter shows, with the true flag
                    // passed through to utilities.
                    utilities.initCategoryListView(folderCategories, categoryInfoResult.getCategory(), true);

                    folderAdapter.notifyDataSetChanged();
                    folderListView.post(new Runnable() {
                        public void run() {
                            folderListView.setVisibility(View.VISIBLE);
                            utilities.setListViewHeight(folderListView, 0);
                        }
                    });
                    // The folder header is hidden when no folder rows were produced.
                    folderHeader.setVisibility(folderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

                    // category_DIYFD
                    for (int i = 0; i < ja_DIYFD.length(); i++) {
                        // Same building steps as the folder list, for category_DIYFD into
                        // getCategory_DIYPD().
                        categoryInfoResult.getCategory_DIYPD().add(new Category());
                        utilities.initCategory(getActivity(),
                                new DocumentList(""), ja_DIYFD.getJSONObject(i), categoryInfoResult.getCategory_DIYPD().get(i), 1, catPath);
                    }
                    utilities.initCategoryListView(diyFolderCategories, categoryInfoResult.getCategory_DIYPD(), true);

                    diyFolderAdapter.notifyDataSetChanged();
                    diyFolderListView.post(new Runnable() {
                        public void run() {
                            diyFolderListView.setVisibility(View.VISIBLE);
                            utilities.setListViewHeight(diyFolderListView, 0);
                        }
                    });
                    diyFolderHeader.setVisibility(diyFolderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after success, after another return code, or after a caught JSONException,
            // so in those cases the spinner gives way to the detail layout.
            progressBar.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
        }
    }
}
