/*
 * Displays one folder's documents in a pull-to-refresh list, fetched from the server in pages of
 * PAGE_SIZE, either as a plain folder listing or as a keyword search within the folder or across
 * all folders. refresh, search and listAll clear the shared DocumentList and request from index 1.
 * loadMore and searchLoadMore append the next page and are triggered by a pull-up or by scrolling
 * near the end. Each loader copies the current Caldelia settings and highlight into a positional
 * Object array; an AsyncTask posts it as JSON, and onPostExecute, back on the UI thread, fills the
 * DocumentList, refreshes the adapter and updates the enclosing FolderFragment's title, count,
 * tabs and filter button from the response. State is shared through static instance fields of this
 * and other fragments and through the Caldelia application object, and FolderFragment.instance
 * must exist before onCreateView runs.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.classes.Media;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;
import com.caldelia.wisenewsapp.widgets.XListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements XListView.IXListViewListener to receive the list's pull-down and pull-up gestures. It
 * implements View.OnTouchListener only for press feedback on the cancel and unsort controls.
 */
public class FolderListsFragment extends Fragment implements XListView.IXListViewListener, View.OnTouchListener {
    /**
     * Number of documents asked for per request and the step by which startIdx advances. The
     * end-of-list check in onScroll also depends on it, so a change affects both paging and when
     * more pages are requested.
     */
    protected final int PAGE_SIZE = 20;
    protected static FolderListsFragment instance;
    /**
     * Layer inside the search header that holds the fake search view and its label. It is hidden
     * when it is tapped or a search starts, and shown again by cancel.
     */
    protected LinearLayout overlap;
    /**
     * Inflated without a parent and never part of the fragment layout; it reaches the screen only
     * as a list header view, which the loaders remove and add again.
     */
    protected View searchHeader;

    protected SearchView fakeSearchView;
    protected TextView fakeTextView;
    protected Spinner spinner;
    protected SearchView searchView;
    protected TextView cancel;
    /**
     * Standalone TextView added as a header view only when a result is empty. Its height is set
     * from the screen height each time it is shown.
     */
    protected TextView noArticles;
    protected ProgressBar progressBar;
    /**
     * Button that jumps to the unsorted part of the list. It becomes visible only when a response
     * reports unsorted documents alongside sorted ones.
     */
    protected LinearLayout unSort;
    protected LinearLayout fakeEdit;
    protected XListView listView;
    protected Caldelia caldelia;
    protected FolderListViewAdapter adapter;
    /**
     * Created once in onCreate and never reassigned here; the loaders empty and refill its lists
     * in place. The adapter and any detail fragment hold this same object, so they see new data
     * after notifyDataSetChanged.
     */
    protected DocumentList documentList;
    protected Utilities utilities;
    protected Highlight highlight;

    /**
     * Folder title taken from the "category" field of a folder-listing response. It is saved and
     * restored with the instance state and written to FolderFragment's title view.
     */
    protected String title;
    /**
     * Ids the user has selected in edit mode. The list outlives reloads, because each parsed
     * document is marked selected when its id is found here.
     */
    protected List<String> docIds;
    protected String searchScope;
    protected String searchKeyword;
    protected String mediaType;
    protected String language;
    protected String sortOrder;
    protected String pageSize;
    protected String folderId;
    protected String author;
    /**
     * 1-based start index of the most recently requested page, kept as a String because it is sent
     * that way. With a page size of 20 it takes the values "1", "21", "41" and so on.
     */
    protected String startIdx;
    protected String dateRangePeriod;
    protected String fromDate;
    protected String toDate;
    protected String excerptEnable;
    protected String clusterType;
    protected String savedHighlightId;
    protected String filterKeyword;
    protected String listAll;
    protected String mobileToken;
    protected String forceUpdate;
    protected Set<String> regionTypeSet;
    protected Set<String> pubTypeSet;
    protected Set<String> pubIdSet;
    /**
     * Read from Caldelia only in onCreate and sent as the "1"/"0" flags excerptEnable and
     * clusterType. Changing the settings later has no effect on this instance.
     */
    protected Boolean showExcerpt;
    protected Boolean groupArticles;
    /**
     * Stays true until the first successful response has run goToDocument, so a document passed in
     * the arguments is opened at most once.
     */
    protected Boolean argumentsRead;

    /**
     * List position where the unsorted documents begin, header views included. It is recomputed
     * from every response that carries unSortedTotal.
     */
    protected int unSortPosition;
    /**
     * Set when the unsort button is tapped. onScrollStateChanged consumes it to repeat the scroll
     * once the list comes to rest.
     */
    protected Boolean isScrollToUnSort;
    /**
     * Set when the unsorted part of the list has not been loaded yet. The folder-listing task
     * scrolls to it once the full list arrives, then clears the flag.
     */
    protected Boolean isListAll;

    /**
     * Positional arguments for the task being started. The folder listing uses 21 slots and the
     * search uses 23, with searchScope and searchKeyword at 1 and 2. Each index must match the
     * cast at the same index in that task's doInBackground.
     */
    protected Object params[];
    protected GetAllDocumentsTask getAllDocumentsTask;
    protected SearchByKeywordTask searchByKeywordTask;

    public FolderListsFragment() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());

        // After recreation the saved application state is copied into the application object, and
        // the title is restored from the bundle.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            title = savedInstanceState.getString("title");
        }

        // Static reference used by other fragments to reach this one. It points to the most
        // recently created instance until that instance is destroyed.
        instance = this;
        // Tasks are created up front so onDestroy can cancel them even if no request was ever
        // made. Each loader replaces them with fresh instances, because an AsyncTask can execute
        // only once.
        getAllDocumentsTask = new GetAllDocumentsTask();
        searchByKeywordTask = new SearchByKeywordTask();
        docIds = new ArrayList<>();
        // Arms the one-time jump to the document passed in the "extras" argument, which
        // goToDocument carries out after the first successful response.
        argumentsRead = true;
        showExcerpt = caldelia.getShowExcerpt();
        groupArticles = caldelia.getGroupArticles();
        // The arguments must contain "mediaType" and "folderId". The adapter is built with the
        // media type taken here, and the loaders read both values again before every request.
        mediaType = getArguments().getString("mediaType");
        documentList = new DocumentList(getArguments().getString("folderId"));
        adapter = new FolderListViewAdapter(getActivity(), mediaType, documentList);
        isScrollToUnSort = false;
    }

    /**
     * Inflates the views, sets up the search header for the folder type and starts the first load.
     * Whether that load is a search or a plain listing depends on FolderFragment's saved search
     * state.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folder_lists, container, false);
        // The search header is inflated with a null parent. The overlap layer is looked up inside
        // it, and the fake search view inside the overlap.
        fakeSearchView = (SearchView) (overlap = (LinearLayout) (searchHeader = inflater.inflate(R.layout.folder_listview_search, null, false)).findViewById(R.id.overlap)).findViewById(R.id.fake_search);
        fakeTextView = overlap.findViewById(R.id.fake_text);
        spinner = searchHeader.findViewById(R.id.spinner);
        searchView = searchHeader.findViewById(R.id.search);
        cancel = searchHeader.findViewById(R.id.cancel);
        // Inflated on its own so it can be added and removed as a list header instead of sitting
        // in the layout.
        noArticles = (TextView) inflater.inflate(R.layout.folder_lists_no_articles, null, false);
        progressBar = view.findViewById(R.id.progress_bar);
        unSort = view.findViewById(R.id.unsort);
        listView = view.findViewById(R.id.folder_detail_listview);
        fakeEdit = view.findViewById(R.id.fake_edit);

        listView.setAdapter(adapter, true, false, false);

        // Both mclip folder types hide the scope spinner and use the mclip hint. A null folder
        // type and any other type show the spinner with the keyword hint.
        if (caldelia.getFolderType() == null) {
            spinner.setVisibility(View.VISIBLE);
            fakeTextView.setText(getString(R.string.search));
            searchView.setQueryHint(getString(R.string.keyword));
        } else if (caldelia.getFolderType().equals("mclip-datemode")) {
            spinner.setVisibility(View.GONE);
            fakeTextView.setText(getString(R.string.search));
            searchView.setQueryHint(getString(R.string.search_mclip));
        } else if (caldelia.getFolderType().equals("mclip")) {
            spinner.setVisibility(View.GONE);
            fakeTextView.setText(getString(R.string.search));
            searchView.setQueryHint(getString(R.string.search_mclip));
        } else {
            spinner.setVisibility(View.VISIBLE);
            fakeTextView.setText(getString(R.string.search));
            searchView.setQueryHint(getString(R.string.keyword));
        }

        // The spinner entries come from R.array.search_item. The selection listener maps position
        // 0 to "current" and position 1 to "all", so the array order must stay in step with that
        // mapping.
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.search_item, R.layout.spinner_item_for_search);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_for_search);
        spinner.setAdapter(arrayAdapter);

        isListAll = false;
        // Keyword and scope are taken from FolderFragment, so a recreated list resumes the same
        // search rather than falling back to the plain listing.
        searchKeyword = FolderFragment.instance.getSearchKeyword();
        searchScope = FolderFragment.instance.getSearchScope();

        // search() and refresh() both clear the list and request the first page. This call makes
        // the first load match the state that FolderFragment holds.
        if (FolderFragment.instance.getIsSearch()) {
            search();
        } else {
            refresh();
        }

        return view;
    }

    /**
     * Wires all listeners. This runs after onCreateView, so every view field is already set.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tapping the overlay hides it and exposes the real search controls of the header beneath
        // it.
        overlap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlap.setVisibility(View.INVISIBLE);
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position beyond 1 leaves searchScope unchanged. search() also calls
                // setSelection with the current scope, which fires this listener again with the
                // same value.
                switch (position) {
                    case 0:
                        searchScope = "current";
                        break;
                    case 1:
                        searchScope = "all";
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Tapping the fake search view hides the overlay and clicks the fake view's own close
        // button, so the fake view does not remain open on top of the real one.
        fakeSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlap.setVisibility(View.INVISIBLE);
                // getIdentifier finds the platform SearchView's internal view by its resource
                // name. The code relies on the fake view containing that child.
                int id = fakeSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
                ImageView imageView = fakeSearchView.findViewById(id);
                imageView.performClick();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Clears focus from the query field. The submitted text becomes the new keyword,
                // and search() then restarts from the first page.
                searchView.clearFocus();
                searchKeyword = s;

                search();

                // Returning false lets the SearchView carry on with its default submit handling
                // after this listener.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView imageView = searchView.findViewById(id);
        // A 0 by 0 layout makes the magnifier icon take no space without removing it from the
        // SearchView's hierarchy.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);

        imageView.setLayoutParams(layoutParams);

        int id1 = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(id1);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // Dims the cancel label while it is pressed. onTouch returns false, so the click listener
        // below still runs.
        cancel.setOnTouchListener(this);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false clears the text without submitting it, so onQueryTextSubmit does
                // not fire. refresh() then sets FolderFragment's search flag to false and reloads
                // the plain listing, after which the overlay is shown again.
                searchView.setQuery("", false);
                searchView.clearFocus();

                refresh();

                overlap.setVisibility(View.VISIBLE);
            }
        });
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views and adapter positions do not. With two
                // header views, tapping position 2 selects adapter item 0, and taps on the headers
                // produce negative values, which are skipped.
                int adapterPosition = position - listView.getHeaderViewsCount();
                // Only items of adapter view type 0 respond to taps. Items of any other view type
                // do nothing.
                if (adapterPosition >= 0 && adapter.getItemViewType(adapterPosition) == 0) {
                    if (caldelia.getIsEdit()) {
                        Document document = documentList.getDocuments().get(adapterPosition);
                        // Flips the selection and keeps docIds in step with it. remove deletes a
                        // single occurrence of the id.
                        document.setIsSelected(!document.getIsSelected());
                        if (document.getIsSelected()) {
                            docIds.add(document.getDocId());
                        } else {
                            docIds.remove(document.getDocId());
                        }
                        adapter.notifyDataSetChanged();
                        // Any edit or share popup that is visible recalculates its title and
                        // action buttons from the new selection.
                        if (FolderEditPopFragment.instance != null && FolderEditPopFragment.instance.isVisible()) {
                            FolderEditPopFragment.instance.updateTitle();
                            FolderEditPopFragment.instance.updateActionButtons();
                        }
                        if (FolderSharePopFragment.instance != null && FolderSharePopFragment.instance.isVisible()) {
                            FolderSharePopFragment.instance.updateTitle();
                            FolderSharePopFragment.instance.updateActionButtons();
                        }
                    } else {
                        // Disabling the list blocks further taps while the detail fragment is
                        // being added. This class never enables the list again.
                        listView.setEnabled(false);

                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                        // This fragment must have been added with the tag "folder_lists". It is
                        // hidden rather than removed, and the transaction goes on the back stack,
                        // so Back brings the list back.
                        fragmentTransaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists"));
                        // The detail fragment receives the same adapter, DocumentList and list
                        // view rather than copies, together with the tapped adapter position.
                        fragmentTransaction.add(R.id.fragment_container, new FolderDetailFragment(FolderFragment.instance.getTitle().getText().toString(), adapter, documentList, adapterPosition, listView), "folder_detail");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once the smooth scroll started by the unsort button settles, a second scroll is
                // made to the same target and the flag is cleared, so the second pass runs once
                // per tap.
                if (isScrollToUnSort) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        listView.smoothScrollToPositionFromTop(unSortPosition + listView.getHeaderViewsCount() - 1, 0);
                        isScrollToUnSort = false;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is the second-to-last item in the list. For
                // example, with 23 items in total, a view starting at item 12 and showing 10 items
                // meets the condition.
                if (firstVisibleItem + visibleItemCount == totalItemCount - 1) {
                    // More is requested only when the document count, minus the adapter's section
                    // headers, equals a full run of pages. With startIdx "1" that is 20 documents.
                    // loadMore advances startIdx to "21" before the response arrives, so the
                    // target becomes 40 and further scroll events cannot request the same page
                    // again. A short page never meets the target, which ends the paging.
                    if (documentList.getDocuments().size() - adapter.getSectionHeaderCount() == (PAGE_SIZE - 1) + Integer.valueOf(startIdx)) {
                        if (FolderFragment.instance.getIsSearch()) {
                            searchLoadMore();
                        } else {
                            loadMore();
                        }
                    }
                }
            }
        });
        unSort.setOnTouchListener(this);
        unSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isScrollToUnSort = true;
                // When the unsorted start is already within the loaded items, the list scrolls to
                // it. Otherwise it reloads with listAll so the whole list is present, and the
                // folder-listing task scrolls there once the data arrives.
                if (unSortPosition < adapter.getCount()) {
                    listView.smoothScrollToPositionFromTop(unSortPosition + listView.getHeaderViewsCount() - 1, 0);
                } else {
                    isListAll = true;
                    listAll();
                }
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask does not run onPostExecute, so a response cannot reach this
        // fragment's views after it is destroyed.
        getAllDocumentsTask.cancel(true);
        searchByKeywordTask.cancel(true);

        // Hides any soft keyboard opened by the search field, using the activity window's token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

        // Clears the static reference only if it still points to this fragment, so a newer
        // instance registered in the meantime keeps its reference.
        if (instance == this) {
            instance = null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Stores the whole application object as a Serializable. onCreate copies it back into the
        // live application object through setCaldelia.
        outState.putSerializable("caldelia", caldelia);
        outState.putString("title", title);

        super.onSaveInstanceState(outState);
    }

    /**
     * Ends both XListView indicators, whichever gesture started them.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    // Pull down refresh -> new list
    public void onRefresh() {
        // The Handler belongs to the calling thread's looper, so the reload runs on a later pass
        // of that loop. onLoad runs straight after the task is started, which dismisses the
        // indicator before the data arrives.
        new Handler().post(new Runnable() {
            public void run() {
                if (FolderFragment.instance.getIsSearch()) {
                    search();
                } else {
                    refresh();
                }

                onLoad();
            }
        });
    }

    // Pull up refresh -> append to existing list
    public void onLoadMore() {
        // Pull-up loads the next page of the search results while a search is active, otherwise
        // of the folder listing.
        new Handler().post(new Runnable() {
            public void run() {
                if (FolderFragment.instance.getIsSearch()) {
                    searchLoadMore();
                } else {
                    loadMore();
                }
                onLoad();
            }
        });
    }

    /**
     * mclip folders use their own sort order, the other folders the general one. Every loader
     * takes its order from here; loadMore keeps the order of the first page.
     */
    private String folderSortOrder() {
        if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip"))) {
            return caldelia.getMClipSortOrder();
        }
        return caldelia.getSortOrder();
    }

    /**
     * Resets the list to the first page of the plain folder listing. All previous documents,
     * feature lists, headers and search state are cleared before the request is sent.
     */
    public void refresh() {
    	FolderFragment.instance.updateBackToDashboard();
        progressBar.setVisibility(View.VISIBLE);
        unSort.setVisibility(View.INVISIBLE);
        // Later pull-ups and end-of-list scrolls check this flag, so from now on they page the
        // folder listing instead of the search.
        FolderFragment.instance.setIsSearch(false);
        spinner.setSelection(0);
        searchView.setQuery("", false);
        // Both header views are removed here. onPostExecute adds them back when the new response
        // calls for them.
        listView.removeHeaderView(searchHeader);
        listView.removeHeaderView(noArticles);
        // The lists are emptied in place because the adapter and any detail fragment hold
        // references to this same DocumentList.
        documentList.getDocIds().clear();
        documentList.getDocuments().clear();
        documentList.getFeatureLists().clear();
        documentList.getEditFeatureLists().clear();
        documentList.getListingFeatureLists().clear();    // Always disable the search bar during onResponse if this list is still empty.
        adapter.notifyDataSetChanged();

        // Filter values come from the highlight that is current at the time of this request.
        // loadMore reads them again, so a highlight changed between pages takes effect on the next
        // page.
        highlight = caldelia.getCurrentHighlight();
        language = caldelia.getLanguage();
        mediaType = getArguments().getString("mediaType");
        sortOrder = folderSortOrder();
        pageSize = String.valueOf(PAGE_SIZE);
        folderId = getArguments().getString("folderId");
        author = highlight.getAuthor();
        // Paging restarts at index 1, and onScroll uses this value in its end-of-page check.
        startIdx = "1";
        dateRangePeriod = highlight.getDateRangePeriod();
        fromDate = highlight.getFromDate();
        toDate = highlight.getToDate();
        // Booleans are sent as the strings "1" or "0".
        excerptEnable = showExcerpt ? "1" : "0";
        clusterType = groupArticles ? "1" : "0";
        savedHighlightId = highlight.getSavedHighlightId();
        regionTypeSet = highlight.getRegionTypeSet();
        pubTypeSet = highlight.getPubTypeSet();
        pubIdSet = highlight.getPubIdSet();
        filterKeyword = highlight.getKeyword();
        listAll = "0";
        mobileToken = caldelia.getMobileToken();
        
        // Slot order has to match the casts in GetAllDocumentsTask.doInBackground.
        params = new Object[21];
        params[0] = caldelia.getGetAllDocumentsURL();
        params[1] = language;
        params[2] = mediaType;
        params[3] = sortOrder;
        params[4] = pageSize;
        params[5] = folderId;
        params[6] = author;
        params[7] = startIdx;
        params[8] = dateRangePeriod;
        params[9] = fromDate;
        params[10] = toDate;
        params[11] = excerptEnable;
        params[12] = clusterType;
        params[13] = savedHighlightId;
        params[14] = regionTypeSet;
        params[15] = pubTypeSet;
        params[16] = pubIdSet;
        params[17] = filterKeyword;
        params[18] = forceUpdate;
        params[19] = listAll;
        params[20] = mobileToken;
        
        // A new task object each time, because an AsyncTask instance can run only once. The
        // previous task is not cancelled here.
        getAllDocumentsTask = new GetAllDocumentsTask();
        getAllDocumentsTask.execute(params);
    }

    /**
     * Appends the next page of the folder listing to the existing documents. The list is not
     * cleared and the progress bar is not shown.
     */
    public void loadMore() {
    	FolderFragment.instance.updateBackToDashboard();
        highlight = caldelia.getCurrentHighlight();
        language = caldelia.getLanguage();
        mediaType = getArguments().getString("mediaType");
        pageSize = String.valueOf(PAGE_SIZE);
        folderId = getArguments().getString("folderId");
        author = highlight.getAuthor();
        // Moves to the next page. "1" becomes "21", and "21" becomes "41". Integer.valueOf
        // requires startIdx to have been set by an earlier first-page load.
        startIdx = String.valueOf(Integer.valueOf(startIdx) + PAGE_SIZE);
        dateRangePeriod = highlight.getDateRangePeriod();
        fromDate = highlight.getFromDate();
        toDate = highlight.getToDate();
        excerptEnable = showExcerpt ? "1" : "0";
        clusterType = groupArticles ? "1" : "0";
        savedHighlightId = highlight.getSavedHighlightId();
        regionTypeSet = highlight.getRegionTypeSet();
        pubTypeSet = highlight.getPubTypeSet();
        pubIdSet = highlight.getPubIdSet();
        filterKeyword = highlight.getKeyword();
        listAll = "0";
        mobileToken = caldelia.getMobileToken();

        // Same slot layout as refresh, and only startIdx differs between pages.
        params = new Object[21];
        params[0] = caldelia.getGetAllDocumentsURL();
        params[1] = language;
        params[2] = mediaType;
        params[3] = sortOrder;
        params[4] = pageSize;
        params[5] = folderId;
        params[6] = author;
        params[7] = startIdx;
        params[8] = dateRangePeriod;
        params[9] = fromDate;
        params[10] = toDate;
        params[11] = excerptEnable;
        params[12] = clusterType;
        params[13] = savedHighlightId;
        params[14] = regionTypeSet;
        params[15] = pubTypeSet;
        params[16] = pubIdSet;
        params[17] = filterKeyword;
        params[18] = forceUpdate;
        params[19] = listAll;
        params[20] = mobileToken;

        getAllDocumentsTask = new GetAllDocumentsTask();
        getAllDocumentsTask.execute(params);
    }

    /**
     * Starts a keyword search from the first page. The list is cleared the same way as in refresh,
     * and the search UI is set to match the current scope and keyword.
     */
    private void search() {
    	FolderFragment.instance.updateBackToDashboard();
        progressBar.setVisibility(View.VISIBLE);
        unSort.setVisibility(View.INVISIBLE);
        // Scope, keyword and search flag are stored in FolderFragment. A recreated list reads them
        // back in onCreateView, and the paging triggers check the flag.
        FolderFragment.instance.setIsSearch(true);
        FolderFragment.instance.setSearchScope(searchScope);
        FolderFragment.instance.setSearchKeyword(searchKeyword);
        overlap.setVisibility(View.INVISIBLE);
        // A scope other than "current" or "all" leaves the spinner where it is.
        if (searchScope.equals("current")) {
            spinner.setSelection(0);
        } else if (searchScope.equals("all")) {
            spinner.setSelection(1);
        }
        // Passing false shows the keyword without submitting it, so onQueryTextSubmit does not
        // call search() again.
        searchView.setQuery(searchKeyword, false);
        listView.removeHeaderView(searchHeader);
        listView.removeHeaderView(noArticles);
        documentList.getDocIds().clear();
        documentList.getDocuments().clear();
        documentList.getFeatureLists().clear();
        documentList.getEditFeatureLists().clear();
        documentList.getListingFeatureLists().clear();    // Always disable the search bar during onResponse if this list is still empty.
        adapter.notifyDataSetChanged();

        highlight = caldelia.getCurrentHighlight();
        language = caldelia.getLanguage();
        mediaType = getArguments().getString("mediaType");
        sortOrder = folderSortOrder();
        pageSize = String.valueOf(PAGE_SIZE);
        folderId = getArguments().getString("folderId");
        author = highlight.getAuthor();
        startIdx = "1";
        dateRangePeriod = highlight.getDateRangePeriod();
        fromDate = highlight.getFromDate();
        toDate = highlight.getToDate();
        excerptEnable = showExcerpt ? "1" : "0";
        clusterType = groupArticles ? "1" : "0";
        savedHighlightId = highlight.getSavedHighlightId();
        regionTypeSet = highlight.getRegionTypeSet();
        pubTypeSet = highlight.getPubTypeSet();
        pubIdSet = highlight.getPubIdSet();
        filterKeyword = highlight.getKeyword();
        listAll = "0";
        mobileToken = caldelia.getMobileToken();

        // The search body carries searchScope and searchKeyword in slots 1 and 2 ahead of the
        // folder-listing fields, so every later index is shifted by two compared with refresh.
        params = new Object[23];
        params[0] = caldelia.getSearchByKeywordURL();
        params[1] = searchScope;
        params[2] = searchKeyword;
        params[3] = language;
        params[4] = mediaType;
        params[5] = sortOrder;
        params[6] = pageSize;
        params[7] = folderId;
        params[8] = author;
        params[9] = startIdx;
        params[10] = dateRangePeriod;
        params[11] = fromDate;
        params[12] = toDate;
        params[13] = excerptEnable;
        params[14] = clusterType;
        params[15] = savedHighlightId;
        params[16] = regionTypeSet;
        params[17] = pubTypeSet;
        params[18] = pubIdSet;
        params[19] = filterKeyword;
        params[20] = forceUpdate;
        params[21] = listAll;
        params[22] = mobileToken;

        searchByKeywordTask = new SearchByKeywordTask();
        searchByKeywordTask.execute(params);
    }

    /**
     * Appends the next page of search results. Nothing is cleared, the progress bar stays hidden,
     * and scope and keyword are taken from the fields as they are now.
     */
    private void searchLoadMore() {
    	FolderFragment.instance.updateBackToDashboard();
        FolderFragment.instance.setIsSearch(true);
        FolderFragment.instance.setSearchScope(searchScope);
        FolderFragment.instance.setSearchKeyword(searchKeyword);
        overlap.setVisibility(View.INVISIBLE);
        if (searchScope.equals("current")) {
            spinner.setSelection(0);
        } else if (searchScope.equals("all")) {
            spinner.setSelection(1);
        }
        searchView.setQuery(searchKeyword, false);

        highlight = caldelia.getCurrentHighlight();
        language = caldelia.getLanguage();
        mediaType = getArguments().getString("mediaType");
        sortOrder = folderSortOrder();
        pageSize = String.valueOf(PAGE_SIZE);
        folderId = getArguments().getString("folderId");
        author = highlight.getAuthor();
        // Advances the start index by one page, for example from "21" to "41".
        startIdx = String.valueOf(Integer.valueOf(startIdx) + PAGE_SIZE);
        dateRangePeriod = highlight.getDateRangePeriod();
        fromDate = highlight.getFromDate();
        toDate = highlight.getToDate();
        excerptEnable = showExcerpt ? "1" : "0";
        clusterType = groupArticles ? "1" : "0";
        savedHighlightId = highlight.getSavedHighlightId();
        regionTypeSet = highlight.getRegionTypeSet();
        pubTypeSet = highlight.getPubTypeSet();
        pubIdSet = highlight.getPubIdSet();
        filterKeyword = highlight.getKeyword();
        listAll = "0";
        mobileToken = caldelia.getMobileToken();

        params = new Object[23];
        params[0] = caldelia.getSearchByKeywordURL();
        params[1] = searchScope;
        params[2] = searchKeyword;
        params[3] = language;
        params[4] = mediaType;
        params[5] = sortOrder;
        params[6] = pageSize;
        params[7] = folderId;
        params[8] = author;
        params[9] = startIdx;
        params[10] = dateRangePeriod;
        params[11] = fromDate;
        params[12] = toDate;
        params[13] = excerptEnable;
        params[14] = clusterType;
        params[15] = savedHighlightId;
        params[16] = regionTypeSet;
        params[17] = pubTypeSet;
        params[18] = pubIdSet;
        params[19] = filterKeyword;
        params[20] = forceUpdate;
        params[21] = listAll;
        params[22] = mobileToken;

        searchByKeywordTask = new SearchByKeywordTask();
        searchByKeywordTask.execute(params);
    }

    /**
     * Reloads the folder listing from index 1 with listAll set to "1". It is used when the unsort
     * jump target lies beyond the loaded items. The progress bar is not shown here.
     */
    public void listAll() {
        FolderFragment.instance.setIsSearch(false);
        spinner.setSelection(0);
        searchView.setQuery("", false);
        listView.removeHeaderView(searchHeader);
        listView.removeHeaderView(noArticles);
        documentList.getDocIds().clear();
        documentList.getDocuments().clear();
        documentList.getFeatureLists().clear();
        documentList.getEditFeatureLists().clear();
        documentList.getListingFeatureLists().clear();    // Always disable the search bar during onResponse if this list is still empty.
        adapter.notifyDataSetChanged();

        highlight = caldelia.getCurrentHighlight();
        language = caldelia.getLanguage();
        mediaType = getArguments().getString("mediaType");
        sortOrder = folderSortOrder();
        pageSize = String.valueOf(PAGE_SIZE);
        folderId = getArguments().getString("folderId");
        author = highlight.getAuthor();
        startIdx = "1";
        dateRangePeriod = highlight.getDateRangePeriod();
        fromDate = highlight.getFromDate();
        toDate = highlight.getToDate();
        excerptEnable = showExcerpt ? "1" : "0";
        clusterType = groupArticles ? "1" : "0";
        savedHighlightId = highlight.getSavedHighlightId();
        regionTypeSet = highlight.getRegionTypeSet();
        pubTypeSet = highlight.getPubTypeSet();
        pubIdSet = highlight.getPubIdSet();
        filterKeyword = highlight.getKeyword();
        listAll = "1";
        mobileToken = caldelia.getMobileToken();

        params = new Object[21];
        params[0] = caldelia.getGetAllDocumentsURL();
        params[1] = language;
        params[2] = mediaType;
        params[3] = sortOrder;
        params[4] = pageSize;
        params[5] = folderId;
        params[6] = author;
        params[7] = startIdx;
        params[8] = dateRangePeriod;
        params[9] = fromDate;
        params[10] = toDate;
        params[11] = excerptEnable;
        params[12] = clusterType;
        params[13] = savedHighlightId;
        params[14] = regionTypeSet;
        params[15] = pubTypeSet;
        params[16] = pubIdSet;
        params[17] = filterKeyword;
        params[18] = forceUpdate;
        params[19] = listAll;
        params[20] = mobileToken;

        getAllDocumentsTask = new GetAllDocumentsTask();
        getAllDocumentsTask.execute(params);
    }
    /**
     * Opens the document named in the "extras" argument, if one was given. The "data" string must
     * be JSON containing "did"; a parse failure throws JSONException to the calling onPostExecute.
     */
    private void goToDocument() throws JSONException {
        // Bundle Data
        Bundle extras = getArguments().getBundle("extras");
        if (extras != null) {
            JSONObject jsonObject = new JSONObject(extras.getString("data"));
            documentList.getDocIds().indexOf(jsonObject.getString("did"));
            // The detail fragment gets a new DocumentList holding only the requested id, with no
            // Document objects.
            DocumentList filteredDocuments = new DocumentList(folderId);
            filteredDocuments.getDocIds().add(jsonObject.getString("did"));

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
            fragmentTransaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists"));
            // Position 0 points at the only id in the filtered list.
            fragmentTransaction.add(R.id.fragment_container, new FolderDetailFragment(FolderFragment.instance.getTitle().getText().toString(), adapter, filteredDocuments, 0, listView), "folder_detail");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Called from outside this class. When the reported total is "0", it empties the list and
     * shows the search header followed by the no-articles message.
     */
    public void updateNoArticles() {
        if (documentList.getTotal().equals("0")) {
            documentList.getDocuments().clear();
            adapter.notifyDataSetChanged();
            // The header steps need the activity. If the fragment is detached, only the documents
            // are cleared.
            if (getActivity() != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();

                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Integer division runs first: a 1920 px screen gives 1920 / 5 * 4 = 1536 px, and
                // a 1918 px screen gives 383 * 4 = 1532 px.
                noArticles.setHeight(displayMetrics.heightPixels / 5 * 4);

                // Each view is removed before it is added, so neither appears twice, and the
                // search header always lands above the message.
                listView.removeHeaderView(searchHeader);
                listView.removeHeaderView(noArticles);
                listView.addHeaderView(searchHeader);
                listView.addHeaderView(noArticles);
            }
        }
    }

    /**
     * Posts a folder-listing request and merges the parsed response into the shared DocumentList
     * and the surrounding UI.
     */
    class GetAllDocumentsTask extends AsyncTask<Object, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread. Each cast must match what the loader stored in that slot, or a
         * ClassCastException ends the task.
         */
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            String language = (String) params[1];
            String mediaType = (String) params[2];
            String sortOrder = (String) params[3];
            String pageSize = (String) params[4];
            String folderId = (String) params[5];
            String author = (String) params[6];
            String startIdx = (String) params[7];
            String dateRangePeriod = (String) params[8];
            String fromDate = (String) params[9];
            String toDate = (String) params[10];
            String excerptEnable = (String) params[11];
            String clusterType = (String) params[12];
            String savedHighlightId = (String) params[13];
            Set<String> regionTypeSet = (Set<String>) params[14];
            Set<String> pubTypeSet = (Set<String>) params[15];
            Set<String> pubIdSet = (Set<String>) params[16];
            String filterKeyword = (String) params[17];
            String forceUpdate = (String) params[18];
            String listAll = (String) params[19];
            String mobileToken = (String) params[20];
            // Each filter set becomes a JSON array in the request body.
            JSONArray regionTypes = new JSONArray(regionTypeSet);
            JSONArray pubTypes = new JSONArray(pubTypeSet);
            JSONArray pubIds = new JSONArray(pubIdSet);
            JSONObject data = new JSONObject();

            try {
                // org.json drops a key whose value is null, so any field that was never set is
                // left out of the body.
                data.put("language", language);
                data.put("mediaType", mediaType);
                data.put("sortOrder", sortOrder);
                data.put("pageSize", pageSize);
                data.put("folderId", folderId);
                data.put("author", author);
                data.put("startIdx", startIdx);
                data.put("dateRangePeriod", dateRangePeriod);
                data.put("fromDate", fromDate);
                data.put("toDate", toDate);
                data.put("excerptEnable", excerptEnable);
                data.put("clusterType", clusterType);
                data.put("savedHighlightId", savedHighlightId);
                data.put("regionTypes", regionTypes);
                data.put("pubTypes", pubTypes);
                data.put("pubIds", pubIds);
                data.put("filterKeyword", filterKeyword);
                data.put("forceUpdate", forceUpdate);
                data.put("listAll", listAll);
                data.put("mobileToken", mobileToken);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            // Stays empty if the status is not 200 or the request throws. onPostExecute then fails
            // to parse it, and only the progress bar is hidden.
            StringBuilder result = new StringBuilder();
            HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpPost httpPost = new HttpPost(url);

                httpPost.setHeader("Content-type", "application/json");
                // The JSON body is sent encoded as UTF-8 with a JSON content type.
                httpPost.setEntity(new StringEntity(data.toString(), "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line = null;

                    // readLine strips line breaks, so the body is joined into one line. That does
                    // not affect JSON parsing.
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure. A new client is created for every request and
                // shut down here.
                httpClient.getConnectionManager().shutdown();
            }

            return result.toString();
        }

        /**
         * Runs on the UI thread with the raw body. It converts the documents and applies the
         * response's totals, feature flags, title and count to this fragment and to
         * FolderFragment.
         */
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                String returnCode = jsonObject.getString("returnCode");

                // Only the return code "50000" is handled as success. Any other code goes to
                // Utilities.handleReturnCode.
                if (returnCode.equals("50000")) {
                    JSONArray jsonArrayDocuments = new JSONArray();
                    JSONArray jsonArrayDocIds = new JSONArray();
                    JSONArray jsonArrayMatchedKeywords = new JSONArray();
                    JSONArray jsonArrayTrackingCounts = new JSONArray();
                    JSONArray jsonArrayFeatureLists = new JSONArray();
                    JSONArray jsonArrayEditFeatureLists = new JSONArray();
                    JSONArray jsonArrayListingFeatureLists = new JSONArray();

                    // A missing or JSON-null top-level array leaves the empty default, so the
                    // loops below simply do nothing.
                    if (!jsonObject.isNull("documents")) {
                        jsonArrayDocuments = jsonObject.getJSONArray("documents");
                    }
                    if (!jsonObject.isNull("docIds")) {
                        jsonArrayDocIds = jsonObject.getJSONArray("docIds");
                    }
                    if (!jsonObject.isNull("trackingCounts")) {
                        jsonArrayTrackingCounts = jsonObject.getJSONArray("trackingCounts");
                    }
                    if (!jsonObject.isNull("featureLists")) {
                        jsonArrayFeatureLists = jsonObject.getJSONArray("featureLists");
                    }
                    if (!jsonObject.isNull("editFeatureLists")) {
                        jsonArrayEditFeatureLists = jsonObject.getJSONArray("editFeatureLists");
                    }
                    if (!jsonObject.isNull("listingFeatureLists")) {
                        jsonArrayListingFeatureLists = jsonObject.getJSONArray("listingFeatureLists");
                    }
                    for (int i = 0; i < jsonArrayDocuments.length(); i++) {
                        Document document = new Document();
                        JSONObject jsonDocument = jsonArrayDocuments.getJSONObject(i);

                        // Page numbers count from 1 within this response alone, so the first
                        // document of the second page also gets "1".
                        document.setPage(String.valueOf(i + 1));
                        // Each field is copied only when it is present and not null. Otherwise the
                        // Document keeps its default value.
                        if (!jsonDocument.isNull("headline")) {
                            document.setHeadline(jsonDocument.getString("headline"));
                        }
                        if (!jsonDocument.isNull("source")) {
                            document.setSource(jsonDocument.getString("source"));
                        }
                        if (!jsonDocument.isNull("author")) {
                            document.setAuthor(jsonDocument.getString("author"));
                        }
                        if (!jsonDocument.isNull("excerpt")) {
                            document.setExcerpt(jsonDocument.getString("excerpt"));
                        }
                        if (!jsonDocument.isNull("category")) {
                            document.setCategory(jsonDocument.getString("category"));
                        }
                        if (!jsonDocument.isNull("typeId")) {
                            document.setTypeId(jsonDocument.getString("typeId"));
                        }
                        if (!jsonDocument.isNull("docId")) {
                            document.setDocId(jsonDocument.getString("docId"));
                        }
                        if (!jsonDocument.isNull("intDocId")) {
                            document.setIntDocId(jsonDocument.getString("intDocId"));
                        }
                        if (!jsonDocument.isNull("tone")) {
                            document.setTone(jsonDocument.getString("tone"));
                        }
                        if (!jsonDocument.isNull("mustRead")) {
                            document.setMustRead(jsonDocument.getString("mustRead"));
                        }
                        if (!jsonDocument.isNull("section")) {
                            document.setSection(jsonDocument.getString("section"));
                        }
                        if (!jsonDocument.isNull("trackingDate")) {
                            document.setTrackingDate(jsonDocument.getString("trackingDate"));
                        }
                        if (!jsonDocument.isNull("similarCount")) {
                            // getInt throws JSONException if the value cannot be read as a number,
                            // and that ends parsing for the whole response.
                            document.setSimilarCount(jsonDocument.getInt("similarCount"));
                        }
                        if (!jsonDocument.isNull("scope")) {
                            document.setScope(jsonDocument.getString("scope"));
                        }
                        if (!jsonDocument.isNull("imageCount")) {
                            document.setImageCount(jsonDocument.getInt("imageCount"));
                        }
                        if (!jsonDocument.isNull("metaData")) {
                            document.setMetaData(jsonDocument.getString("metaData"));
                        }
                        if (!jsonDocument.isNull("columnName")) {
                            document.setColumnName(jsonDocument.getString("columnName"));
                        }
                        if (!jsonDocument.isNull("translatedHeadline")) {
                            document.setTranslatedHeadline(jsonDocument.getString("translatedHeadline"));
                        }
                        if (!jsonDocument.isNull("translatedContent")) {
                            document.setTranslatedContent(jsonDocument.getString("translatedContent"));
                        }
                        if (!jsonDocument.isNull("remarks")) {
                            document.setRemarks(jsonDocument.getString("remarks"));
                        }
                        if (!jsonDocument.isNull("insertDateTime")) {
                            document.setInsertDateTime(jsonDocument.getString("insertDateTime"));
                        }
                        if (!jsonDocument.isNull("circulation")) {
                            document.setCirculation(jsonDocument.getInt("circulation"));
                        }
                        if (!jsonDocument.isNull("adValue")) {
                            document.setAdValue(jsonDocument.getString("adValue"));
                        }
                        if (!jsonDocument.isNull("imageSize")) {
                            document.setImageSize(jsonDocument.getString("imageSize"));
                        }
                        if (!jsonDocument.isNull("pageNo")) {
                            document.setPageNo(jsonDocument.getString("pageNo"));
                        }
                        if (!jsonDocument.isNull("isWebDisplay")) {
                            document.setIsWebDisplay(jsonDocument.getInt("isWebDisplay"));
                        }
                        if (!jsonDocument.isNull("shareContent")) {
                            document.setShareContent(jsonDocument.getString("shareContent"));
                        }
                        if (!jsonDocument.isNull("markAsRead")) {
                            document.setMarkAsRead(jsonDocument.getInt("markAsRead"));
                        }
                        if (!jsonDocument.isNull("allowImageDownload")) {
                            document.setAllowImageDownload(jsonDocument.getInt("allowImageDownload"));
                        }
                        if (!jsonDocument.isNull("displayType")) {
                            document.setDisplayType(jsonDocument.getString("displayType"));
                        }
                        if (!jsonDocument.isNull("shareUrl")) {
                            document.setUrl(jsonDocument.getString("shareUrl"));
                        }
                        if (!jsonDocument.isNull("cloudImageCount")) {
                            document.setCloudImageCount(jsonDocument.getInt("cloudImageCount"));
                        }
                        if (!jsonDocument.isNull("cloudImageSize")) {
                            document.setCloudImageSize(jsonDocument.getString("cloudImageSize"));
                        }
                        if (!jsonDocument.isNull("cloudSource")) {
                            document.setCloudSource(jsonDocument.getString("cloudSource"));
                        }
                        if (!jsonDocument.isNull("cloudDisclaimer")) {
                            document.setCloudDisclaimer(jsonDocument.getString("cloudDisclaimer"));
                        }
                        // The check is a substring test, not equality. A document is marked
                        // favourite when its id contains any favourite id, for example "AB123"
                        // contains "123". A document without a docId fails here.
                        for (String docId : caldelia.getFavouriteDocumentList().getDocIds()) {
                            if (document.getDocId().contains(docId)) {
                                document.setIsFavourite(true);

                                break;
                            }
                        }
                        // jsonArrayMatchedKeywords is declared outside the loop, so it is reset
                        // for a document without "matchedKeywords".
                        if (!jsonDocument.isNull("matchedKeywords")) {
                            jsonArrayMatchedKeywords = jsonDocument.getJSONArray("matchedKeywords");
                        } else {
                            jsonArrayMatchedKeywords = new JSONArray();
                        }

                        List<String> tempList = new ArrayList<>();

                        for (int j = 0; j < jsonArrayMatchedKeywords.length(); j++) {
                            tempList.add(jsonArrayMatchedKeywords.getString(j));
                        }
                        document.setMatchedKeywords(tempList);
                        // Selections made in edit mode survive reloads because the flag is
                        // recomputed from docIds.
                        document.setIsSelected(docIds.contains(document.getDocId()));
                        // The preview thumbnail is always image 1. For a docId "a b" and token T
                        // it becomes <thumbnail URL>/a+b/1?mobileToken=T.
                        if (document.getImageCount() > 0) {
                            document.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/1" + "?mobileToken=" + mobileToken);
                        }
                        tempList = new ArrayList<>();
                        // One URL per image, numbered from 1. With imageCount 3 the list ends in
                        // /1, /2 and /3, and with 0 it stays empty.
                        for (int j = 1; j <= document.getImageCount(); j++) {
                            tempList.add(caldelia.getGetImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + j + "?mobileToken=" + mobileToken);
                        }
                        document.setImageUrls(tempList);

                        // This key is checked with has rather than isNull. A key present with JSON
                        // null reaches getJSONArray, which throws and ends parsing for the
                        // response.
                        if (jsonDocument.has("webThumbnailImageUrls")) {
                            tempList = new ArrayList<>();
                            JSONArray thumbnailArray = jsonDocument.getJSONArray("webThumbnailImageUrls");

                            for (int j = 0; j < thumbnailArray.length(); j++) {
                                tempList.add(thumbnailArray.getString(j));
                            }

                            document.setWebThumbnailImageUrls(tempList);
                        }

                        tempList = new ArrayList<>();
                        // Cloud images and cloud thumbnails use the same numbering from 1 to
                        // cloudImageCount, each with its own base URL.
                        for (int j = 1; j <= document.getCloudImageCount(); j++) {
                            tempList.add(caldelia.getCloudGetImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + j + "?mobileToken=" + mobileToken);
                        }
                        document.setCloudImageUrls(tempList);

                        tempList = new ArrayList<>();
                        for (int j = 1; j <= document.getCloudImageCount(); j++) {
                            tempList.add(caldelia.getGetCloudThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + j + "?mobileToken=" + mobileToken);
                        }
                        document.setCloudThumbnailImageUrls(tempList);

                        // Whether a document already exists is decided by Document.equals. A match
                        // only receives the new docId, and any other document is appended at the
                        // end.
                        if (documentList.getDocuments().contains(document)) {
                            documentList.getDocuments().get(documentList.getDocuments().indexOf(document)).setDocId(document.getDocId());
                        } else {
                            documentList.getDocuments().add(document);
                        }
                    }
                    // The id list is filled only while it is empty, which is after a first-page
                    // load has cleared it. Later pages do not add to it.
                    if (documentList.getDocIds().isEmpty()) {
                        for (int i = 0; i < jsonArrayDocIds.length(); i++) {
                            documentList.getDocIds().add(jsonArrayDocIds.getString(i));
                        }
                    }
                    if (!jsonObject.isNull("total")) {
                        documentList.setTotal(jsonObject.getString("total"));
                    }
                    // For example, total 50 and unSortedTotal 10 give sortedTotal 40. With one
                    // header view, the section header goes in at position 40 if the adapter
                    // already has more than 40 items, and unSortPosition becomes 41.
                    if (!jsonObject.isNull("unSortedTotal")) {
                        documentList.setUnSortedTotal(jsonObject.getString("unSortedTotal"));

                        int unSortedTotal = Integer.valueOf(documentList.getUnSortedTotal());
                        int total = Integer.valueOf(documentList.getTotal());
                        int sortedTotal = total - unSortedTotal;
                        int position = sortedTotal + listView.getHeaderViewsCount() - 1;

                        // The section header is inserted only once the loaded items reach that
                        // position, so it never lands past the end of a partial list.
                        if (position < adapter.getCount()) {
                            Document sectionDocument = new Document(String.valueOf(unSortedTotal));

                            adapter.addSectionHeaderItem(position, sectionDocument);
                        }
                        unSortPosition = sortedTotal + listView.getHeaderViewsCount();
                        // The jump button appears only when the list holds both sorted and
                        // unsorted documents.
                        if (unSortedTotal != total && unSortedTotal != 0) {
                            unSort.setVisibility(View.VISIBLE);

                            TextView unSortCount = unSort.findViewById(R.id.unsort_count);

                            unSortCount.setText(getString(R.string.jump_to_unsorted_articles));
                        }
                    }
                    for (int i = 0; i < jsonArrayTrackingCounts.length(); i++) {
                        DocumentList.PubTrackingCount newTrackingCount = documentList.new PubTrackingCount();

                        newTrackingCount.setType(jsonArrayTrackingCounts.getJSONObject(i).getString("type"));
                        newTrackingCount.setCount(jsonArrayTrackingCounts.getJSONObject(i).getString("count"));
                        documentList.getTrackingCounts().add(newTrackingCount);

                        // Each tracking count updates the count label of the tab whose media
                        // "value" equals its type. This assumes the tabs are in the same order as
                        // caldelia.getMediaTypes() and that there are no more tabs than media types.
                        TabWidget tabWidget = FolderFragment.instance.getTabHost().getTabWidget();

                        for (int j = 0; j < tabWidget.getTabCount(); j++) {
                            List<Media> mediaTypes = caldelia.getMediaTypes();
                            View view = tabWidget.getChildTabViewAt(j);
                            TextView count = view.findViewById(R.id.count);
                            Media mediaType = mediaTypes.get(j);
                            String value = mediaType.getInformation().get("value");

                            if (value.equals(newTrackingCount.getType())) {
                                count.setText(newTrackingCount.getCount());
                            }
                        }
                    }
                    // The feature lists were cleared by the loader before this request, so they
                    // describe this response only.
                    for (int i = 0; i < jsonArrayFeatureLists.length(); i++) {
                        documentList.getFeatureLists().add(jsonArrayFeatureLists.getString(i));
                    }
                    FolderFragment.instance.getFilter().setVisibility(documentList.getFeatureLists().contains("filter") ? View.VISIBLE : View.INVISIBLE);
                    // The title icons are set only when the response lists at least one feature.
                    // isContainHighlight's result picks no icon, the inactive icon or the active
                    // icon; any other value leaves the drawables as they were.
                    if (!documentList.getFeatureLists().isEmpty()) {
                        switch (utilities.isContainHighlight(folderId)) {
                            case 0:
                                FolderFragment.instance.getTitle().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_down);
                                break;
                            case 1:
                                FolderFragment.instance.getTitle().setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_inactive, 0, 0, R.drawable.arrow_triangle_down);
                                break;
                            case 2:
                                FolderFragment.instance.getTitle().setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_active, 0, 0, R.drawable.arrow_triangle_down);
                                break;
                            default:
                                break;
                        }
                        // The click listener is replaced on every response, and it makes
                        // FolderFragment update its pop title.
                        FolderFragment.instance.getTitle().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FolderFragment.instance.updatePopTitle();
                            }
                        });
                    }
                    for (int i = 0; i < jsonArrayEditFeatureLists.length(); i++) {
                        documentList.getEditFeatureLists().add(jsonArrayEditFeatureLists.getString(i));
                    }
                    for (int i = 0; i < jsonArrayListingFeatureLists.length(); i++) {
                        documentList.getListingFeatureLists().add(jsonArrayListingFeatureLists.getString(i));
                    }
                    // Media tabs are shown only when the response lists "mediatab" and the app is
                    // not in edit mode. Caldelia's tabhost flag records the feature whether or not
                    // the tabs are visible.
                    FolderFragment.instance.getTabHost().getTabWidget().setVisibility(documentList.getListingFeatureLists().contains("mediatab") && !caldelia.getIsEdit() ? View.VISIBLE : View.GONE);
                    if (documentList.getListingFeatureLists().contains("mediatab")) {
                        caldelia.setIsTabhost(true);
                    } else {
                        caldelia.setIsTabhost(false);
                    }
                    // The title is taken from the response's category when it is present;
                    // otherwise the last title is kept.
                    if (!jsonObject.isNull("category")) {
                    	title = jsonObject.getString("category");
                    }
                    if (title != null) {
                        FolderFragment.instance.getTitle().setText(title);
                    }
                    FolderFragment.instance.getCount().setText(documentList.getTotal());

                    // The search header is added only outside edit mode and only when the listing
                    // features include "search". Removing it first stops it from being added
                    // twice.
                    if (!caldelia.getIsEdit()) {
                        if (documentList.getListingFeatureLists().contains("search")) {
                            listView.removeHeaderView(searchHeader);
                            listView.addHeaderView(searchHeader);
                        }
                    }
                    // This flag on Caldelia records whether the folder offers search, which is
                    // separate from FolderFragment's flag for whether a search is running.
                    if (documentList.getListingFeatureLists().contains("search")) {
                        caldelia.setIsSearch(true);
                    } else {
                        caldelia.setIsSearch(false);
                    }
                    // An empty adapter gets the no-articles header at four fifths of the screen
                    // height, placed under the search header if that was just added.
                    if (adapter.getCount() == 0) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();

                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        noArticles.setHeight(displayMetrics.heightPixels / 5 * 4);
                        listView.removeHeaderView(noArticles);
                        listView.addHeaderView(noArticles);
                    }

                    // The flag is cleared only after goToDocument returns. If it throws, the flag
                    // stays true, and the steps below are skipped for this response.
                    if (argumentsRead) {
                        goToDocument();
                        argumentsRead = false;
                    }
                    // Completes the unsort jump requested through listAll now that the whole list
                    // is loaded.
                    if (isListAll) {
                        isListAll = false;
                        listView.smoothScrollToPositionFromTop(unSortPosition + listView.getHeaderViewsCount() - 1, 0);
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // Failure codes are printed and passed to Utilities.handleReturnCode. The list
                    // keeps whatever it held before.
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
            }
            // Reached after success, a failure code, a JSON error or an encoding error, so the
            // spinner never stays visible after one of these.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Posts a keyword search and merges the results the way the folder-listing task does. The
     * differences are in the header, title and tab handling of onPostExecute.
     */
    class SearchByKeywordTask extends AsyncTask<Object, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The casts follow the 23-slot layout built by search and searchLoadMore.
         */
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            String searchScope = (String) params[1];
            String searchKeyword = (String) params[2];
            String language = (String) params[3];
            String mediaType = (String) params[4];
            String sortOrder = (String) params[5];
            String pageSize = (String) params[6];
            String folderId = (String) params[7];
            String author = (String) params[8];
            String startIdx = (String) params[9];
            String dateRangePeriod = (String) params[10];
            String fromDate = (String) params[11];
            String toDate = (String) params[12];
            String excerptEnable = (String) params[13];
            String clusterType = (String) params[14];
            String savedHighlightId = (String) params[15];
            Set<String> regionTypeSet = (Set<String>) params[16];
            Set<String> pubTypeSet = (Set<String>) params[17];
            Set<String> pubIdSet = (Set<String>) params[18];
            String filterKeyword = (String) params[19];
            String forceUpdate = (String) params[20];
            String listAll = (String) params[21];
            String mobileToken = (String) params[22];
            JSONArray regionTypes = new JSONArray(regionTypeSet);
            JSONArray pubTypes = new JSONArray(pubTypeSet);
            JSONArray pubIds = new JSONArray(pubIdSet);
            JSONObject data = new JSONObject();

            try {
                // The body has the same keys as the folder-listing request, plus searchScope and
                // searchKeyword.
                data.put("searchScope", searchScope);
                data.put("searchKeyword", searchKeyword);
                data.put("language", language);
                data.put("mediaType", mediaType);
                data.put("sortOrder", sortOrder);
                data.put("pageSize", pageSize);
                data.put("folderId", folderId);
                data.put("author", author);
                data.put("startIdx", startIdx);
                data.put("dateRangePeriod", dateRangePeriod);
                data.put("fromDate", fromDate);
                data.put("toDate", toDate);
                data.put("excerptEnable", excerptEnable);
                data.put("clusterType", clusterType);
                data.put("savedHighlightId", savedHighlightId);
                data.put("regionTypes", regionTypes);
                data.put("pubTypes", pubTypes);
                data.put("pubIds", pubIds);
                data.put("filterKeyword", filterKeyword);
                data.put("forceUpdate", forceUpdate);
                data.put("listAll", listAll);
                data.put("mobileToken", mobileToken);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            StringBuilder result = new StringBuilder();
            HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpPost httpPost = new HttpPost(url);

                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(data.toString(), "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line = null;

                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return result.toString();
        }

        /**
         * Unlike the folder-listing task, this one always adds the search header, takes the title
         * icons' arrow and clickability from the "edit" feature, ignores the response's category,
         * and shows media tabs even in edit mode.
         */
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                String returnCode = jsonObject.getString("returnCode");

                if (returnCode.equals("50000")) {
                    JSONArray jsonArrayDocuments = new JSONArray();
                    JSONArray jsonArrayDocIds = new JSONArray();
                    JSONArray jsonArrayMatchedKeywords = new JSONArray();
                    JSONArray jsonArrayTrackingCounts = new JSONArray();
                    JSONArray jsonArrayFeatureLists = new JSONArray();
                    JSONArray jsonArrayEditFeatureLists = new JSONArray();
                    JSONArray jsonArrayListingFeatureLists = new JSONArray();

                    if (!jsonObject.isNull("documents")) {
                        jsonArrayDocuments = jsonObject.getJSONArray("documents");
                    }
                    if (!jsonObject.isNull("docIds")) {
                        jsonArrayDocIds = jsonObject.getJSONArray("docIds");
                    }
                    if (!jsonObject.isNull("trackingCounts")) {
                        jsonArrayTrackingCounts = jsonObject.getJSONArray("trackingCounts");
                    }
                    if (!jsonObject.isNull("featureLists")) {
                        jsonArrayFeatureLists = jsonObject.getJSONArray("featureLists");
                    }
                    if (!jsonObject.isNull("editFeatureLists")) {
                        jsonArrayEditFeatureLists = jsonObject.getJSONArray("editFeatureLists");
                    }
                    if (!jsonObject.isNull("listingFeatureLists")) {
                        jsonArrayListingFeatureLists = jsonObject.getJSONArray("listingFeatureLists");
                    }
                    // The total is stored before the documents are parsed and stored again after
                    // them.
                    if (!jsonObject.isNull("total")) {
                        documentList.setTotal(jsonObject.getString("total"));
                    }
                    for (int i = 0; i < jsonArrayDocuments.length(); i++) {
                        Document document = new Document();
                        JSONObject jsonDocument = jsonArrayDocuments.getJSONObject(i);

                        document.setPage(String.valueOf(i + 1));
                        if (!jsonDocument.isNull("headline")) {
                            document.setHeadline(jsonDocument.getString("headline"));
                        }
                        if (!jsonDocument.isNull("source")) {
                            document.setSource(jsonDocument.getString("source"));
                        }
                        if (!jsonDocument.isNull("author")) {
                            document.setAuthor(jsonDocument.getString("author"));
                        }
                        if (!jsonDocument.isNull("excerpt")) {
                            document.setExcerpt(jsonDocument.getString("excerpt"));
                        }
                        if (!jsonDocument.isNull("category")) {
                            document.setCategory(jsonDocument.getString("category"));
                        }
                        if (!jsonDocument.isNull("typeId")) {
                            document.setTypeId(jsonDocument.getString("typeId"));
                        }
                        if (!jsonDocument.isNull("docId")) {
                            document.setDocId(jsonDocument.getString("docId"));
                        }
                        if (!jsonDocument.isNull("intDocId")) {
                            document.setIntDocId(jsonDocument.getString("intDocId"));
                        }
                        if (!jsonDocument.isNull("tone")) {
                            document.setTone(jsonDocument.getString("tone"));
                        }
                        if (!jsonDocument.isNull("mustRead")) {
                            document.setMustRead(jsonDocument.getString("mustRead"));
                        }
                        if (!jsonDocument.isNull("section")) {
                            document.setSection(jsonDocument.getString("section"));
                        }
                        if (!jsonDocument.isNull("trackingDate")) {
                            document.setTrackingDate(jsonDocument.getString("trackingDate"));
                        }
                        if (!jsonDocument.isNull("similarCount")) {
                            document.setSimilarCount(jsonDocument.getInt("similarCount"));
                        }
                        if (!jsonDocument.isNull("scope")) {
                            document.setScope(jsonDocument.getString("scope"));
                        }
                        if (!jsonDocument.isNull("imageCount")) {
                            document.setImageCount(jsonDocument.getInt("imageCount"));
                        }
                        if (!jsonDocument.isNull("metaData")) {
                            document.setMetaData(jsonDocument.getString("metaData"));
                        }
                        if (!jsonDocument.isNull("columnName")) {
                            document.setColumnName(jsonDocument.getString("columnName"));
                        }
                        if (!jsonDocument.isNull("translatedHeadline")) {
                            document.setTranslatedHeadline(jsonDocument.getString("translatedHeadline"));
                        }
                        if (!jsonDocument.isNull("translatedContent")) {
                            document.setTranslatedContent(jsonDocument.getString("translatedContent"));
                        }
                        if (!jsonDocument.isNull("remarks")) {
                            document.setRemarks(jsonDocument.getString("remarks"));
                        }
                        if (!jsonDocument.isNull("insertDateTime")) {
                            document.setInsertDateTime(jsonDocument.getString("insertDateTime"));
                        }
                        if (!jsonDocument.isNull("circulation")) {
                            document.setCirculation(jsonDocument.getInt("circulation"));
                        }
                        if (!jsonDocument.isNull("adValue")) {
                            document.setAdValue(jsonDocument.getString("adValue"));
                        }
                        if (!jsonDocument.isNull("imageSize")) {
                            document.setImageSize(jsonDocument.getString("imageSize"));
                        }
                        if (!jsonDocument.isNull("pageNo")) {
                            document.setPageNo(jsonDocument.getString("pageNo"));
                        }
                        if (!jsonDocument.isNull("isWebDisplay")) {
                            document.setIsWebDisplay(jsonDocument.getInt("isWebDisplay"));
                        }
                        if (!jsonDocument.isNull("shareContent")) {
                            document.setShareContent(jsonDocument.getString("shareContent"));
                        }
                        if (!jsonDocument.isNull("markAsRead")) {
                            document.setMarkAsRead(jsonDocument.getInt("markAsRead"));
                        }
                        if (!jsonDocument.isNull("allowImageDownload")) {
                            document.setAllowImageDownload(jsonDocument.getInt("allowImageDownload"));
                        }
                        if (!jsonDocument.isNull("displayType")) {
                            document.setDisplayType(jsonDocument.getString("displayType"));
                        }
                        if (!jsonDocument.isNull("shareUrl")) {
                            document.setUrl(jsonDocument.getString("shareUrl"));
                        }
                        if (!jsonDocument.isNull("cloudImageCount")) {
                            document.setCloudImageCount(jsonDocument.getInt("cloudImageCount"));
                        }
                        if (!jsonDocument.isNull("cloudImageSize")) {
                            document.setCloudImageSize(jsonDocument.getString("cloudImageSize"));
                        }
                        if (!jsonDocument.isNull("cloudSource")) {
                            document.setCloudSource(jsonDocument.getString("cloudSource"));
                        }
                        if (!jsonDocument.isNull("cloudDisclaimer")) {
                            document.setCloudDisclaimer(jsonDocument.getString("cloudDisclaimer"));
                        }
                        for (String docId : caldelia.getFavouriteDocumentList().getDocIds()) {
                            if (document.getDocId().contains(docId)) {
                                document.setIsFavourite(true);

                                break;
                            }
                        }
                        if (!jsonDocument.isNull("matchedKeywords")) {
                            jsonArrayMatchedKeywords = jsonDocument.getJSONArray("matchedKeywords");
                        } else {
                            jsonArrayMatchedKeywords = new JSONArray();
                        }

                        List<String> tempList = new ArrayList<>();

                        for (int j = 0; j < jsonArrayMatchedKeywords.length(); j++) {
                            tempList.add(jsonArrayMatchedKeywords.getString(j));
                        }
                        document.setMatchedKeywords(tempList);
                        document.setIsSelected(docIds.contains(document.getDocId()));
                        if (document.getImageCount() > 0) {
                            document.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/1" + "?mobileToken=" + mobileToken);
                        }
                        tempList = new ArrayList<>();
                        for (int j = 1; j <= document.getImageCount(); j++) {
                            tempList.add(caldelia.getGetImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + j + "?mobileToken=" + mobileToken);
                        }
                        document.setImageUrls(tempList);

                        if (jsonDocument.has("webThumbnailImageUrls")) {
                            tempList = new ArrayList<>();
                            JSONArray thumbnailArray = jsonDocument.getJSONArray("webThumbnailImageUrls");

                            for (int j = 0; j < thumbnailArray.length(); j++) {
                                tempList.add(thumbnailArray.getString(j));
                            }

                            document.setWebThumbnailImageUrls(tempList);
                        }

                        tempList = new ArrayList<>();
                        for (int j = 1; j <= document.getCloudImageCount(); j++) {
                            tempList.add(caldelia.getCloudGetImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + j + "?mobileToken=" + mobileToken);
                        }
                        document.setCloudImageUrls(tempList);

                        tempList = new ArrayList<>();
                        for (int j = 1; j <= document.getCloudImageCount(); j++) {
                            tempList.add(caldelia.getGetCloudThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + j + "?mobileToken=" + mobileToken);
                        }
                        document.setCloudThumbnailImageUrls(tempList);

                        if (documentList.getDocuments().contains(document)) {
                            documentList.getDocuments().get(documentList.getDocuments().indexOf(document)).setDocId(document.getDocId());
                        } else {
                            documentList.getDocuments().add(document);
                        }
                    }
                    if (documentList.getDocIds().isEmpty()) {
                        for (int i = 0; i < jsonArrayDocIds.length(); i++) {
                            documentList.getDocIds().add(jsonArrayDocIds.getString(i));
                        }
                    }
                    // The jump button is hidden first and shown below only if the search results
                    // contain both sorted and unsorted documents.
                    unSort.setVisibility(View.INVISIBLE);
                    if (!jsonObject.isNull("total")) {
                        documentList.setTotal(jsonObject.getString("total"));
                    }
                    // Same calculation as in the folder-listing task. With total 30, unSortedTotal
                    // 5 and one header view, the section goes in at position 25 and unSortPosition
                    // becomes 26.
                    if (!jsonObject.isNull("unSortedTotal")) {
                        documentList.setUnSortedTotal(jsonObject.getString("unSortedTotal"));

                        int unSortedTotal = Integer.valueOf(documentList.getUnSortedTotal());
                        int total = Integer.valueOf(documentList.getTotal());
                        int sortedTotal = total - unSortedTotal;
                        int position = sortedTotal + listView.getHeaderViewsCount() - 1;

                        if (position < adapter.getCount()) {
                            Document sectionDocument = new Document(String.valueOf(unSortedTotal));

                            adapter.addSectionHeaderItem(position, sectionDocument);
                        }
                        unSortPosition = sortedTotal + listView.getHeaderViewsCount();
                        if (unSortedTotal != total && unSortedTotal != 0) {
                            unSort.setVisibility(View.VISIBLE);

                            TextView unSortCount = unSort.findViewById(R.id.unsort_count);

                            unSortCount.setText(getString(R.string.jump_to_unsorted_articles));
                        }
                    }
                    for (int i = 0; i < jsonArrayTrackingCounts.length(); i++) {
                        DocumentList.PubTrackingCount newTrackingCount = documentList.new PubTrackingCount();

                        newTrackingCount.setType(jsonArrayTrackingCounts.getJSONObject(i).getString("type"));
                        newTrackingCount.setCount(jsonArrayTrackingCounts.getJSONObject(i).getString("count"));
                        documentList.getTrackingCounts().add(newTrackingCount);

                        TabWidget tabWidget = FolderFragment.instance.getTabHost().getTabWidget();

                        for (int j = 0; j < tabWidget.getTabCount(); j++) {
                            List<Media> mediaTypes = caldelia.getMediaTypes();
                            View view = tabWidget.getChildTabViewAt(j);
                            TextView count = view.findViewById(R.id.count);
                            Media mediaType = mediaTypes.get(j);
                            String value = mediaType.getInformation().get("value");

                            if (value.equals(newTrackingCount.getType())) {
                                count.setText(newTrackingCount.getCount());
                            }
                        }
                    }
                    for (int i = 0; i < jsonArrayFeatureLists.length(); i++) {
                        documentList.getFeatureLists().add(jsonArrayFeatureLists.getString(i));
                    }
                    FolderFragment.instance.getFilter().setVisibility(documentList.getFeatureLists().contains("filter") ? View.VISIBLE : View.INVISIBLE);
                    // The highlight icon follows isContainHighlight as in the folder listing, but
                    // the down arrow appears only when the features include "edit".
                    switch (utilities.isContainHighlight(folderId)) {
                        case 0:
                            FolderFragment.instance.getTitle().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, documentList.getFeatureLists().contains("edit") ? R.drawable.arrow_triangle_down : 0);
                            break;
                        case 1:
                            FolderFragment.instance.getTitle().setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_inactive, 0, 0, documentList.getFeatureLists().contains("edit") ? R.drawable.arrow_triangle_down : 0);
                            break;
                        case 2:
                            FolderFragment.instance.getTitle().setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_active, 0, 0, documentList.getFeatureLists().contains("edit") ? R.drawable.arrow_triangle_down : 0);
                            break;
                        default:
                            break;
                    }
                    // The title is clickable only when the features include "edit".
                    FolderFragment.instance.getTitle().setClickable(documentList.getFeatureLists().contains("edit"));

                    for (int i = 0; i < jsonArrayEditFeatureLists.length(); i++) {
                        documentList.getEditFeatureLists().add(jsonArrayEditFeatureLists.getString(i));
                    }
                    for (int i = 0; i < jsonArrayListingFeatureLists.length(); i++) {
                        documentList.getListingFeatureLists().add(jsonArrayListingFeatureLists.getString(i));
                    }
                    // Tab visibility here depends only on "mediatab", whether or not the app is in
                    // edit mode.
                    FolderFragment.instance.getTabHost().getTabWidget().setVisibility(documentList.getListingFeatureLists().contains("mediatab") ? View.VISIBLE : View.GONE);
                    if (documentList.getListingFeatureLists().contains("mediatab")) {
                        caldelia.setIsTabhost(true);
                    } else {
                        caldelia.setIsTabhost(false);
                    }
                    // Search responses do not change the title; the last title is shown again.
                    if (title != null) {
                        FolderFragment.instance.getTitle().setText(title);
                    }
                    FolderFragment.instance.getCount().setText(documentList.getTotal());

                    // A search result always shows the search header so the query can be changed.
                    // Removing it first stops it from appearing twice.
                    listView.removeHeaderView(searchHeader);
                    listView.addHeaderView(searchHeader);
                    if (adapter.getCount() == 0) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();

                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        noArticles.setHeight(displayMetrics.heightPixels / 5 * 4);
                        listView.removeHeaderView(noArticles);
                        listView.addHeaderView(noArticles);
                    }

                    // If no successful response has opened the requested document yet, the first
                    // search result does so, once.
                    if (argumentsRead) {
                        goToDocument();
                        argumentsRead = false;
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * ACTION_DOWN dims the view to 20% opacity. Every other action, including ACTION_MOVE,
     * restores full opacity. Returning false lets the view's click listener still receive the
     * touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.2f);

                break;
            default:
                view.setAlpha(1);

                break;
        }

        return false;
    }

    public FolderListViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * Returns the live selection list, not a copy, so changes made through it affect which
     * documents are marked selected on the next load.
     */
    public List<String> getDocIds() {
        return docIds;
    }

    /**
     * Returns the same DocumentList the adapter and the loaders use.
     */
    public DocumentList getDocumentList() {
        return documentList;
    }

    public LinearLayout getFakeEdit() {
        return fakeEdit;
    }

    public View getHeader() {
        return searchHeader;
    }

    public XListView getListView() {
        return listView;
    }

    public String getMediaType() {
        return mediaType;
    }

    public LinearLayout getUnsort() {
        return unSort;
    }
}
