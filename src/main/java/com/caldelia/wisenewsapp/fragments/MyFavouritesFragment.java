/*
 * Shows the user's favourite documents in a list and keeps them in step with the server. Tapping a
 * row toggles its selection while the application's edit flag is set, and otherwise opens a detail
 * fragment. When rows scroll into view with a network available, their stored ids are posted in
 * one request. Documents rebuilt from the reply replace or join the shared documentList, their raw
 * JSON replaces the older entries in the "my_favourites" preference set, and their images go to
 * private storage when no folder for them exists yet. Listeners are attached in onActivityCreated
 * to views found in onCreateView, so that order is required.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;
import com.caldelia.wisenewsapp.widgets.XListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's favourite documents and refreshes each visible one from the server as it
 * scrolls into view. Each fetched document is written back to the "my_favourites" preference set,
 * and its images are saved under the private "caldelia" directory.
 */
public class MyFavouritesFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onCreate to the most recently created instance, so other code can reach the live
     * fragment statically.
     */
    public static MyFavouritesFragment instance = null;
    private ImageButton back = null;
    private TextView total = null;
    private ImageButton edit = null;
    private TextView noArticles = null;
    private LinearLayout fakeEdit = null;
    /**
     * Shared by reference with the adapter, the edit pop fragment and the detail fragment; the
     * fetch task replaces and appends entries in place.
     */
    public DocumentList documentList = null;
    private FolderListViewAdapter adapter = null;
    private XListView listView = null;
    /**
     * Ids of the documents selected in edit mode, kept in step with each document's isSelected
     * flag and handed to FolderEditPopFragment.
     */
    private List<String> docIds = null;
    private SharedPreferences settings = null;
    private Caldelia caldelia = null;
    private Utilities utilities = null;

    /**
     * Used when the framework recreates the fragment; documentList must then come from the saved
     * bundle, because onCreate iterates it.
     */
    public MyFavouritesFragment() {

    }

    /**
     * The given list becomes the one this fragment displays and refreshes.
     */
    public MyFavouritesFragment(DocumentList documentList) {

        this.documentList = documentList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The application object holds the service URLs, the mobile token and the global edit and
        // loading flags used throughout.
        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());

        // On recreation, both the application state and the list are restored from the keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            documentList = (DocumentList) savedInstanceState.getSerializable("documentList");
        }
        // Mode 0 is Context.MODE_PRIVATE; the file name comes from caldelia.getXML().
        settings = getActivity().getSharedPreferences(caldelia.getXML(), 0);
        instance = this;
        // A fresh, empty selection list is made on every creation, so selections made before
        // recreation are not carried into docIds.
        docIds = new ArrayList<>();
        // Clearing isUpdated makes every row eligible to be refreshed again the first time it
        // scrolls into view.
        for (Document document : documentList.getDocuments()) {
            document.setIsUpdated(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer,
                             Bundle mSavedInstanceState) {

        View view = mInflater.inflate(R.layout.my_favourites, mContainer, false);
        back = (ImageButton) view.findViewById(R.id.bar_left);
        total = (TextView) view.findViewById(R.id.total);
        edit = (ImageButton) view.findViewById(R.id.bar_right);
        noArticles = (TextView) view.findViewById(R.id.no_articles);
        fakeEdit = (LinearLayout) view.findViewById(R.id.fake_edit);
        listView = (XListView) view.findViewById(R.id.my_favourites_listview);
        // The adapter wraps the same documentList, so in-place changes show after
        // notifyDataSetChanged.
        adapter = new FolderListViewAdapter(getActivity(), "", documentList);
        // Network state is read only once, here; the edit button stays hidden for the fragment's
        // view lifetime if no network was available at creation.
        NetworkInfo mNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            edit.setVisibility(View.VISIBLE);

        } else {

            edit.setVisibility(View.INVISIBLE);
        }

        // The empty-list message is only ever made visible, never hidden, by this class.
        if (adapter.getCount() == 0) {
            noArticles.setVisibility(View.VISIBLE);
        }
        listView.setAdapter(adapter, false, false, false);
        // The total shown equals the adapter's row count.
        updateTotal();
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The touch listener dims the button while pressed and returns false, so the click
        // listener still fires.
        back.setOnTouchListener(this);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Popping the back stack returns to whatever screen added this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        edit.setOnTouchListener(this);
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The global edit flag switches row taps from opening the detail view to toggling
                // selection.
                caldelia.setIsEdit(true);
                fakeEdit.setVisibility(View.VISIBLE);
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                // The pop fragment receives the overlay, the adapter, the list and the selection
                // ids, and works on those same objects.
                FolderEditPopFragment mFolderEditPopFragment = new FolderEditPopFragment(fakeEdit, null, null, adapter, null, documentList, docIds, "");
                mFragmentTransaction.replace(R.id.my_favourites_edit_pop_fragment_container, mFolderEditPopFragment);
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps are ignored while the list is empty.
                if (adapter.getCount() > 0) {
                    if (caldelia.getIsEdit()) {
                        // The tapped position is used directly as the index into documentList.
                        Document mDocument = documentList.getDocuments().get(position);
                        mDocument.setIsSelected(!mDocument.getIsSelected());
                        if (mDocument.getIsSelected()) {
                            // Adding on select and removing on deselect keeps docIds matching the
                            // selected flags; remove(Object) drops the first equal id.
                            docIds.add(mDocument.getDocId());
                        } else {
                            docIds.remove(mDocument.getDocId());
                        }
                        adapter.notifyDataSetChanged();
                        // Relies on FolderEditPopFragment.instance having been set, which the edit
                        // click's transaction provides before edit mode is active.
                        FolderEditPopFragment.instance.updateTitle();
                        FolderEditPopFragment.instance.updateActionButtons();
                    } else {
                        // The list is disabled so further taps do nothing while the detail opens;
                        // the same list view is handed to FolderDetailFragment.
                        listView.setEnabled(false);
                        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                        mFragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                        // This fragment must have been added under the tag "my_favourites"; it is
                        // hidden rather than removed so its state survives until the back stack
                        // pops.
                        mFragmentTransaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("my_favourites"));
                        mFragmentTransaction.add(R.id.fragment_container, new FolderDetailFragment(getString(R.string.my_favourites), adapter, documentList, position, listView), "folder_detail");
                        mFragmentTransaction.addToBackStack(null);
                        mFragmentTransaction.commit();
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Scroll callbacks can arrive after the fragment is detached, when getActivity()
                // returns null.
                if (getActivity() != null) {

                    NetworkInfo mNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

                    if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                        // No request is started while the application's loading flag is set or the
                        // list is empty.
                        if (!caldelia.getIsLoading() && documentList.getDocuments().size() > 0) {
                            // This local set hides the docIds field; as a TreeSet it drops
                            // duplicates and sorts the ids.
                            Set<String> docIds = new TreeSet<String>();
                            // Visits the visible rows only: with firstVisibleItem 3 and
                            // visibleItemCount 4, indices 3 to 6. Each is marked updated before
                            // the request, so later scroll events do not request it again.
                            for (int i = 0; i < visibleItemCount; i++) {
                                if (!documentList.getDocuments().get(firstVisibleItem + i).getIsUpdated()) {
                                    documentList.getDocuments().get(firstVisibleItem + i).setIsUpdated(true);
                                    // The first stored id that is a substring of the document's id
                                    // is taken, so a document id "A123" matches a stored "123".
                                    for (String value : settings.getStringSet("my_favourites_ids", new TreeSet<String>())) {
                                        if (documentList.getDocuments().get(firstVisibleItem + i).getDocId().contains(value)) {
                                            docIds.add(value);
                                            break;
                                        }
                                    }
                                }
                            }
                            // One request covers all newly visible rows of this scroll event;
                            // nothing is sent when every visible row was already handled.
                            if (!docIds.isEmpty()) {
                                // The order URL, id set, token must match the casts in
                                // doInBackground.
                                Object mObjects[] = {caldelia.getGetMyFavouriteDocumentsByDocIdsURL(), docIds, caldelia.getMobileToken()};
                                new GetMyFavouriteDocumentsByDocIdsTask().execute(mObjects);
                            }
                        }
                    } else {
                        // Offline, visible rows are still marked updated, so they are not fetched
                        // later in this fragment's life even when the network returns; only
                        // onCreate clears the flag.
                        if (documentList.getDocuments().size() > 0) {
                            for (int i = 0; i < visibleItemCount; i++) {
                                Document document = documentList.getDocuments().get(firstVisibleItem + i);
                                if (!document.getIsUpdated()) {
                                    document.setIsUpdated(true);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Both objects must be Serializable for the bundle; onCreate reads them back under the
        // same keys.
        outState.putSerializable("caldelia", caldelia);
        outState.putSerializable("documentList", documentList);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Any action other than ACTION_DOWN, including UP and CANCEL, restores full opacity.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            v.setAlpha(1);
        } else {
            v.setAlpha(0.2f);
        }
        return false;
    }

    /**
     * Posts the visible documents' ids, rebuilds each returned document, merges it into
     * documentList and the stored preference set, and starts image downloads for documents that
     * have no folder yet.
     */
    class GetMyFavouriteDocumentsByDocIdsTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {

            String mUrlString = (String) params[0];
            Set<String> mDocIds = (Set<String>) params[1];
            String mMobileToken = (String) params[2];
            // The request body has the form {"intDocIds":[ids...],"mobileToken":token}, with the
            // ids in the set's sorted order.
            JSONArray mDocIdArray = new JSONArray(mDocIds);
            JSONObject mJSONObject = new JSONObject();

            try {

                mJSONObject.put("intDocIds", mDocIdArray);
                mJSONObject.put("mobileToken", mMobileToken);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            StringBuilder mStringBuilder = new StringBuilder();
            try {

                HttpPost mHttpPost = new HttpPost(mUrlString);

                mHttpPost.setHeader("Content-type", "application/json");

                StringEntity mStringEntity = new StringEntity(mJSONObject.toString(), "UTF-8");
                mHttpPost.setEntity(mStringEntity);
                HttpClient mHttpClient = new DefaultHttpClient();
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);

                // A status other than 200 leaves the builder empty, so "" is returned;
                // onPostExecute then fails to parse it and only rewrites the unchanged stored set.
                if (mHttpResponse.getStatusLine().getStatusCode() == 200) {

                    // No charset is given, so the platform default is used, which is UTF-8 on
                    // Android.
                    BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(mHttpResponse.getEntity().getContent()));
                    String line;
                    while ((line = mBufferedReader.readLine()) != null) {
                        mStringBuilder.append(line);
                    }
                    mBufferedReader.close();
                }

            } catch (Exception e) {

                // An exception mid-read returns the partial text read so far, which normally fails
                // to parse as JSON.
                e.printStackTrace();
            }

            return mStringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // A copy is edited because the set returned by getStringSet must not be modified
            // directly.
            Set<String> mStringData = new TreeSet<String>(settings.getStringSet("my_favourites", new TreeSet<String>()));
            try {

                JSONObject mJSONObject = new JSONObject(result);
                String returnCode = mJSONObject.getString("returnCode");
                // "50000" is treated as success; any other code is passed to
                // utilities.handleReturnCode.
                if (returnCode.equals("50000")) {

                    JSONArray mJSONArray = mJSONObject.getJSONArray("documents");
                    for (int i = 0; i < mJSONArray.length(); i++) {

                        JSONObject document = mJSONArray.getJSONObject(i);
                        // Empty defaults let the later length() and has() checks run safely when
                        // the reply omits these keys.
                        JSONArray mMatchedKeywordJSONArray = new JSONArray();
                        JSONObject mHeadlineMultiLangJSONObject = new JSONObject();
                        JSONObject mSectionMultiLangJSONObject = new JSONObject();
                        JSONObject mAuthorMultiLangJSONObject = new JSONObject();
                        JSONObject mSourceMultiLangJSONObject = new JSONObject();
                        JSONObject mExcerptMultiLangJSONObject = new JSONObject();
                        JSONObject mContentMultiLangJSONObject = new JSONObject();
                        JSONObject mColumnNameMultiLangJSONObject = new JSONObject();
                        // Each field is copied only when present and non-null; isNull is also true
                        // for a missing key, so absent fields keep the Document defaults.
                        Document mTempDocument = new Document();
                        if (!document.isNull("headline"))
                            mTempDocument.setHeadline(document.getString("headline"));
                        if (!document.isNull("source"))
                            mTempDocument.setSource(document.getString("source"));
                        if (!document.isNull("author"))
                            mTempDocument.setAuthor(document.getString("author"));
                        if (!document.isNull("excerpt"))
                            mTempDocument.setExcerpt(document.getString("excerpt"));
                        if (!document.isNull("category"))
                            mTempDocument.setCategory(document.getString("category"));
                        if (!document.isNull("typeId"))
                            mTempDocument.setTypeId(document.getString("typeId"));
                        if (!document.isNull("docId"))
                            mTempDocument.setDocId(document.getString("docId"));
                        if (!document.isNull("intDocId"))
                            mTempDocument.setIntDocId(document.getString("intDocId"));
                        if (!document.isNull("tone"))
                            mTempDocument.setTone(document.getString("tone"));
                        if (!document.isNull("mustRead"))
                            mTempDocument.setMustRead(document.getString("mustRead"));
                        if (!document.isNull("section"))
                            mTempDocument.setSection(document.getString("section"));
                        if (!document.isNull("trackingDate"))
                            mTempDocument.setTrackingDate(document.getString("trackingDate"));
                        if (!document.isNull("similarCount"))
                            mTempDocument.setSimilarCount(document.getInt("similarCount"));
                        if (!document.isNull("scope"))
                            mTempDocument.setScope(document.getString("scope"));
                        if (!document.isNull("imageCount"))
                            mTempDocument.setImageCount(document.getInt("imageCount"));
                        if (!document.isNull("metaData"))
                            mTempDocument.setMetaData(document.getString("metaData"));
                        if (!document.isNull("columnName"))
                            mTempDocument.setColumnName(document.getString("columnName"));
                        if (!document.isNull("translatedHeadline"))
                            mTempDocument.setTranslatedHeadline(document.getString("translatedHeadline"));
                        if (!document.isNull("translatedContent"))
                            mTempDocument.setTranslatedContent(document.getString("translatedContent"));
                        if (!document.isNull("remarks"))
                            mTempDocument.setRemarks(document.getString("remarks"));
                        if (!document.isNull("insertDateTime"))
                            mTempDocument.setInsertDateTime(document.getString("insertDateTime"));
                        if (!document.isNull("circulation"))
                            mTempDocument.setCirculation(document.getInt("circulation"));
                        if (!document.isNull("adValue"))
                            mTempDocument.setAdValue(document.getString("adValue"));
                        if (!document.isNull("imageSize"))
                            mTempDocument.setImageSize(document.getString("imageSize"));
                        if (!document.isNull("pageNo"))
                            mTempDocument.setPageNo(document.getString("pageNo"));
                        if (!document.isNull("isWebDisplay"))
                            mTempDocument.setIsWebDisplay(document.getInt("isWebDisplay"));
                        if (!document.isNull("shareContent"))
                            mTempDocument.setShareContent(document.getString("shareContent"));
                        if (!document.isNull("markAsRead"))
                            mTempDocument.setMarkAsRead(document.getInt("markAsRead"));
                        if (!document.isNull("allowImageDownload"))
                            mTempDocument.setAllowImageDownload(document.getInt("allowImageDownload"));
                        if (!document.isNull("displayType"))
                            mTempDocument.setDisplayType(document.getString("displayType"));
                        if (!document.isNull("url"))
                            mTempDocument.setWebUrl(document.getString("url"));
                        if (!document.isNull("webHeadline"))
                            mTempDocument.setWebHeadline(document.getString("webHeadline"));
                        if (!document.isNull("webDate"))
                            mTempDocument.setWebDate(document.getString("webDate"));
                        if (!document.isNull("matchedKeywords"))
                            mMatchedKeywordJSONArray = document.getJSONArray("matchedKeywords");
                        // content and imageCount are guarded by isNull, as imageCount is above.
                        if (!document.isNull("content"))
                            mTempDocument.setContent(document.getString("content"));
                        if (!document.isNull("imageCount"))
                            mTempDocument.setImageCount(document.getInt("imageCount"));
                        // An absent matchedKeywords array yields an empty list rather than no
                        // list.
                        List<String> mTempKeywords = new ArrayList<String>();
                        for (int j = 0; j < mMatchedKeywordJSONArray.length(); j++) {

                            mTempKeywords.add(mMatchedKeywordJSONArray.getString(j));
                        }
                        mTempDocument.setMatchedKeywords(mTempKeywords);
                        if (!document.isNull("headlineMultiLang"))
                            mHeadlineMultiLangJSONObject = document.getJSONObject("headlineMultiLang");
                        if (!document.isNull("sectionMultiLang"))
                            mSectionMultiLangJSONObject = document.getJSONObject("sectionMultiLang");
                        if (!document.isNull("authorMultiLang"))
                            mAuthorMultiLangJSONObject = document.getJSONObject("authorMultiLang");
                        if (!document.isNull("sourceMultiLang"))
                            mSourceMultiLangJSONObject = document.getJSONObject("sourceMultiLang");
                        if (!document.isNull("excerptMultiLang"))
                            mExcerptMultiLangJSONObject = document.getJSONObject("excerptMultiLang");
                        if (!document.isNull("contentMultiLang"))
                            mContentMultiLangJSONObject = document.getJSONObject("contentMultiLang");
                        if (!document.isNull("columnNameMultiLang"))
                            mColumnNameMultiLangJSONObject = document.getJSONObject("columnNameMultiLang");
                        // These values overwrite the single-language values set above. A value is
                        // taken only when its multi-language object contains the key from
                        // getMyFavouritesValue(); otherwise the single-language value stays.
                        if (mHeadlineMultiLangJSONObject.has(utilities.getMyFavouritesValue()))
                            mTempDocument.setHeadline(mHeadlineMultiLangJSONObject.getString(utilities.getMyFavouritesValue()));
                        if (mSectionMultiLangJSONObject.has(utilities.getMyFavouritesValue()))
                            mTempDocument.setSection(mSectionMultiLangJSONObject.getString(utilities.getMyFavouritesValue()));
                        if (mAuthorMultiLangJSONObject.has(utilities.getMyFavouritesValue()))
                            mTempDocument.setAuthor(mAuthorMultiLangJSONObject.getString(utilities.getMyFavouritesValue()));
                        if (mSourceMultiLangJSONObject.has(utilities.getMyFavouritesValue()))
                            mTempDocument.setSource(mSourceMultiLangJSONObject.getString(utilities.getMyFavouritesValue()));
                        if (mExcerptMultiLangJSONObject.has(utilities.getMyFavouritesValue()))
                            mTempDocument.setExcerpt(mExcerptMultiLangJSONObject.getString(utilities.getMyFavouritesValue()));
                        if (mContentMultiLangJSONObject.has(utilities.getMyFavouritesValue()))
                            mTempDocument.setContent(mContentMultiLangJSONObject.getString(utilities.getMyFavouritesValue()));
                        if (mColumnNameMultiLangJSONObject.has(utilities.getMyFavouritesValue()))
                            mTempDocument.setColumnName(mColumnNameMultiLangJSONObject.getString(utilities.getMyFavouritesValue()));
                        // Every document returned here is marked as a favourite.
                        mTempDocument.setIsFavourite(true);
                        if (mTempDocument.getImageCount() > 0) {
                            // With base URL U and docId "a b" the thumbnail URL is
                            // U/a+b/1?mobileToken=token, since URLEncoder encodes a space as "+".
                            mTempDocument.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(mTempDocument.getDocId(), "UTF-8") + "/1" + "?mobileToken=" + caldelia.getMobileToken());
                        }
                        List<String> mTempArticleImageUrls = new ArrayList<String>();
                        // One URL per image, numbered from 1: an imageCount of 3 gives .../1,
                        // .../2 and .../3; a count of 0 gives an empty list.
                        for (int j = 1; j <= mTempDocument.getImageCount(); j++) {

                            mTempArticleImageUrls.add(caldelia.getGetImageByDocIdURL() + "/" + URLEncoder.encode(mTempDocument.getDocId(), "UTF-8") + "/" + j + "?mobileToken=" + caldelia.getMobileToken());
                        }
                        mTempDocument.setImageUrls(mTempArticleImageUrls);
                        // has() rather than isNull() is checked here, so an explicit JSON null for
                        // this key makes getJSONArray throw, ending processing of the remaining
                        // documents.
                        if (document.has("webThumbnailImageUrls")) {

                            List<String> mTempWebArticleImageUrls = new ArrayList<String>();
                            JSONArray mTempWebArticleImageUrlJSONArray = document.getJSONArray("webThumbnailImageUrls");
                            for (int j = 0; j < mTempWebArticleImageUrlJSONArray.length(); j++) {

                                mTempWebArticleImageUrls.add(mTempWebArticleImageUrlJSONArray.getString(j));
                            }
                            mTempDocument.setWebThumbnailImageUrls(mTempWebArticleImageUrls);
                        }
                        mTempDocument.setIsUpdated(true);
                        // indexOf depends on Document.equals to find the existing entry; an
                        // unmatched document is appended to both the documents and the list's
                        // docIds.
                        int index = documentList.getDocuments().indexOf(mTempDocument);
                        if (index == -1) {
                            documentList.getDocuments().add(mTempDocument);
                            documentList.getDocIds().add(mTempDocument.getDocId());
                        } else {
                            // The previous selection state is carried over, so edit-mode
                            // selections survive a refresh.
                            mTempDocument.setIsSelected(documentList.getDocuments().get(index).getIsSelected());
                            documentList.getDocuments().set(index, mTempDocument);
                        }
                        // Drop every stored entry of this document before storing the fresh one
                        Iterator<String> mIterator = mStringData.iterator();
                        while (mIterator.hasNext()) {
                            // A stored entry is removed when its text holds this docId as its
                            // quoted "docId" value.
                            if (mIterator.next().contains("\"docId\":" + JSONObject.quote(mTempDocument.getDocId()))) {
                                mIterator.remove();
                            }
                        }
                        // The raw server JSON is stored, not the merged Document, so the
                        // multi-language overrides are applied again whenever it is read.
                        mStringData.add(document.toString());
                        // Images are downloaded only when no folder for this docId exists in
                        // private storage. The thumbnail is saved with index "0" and the full
                        // images with 1 to imageCount.
                        if (!isExistsMyFavourites(mTempDocument.getDocId())) {
                            if (mTempDocument.getImageCount() > 0) {
                                String[] mThumbnailParams = {caldelia.getGetThumbnailImageByDocIdURL(), mTempDocument.getDocId(), "0", caldelia.getMobileToken()};
                                new GetThumbnailImageByDocIdTask().execute(mThumbnailParams);
                            }
                            for (int k = 1; k <= mTempDocument.getImageCount(); k++) {
                                String[] mImageParams = {caldelia.getGetImageByDocIdURL(), mTempDocument.getDocId(), String.valueOf(k), caldelia.getMobileToken()};
                                new GetImageByDocIdTask().execute(mImageParams);
                            }
                        }
                        // The adapter, total and empty message are refreshed after each document
                        // rather than once after the loop.
                        adapter.notifyDataSetChanged();
                        updateTotal();
                        updateNoArticles();
                    }

                } else {
                    // Non-success codes are printed to standard output and then handled by
                    // utilities.
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The total is taken from caldelia's favourite document list, not from this fragment's
            // documentList.
            caldelia.getFavouriteDocumentList().setTotal(String.valueOf(caldelia.getFavouriteDocumentList().getDocuments().size()));
            // Runs even when parsing failed, writing back the set as edited so far; commit writes
            // synchronously.
            SharedPreferences.Editor mEditor = settings.edit();
            mEditor.putStringSet("my_favourites", mStringData);
            mEditor.commit();
        }
    }

    /**
     * Downloads one thumbnail and saves it through saveMyFavourites on the background thread; the
     * result passed on is always null.
     */
    class GetThumbnailImageByDocIdTask extends AsyncTask<String, Integer, InputStream> {

        /**
         * Set in doInBackground from the parameters and used to name the saved file.
         */
        private String docId = null;
        private String imgIdx = null;

        @Override
        protected InputStream doInBackground(String... params) {

            String mUrlString = params[0];
            docId = params[1];
            imgIdx = params[2];
            String mMobileToken = params[3];

            try {

                // With docId "a b" and index "0" this gives U/a+b/0?mobileToken=token.
                mUrlString = mUrlString + "/" + URLEncoder.encode(docId, "UTF-8") + "/" + imgIdx + "?mobileToken=" + mMobileToken;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {

                HttpGet mHttpGet = new HttpGet(mUrlString);
                HttpClient mHttpClient = new DefaultHttpClient();
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);

                if (mHttpResponse.getStatusLine().getStatusCode() == 200) {

                    HttpEntity mHttpEntity = mHttpResponse.getEntity();

                    try {

                        InputStream mInputStream = mHttpEntity.getContent();
                        // The activity is needed to locate the private directory; saveMyFavourites
                        // checks again because the fragment can detach meanwhile.
                        if (getActivity() != null) {

                            saveMyFavourites(docId, imgIdx, mInputStream);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {

            super.onPostExecute(inputStream);
        }
    }

    /**
     * Same flow as the thumbnail task, differing only in the base URL the caller passes in, which
     * selects full-size images.
     */
    class GetImageByDocIdTask extends AsyncTask<String, Integer, InputStream> {

        private String docId = null;
        private String imgIdx = null;

        @Override
        protected InputStream doInBackground(String... params) {

            String mUrlString = params[0];
            docId = params[1];
            imgIdx = params[2];
            String mMobileToken = params[3];

            try {

                // Index k from the caller gives U/encodedDocId/k?mobileToken=token.
                mUrlString = mUrlString + "/" + URLEncoder.encode(docId, "UTF-8") + "/" + imgIdx + "?mobileToken=" + mMobileToken;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {

                HttpGet mHttpGet = new HttpGet(mUrlString);
                HttpClient mHttpClient = new DefaultHttpClient();
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);

                if (mHttpResponse.getStatusLine().getStatusCode() == 200) {

                    HttpEntity mHttpEntity = mHttpResponse.getEntity();

                    try {

                        InputStream mInputStream = mHttpEntity.getContent();
                        if (getActivity() != null) {

                            // saveMyFavourites reads the stream to its end and closes it.
                            saveMyFavourites(docId, imgIdx, mInputStream);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {

            super.onPostExecute(inputStream);
        }
    }

    /**
     * Writes the stream to <app dir "caldelia">/<id>/<idx>.png and always closes the stream,
     * including on the rejected-path return.
     */
    private void saveMyFavourites(String id, String idx, InputStream mInputStream) {

        if (getActivity() == null) {
            return;
        }
        // getDir returns the private directory named "caldelia", creating it if needed; mkdirs
        // covers the case where it still does not exist.
        File mFile = getActivity().getDir("caldelia", Context.MODE_PRIVATE);
        if (!mFile.exists()) {

            mFile.mkdirs();
        }
        // The id comes from the server's docId, so the folder is checked to resolve under the base
        // before anything is written; an id such as "../x" is rejected.
        File mFolder = new File(mFile, id);
        if (!isInsideFolder(mFile, mFolder)) {
            try {
                mInputStream.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
            return;
        }
        if (!mFolder.exists()) {

            mFolder.mkdirs();
        }
        // Images are always named <index>.png whatever their actual format, so the thumbnail
        // becomes 0.png and full images 1.png upwards.
        File mImage = new File(mFolder, idx + ".png");
        FileOutputStream mFileOutputStream = null;
        try {
            mFileOutputStream = new FileOutputStream(mImage);
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] mBytes = new byte[1024];
            int length;
            while ((length = mInputStream.read(mBytes)) != -1) {
                mFileOutputStream.write(mBytes, 0, length);
            }
            mFileOutputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here whether the copy succeeded or threw.
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The separator suffix
     * stops "/data/caldelia2" from counting as inside "/data/caldelia".
     */
    private boolean isInsideFolder(File base, File file) {

        try {
            String mBasePath = base.getCanonicalPath();
            String mFilePath = file.getCanonicalPath();
            return mFilePath.equals(mBasePath) || mFilePath.startsWith(mBasePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            // A path that cannot be resolved counts as outside, so the image is not saved.
            return false;
        }
    }

    /**
     * Returns true when a folder for the id exists or when no activity is attached; callers skip
     * downloads on true.
     */
    private Boolean isExistsMyFavourites(String id) {

        if (getActivity() != null) {

            File file = new File(getActivity().getDir("caldelia", Context.MODE_PRIVATE), id);
            // getTotalSpace returns 0 for a path that does not exist, so this tests the folder's
            // existence.
            if (file.getTotalSpace() > 0) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Called after each merged document so the count tracks additions.
     */
    public void updateTotal() {

        total.setText(String.valueOf(adapter.getCount()));
    }

    /**
     * Only shows the message; it does not hide it when rows appear.
     */
    public void updateNoArticles() {

        if (adapter.getCount() == 0) {
            noArticles.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets other fragments reach the adapter to refresh the same rows.
     */
    public FolderListViewAdapter getAdapter() {

        return adapter;
    }

    /**
     * Exposes the shared list that the adapter and the fetch task both modify.
     */
    public DocumentList getDocumentList() {

        return documentList;
    }
}
