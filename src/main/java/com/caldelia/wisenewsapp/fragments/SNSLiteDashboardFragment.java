/*
 * Shows a campaign's social-media dashboard as a RecyclerView of chart rows, and fills each row
 * from its own background request. The campaign id and title arrive in the arguments bundle from
 * newInstance and survive recreation through the saved state, under the same keys. Each refresh
 * first rebuilds six chart requests from the application's mobile token, group id and current
 * filter. It then starts one task per chart, and each task's callback hands its result to the
 * shared adapter, either as sent or folded to one item per key. Clicking a row whose data is still
 * missing retries only that chart; otherwise the row's type is marked expanded and scrolled to the
 * top. Destroying the fragment cancels every task and clears the static instance.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLiteChartDataCallback;
import com.caldelia.wisenewsapp.async.request.GetSNSLiteChartDataRequest;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteChartDateResponse;
import com.caldelia.wisenewsapp.async.task.GetSNSLiteChartDataTask;
import com.caldelia.wisenewsapp.classes.SNSChartData;
import com.caldelia.wisenewsapp.classes.SNSLiteFilter;
import com.caldelia.wisenewsapp.widgets.RecyclerViewOnItemClickListener;
import com.caldelia.wisenewsapp.widgets.SNSLiteDashboardAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own adapter click listener, which getAdapter registers when it creates the adapter.
 */
public class SNSLiteDashboardFragment extends Fragment implements RecyclerViewOnItemClickListener{

    protected Utilities utilities;
    protected Caldelia caldelia;

    /**
     * Points at the most recently created dashboard. It is set in onCreate and cleared in
     * onDestroy only while it still points at the fragment being destroyed, so a newer dashboard
     * keeps its reference.
     */
    public static SNSLiteDashboardFragment instance;
    /**
     * Keys shared by the arguments bundle and the saved-state bundle, so onCreate reads either
     * source the same way.
     */
    private static final String EXTRA_campaignId = "_extra.SNSLiteDashboardFragment.campaignId";
    private static final String EXTRA_title = "_extra.SNSLiteDashboardFragment.title";

    protected RecyclerView recyclerView;
    protected SNSLiteDashboardAdapter adapter;

    protected LinearLayoutManager mLayoutManager;
    /**
     * One task per chart. Each fetch method cancels the task already in its field before storing a
     * new one, so at most one task per chart is tracked at a time.
     */
    protected GetSNSLiteChartDataTask mGetSentimentTrendTask;
    protected GetSNSLiteChartDataTask mGetSentimentDistributionTask;
    protected GetSNSLiteChartDataTask mGetMostNegativeAuthorTask;
    protected GetSNSLiteChartDataTask mGetVolumeTask;
    protected GetSNSLiteChartDataTask mGetSourceDistributionTask;
    protected GetSNSLiteChartDataTask mGetMostActiveAuthorTask;



    /**
     * Built by initRequestTask from the filter as it stood at that moment. Every later fetch
     * reuses them, including retries from onItemClicked, until the next rebuild.
     */
    protected GetSNSLiteChartDataRequest mGetSentimentTrendRequest;
    protected GetSNSLiteChartDataRequest mGetSentimentDistributionRequest;
    protected GetSNSLiteChartDataRequest mGetMostNegativeAuthorRequest;
    protected GetSNSLiteChartDataRequest mGetVolumeRequest;
    protected GetSNSLiteChartDataRequest mGetSourceDistributionRequest;
    protected GetSNSLiteChartDataRequest mMostActiveAuthorRequest;

    protected String campaignId;
    protected String title;

    /**
     * Only stores the two values in the arguments; nothing reads them until onCreate.
     */
    public static SNSLiteDashboardFragment newInstance(String campaignId, String title){

        SNSLiteDashboardFragment fragment = new SNSLiteDashboardFragment();
        Bundle  bundle = new Bundle();
        bundle.putString(EXTRA_campaignId, campaignId);
        bundle.putString(EXTRA_title, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // Assumes the hosting application class is Caldelia. Any other application type fails this
        // cast.
        caldelia = ((Caldelia) getActivity().getApplication());

        utilities = new Utilities(getActivity());

        // On first creation the values come from the arguments. After recreation they come from
        // the bundle written by onSaveInstanceState, which uses the same keys.
        if(savedInstanceState == null){
            campaignId = getArguments().getString(EXTRA_campaignId);
            title = getArguments().getString(EXTRA_title);
        } else {
            campaignId = savedInstanceState.getString(EXTRA_campaignId);
            title = savedInstanceState.getString(EXTRA_title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sns_lite_dashboard, container, false);
        // The left bar button pops the activity's back stack, and the right one opens the filter
        // screen.
        view.findViewById(R.id.bar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        ((TextView) view.findViewById(R.id.title)).setText(title);

        view.findViewById(R.id.bar_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterFragment();
            }
        });
        // Only stored here; it is configured in onViewCreated, which runs after this view is
        // returned.
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_fragment_sns_lite_dashboard);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // getAdapter creates the adapter on first use and keeps it in a field, so the adapter and
        // its data sets outlive view recreation for as long as the fragment lives.
        recyclerView.setAdapter(getAdapter());

        // Builds the requests as soon as the view exists; refresh, called from onActivityCreated,
        // rebuilds them again before any fetch starts.
        initRequestTask();
    }

    /**
     * Rebuilds all six requests from the same token, group id, campaign and filter time window.
     * They differ only in chart type id and in the setInNoOfType and setGroupByType values, and
     * group-by is null for two of them. Each running task is cancelled as its request is replaced,
     * but the old task stays in its field until a fetch method swaps it.
     */
    private void initRequestTask(){
        // Read once per rebuild, so a filter change reaches the requests only on the next call of
        // this method.
        SNSLiteFilter currentFilter = caldelia.getCurrentSNSLiteFilter();
        mGetSentimentTrendRequest = new GetSNSLiteChartDataRequest()
                .setMobileToken(caldelia.getMobileToken())
                .setGroupId(caldelia.getGroupId())
                .setCampaignId(campaignId)
                .setChartTypeId("402102")
                .setInNoOfType("1")
                .setGroupByType("2")
                .setTimeSign(currentFilter.getCurrentTimeSign())
                .setStartTime(currentFilter.getFromDate())
                .setEndTime(currentFilter.getToDate());

        if(mGetSentimentTrendTask !=null){
            mGetSentimentTrendTask.cancel(true);
        }

        mGetSentimentDistributionRequest = new GetSNSLiteChartDataRequest()
                .setMobileToken(caldelia.getMobileToken())
                .setGroupId(caldelia.getGroupId())
                .setCampaignId(campaignId)
                .setChartTypeId("301101")
                .setInNoOfType("1")
                .setGroupByType("1")
                .setTimeSign(currentFilter.getCurrentTimeSign())
                .setStartTime(currentFilter.getFromDate())
                .setEndTime(currentFilter.getToDate());

        if(mGetSentimentDistributionTask !=null){
            mGetSentimentDistributionTask.cancel(true);
        }

        mGetMostNegativeAuthorRequest = new GetSNSLiteChartDataRequest()
                .setMobileToken(caldelia.getMobileToken())
                .setGroupId(caldelia.getGroupId())
                .setCampaignId(campaignId)
                .setChartTypeId("203003")
                .setInNoOfType("3")
                .setGroupByType(null)
                .setTimeSign(currentFilter.getCurrentTimeSign())
                .setStartTime(currentFilter.getFromDate())
                .setEndTime(currentFilter.getToDate());

        if(mGetMostNegativeAuthorTask !=null){
            mGetMostNegativeAuthorTask.cancel(true);
        }

        mGetVolumeRequest = new GetSNSLiteChartDataRequest()
                .setMobileToken(caldelia.getMobileToken())
                .setGroupId(caldelia.getGroupId())
                .setCampaignId(campaignId)
                .setChartTypeId("401101")
                .setInNoOfType("1")
                .setGroupByType("1")
                .setTimeSign(currentFilter.getCurrentTimeSign())
                .setStartTime(currentFilter.getFromDate())
                .setEndTime(currentFilter.getToDate());

        if(mGetVolumeTask !=null){
            mGetVolumeTask.cancel(true);
        }

        mGetSourceDistributionRequest = new GetSNSLiteChartDataRequest()
                .setMobileToken(caldelia.getMobileToken())
                .setGroupId(caldelia.getGroupId())
                .setCampaignId(campaignId)
                .setChartTypeId("302102")
                .setInNoOfType("1")
                .setGroupByType("2")
                .setTimeSign(currentFilter.getCurrentTimeSign())
                .setStartTime(currentFilter.getFromDate())
                .setEndTime(currentFilter.getToDate());

        if(mGetSourceDistributionTask !=null){
            mGetSourceDistributionTask.cancel(true);
        }

        mMostActiveAuthorRequest = new GetSNSLiteChartDataRequest()
                .setMobileToken(caldelia.getMobileToken())
                .setGroupId(caldelia.getGroupId())
                .setCampaignId(campaignId)
                .setChartTypeId("201001")
                .setInNoOfType("1")
                .setGroupByType(null)
                .setTimeSign(currentFilter.getCurrentTimeSign())
                .setStartTime(currentFilter.getFromDate())
                .setEndTime(currentFilter.getToDate());

        if(mGetMostActiveAuthorTask !=null){
            mGetMostActiveAuthorTask.cancel(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Starts the first load once the activity exists; by then the adapter and the requests are
        // already in place from onViewCreated.
        super.onActivityCreated(savedInstanceState);

        refresh();
    }

    /**
     * Public entry point for reloading every chart. The requests are rebuilt first so the fetches
     * below use the current filter, then row 0 is redrawn and all six tasks start without waiting
     * on one another. Results arrive in whatever order the tasks finish, and each fills only its
     * own adapter data set.
     */
    public void refresh(){
        initRequestTask();
        // Redraws the first row, the one onItemClicked ignores, before any new data arrives.
        getAdapter().notifyItemChanged(0);
        getSentimentTrendFromServer();
        getSentimentDistributionFromServer();
        getMostNegativeAuthorFromServer();
        getVolumeTrendFromServer();
        getSourceDistributionFromServer();
        getMostActiveAuthorFromServer();
    }

    /**
     * Passes the response's chart map to the adapter unchanged. A null response is dropped
     * silently. An unsuccessful one prints its return code and hands it to handleReturnCode with
     * the current activity, as every callback in this class does.
     */
    private void getSentimentTrendFromServer(){
        if(mGetSentimentTrendTask != null){
            mGetSentimentTrendTask.cancel(true);
        }
        mGetSentimentTrendTask = new GetSNSLiteChartDataTask(caldelia, mGetSentimentTrendRequest, new GetSNSLiteChartDataCallback() {
            @Override
            public void onSuccess(int statusCode, GetSNSLiteChartDateResponse response) {
                if(response != null){
                    if (response.isSuccess()) {
                        getAdapter().setSentimentTrendDataSet(response.getChartData());
                    } else {
                        System.out.println(response.getReturnCode());
                        utilities.handleReturnCode(getActivity(), response.getReturnCode());
                    }
                }

            }
        });
        mGetSentimentTrendTask.execute();
    }

    /**
     * Folds the chart map into one item per key, in ascending key order, before handing the list
     * to the adapter.
     */
    private void getSentimentDistributionFromServer(){
        if(mGetSentimentDistributionTask != null){
            mGetSentimentDistributionTask.cancel(true);
        }
        mGetSentimentDistributionTask = new GetSNSLiteChartDataTask(caldelia, mGetSentimentDistributionRequest, new GetSNSLiteChartDataCallback() {
            @Override
            public void onSuccess(int statusCode, GetSNSLiteChartDateResponse response) {
                if(response != null){
                    if (response.isSuccess()) {
                        ArrayList<SNSChartData> dataList = new ArrayList<SNSChartData>();
                        // Keys are sorted as strings, so the order is lexicographic: keys "9",
                        // "10" and "2" end up as "10", "2", "9".
                        List<String> sortedDates = new ArrayList<String>(response.getChartData().keySet());
                        Collections.sort(sortedDates);

                        for(String date : sortedDates){
                            SNSChartData data = null;
                            // Keeps the first item of the key's list and adds each later value
                            // into it, so the first object from the response is changed in place.
                            // For values 3, 5 and 2 the stored item ends with value 10. An empty
                            // list leaves data null, and that null is still added to the list.
                            for(SNSChartData chartData : response.getChartData().get(date)){
                                if (data == null){
                                    data = chartData;
                                } else {
                                    data.setValue(data.getValue() + chartData.getValue());
                                }
                            }
                            dataList.add(data);
                        }
                        getAdapter().setSentimentDistributionDataSet(dataList);
                    } else {
                        System.out.println(response.getReturnCode());
                        utilities.handleReturnCode(getActivity(), response.getReturnCode());
                    }
                }
            }
        });

        mGetSentimentDistributionTask.execute();
    }

    /**
     * Folds values per key the same way as the sentiment distribution, but without sorting, so the
     * items follow the map's own iteration order.
     */
    private void getMostNegativeAuthorFromServer(){
        if(mGetMostNegativeAuthorTask != null){
            mGetMostNegativeAuthorTask.cancel(true);
        }
        mGetMostNegativeAuthorTask = new GetSNSLiteChartDataTask(caldelia, mGetMostNegativeAuthorRequest, new GetSNSLiteChartDataCallback() {
            @Override
            public void onSuccess(int statusCode, GetSNSLiteChartDateResponse response) {
                if(response != null){
                    if (response.isSuccess()) {

                        ArrayList<SNSChartData> dataList = new ArrayList<SNSChartData>();

                        // Iterates the map's keySet directly, so the list order is whatever order
                        // the response map yields.
                        for(String date : response.getChartData().keySet()){
                            SNSChartData data = null;
                            for(SNSChartData chartData : response.getChartData().get(date)){
                                if (data == null){
                                    data = chartData;
                                } else {
                                    data.setValue(data.getValue() + chartData.getValue());
                                }
                            }
                            dataList.add(data);
                        }
                        getAdapter().setMostNegativeAuthorDataSet(dataList);
                    } else {
                        System.out.println(response.getReturnCode());
                        utilities.handleReturnCode(getActivity(), response.getReturnCode());
                    }
                }
            }
        });

        mGetMostNegativeAuthorTask.execute();
    }

    /**
     * Like the sentiment trend, hands the raw chart map to the adapter with no folding.
     */
    private void getVolumeTrendFromServer(){
        if(mGetVolumeTask != null){
            mGetVolumeTask.cancel(true);
        }
        mGetVolumeTask = new GetSNSLiteChartDataTask(caldelia, mGetVolumeRequest, new GetSNSLiteChartDataCallback() {
            @Override
            public void onSuccess(int statusCode, GetSNSLiteChartDateResponse response) {
                if(response != null){
                    if (response.isSuccess()) {
                        getAdapter().setVolumeTrendDataSet(response.getChartData());
                    } else {
                        System.out.println(response.getReturnCode());
                        utilities.handleReturnCode(getActivity(), response.getReturnCode());
                    }
                }
            }
        });

        mGetVolumeTask.execute();
    }

    /**
     * Folds to one item per key in map iteration order, in the same way as the most negative
     * author.
     */
    private void getSourceDistributionFromServer(){
        if(mGetSourceDistributionTask != null){
            mGetSourceDistributionTask.cancel(true);
        }
        mGetSourceDistributionTask = new GetSNSLiteChartDataTask(caldelia, mGetSourceDistributionRequest, new GetSNSLiteChartDataCallback() {
            @Override
            public void onSuccess(int statusCode, GetSNSLiteChartDateResponse response) {
                if(response != null){
                    if (response.isSuccess()) {
                        ArrayList<SNSChartData> dataList = new ArrayList<SNSChartData>();
                        // The first item of each key's list is mutated to hold the sum; an empty
                        // list contributes a null entry.
                        for(String date : response.getChartData().keySet()){
                            SNSChartData data = null;
                            for(SNSChartData chartData : response.getChartData().get(date)){
                                if (data == null){
                                    data = chartData;
                                } else {
                                    data.setValue(data.getValue() + chartData.getValue());
                                }
                            }
                            dataList.add(data);
                        }
                        getAdapter().setSourceDistributionDataSet(dataList);
                    } else {
                        System.out.println(response.getReturnCode());
                        utilities.handleReturnCode(getActivity(), response.getReturnCode());
                    }
                }
            }
        });

        mGetSourceDistributionTask.execute();
    }

    /**
     * Folds to one item per key in map iteration order, as the other unsorted distribution charts
     * do.
     */
    private void getMostActiveAuthorFromServer(){
        if(mGetMostActiveAuthorTask != null){
            mGetMostActiveAuthorTask.cancel(true);
        }
        mGetMostActiveAuthorTask = new GetSNSLiteChartDataTask(caldelia, mMostActiveAuthorRequest, new GetSNSLiteChartDataCallback() {
            @Override
            public void onSuccess(int statusCode, GetSNSLiteChartDateResponse response) {
                if(response != null){
                    if (response.isSuccess()) {
                        ArrayList<SNSChartData> dataList = new ArrayList<SNSChartData>();
                        for(String date : response.getChartData().keySet()){
                            SNSChartData data = null;
                            // Summing into the first item means its value no longer matches what
                            // the response first held, so the response's lists should not be
                            // reused afterwards.
                            for(SNSChartData chartData : response.getChartData().get(date)){
                                if (data == null){
                                    data = chartData;
                                } else {
                                    data.setValue(data.getValue() + chartData.getValue());
                                }
                            }
                            dataList.add(data);

                        }
                        getAdapter().setMostActiveAuthorDataSet(dataList);
                    } else {
                        System.out.println(response.getReturnCode());
                        utilities.handleReturnCode(getActivity(), response.getReturnCode());
                    }
                }
            }
        });

        mGetMostActiveAuthorTask.execute();
    }

    /**
     * Creates the adapter lazily and registers this fragment as its click listener. Callbacks,
     * refresh and clicks all go through here, so they share one adapter.
     */
    public SNSLiteDashboardAdapter getAdapter(){
        if(adapter == null){
            adapter = new SNSLiteDashboardAdapter(getActivity());
            adapter.setOnItemClickListener(this);
        }
        return adapter;
    }

    /**
     * Adds the filter fragment on top of the dashboard rather than replacing it, and records the
     * transaction on the back stack so that back removes only the filter.
     */
    private void showFilterFragment(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, new SNSLiteFilterFragment());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_campaignId, campaignId);
        outState.putString(EXTRA_title, title);
    }

    @Override
    public void onItemClicked(RecyclerView.ViewHolder holder, int position) {

        // Clicks on row 0 do nothing.
        if(position == 0) return;

        // Converts the view type to the enum by ordinal, which holds only while the adapter's
        // getItemViewType returns ViewType ordinals.
        SNSLiteDashboardAdapter.ViewType type = SNSLiteDashboardAdapter.ViewType.values()[getAdapter().getItemViewType(position)];

        // A chart with no data yet is fetched again instead of expanded. The method returns so the
        // row stays collapsed, and a later click after the data arrives will expand it.
        switch (type){
            case SENTIMENT_TREND:
                if(getAdapter().getSentimentTrendDataSet() == null){
                    getSentimentTrendFromServer();
                    return;
                }
                break;
            case SENTIMENT_DISTRIBUTION:
                if(getAdapter().getSentimentDistributionDataSet() == null){
                    getSentimentDistributionFromServer();
                    return;
                }
                break;
            case MOST_NEGATIVE_AUTHOR:
                if(getAdapter().getMostNegativeAuthorDataSet() == null){
                    getMostNegativeAuthorFromServer();
                    return;
                }
                break;
            case VOLUME_TREND:
                if(getAdapter().getVolumeTrendDataSet() == null){
                    getVolumeTrendFromServer();
                    return;
                }
                break;
            case SOURCE_DISTRIBUTION:
                if(getAdapter().getSourceDistributionDataSet() == null){
                    getSourceDistributionFromServer();
                    return;
                }
                break;
            case MOST_ACTIVE_AUTHOR:
                if(getAdapter().getMostActiveAuthorDataSet() == null){
                    getMostActiveAuthorFromServer();
                    return;
                }
                break;
            default:
                break;
        }


        // Expansion only goes one way here: a type already in the list is left alone and nothing
        // in this class removes it. For example, clicking a VOLUME_TREND row at position 4 with
        // its data loaded adds the type, redraws row 4 and scrolls it to the top with zero offset.
        if(!getAdapter().getExpandedList().contains(type)){
            getAdapter().getExpandedList().add(type);
            getAdapter().notifyItemChanged(position);
            mLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Compares before clearing so that a newer dashboard created before this one is destroyed
        // keeps the static reference.
        if(instance == this) instance = null;
        // Cancels every chart task that has been created; fields that are still null are skipped.
        if(mGetSentimentTrendTask != null) mGetSentimentTrendTask.cancel(true);
        if(mGetSentimentDistributionTask != null) mGetSentimentDistributionTask.cancel(true);
        if(mGetMostNegativeAuthorTask != null) mGetMostNegativeAuthorTask.cancel(true);
        if(mGetVolumeTask != null) mGetVolumeTask.cancel(true);
        if(mGetSourceDistributionTask != null) mGetSourceDistributionTask.cancel(true);
        if(mGetMostActiveAuthorTask != null) mGetMostActiveAuthorTask.cancel(true);
    }
}
