/*
 * Shows a screen where the user picks one target folder for a set of documents and then sends a
 * move request to the server. Each onResume clears the folder data and starts
 * GetCategoryWithNumTask, which posts the language and mobile token, parses three folder groups
 * into categoryInfoResult and refills the row lists behind three list adapters. Tapping a leaf row
 * makes its catPath the only entry of targetFolderIds, and tapping a branch row expands or
 * collapses it. The confirm button starts AddDocumentsTask; on success it removes the moved
 * documents from the shared documentList, lowers its total, refreshes the caller's adapter and
 * pops this fragment off the back stack. On a network error or a non-200 status, either task
 * passes an empty string to onPostExecute, where the JSON parse fails and is only logged.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.ProgressDialog;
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
import androidx.viewpager.widget.ViewPager;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Category;
import com.caldelia.wisenewsapp.classes.CategoryInfoResult;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.MoveDocumentListViewAdapter;
import com.caldelia.wisenewsapp.widgets.MyFragmentPagerAdapter;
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

public class MoveDocumentsFragment extends Fragment {

    private ImageView back;
    private TextView title;
    private TextView confirm;
    /**
     * Replaced by a new instance each time a fetch starts, because an AsyncTask instance can run
     * only once; onDestroy cancels whichever instance is current.
     */
    private GetCategoryWithNumTask getCategoryWithNumTask;
    /**
     * Recreated on every confirm click; the instance built in onCreate gives onDestroy a non-null
     * task to cancel even if confirm was never pressed.
     */
    private AddDocumentsTask addDocumentsTask;
    /**
     * docIds and srcFolderIds come from the caller and are read when the request is sent and again
     * after success; targetFolderIds holds at most one catPath, the last leaf tapped.
     */
    private List<String> docIds, srcFolderIds, targetFolderIds;
    /**
     * Shared with the caller: a successful move removes entries from it and rewrites its total, so
     * the caller's views see the change after its adapter is notified.
     */
    private DocumentList documentList;
    private Caldelia caldelia;
    private Utilities utilities;
    private TextView folderHeader, diyFolderHeader, mClipHeader;
    private View diyFolderLine, mClipLine;
    /**
     * Row lists shown by the three list views; each adapter keeps a reference to one of these
     * lists, so they are cleared and refilled in place and never replaced.
     */
    private List<Category> folderCategories, diyFolderCategories, mClipCategories;
    private MoveDocumentListViewAdapter folderAdapter,diyFolderAdapter, mClipAdapter;
    private ListView folderListView, diyFolderListView, mClipListView;
    private ProgressBar progressBar;
    private LinearLayout detail;
    /**
     * Spinner shown while the move request runs; kept in a field so onDestroy can dismiss it if it
     * is still showing.
     */
    private ProgressDialog pd;
    private String mobileToken;
    /**
     * Holds the category trees of the three groups as parsed from the server;
     * resetCategoryInfoResult walks these trees to clear the checked flags.
     */
    private CategoryInfoResult categoryInfoResult;
    /**
     * The page removed from fragments after a move when the folder detail screen is found; may be
     * null, which the success path checks.
     */
    private DocumentDetailFragment fragment;
    private MyFragmentPagerAdapter fragmentPagerAdapter;
    private List<Fragment> fragments;
    /**
     * Set to "move" by the constructor with arguments and sent unchanged as actionType.
     */
    private String actionType;
    /**
     * The caller's list adapter, notified after documents are removed from documentList.
     */
    private FolderListViewAdapter adapter;

    /**
     * No-argument constructor; it sets none of the caller-supplied fields.
     */
    public MoveDocumentsFragment() {
    }

    /**
     * Stores the caller's own lists and adapters, so changes made after a successful move reach
     * the caller. targetFolderIds starts empty, so confirming before any pick sends an empty
     * target list.
     */
    public MoveDocumentsFragment(FolderListViewAdapter adapter, DocumentList documentList, List<String> docIds, List<String> srcFolderIds, DocumentDetailFragment fragment, ViewPager vPager, MyFragmentPagerAdapter fragmentPagerAdapter, List<Fragment> fragments) {
        this.adapter = adapter;
        this.documentList = documentList;
        this.docIds = docIds;
        this.srcFolderIds = srcFolderIds;
        this.fragment = fragment;
        this.fragmentPagerAdapter = fragmentPagerAdapter;
        this.fragments = fragments;
        actionType = "move";
        targetFolderIds = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object supplies the server URLs, token, language and folder type used
        // throughout this screen.
        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());

        // After recreation the application state is restored from the copy stored by
        // onSaveInstanceState, before the token is read from it below.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
        }

        // Read once here for the move request; onResume reads the token again for each category
        // fetch.
        mobileToken = caldelia.getMobileToken();

        getCategoryWithNumTask = new GetCategoryWithNumTask();
        addDocumentsTask = new AddDocumentsTask();

        categoryInfoResult = new CategoryInfoResult();
        folderCategories = new ArrayList<>();
        diyFolderCategories = new ArrayList<>();
        mClipCategories = new ArrayList<>();

        // Each adapter is bound to its list once; later code mutates these lists and calls
        // notifyDataSetChanged instead of building new adapters.
        folderAdapter = new MoveDocumentListViewAdapter(getActivity(), folderCategories);
        diyFolderAdapter = new MoveDocumentListViewAdapter(getActivity(), diyFolderCategories);
        mClipAdapter = new MoveDocumentListViewAdapter(getActivity(), mClipCategories);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container.
        View view = inflater.inflate(R.layout.move_documents, container, false);

        back = (ImageView) view.findViewById(R.id.bar_left);
        title = (TextView) view.findViewById(R.id.title);
        confirm = (TextView) view.findViewById(R.id.bar_right);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        detail = (LinearLayout) view.findViewById(R.id.detail);

        folderHeader = (TextView) view.findViewById(R.id.folder_header);
        diyFolderHeader = (TextView) view.findViewById(R.id.diy_folder_header);
        mClipHeader = (TextView) view.findViewById(R.id.m_clip_header);
        folderListView = (ListView) view.findViewById(R.id.folder);
        diyFolderListView = (ListView) view.findViewById(R.id.diy_folder);
        mClipListView = (ListView) view.findViewById(R.id.m_clip);
        diyFolderLine = view.findViewById(R.id.diy_folder_line);
        mClipLine = view.findViewById(R.id.m_clip_line);

        // The title formats the number of documents being moved into the move_article string;
        // three ids give that string with 3.
        title.setText(String.format(getString(R.string.move_article), docIds.size()));

        folderHeader.setText(getString(R.string.folder));
        // Each group header gets a left icon here; whether a header is shown is decided after the
        // categories load.
        folderHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_folder_icon), null, null, null);

        diyFolderHeader.setText(getString(R.string.diy_folder));
        diyFolderHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_diy_folder_icon), null, null, null);

        mClipHeader.setText(getString(R.string.m_clip));
        mClipHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_mclip_icon), null, null, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dims the back arrow to 20% opacity while pressed and restores it on release or cancel;
        // returning false leaves the event unconsumed so the click listener still fires.
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.2f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
        // Leaves the screen without sending anything.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Same press feedback as the back arrow, for the confirm button.
        confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.2f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
        // Sends whatever target is selected at the moment of the click. The array order must match
        // the casts in AddDocumentsTask.doInBackground: URL, docIds, srcFolderIds, actionType,
        // targetFolderIds, token.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object[] params = new Object[] {
                        caldelia.getAddDocumentsURL(),
                        docIds,
                        srcFolderIds,
                        actionType,
                        targetFolderIds,
                        mobileToken
                };
                // A fresh task per click, since a finished or running AsyncTask cannot be executed
                // again.
                addDocumentsTask = new AddDocumentsTask();
                addDocumentsTask.execute(params);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The categories, the shown rows and the picked target are cleared on every resume. Without
        // this, the refetch would append to the old entries, and the index-based get(i) in
        // onPostExecute would set up the wrong objects.
        categoryInfoResult.getCategory().clear();
        categoryInfoResult.getCategory_DIYPD().clear();
        categoryInfoResult.getCategory_MCLIPFD().clear();
        folderCategories.clear();
        diyFolderCategories.clear();
        mClipCategories.clear();
        targetFolderIds.clear();

        // Language and token are read from the application object on each resume, so the fetch
        // uses their current values.
        String language = caldelia.getLanguage();
        String mobileToken = caldelia.getMobileToken();
        String getCategoryWithNumURL = caldelia.getGetCategoryWithNumURL();
        String[] params = new String[] {getCategoryWithNumURL, language, mobileToken};
        // New task per resume for the same run-once reason as the confirm button.
        getCategoryWithNumTask = new GetCategoryWithNumTask();
        getCategoryWithNumTask.execute(params);

        // Adapters and click listeners are set again on every resume, replacing the previous
        // listeners.
        folderListView.setAdapter(folderAdapter);
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the visible rows, so expanding or collapsing a branch shifts
                // the positions of every row after it.
                Category category = folderCategories.get(position);
                // Selection is single across all three groups: every checked flag in all three
                // trees is cleared first, then this leaf is checked and stored as the only target,
                // and all three adapters redraw so the old check mark disappears wherever it was.
                if (category.getIsLeaf()) {
                    resetCategoryInfoResult(categoryInfoResult);
                    category.setIsChecked(true);
                    targetFolderIds.clear();
                    targetFolderIds.add(category.getCatPath());
                    folderAdapter.notifyDataSetChanged();
                    diyFolderAdapter.notifyDataSetChanged();
                    mClipAdapter.notifyDataSetChanged();
                } else {
                    // Toggles the branch's expanded flag, then edits the visible rows through
                    // Utilities: insertCategories at this position when it is now expanded,
                    // deleteCategories for this row when it is now collapsed.
                    category.setIsExpanded(!category.getIsExpanded());
                    if (category.getIsExpanded()) {
                        utilities.insertCategories(folderCategories, position);
                    } else {
                        utilities.deleteCategories(folderCategories, folderCategories.get(position));
                    }
                    folderAdapter.notifyDataSetChanged();
                    // The height is set in a posted runnable so it runs after the list view has
                    // handled the data change.
                    folderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(folderListView, 0);
                        }
                    });
                }
            }
        });

        diyFolderListView.setAdapter(diyFolderAdapter);
        // Same handling as the folder list, on the DIY rows; a leaf tapped here also clears checks
        // in the other two groups.
        diyFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = diyFolderCategories.get(position);
                if (category.getIsLeaf()) {
                    resetCategoryInfoResult(categoryInfoResult);
                    category.setIsChecked(true);
                    targetFolderIds.clear();
                    targetFolderIds.add(category.getCatPath());
                    folderAdapter.notifyDataSetChanged();
                    diyFolderAdapter.notifyDataSetChanged();
                    mClipAdapter.notifyDataSetChanged();
                } else {
                    category.setIsExpanded(!category.getIsExpanded());
                    if (category.getIsExpanded()) {
                        utilities.insertCategories(diyFolderCategories, position);
                    } else {
                        utilities.deleteCategories(diyFolderCategories, diyFolderCategories.get(position));
                    }
                    diyFolderAdapter.notifyDataSetChanged();
                    diyFolderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(diyFolderListView, 0);
                        }
                    });
                }
            }
        });

        mClipListView.setAdapter(mClipAdapter);
        // Same handling again, on the M-clip rows.
        mClipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = mClipCategories.get(position);
                if (category.getIsLeaf()) {
                    resetCategoryInfoResult(categoryInfoResult);
                    category.setIsChecked(true);
                    targetFolderIds.clear();
                    targetFolderIds.add(category.getCatPath());
                    folderAdapter.notifyDataSetChanged();
                    diyFolderAdapter.notifyDataSetChanged();
                    mClipAdapter.notifyDataSetChanged();
                } else {
                    category.setIsExpanded(!category.getIsExpanded());
                    if (category.getIsExpanded()) {
                        utilities.insertCategories(mClipCategories, position);
                    } else {
                        utilities.deleteCategories(mClipCategories, mClipCategories.get(position));
                    }
                    mClipAdapter.notifyDataSetChanged();
                    mClipListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(mClipListView, 0);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing the spinner keeps it from outliving the screen; cancel(true) stops
        // onPostExecute from running for a task that has not finished, so neither callback touches
        // views of a destroyed fragment.
        super.onDestroy();

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        getCategoryWithNumTask.cancel(true);
        addDocumentsTask.cancel(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the whole application object so onCreate can restore it through setCaldelia after
        // recreation.
        outState.putSerializable("caldelia", caldelia);
    }

    /**
     * Fetches the folder trees: doInBackground runs off the main thread, and onPostExecute fills
     * the lists and views on the main thread.
     */
    class GetCategoryWithNumTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            // Parameter order matches the array built in onResume: URL, language, token.
            String url = params[0];
            String language = params[1];
            String mobileToken = params[2];

            // Request body is a JSON object with the keys language and mobileToken.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("language", language);
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The body is read only for status 200; any other status or an exception leaves
            // builder empty, and the empty string returned makes new JSONObject throw in
            // onPostExecute, where it is caught and logged.
            StringBuilder builder = new StringBuilder();
            try {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(jsonObject.toString(),"UTF-8"));
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = client.execute(httpPost);
                    int code = response.getStatusLine().getStatusCode();
                    if (code == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        try {
                            String line = "";
                            // readLine drops the line breaks, so the lines are joined without
                            // separators before parsing.
                            while ((line = in.readLine()) != null) {
                                builder.append(line);
                            }
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    // Shut down in finally so the client's connections are released even when
                    // reading the response throws.
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return builder.toString();
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);
                String returnCode = jsonObject.getString("returnCode");
                // Only returnCode 50000 leads to parsing the groups; any other code goes to
                // handleReturnCode.
                if (returnCode.equals("50000")) {
                    // Empty arrays are the defaults, so a missing or null key gives an empty group
                    // instead of an exception.
                    JSONArray jsonArray = new JSONArray();
                    JSONArray DIYFDjsonArray = new JSONArray();
                    JSONArray MCLIPFDjsonArray = new JSONArray();

                    //我的剪報資料夾
                    if (!jsonObject.isNull("category")) {
                        jsonArray = jsonObject.getJSONArray("category");
                    }
                    //DIY資料夾
                    if (!jsonObject.isNull("category_DIYFD")) {
                        DIYFDjsonArray = jsonObject.getJSONArray("category_DIYFD");
                    }
                    //M-clip資料夾
                    if (!jsonObject.isNull("category_MCLIPFD")) {
                        MCLIPFDjsonArray = jsonObject.getJSONArray("category_MCLIPFD");
                    }

                    // Each top-level JSON entry gets a new Category appended and filled by
                    // initCategory with the arguments 1 and an empty string; get(i) addresses the
                    // element just added.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        categoryInfoResult.getCategory().add(new Category());
                        utilities.initCategory(getActivity(), documentList, jsonArray.getJSONObject(i), categoryInfoResult.getCategory().get(i), 1, "");
                    }
                    // initCategoryListView fills the visible row list from the parsed tree; the
                    // height is then set after the list view has handled the change.
                    utilities.initCategoryListView(folderCategories, categoryInfoResult.getCategory(), true);
                    folderAdapter.notifyDataSetChanged();
                    folderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(folderListView, 0);
                        }
                    });
                    // A group's header is hidden when its adapter has no rows, so an empty group
                    // takes no space.
                    folderHeader.setVisibility(folderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

                    for (int i = 0; i < DIYFDjsonArray.length(); i++) {
                        categoryInfoResult.getCategory_DIYPD().add(new Category());
                        utilities.initCategory(getActivity(), documentList, DIYFDjsonArray.getJSONObject(i), categoryInfoResult.getCategory_DIYPD().get(i), 1, "");
                    }
                    utilities.initCategoryListView(diyFolderCategories, categoryInfoResult.getCategory_DIYPD(), true);
                    diyFolderAdapter.notifyDataSetChanged();
                    diyFolderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(diyFolderListView, 0);
                        }
                    });
                    diyFolderHeader.setVisibility(diyFolderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                    diyFolderLine.setVisibility(diyFolderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

                    // The M-clip group is loaded only when the folder type contains "mclip";
                    // otherwise mClipCategories stays empty from the resume clear, and the header
                    // and line below are hidden.
                    if (caldelia.getFolderType() != null && caldelia.getFolderType().contains("mclip")) {
                        for (int i = 0; i < MCLIPFDjsonArray.length(); i++) {
                            categoryInfoResult.getCategory_MCLIPFD().add(new Category());
                            utilities.initCategory(getActivity(), documentList, MCLIPFDjsonArray.getJSONObject(i), categoryInfoResult.getCategory_MCLIPFD().get(i), 1, "");
                        }
                        utilities.initCategoryListView(mClipCategories, categoryInfoResult.getCategory_MCLIPFD(), true);
                        mClipAdapter.notifyDataSetChanged();
                        mClipListView.post(new Runnable() {
                            @Override
                            public void run() {
                                utilities.setListViewHeight(mClipListView, 0);
                            }
                        });
                    }
                    mClipHeader.setVisibility(mClipAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                    mClipLine.setVisibility(mClipAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs after success, an error code or a caught JSONException, so the progress bar
            // gives way to the content area in each of these cases.
            progressBar.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the move request and, on success, applies it to the shared document list.
     */
    class AddDocumentsTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is built per run; setCanceledOnTouchOutside(false) keeps a touch
            // outside it from closing it while the request runs.
            pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }
        @Override
        protected String doInBackground(Object... params) {
            // Unchecked casts that depend on the array order built in the confirm click listener.
            String url = (String) params[0];
            List<String> docIds = (List<String>) params[1];
            List<String> srcFolderIds = (List<String>) params[2];
            String actionType = (String) params[3];
            List<String> targetFolderIds = (List<String>) params[4];
            String mobileToken = (String) params[5];

            // Each list becomes a JSON array of strings, e.g. docIds ["a","b"] with one target
            // gives targetFolderIds ["x"] alongside actionType "move".
            JSONArray docIdsJSONArray = new JSONArray(docIds);
            JSONArray srcFolderIdsJSONArray = new JSONArray(srcFolderIds);
            JSONArray targetFolderIdsJSONArray = new JSONArray(targetFolderIds);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("docIds", docIdsJSONArray);
                jsonObject.put("srcFolderIds", srcFolderIdsJSONArray);
                jsonObject.put("actionType", actionType);
                jsonObject.put("targetFolderIds", targetFolderIdsJSONArray);
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Same request and read pattern as GetCategoryWithNumTask: an empty string comes back
            // on a non-200 status or an exception.
            StringBuilder builder = new StringBuilder();
            try {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(jsonObject.toString(),"UTF-8"));
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = client.execute(httpPost);
                    int code = response.getStatusLine().getStatusCode();
                    if (code == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        try {
                            String line = "";
                            while ((line = in.readLine()) != null) {
                                builder.append(line);
                            }
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return builder.toString();
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);
                String returnCode = jsonObject.getString("returnCode");
                if (returnCode.equals("50000")) {
                    // Scopes are collected before the removals below, because each lookup needs
                    // the document still in the list; documents are found with indexOf on a
                    // Document built from the id.
                    List<String> scopes = new ArrayList<>();
                    for (int i = 0; i < docIds.size(); i++) {
                        int location = documentList.getDocuments().indexOf(new Document(docIds.get(i)));
                        scopes.add(documentList.getDocuments().get(location).getScope());
                    }

                    // Removes each moved id from both the id list and the document list, by value.
                    for (int i = 0; i < docIds.size(); i++) {
                        documentList.getDocIds().remove(docIds.get(i));
                        documentList.getDocuments().remove(new Document(docIds.get(i)));
                    }
                    // The total is stored as a string; a total of "20" with 3 moved documents
                    // becomes "17".
                    int total = Integer.valueOf(documentList.getTotal());
                    total -= docIds.size();
                    documentList.setTotal(String.valueOf(total));
                    adapter.notifyDataSetChanged();

                    // The pager changes apply only when a fragment tagged folder_detail is found;
                    // then the detail page is removed from fragments and the pager adapter is
                    // notified.
                    if (getActivity().getSupportFragmentManager().findFragmentByTag("folder_detail") != null) {
                        if (fragments != null && fragment != null) {
                            fragments.remove(fragment);
                        }

                        if (fragmentPagerAdapter != null) {
                            fragmentPagerAdapter.notifyDataSetChanged();
                        }
                    }

                    // Pops this screen, updates titles with the collected scopes, and sets the
                    // changed flag on the static FolderFragment instance when one exists.
                    getActivity().getSupportFragmentManager().popBackStack();
                    utilities.updateFragmentTitle(scopes);
                    if (FolderFragment.instance != null) {
                        FolderFragment.instance.setIsChanged(true);
                    }
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after success, an error code or a caught JSONException, so the spinner is
            // dismissed in each of these cases.
            pd.dismiss();
        }
    }

    /**
     * Clears the checked flag in all three trees before a new leaf is checked, giving one
     * selection across every group.
     */
    private void resetCategoryInfoResult(CategoryInfoResult categoryInfoResult) {
        List<Category> categorys = categoryInfoResult.getCategory();
        List<Category> DIYFDs = categoryInfoResult.getCategory_DIYPD();
        List<Category> MCLIPFDs = categoryInfoResult.getCategory_MCLIPFD();

        resetCategories(categorys);
        resetCategories(DIYFDs);
        resetCategories(MCLIPFDs);
    }

    /**
     * Depth-first walk: every node is unchecked and the children of each non-leaf node are visited
     * recursively; an empty list does nothing.
     */
    private void resetCategories(List<Category> categories) {
        for (Category category : categories) {
            category.setIsChecked(false);
            if (!category.getIsLeaf()) {
                resetCategories(category.getCategoryItem());
            }
        }
    }
}
