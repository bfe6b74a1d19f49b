package com.caldelia.wisenewsapp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;
import com.caldelia.wisenewsapp.widgets.XListView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's deleted documents page by page from getDeletedDocuments. Restoring is done by
 * the row adapter, which then refreshes this fragment through instance.
 */
public class DeletedArticlesFragment extends Fragment {

    private final int PAGE_SIZE = 20;

    public static DeletedArticlesFragment instance = null;
    private ImageButton back = null;
    private TextView total = null;
    private TextView noArticles = null;
    private ProgressBar progressBar = null;
    private XListView listView = null;
    private DocumentList documentList = null;
    private FolderListViewAdapter adapter = null;
    private Caldelia caldelia = null;
    private Utilities utilities = null;
    private GetDeletedDocumentsTask getDeletedDocumentsTask = new GetDeletedDocumentsTask();
    private int startIdx = 1;

    public DeletedArticlesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
        }
        instance = this;
        documentList = caldelia.getDeletedArticlesDocumentList();
        adapter = new FolderListViewAdapter(getActivity(), "", documentList);
        if (savedInstanceState == null) {
            documentList.getDocuments().clear();
            documentList.getDocIds().clear();
            documentList.setTotal("0");
            load();
        } else {
            startIdx = savedInstanceState.getInt("startIdx", 1);
            if (savedInstanceState.getBoolean("loading", false)) {
                load();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.deleted_articles, container, false);
        back = (ImageButton) view.findViewById(R.id.bar_left);
        total = (TextView) view.findViewById(R.id.total);
        noArticles = (TextView) view.findViewById(R.id.no_articles);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        listView = (XListView) view.findViewById(R.id.listview);
        listView.setAdapter(adapter, false, false, false);
        progressBar.setVisibility(getDeletedDocumentsTask.getStatus() == AsyncTask.Status.RUNNING ? View.VISIBLE : View.GONE);
        updateTotal();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (adapter.getCount() > 0) {
                    listView.setEnabled(false);
                    FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    mFragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                    mFragmentTransaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("deleted_articles"));
                    mFragmentTransaction.add(R.id.fragment_container, new FolderDetailFragment(getString(R.string.deleted_articles_title), adapter, documentList, position, listView), "folder_detail");
                    mFragmentTransaction.addToBackStack(null);
                    mFragmentTransaction.commit();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The next page is asked for at the end of the list, only when the last page came
                // back full and no request is running.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && getDeletedDocumentsTask.getStatus() != AsyncTask.Status.RUNNING
                        && documentList.getDocuments().size() == startIdx + PAGE_SIZE - 1) {
                    startIdx += PAGE_SIZE;
                    load();
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        getDeletedDocumentsTask.cancel(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putSerializable("caldelia", caldelia);
        outState.putInt("startIdx", startIdx);
        outState.putBoolean("loading", getDeletedDocumentsTask.getStatus() == AsyncTask.Status.RUNNING);
    }

    private void load() {

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        getDeletedDocumentsTask = new GetDeletedDocumentsTask();
        getDeletedDocumentsTask.execute(caldelia.getGetDeletedDocumentsURL(), caldelia.getLanguage(), caldelia.getSortOrder(),
                String.valueOf(PAGE_SIZE), String.valueOf(startIdx), caldelia.getShowExcerpt() ? "1" : "0", caldelia.getMobileToken());
    }

    public void updateTotal() {

        total.setText(documentList.getTotal());
    }

    public void updateNoArticles() {

        noArticles.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public FolderListViewAdapter getAdapter() {

        return adapter;
    }

    /**
     * Posts {language, sortOrder, pageSize, startIdx, excerptEnable, mobileToken} and appends the
     * returned documents, each with the folders it was deleted from ("categorys").
     */
    class GetDeletedDocumentsTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            JSONObject mJSONObject = new JSONObject();
            try {
                mJSONObject.put("language", params[1]);
                mJSONObject.put("sortOrder", params[2]);
                mJSONObject.put("pageSize", params[3]);
                mJSONObject.put("startIdx", params[4]);
                mJSONObject.put("excerptEnable", params[5]);
                mJSONObject.put("mobileToken", params[6]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            StringBuilder mStringBuilder = new StringBuilder();
            DefaultHttpClient mHttpClient = new DefaultHttpClient();
            try {
                HttpPost mHttpPost = new HttpPost(params[0]);
                mHttpPost.setHeader("Content-type", "application/json");
                mHttpPost.setEntity(new StringEntity(mJSONObject.toString(), "UTF-8"));
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
                if (mHttpResponse.getStatusLine().getStatusCode() == 200) {
                    BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(mHttpResponse.getEntity().getContent()));
                    String line;
                    while ((line = mBufferedReader.readLine()) != null) {
                        mStringBuilder.append(line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mHttpClient.getConnectionManager().shutdown();
            }
            return mStringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            try {
                JSONObject mJSONObject = new JSONObject(result);
                String returnCode = mJSONObject.getString("returnCode");
                if (returnCode.equals("50000")) {
                    JSONArray mJSONArray = mJSONObject.isNull("documents") ? new JSONArray() : mJSONObject.getJSONArray("documents");
                    for (int i = 0; i < mJSONArray.length(); i++) {
                        JSONObject json = mJSONArray.getJSONObject(i);
                        Document document = new Document();
                        document.setPage(String.valueOf(i + 1));
                        document.setDocId(json.getString("docId"));
                        if (!json.isNull("intDocId")) document.setIntDocId(json.getString("intDocId"));
                        if (!json.isNull("headline")) document.setHeadline(json.getString("headline"));
                        if (!json.isNull("translatedHeadline")) document.setTranslatedHeadline(json.getString("translatedHeadline"));
                        if (!json.isNull("excerpt")) document.setExcerpt(json.getString("excerpt"));
                        if (!json.isNull("source")) document.setSource(json.getString("source"));
                        if (!json.isNull("section")) document.setSection(json.getString("section"));
                        if (!json.isNull("columnName")) document.setColumnName(json.getString("columnName"));
                        if (!json.isNull("author")) document.setAuthor(json.getString("author"));
                        if (!json.isNull("pageNo")) document.setPageNo(json.getString("pageNo"));
                        if (!json.isNull("scope")) document.setScope(json.getString("scope"));
                        if (!json.isNull("insertDateTime")) document.setInsertDateTime(json.getString("insertDateTime"));
                        if (!json.isNull("trackingDate")) document.setTrackingDate(json.getString("trackingDate"));
                        if (!json.isNull("displayType")) document.setDisplayType(json.getString("displayType"));
                        if (!json.isNull("similarCount")) document.setSimilarCount(json.getInt("similarCount"));
                        if (!json.isNull("cloudImageCount")) document.setCloudImageCount(json.getInt("cloudImageCount"));
                        if (!json.isNull("imageCount")) document.setImageCount(json.getInt("imageCount"));
                        document.setTone(json.isNull("tone") ? "0" : json.getString("tone"));
                        document.setMustRead(json.isNull("mustRead") ? "0" : json.getString("mustRead"));
                        if (document.getImageCount() > 0) {
                            document.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/1?mobileToken=" + caldelia.getMobileToken());
                        }
                        if (json.has("webThumbnailImageUrls")) {
                            List<String> mWebThumbnailImageUrls = new ArrayList<String>();
                            JSONArray mWebArray = json.getJSONArray("webThumbnailImageUrls");
                            for (int j = 0; j < mWebArray.length(); j++) {
                                mWebThumbnailImageUrls.add(mWebArray.getString(j));
                            }
                            document.setWebThumbnailImageUrls(mWebThumbnailImageUrls);
                        }
                        JSONArray mCategorys = json.isNull("categorys") ? new JSONArray() : json.getJSONArray("categorys");
                        for (int j = 0; j < mCategorys.length(); j++) {
                            JSONObject mCategory = mCategorys.getJSONObject(j);
                            document.getCategorys().add(document.new BaseCategory(mCategory.getString("name"), mCategory.getString("catPath")));
                        }
                        if (!documentList.getDocuments().contains(document)) {
                            documentList.getDocuments().add(document);
                            documentList.getDocIds().add(document.getDocId());
                        }
                    }
                    if (!mJSONObject.isNull("total")) {
                        documentList.setTotal(mJSONObject.getString("total"));
                    }
                    adapter.notifyDataSetChanged();
                    updateTotal();
                    updateNoArticles();
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressBar.setVisibility(View.GONE);
        }
    }
}
