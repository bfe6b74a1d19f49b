/*
 * Lets the user pick target folders for a set of documents and sends a copy request for them. On
 * every resume, GetCategoryWithNumTask fetches category trees for three sections, parses them into
 * Category objects and shows them in three lists. Tapping a leaf row toggles its check mark, and
 * the catPath of each checked leaf is gathered in targetFolderIds, which all three click handlers
 * share. Pressing confirm starts AddDocumentsTask with the document ids, source folder ids, the
 * fixed "copy" action and the gathered targets, then leaves the screen at once without waiting for
 * the reply. Order matters: onCreate builds the lists and adapters and onCreateView binds the
 * views, and onResume needs both before it loads data.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Category;
import com.caldelia.wisenewsapp.classes.CategoryInfoResult;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.CopyDocumentListViewAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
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
 * Both network tasks are inner classes so they can write straight into this fragment's lists,
 * adapters and views.
 */
public class CopyDocumentsFragment extends Fragment {

    private ImageView back;
    private TextView title;
    private TextView confirm;
    private ProgressBar progressBar;
    private LinearLayout detail;
    private TextView folderHeader;
    private TextView diyFolderHeader;
    private TextView mClipHeader;
    private ListView folderListView;
    private ListView diyFolderListView;
    private ListView mClipListView;
    private View diyFolderLine;
    private View mClipLine;

    /**
     * Passed unchanged to every initCategory call when the server reply is parsed, and saved and
     * restored through the Bundle.
     */
    private DocumentList documentList;
    /**
     * Ids of the documents to copy; its size goes into the title and the list is sent as the
     * docIds array.
     */
    private List<String> docIds;
    private List<String> srcFolderIds;
    private String actionType;
    /**
     * catPath of every checked leaf row in any of the three lists, in the order they were checked;
     * it becomes the targetFolderIds array of the copy request.
     */
    private List<String> targetFolderIds;

    private Caldelia caldelia;
    private String mobileToken;
    /**
     * Kept in a field so onResume and onDestroy can cancel a load that is still running.
     */
    private GetCategoryWithNumTask getCategoryWithNumTask;
    /**
     * Parsed category trees, one list per section; the shown row lists below are built from these.
     */
    private CategoryInfoResult categoryInfoResult;
    private CopyDocumentListViewAdapter folderAdapter;
    private CopyDocumentListViewAdapter diyFolderAdapter;
    private CopyDocumentListViewAdapter mClipAdapter;
    /**
     * Row lists backing the three adapters. The adapters hold these same instances, so the lists
     * are cleared and refilled in place and never replaced.
     */
    private List<Category> folderCategories;
    private List<Category> diyFolderCategories;
    private List<Category> mClipCategories;
    private Utilities utilities;

    public CopyDocumentsFragment() {
    }

    /**
     * Used when the screen is opened. After the system recreates the fragment, the no-argument
     * constructor runs instead and onCreate restores these three fields from the saved Bundle.
     */
    public CopyDocumentsFragment(DocumentList documentList, List<String> docIds, List<String> srcFolderIds) {
        this.documentList = documentList;
        this.docIds = docIds;
        this.srcFolderIds = srcFolderIds;
    }

    /**
     * Restores or keeps the constructor fields, then creates the empty lists and the adapters that
     * wrap them; these must exist before onResume binds and fills them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());

        // On recreation the fields set by the constructor are gone and must be rebuilt from the
        // Bundle written in onSaveInstanceState. Restoring Caldelia first puts the saved app state
        // back before getMobileToken is read below.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            documentList = (DocumentList) savedInstanceState.getSerializable("documentList");
            // The ids were saved as String arrays, so they are copied back into new mutable
            // ArrayLists.
            String[] docIds = savedInstanceState.getStringArray("docIds");
            String[] srcFolderIds = savedInstanceState.getStringArray("srcFolderIds");
            this.docIds = new ArrayList<>();
            for (String docId : docIds) {
                this.docIds.add(docId);
            }
            this.srcFolderIds = new ArrayList<>();
            for (String srcFolderId : srcFolderIds) {
                this.srcFolderIds.add(srcFolderId);
            }
        }

        // Every request from this screen uses the copy action, and nothing here changes it.
        actionType = "copy";
        targetFolderIds = new ArrayList<>();
        // Read once here and reused by the confirm click; onResume reads its own fresh copy for
        // the category load.
        mobileToken = caldelia.getMobileToken();
        // Created but not started, so the cancel in onResume always has a non-null task to act on.
        getCategoryWithNumTask = new CopyDocumentsFragment.GetCategoryWithNumTask();
        categoryInfoResult = new CategoryInfoResult();
        folderCategories = new ArrayList<>();
        diyFolderCategories = new ArrayList<>();
        mClipCategories = new ArrayList<>();
        folderAdapter = new CopyDocumentListViewAdapter(getActivity(), folderCategories);
        diyFolderAdapter = new CopyDocumentListViewAdapter(getActivity(), diyFolderCategories);
        mClipAdapter = new CopyDocumentListViewAdapter(getActivity(), mClipCategories);
    }

    /**
     * Inflates the layout, binds all views and sets the fixed header texts and icons; the list
     * data is filled later in onResume.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.copy_documents, container, false);

        back = view.findViewById(R.id.bar_left);
        title = view.findViewById(R.id.title);
        confirm = view.findViewById(R.id.bar_right);
        progressBar = view.findViewById(R.id.progress_bar);
        detail = view.findViewById(R.id.detail);
        folderHeader = view.findViewById(R.id.folder_header);
        diyFolderHeader = view.findViewById(R.id.diy_folder_header);
        mClipHeader = view.findViewById(R.id.m_clip_header);
        folderListView = view.findViewById(R.id.folder);
        diyFolderListView = view.findViewById(R.id.diy_folder);
        mClipListView = view.findViewById(R.id.m_clip);
        diyFolderLine = view.findViewById(R.id.diy_folder_line);
        mClipLine = view.findViewById(R.id.m_clip_line);

        // The copy_article format string receives the document count; for example, three selected
        // documents pass 3.
        title.setText(String.format(getString(R.string.copy_article), docIds.size()));
        folderHeader.setText(getString(R.string.folder));
        folderHeader.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.detail_folder_icon), null, null, null);
        diyFolderHeader.setText(getString(R.string.diy_folder));
        diyFolderHeader.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.detail_diy_folder_icon), null, null, null);
        mClipHeader.setText(getString(R.string.m_clip));
        mClipHeader.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.detail_mclip_icon), null, null, null);

        return view;
    }

    /**
     * Wires the two toolbar buttons once per activity creation; the row click handlers are set in
     * onResume instead.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dims the button to 20% opacity while it is pressed and restores full opacity on release
        // or cancel.
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.2f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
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
        // Sends the request and closes the screen in the same tap; the outcome comes back only
        // through handleReturnCode, and only when it fails.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The six arguments must stay in this order, because
                // AddDocumentsTask.doInBackground casts them by index. execute calls onPreExecute
                // right away on this thread, so the task captures the activity before the pop
                // below.
                new AddDocumentsTask().execute(caldelia.getAddDocumentsURL(), docIds, srcFolderIds, actionType, targetFolderIds, mobileToken);

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Reloads the categories and rebinds the three lists each time the fragment becomes visible,
     * so returning to this screen discards earlier checks and expansion.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The three result lists, the shown rows and the picked targets are emptied before each
        // reload, because onPostExecute appends to them and indexes new items by loop position;
        // leftovers from an earlier resume would shift those indexes and show every row twice.
        categoryInfoResult.getCategory().clear();
        categoryInfoResult.getCategory_DIYPD().clear();
        categoryInfoResult.getCategory_MCLIPFD().clear();
        folderCategories.clear();
        diyFolderCategories.clear();
        mClipCategories.clear();
        targetFolderIds.clear();
        // Language and token are read on each resume, so a change made elsewhere in the app
        // applies to the next load.
        String language = caldelia.getLanguage();
        String mobileToken = caldelia.getMobileToken();
        // An AsyncTask can run only once, so each resume needs a new task. Cancelling the previous
        // one first keeps its onPostExecute from appending results after the lists were cleared.
        getCategoryWithNumTask.cancel(true);
        getCategoryWithNumTask = new GetCategoryWithNumTask();
        getCategoryWithNumTask.execute(caldelia.getGetCategoryWithNumURL(), language, mobileToken);

        folderListView.setAdapter(folderAdapter);
        // Each of the three handlers follows the same pattern on its own list: leaf rows toggle
        // the check, and other rows expand or collapse.
        folderListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Category category = folderCategories.get(position);
                // Leaf rows are the only selectable targets.
                if (category.getIsLeaf()) {
                    category.setIsChecked(!category.getIsChecked());
                    if (category.getIsChecked()) {
                        // Checking adds the catPath and unchecking removes one matching entry by
                        // equals; for example, checking and then unchecking path X leaves the list
                        // as it was.
                        targetFolderIds.add(category.getCatPath());
                    } else {
                        targetFolderIds.remove(category.getCatPath());
                    }
                    // All three adapters are refreshed because targetFolderIds is shared across
                    // the sections.
                    folderAdapter.notifyDataSetChanged();
                    diyFolderAdapter.notifyDataSetChanged();
                    mClipAdapter.notifyDataSetChanged();
                } else {
                    // insertCategories receives the clicked position on expand, and
                    // deleteCategories receives the clicked category on collapse.
                    category.setIsExpanded(!category.getIsExpanded());
                    if (category.getIsExpanded()) {
                        utilities.insertCategories(folderCategories, position);
                    } else {
                        utilities.deleteCategories(folderCategories, folderCategories.get(position));
                    }
                    folderAdapter.notifyDataSetChanged();
                    // Queued to the UI thread so the height is recomputed after this handler
                    // returns and the adapter has been told of the changed rows.
                    folderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(folderListView, 0);
                        }
                    });
                }
            }
        });

        // Same logic as the folder list, applied to diyFolderCategories and diyFolderAdapter.
        diyFolderListView.setAdapter(diyFolderAdapter);
        diyFolderListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Category category = diyFolderCategories.get(position);
                if (category.getIsLeaf()) {
                    category.setIsChecked(!category.getIsChecked());
                    if (category.getIsChecked()) {
                        targetFolderIds.add(category.getCatPath());
                    } else {
                        targetFolderIds.remove(category.getCatPath());
                    }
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
        // Same logic again, applied to mClipCategories and mClipAdapter.
        mClipListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Category category = mClipCategories.get(position);
                if (category.getIsLeaf()) {
                    category.setIsChecked(!category.getIsChecked());
                    if (category.getIsChecked()) {
                        targetFolderIds.add(category.getCatPath());
                    } else {
                        targetFolderIds.remove(category.getCatPath());
                    }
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

    /**
     * A cancelled AsyncTask does not call onPostExecute, so a load finishing after destruction
     * does not touch the views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        getCategoryWithNumTask.cancel(true);
    }

    /**
     * Keys must match those read in onCreate. The checked targets are not saved, which is
     * consistent with onResume clearing them on every resume.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("caldelia", caldelia);
        outState.putSerializable("documentList", documentList);
        // Lists are stored as String arrays; toArray with an empty array allocates one of the
        // right size.
        outState.putStringArray("docIds", docIds.toArray(new String[0]));
        outState.putStringArray("srcFolderIds", srcFolderIds.toArray(new String[0]));
    }

    /**
     * Posts the language and mobile token as JSON to the category URL, then, on the UI thread,
     * turns the reply into the three section lists.
     */
    class GetCategoryWithNumTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Expects the URL, language and token in that order. Returns the body lines joined without
         * separators, or an empty string when the status is not 200 or the request throws.
         */
        @Override
        protected String doInBackground(String... strings) {
            String getCategoryWithNumURL = strings[0];
            String language = strings[1];
            String mobileToken = strings[2];

            JSONObject postDataParams = new JSONObject();
            try {
                postDataParams.put("language", language);
                postDataParams.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder response = new StringBuilder();
            // A new client is made for each call, and the finally block shuts its connection
            // manager down whether or not execute succeeded.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getCategoryWithNumURL);
                httpPost.setHeader("Content-type", "application/json");

                StringEntity entity = new StringEntity(postDataParams.toString(), "UTF-8");
                httpPost.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                // Only a 200 status reads the body; any other status leaves the response empty.
                if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return response.toString();
        }

        /**
         * An empty or non-JSON reply makes the JSONObject constructor throw. The exception is only
         * printed, the lists stay empty and the spinner is still hidden at the end.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);
                String returnCode = jsonObject.getString("returnCode");
                // Only a returnCode of 50000 builds the lists. Any other code goes to
                // handleReturnCode and the sections stay empty.
                if (returnCode.equals("50000")) {
                    JSONArray category = new JSONArray();
                    JSONArray category_diyfd = new JSONArray();
                    JSONArray category_mclipfd = new JSONArray();
                    // A missing key or a JSON null leaves the empty array, so that section's loop
                    // runs zero times and its header is hidden below.
                    if (!jsonObject.isNull("category")) {
                        category = jsonObject.getJSONArray("category");
                    }
                    if (!jsonObject.isNull("category_DIYFD")) {
                        category_diyfd = jsonObject.getJSONArray("category_DIYFD");
                    }
                    if (!jsonObject.isNull("category_MCLIPFD")) {
                        category_mclipfd = jsonObject.getJSONArray("category_MCLIPFD");
                    }

                    // Adds an empty Category, then has initCategory fill it from the i-th JSON
                    // object. get(i) finds that same object because the list was empty before the
                    // loop.
                    for (int i = 0; i < category.length(); i++) {
                        categoryInfoResult.getCategory().add(new Category());
                        utilities.initCategory(
                                getActivity(),
                                documentList,
                                category.getJSONObject(i),
                                categoryInfoResult.getCategory().get(i),
                                1,
                                ""
                        );
                    }
                    // Builds the visible rows for this section from the parsed list, then
                    // refreshes the adapter and fixes the list height after layout.
                    utilities.initCategoryListView(folderCategories, categoryInfoResult.getCategory(), true);
                    folderAdapter.notifyDataSetChanged();
                    folderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(folderListView, 0);
                        }
                    });
                    // A section with no rows hides its header; the other two sections also hide
                    // their separator line.
                    folderHeader.setVisibility(folderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

                    for (int i = 0; i < category_diyfd.length(); i++) {
                        categoryInfoResult.getCategory_DIYPD().add(new Category());
                        utilities.initCategory(
                                getActivity(),
                                documentList,
                                category_diyfd.getJSONObject(i),
                                categoryInfoResult.getCategory_DIYPD().get(i),
                                1,
                                ""
                        );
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

                    for (int i = 0; i < category_mclipfd.length(); i++) {
                        categoryInfoResult.getCategory_MCLIPFD().add(new Category());
                        utilities.initCategory(
                                getActivity(),
                                documentList,
                                category_mclipfd.getJSONObject(i),
                                categoryInfoResult.getCategory_MCLIPFD().get(i),
                                1,
                                ""
                        );
                    }
                    utilities.initCategoryListView(mClipCategories, categoryInfoResult.getCategory_MCLIPFD(), true);
                    mClipAdapter.notifyDataSetChanged();
                    mClipListView.post(new Runnable() {
                        @Override
                        public void run() {
                            utilities.setListViewHeight(mClipListView, 0);
                        }
                    });
                    mClipHeader.setVisibility(mClipAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                    mClipLine.setVisibility(mClipAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs on success, on an error code and on a parse failure alike, so the spinner never
            // stays up once onPostExecute runs.
            progressBar.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the copy request. The fragment has usually been popped by the time it finishes, so it
     * touches no views.
     */
    class AddDocumentsTask extends AsyncTask<Object, Integer, String> {
        private FragmentActivity activity;

        /**
         * Runs on the UI thread inside execute, before the click handler pops the back stack.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity = getActivity();
        }

        /**
         * Arguments arrive as Objects and are cast by position, matching the order used in the
         * confirm click.
         */
        @Override
        @SuppressWarnings("unchecked")
        protected String doInBackground(Object... objects) {
            String addDocumentsURL = (String) objects[0];
            List<String> docIds = (List<String>) objects[1];
            List<String> srcFolderIds = (List<String>) objects[2];
            String actionType = (String) objects[3];
            List<String> targetFolderIds = (List<String>) objects[4];
            String mobileToken = (String) objects[5];

            // Each id list becomes a JSON array of strings in the same order.
            JSONArray docs = new JSONArray(docIds);
            JSONArray srcFolders = new JSONArray(srcFolderIds);
            JSONArray targetFolders = new JSONArray(targetFolderIds);

            JSONObject postDataParams = new JSONObject();
            try {
                postDataParams.put("docIds", docs);
                postDataParams.put("srcFolderIds", srcFolders);
                postDataParams.put("actionType", actionType);
                postDataParams.put("targetFolderIds", targetFolders);
                postDataParams.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder response = new StringBuilder();
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(addDocumentsURL);
                httpPost.setHeader("Content-type", "application/json");

                StringEntity entity = new StringEntity(postDataParams.toString(), "UTF-8");
                httpPost.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            // Empty when the status is not 200 or the call failed, which makes the parse in
            // onPostExecute throw.
            return response.toString();
        }

        /**
         * Success is silent; only a returnCode other than 50000 is passed to handleReturnCode.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // getString throws if returnCode is absent, which lands in the catch like any
                // other parse failure.
                JSONObject jsonObject = new JSONObject(s);
                String returnCode = jsonObject.getString("returnCode");
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                    // Uses the activity captured when the task started, since the fragment has
                    // been popped by now.
                    utilities.handleReturnCode(activity, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
