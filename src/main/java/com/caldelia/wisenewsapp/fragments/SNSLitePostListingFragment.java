/*
 * Shows a paged list of social posts for one campaign and media type, loaded in two async steps.
 * refresh clears the list, builds both requests from the app's current filter and starts only the
 * media-count task. That task's callback fills the tab counts, sets up the shared title bar in
 * FolderFragment, and only then starts the first post-list task. Each page's callback merges posts
 * by id into the map the adapter reads, and further pages come from scrolling or from
 * scrollToPostIndex. In select mode, taps toggle ids in the adapter's selection for the share
 * popup instead of opening a post.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLiteMediaPostCountCallback;
import com.caldelia.wisenewsapp.async.callback.GetSNSLitePostListCallback;
import com.caldelia.wisenewsapp.async.request.GetSNSLiteMediaPostCountRequest;
import com.caldelia.wisenewsapp.async.request.GetSNSLitePostListRequest;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteMediaPostCountResponse;
import com.caldelia.wisenewsapp.async.response.GetSNSLitePostListResponse;
import com.caldelia.wisenewsapp.async.task.GetSNSLiteMediaPostCountTask;
import com.caldelia.wisenewsapp.async.task.GetSNSLitePostListTask;
import com.caldelia.wisenewsapp.classes.SNSLiteCampaign;
import com.caldelia.wisenewsapp.classes.SNSLitePost;
import com.caldelia.wisenewsapp.widgets.SNSListPostListingAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;
import com.caldelia.wisenewsapp.widgets.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Implements the XListView listener, so pull-to-refresh and load-more gestures arrive at onRefresh
 * and onLoadMore.
 */
public class SNSLitePostListingFragment extends Fragment implements XListView.IXListViewListener {

    protected Caldelia caldelia;
    protected Utilities utilities;
    /**
     * Keyed by post id, and the same map instance is given to the adapter, so changes here show
     * after notifyDataSetChanged. LinkedHashMap keeps arrival order across pages, and a repeated
     * id replaces the value without moving or adding a row.
     */
    private LinkedHashMap<String, SNSLitePost> posts = new LinkedHashMap<>();
    private SNSListPostListingAdapter adapter;
    protected XListView listView;
    /**
     * campaignId holds the argument with its first four characters removed, and that stripped form
     * is used for requests, the campaign lookup and the dashboard.
     */
    protected String title, campaignId, mediaType, mobileToken;
    protected boolean inSelectMode = false;
    /**
     * Set from the count response for the tab matching mediaType. If no tab matches, it keeps its
     * previous value.
     */
    protected int totalPostCount = 0;
    protected TextView cancel, noArticles;
    protected ProgressBar progressBar;
    protected GetSNSLiteMediaPostCountTask mGetMediaCountTask;
    protected GetSNSLitePostListTask mGetPostListTask;
    /**
     * Both request objects live as long as the fragment: refresh rewrites their fields and
     * loadMore bumps the page number in place before each new task is given the same object.
     */
    protected GetSNSLiteMediaPostCountRequest mGetMediaCountRequest = new GetSNSLiteMediaPostCountRequest();
    protected GetSNSLitePostListRequest mGetPostListRequest = new GetSNSLitePostListRequest();
    protected GetSNSLiteMediaPostCountCallback mGetMediaCountCallback;
    protected GetSNSLitePostListCallback mGetPostListCallback;

    /**
     * Formats the filter's from/to millisecond values as year-month-day strings for the
     * custom-range requests.
     */
    protected SimpleDateFormat outputFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the hosting activity's application object to be a Caldelia instance, or this
        // cast throws.
        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
        }
        title = getArguments().getString("title");
        mediaType = getArguments().getString("mediaType");
        campaignId = getArguments().getString("campaignId");
        // Needs a campaignId argument of at least four characters. A null argument or a shorter
        // string throws here. For example, "abcd123" becomes "123".
        campaignId = campaignId.substring(4);
        outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.folder_lists, container, false);
        // Inflated with no parent because it is only attached later, as a list header, when a load
        // leaves the list empty.
        noArticles = (TextView) inflater.inflate(R.layout.folder_lists_no_articles, null, false);
        progressBar = myView.findViewById(R.id.progress_bar);
        listView = myView.findViewById(R.id.folder_detail_listview);
        listView.setAdapter(getAdapter(), true, false, false);
        // Starts a fresh page-one load each time the view is created. It must come after
        // progressBar and listView are assigned, since refresh uses both.
        refresh();
        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setXListViewListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int s) {}
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Requests the next page when the last visible row reaches total - 1. For example,
                // with total 22, first 15 and visible 6, the sum 21 triggers it. The task checks
                // block a second request while one runs or after the final page.
                if (first + visible == total - 1 && !mGetPostListTask.isLoadCompleted() && mGetPostListTask.getStatus() != AsyncTask.Status.RUNNING)
                    onLoadMore();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty adapter means the only row is the no-articles header, so the tap is
                // ignored.
                if (getAdapter().isEmpty()) return;
                // Converts the list row to an adapter index. With one header row, a tap on row 3
                // becomes post index 2.
                position -= listView.getHeaderViewsCount();
                if (!isInSelectMode()) {
                    // Outside select mode, hides the list fragment tagged folder_lists and adds
                    // the detail container at the tapped index. Using the back stack lets Back
                    // return to this list.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                    transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists"));
                    transaction.add(R.id.fragment_container, SNSLitePostDetailContainerFragment.newInstance(title, position, SNSLitePostListingFragment.this), "folder_detail");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return;
                }
                // In select mode, a tap toggles the post's id in the adapter's selection set, so
                // tapping twice deselects.
                SNSLitePost post = getAdapter().getItem(position);
                if (getAdapter().getSelectedId().contains(post.getId())) {
                    getAdapter().getSelectedId().remove(post.getId());
                }
                else {
                    getAdapter().getSelectedId().add(post.getId());
                }
                getAdapter().notifyDataSetChanged();
                // Keeps the share popup's title and action button in step with the new selection
                // count when the popup is showing.
                if (SNSLiteSharePopFragment.instance != null && SNSLiteSharePopFragment.instance.isVisible()) {
                    SNSLiteSharePopFragment.instance.updateTitle();
                    SNSLiteSharePopFragment.instance.updateActionButton();
                }
            }
        });
    }

    /**
     * Resets the list and re-reads arguments and the app filter into both requests. Only the count
     * task starts here, and the post list is fetched from its callback once the counts arrive.
     */
    public void refresh() {
        posts.clear();
        FolderFragment.instance.updateBackToDashboard();
        progressBar.setVisibility(View.VISIBLE);
        FolderFragment.instance.setIsSearch(false);
        // Drops any empty-state header from a previous load before the list is reloaded.
        listView.removeHeaderView(noArticles);
        getAdapter().notifyDataSetChanged();
        mediaType = getArguments().getString("mediaType");
        campaignId = getArguments().getString("campaignId");
        campaignId = campaignId.substring(4);
        mobileToken = caldelia.getMobileToken();
        mGetMediaCountRequest.setCampaignId(campaignId);
        mGetMediaCountRequest.setTimeSign(caldelia.getCurrentSNSLiteFilter().getCurrentTimeSign());
        // When the filter's time sign is "5", the filter's from and to dates are sent. Any other
        // sign sends empty start and end strings.
        if (mGetMediaCountRequest.getTimeSign().equals("5")) {
            mGetMediaCountRequest.setStartTime(outputFormat.format(new Date(caldelia.getCurrentSNSLiteFilter().getFromDate())));
            mGetMediaCountRequest.setEndTime(outputFormat.format(new Date(caldelia.getCurrentSNSLiteFilter().getToDate())));
        }
        else {
            mGetMediaCountRequest.setStartTime("");
            mGetMediaCountRequest.setEndTime("");
        }
        mGetPostListRequest.setCampaignId(campaignId);
        mGetPostListRequest.setMediaType(mediaType);
        // Every refresh restarts paging at page 1, and loadMore counts up from here.
        mGetPostListRequest.setPageNum(String.valueOf(1));
        mGetPostListRequest.setTimeSign(caldelia.getCurrentSNSLiteFilter().getCurrentTimeSign());
        if (mGetPostListRequest.getTimeSign().equals("5")) {
            mGetPostListRequest.setStartTime(outputFormat.format(new Date(caldelia.getCurrentSNSLiteFilter().getFromDate())));
            mGetPostListRequest.setEndTime(outputFormat.format(new Date(caldelia.getCurrentSNSLiteFilter().getToDate())));
        }
        else {
            mGetPostListRequest.setStartTime("");
            mGetPostListRequest.setEndTime("");
        }
        //Get Post List Media count
        if (mGetMediaCountTask != null) {
            mGetMediaCountTask.cancel(true);
        }
        mGetMediaCountTask = new GetSNSLiteMediaPostCountTask(caldelia, mGetMediaCountRequest, getGetMediaCountCallback());
        mGetMediaCountTask.execute();
    }

    /**
     * Moves the list to the given adapter index. If that index is the last loaded post, it fetches
     * the next page under the same guards as scrolling.
     */
    public void scrollToPostIndex(int index) {
        listView.setSelection(index);
        if (index == getAdapter().getCount() - 1 && !mGetPostListTask.isLoadCompleted() && mGetPostListTask.getStatus() != AsyncTask.Status.RUNNING)
            onLoadMore();
    }

    /**
     * Built once and reused by every count task this fragment starts.
     */
    public GetSNSLiteMediaPostCountCallback getGetMediaCountCallback() {
        if (mGetMediaCountCallback == null) {
            mGetMediaCountCallback = new GetSNSLiteMediaPostCountCallback() {
                @Override
                public void onSuccess(int returnCode, GetSNSLiteMediaPostCountResponse response) {
                    if (response.isSuccess()) {
                        // The response is applied only while the fragment is visible and added.
                        // Otherwise nothing here runs, including the start of the post-list
                        // request.
                        if (SNSLitePostListingFragment.this.isVisible() && SNSLitePostListingFragment.this.isAdded()) {
                            String[] mediaTypeIds = getResources().getStringArray(R.array.snsLite_mediaTypeId);
                            // Each media type id from resources updates its tab badge, and the one
                            // equal to mediaType also sets totalPostCount. Integer.parseInt throws
                            // on a non-numeric count. Instagram always gets 0, and unknown ids are
                            // skipped.
                            for (int i = 0; i < mediaTypeIds.length; i ++) {
                                switch (mediaTypeIds[i]) {
                                    case "blog":
                                        addTab(mediaTypeIds[i], Integer.parseInt(response.getBlog()));
                                        if (mediaTypeIds[i].equals(mediaType)) totalPostCount = Integer.parseInt(response.getBlog());
                                        break;
                                    case "forum":
                                        addTab(mediaTypeIds[i], Integer.parseInt(response.getForum()));
                                        if (mediaTypeIds[i].equals(mediaType)) totalPostCount = Integer.parseInt(response.getForum());
                                        break;
                                    case "sinaweibo":
                                        addTab(mediaTypeIds[i], Integer.parseInt(response.getSinaweibo()));
                                        if (mediaTypeIds[i].equals(mediaType)) totalPostCount = Integer.parseInt(response.getSinaweibo());
                                        break;
                                    case "wechat":
                                        addTab(mediaTypeIds[i], Integer.parseInt(response.getWechat()));
                                        if (mediaTypeIds[i].equals(mediaType)) totalPostCount = Integer.parseInt(response.getWechat());
                                        break;
                                    case "all":
                                        addTab(mediaTypeIds[i], Integer.parseInt(response.getAll()));
                                        if (mediaTypeIds[i].equals(mediaType)) totalPostCount = Integer.parseInt(response.getAll());
                                        break;
                                    case "facebook":
                                        addTab(mediaTypeIds[i], Integer.parseInt(response.getFacebook()));
                                        if (mediaTypeIds[i].equals(mediaType)) totalPostCount = Integer.parseInt(response.getFacebook());
                                        break;
                                    case "instagram":
                                        addTab(mediaTypeIds[i], 0);
                                        if (mediaTypeIds[i].equals(mediaType)) totalPostCount = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // With counts in place, shows the tab bar and filter, adds the
                            // drop-down arrow to the title, and makes a title tap open the title
                            // pop-up.
                            FolderFragment.instance.getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                            caldelia.setIsTabhost(true);
                            FolderFragment.instance.getFilter().setVisibility(View.VISIBLE);
                            FolderFragment.instance.getTitle().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_down);
                            FolderFragment.instance.getTitle().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FolderFragment.instance.updatePopTitle();
                                }
                            });
                            // Looks up the campaign by the stripped id to choose a localized
                            // title.
                            SNSLiteCampaign campaign = caldelia.getSNSLiteCampaigns().get(campaignId);
                            if (campaign != null) {
                                if (campaign.getNameLocalized() != null && !campaign.getNameLocalized().isEmpty()) {
                                    // Each language case starts from the raw English or raw Big5
                                    // name and switches to the big5String or gbstring entry when
                                    // that entry is non-empty. Any other language leaves title as
                                    // it was.
                                    switch (caldelia.getLanguage()) {
                                        case "en-zh":
                                            title = campaign.getNameLocalized().get("rawEngString");
                                            if (!campaign.getNameLocalized().get("big5String").isEmpty()) {
                                                title = campaign.getNameLocalized().get("big5String");
                                            }
                                            break;
                                        case "zh-zh":
                                            title = campaign.getNameLocalized().get("rawBig5String");
                                            if (!campaign.getNameLocalized().get("big5String").isEmpty()) {
                                                title = campaign.getNameLocalized().get("big5String");
                                            }
                                            break;
                                        case "zh_CN-zh_CN":
                                            title = campaign.getNameLocalized().get("rawBig5String");
                                            if (!campaign.getNameLocalized().get("gbstring").isEmpty()) {
                                                title = campaign.getNameLocalized().get("gbstring");
                                            }
                                            break;
                                        case "en-zh_CN":
                                            title = campaign.getNameLocalized().get("rawEngString");
                                            if (!campaign.getNameLocalized().get("gbstring").isEmpty()) {
                                                title = campaign.getNameLocalized().get("gbstring");
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Without localized names the title keeps the campaign's plain name.
                                FolderFragment.instance.getTitle().setText(title);
                            }
                            else {
                                // With no matching campaign, the title bar is changed only when a
                                // title exists.
                                if (title != null) {
                                    FolderFragment.instance.getTitle().setText(title);
                                }
                            }
                            // Starts the post-list load with the request refresh prepared,
                            // normally page 1, after cancelling any earlier list task.
                            if (mGetPostListTask != null) {
                                mGetPostListTask.cancel(true);
                            }
                            mGetPostListTask = new GetSNSLitePostListTask(caldelia, mGetPostListRequest, getGetPostListCallback());
                            mGetPostListTask.execute();
                        }
                    }
                    else {
                        // On a failed count request, the return code is handled and the spinner
                        // hidden, because no list request will follow.
                        System.out.println(response.getReturnCode());
                        utilities.handleReturnCode(getActivity(), response.getReturnCode());
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };
        }
        return mGetMediaCountCallback;
    }

    /**
     * Built once and shared by the first-page task and every loadMore task, so each page's posts
     * merge into the same map.
     */
    public GetSNSLitePostListCallback getGetPostListCallback() {
        if (mGetPostListCallback == null) {
            mGetPostListCallback = new GetSNSLitePostListCallback() {
                @Override
                public void onSuccess(int returnCode, GetSNSLitePostListResponse response) {
                    if (response.isSuccess()) {
                        if (response.getPosts() != null) {
                            // Adds each post under its id, so a post repeated on a later page
                            // updates its existing row instead of duplicating it.
                            for (SNSLitePost post : response.getPosts()) {
                                posts.put(post.getId(), post);
                            }
                            FolderFragment.instance.getTitle().setClickable(true);
                            // If the map is still empty after merging, shows the no-articles
                            // header at four fifths of the screen height. Integer division
                            // applies: 1920 / 5 * 4 = 1536 pixels. Removing it before adding keeps
                            // only one copy.
                            if (getAdapter().isEmpty()) {
                                DisplayMetrics dms = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dms);
                                noArticles.setHeight(dms.heightPixels / 5 * 4);
                                listView.removeHeaderView(noArticles);
                                listView.addHeaderView(noArticles);
                            }
                            getAdapter().notifyDataSetChanged();
                            // The detail container shows the same posts, so it is told to redraw
                            // when it is visible.
                            if (SNSLitePostDetailContainerFragment.instance != null && SNSLitePostDetailContainerFragment.instance.isVisible()) {
                                SNSLitePostDetailContainerFragment.instance.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }
                    else {
                        System.out.println(response.getReturnCode());
                        utilities.handleReturnCode(getActivity(), response.getReturnCode());
                    }
                    // The spinner is hidden after every list response, whether it succeeded or
                    // failed.
                    progressBar.setVisibility(View.GONE);
                }
            };
        }
        return mGetPostListCallback;
    }

    /**
     * The tabs follow the current campaign's media tab list.
     */
    private void addTab(String mediaTypeId, int count) {
        // A media type's position in the current campaign's tab list selects the tab child whose
        // count badge is updated. A type missing from the list gives -1 and no badge changes.
        TabWidget tabWidget = FolderFragment.instance.getTabHost().getTabWidget();
        int i = caldelia.getCurrentCampaign().getMediaTabList().indexOf(mediaTypeId);
        if (i >= 0) {
            TextView tabCount = tabWidget.getChildTabViewAt(i).findViewById(R.id.count);
            tabCount.setText(String.valueOf(count));
        }
    }

    @Override
    public void onDestroy() {
        // Cancels both tasks so none is left running against a destroyed fragment.
        if (mGetMediaCountTask != null) {
            mGetMediaCountTask.cancel(true);
        }
        if (mGetPostListTask != null) {
            mGetPostListTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the application object as a Serializable alongside the title.
        outState.putSerializable("caldelia", caldelia);
        outState.putString("title", title);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops both XListView indicators, the pull-to-refresh header and the load-more footer.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // While selecting, a pull only stops the indicator and the list is not reloaded.
        if (isInSelectMode()) {
            onLoad();
        }
        else {
            // The posted Runnable runs on a later turn of the current thread's looper. The
            // indicators are stopped right after the requests start, not when their data arrives.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                    onLoad();
                }
            });
        }
    }

    @Override
    public void onLoadMore() {
        // Like onRefresh, stops the load-more indicator as soon as the next page request has
        // started.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadMore();
                onLoad();
            }
        });
    }

    private void loadMore() {
        // Returns without changing the page when the last page has been reached or a list task is
        // running, so the page number only advances when a request is actually sent.
        if (mGetPostListTask != null && (mGetPostListTask.isLoadCompleted() || mGetPostListTask.getStatus() == AsyncTask.Status.RUNNING)) return;
        // Page numbers are kept as strings, so "1" is parsed, incremented and stored back as "2".
        mGetPostListRequest.setPageNum(String.valueOf(Integer.valueOf(mGetPostListRequest.getPageNum()) + 1));
        // A task reaching this line is not running, because the guard above returned for running
        // ones, so this cancel never interrupts a fetch in progress.
        if (mGetPostListTask != null) {
            mGetPostListTask.cancel(true);
        }
        mGetPostListTask = new GetSNSLitePostListTask(caldelia, mGetPostListRequest, getGetPostListCallback());
        mGetPostListTask.execute();
    }

    /**
     * Created lazily over the shared posts map. The first call needs an attached activity, since
     * the adapter is given getActivity().
     */
    public SNSListPostListingAdapter getAdapter() {
        if (adapter == null) {
            adapter = new SNSListPostListingAdapter(caldelia, getActivity(), R.layout.folder_listview_item, posts);
        }
        return adapter;
    }

    /**
     * Entering or leaving select mode always clears the current selection. Returns this so calls
     * can be chained.
     */
    public SNSLitePostListingFragment setInSelectMode(boolean flag) {
        inSelectMode = flag;
        getAdapter().getSelectedId().clear();
        getAdapter().notifyDataSetChanged();
        return this;
    }

    /**
     * Enters select mode, hides the tab bar and shows the share popup, reusing its static instance
     * when there is one. The back stack entry lets Back close the popup.
     */
    public void onClickShare() {
        setInSelectMode(true);
        FolderFragment.instance.getTabHost().getTabWidget().setVisibility(View.GONE);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = SNSLiteSharePopFragment.instance != null ? SNSLiteSharePopFragment.instance : new SNSLiteSharePopFragment();
        transaction.replace(R.id.edit_pop_fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the dashboard for the stripped campaign id with the currently shown title.
     */
    public void onClickDashboard() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.edit_pop_fragment_container, SNSLiteDashboardFragment.newInstance(campaignId, title));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Returns the live map the adapter reads, so callers see later page merges and refresh clears.
     */
    public HashMap<String, SNSLitePost> getPosts() { return posts; }

    /**
     * Comes from the media-count response, so it can exceed the number of posts loaded so far.
     */
    public int getTotalPostCount() {
        return totalPostCount;
    }

    public boolean isInSelectMode() {
        return inSelectMode;
    }
}
