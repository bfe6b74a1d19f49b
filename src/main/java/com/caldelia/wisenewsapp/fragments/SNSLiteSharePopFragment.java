/*
 * Shows a selection bar over the post listing of the folder's current tab and lets the user pick
 * posts by sentiment and share them. In onCreate it finds that tab's listing fragment through
 * FolderFragment's tab host, and every later step reads the selection from that listing's adapter.
 * The select popup clears or fills the adapter's selected ids, and then the list, title and
 * buttons are refreshed. Share turns the selected ids into posts for SNSLiteShareHelper. On
 * destroy the tab widget is shown again and the listing leaves select mode.
 */
package com.caldelia.wisenewsapp.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.SNSLitePost;
import com.caldelia.wisenewsapp.widgets.SNSLiteShareHelper;
import com.caldelia.wisenewsapp.widgets.SelectAdapter;

import java.util.ArrayList;
import java.util.List;

public class SNSLiteSharePopFragment extends Fragment implements View.OnClickListener {
    protected SNSLitePostListingFragment listingFragment;
    /**
     * Holds the 0-based choice in the select popup, where 0 is "none" and the sentiment labels
     * follow. onViewCreated resets it to 0 before the popup can open, and it is passed to
     * SelectAdapter so the current choice is marked.
     */
    protected int selectedIndex = 1;
    protected ImageView back;
    protected TextView title, select, share;
    protected FragmentTabHost tabHost;
    /**
     * Points at the live fragment; onDestroy clears it only while it still refers to this object,
     * so a newer instance created before an older one is destroyed keeps its reference.
     */
    public static SNSLiteSharePopFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Precondition: FolderFragment.instance must be set, and its current tab tag must name a
        // SNSLitePostListingFragment in its child manager, because the cast and all later adapter
        // calls depend on it.
        tabHost = FolderFragment.instance.getTabHost();
        listingFragment = (SNSLitePostListingFragment)FolderFragment.instance.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folder_share_pop, container, false);
        RelativeLayout bar = (RelativeLayout) view.findViewById(R.id.bar);
        back = (ImageView) view.findViewById(R.id.back);
        title = (TextView) view.findViewById(R.id.title);
        select = (TextView) view.findViewById(R.id.select);
        share = (TextView) view.findViewById(R.id.share);

        // Returning true consumes every touch on the bar, so touches do not reach views laid out
        // beneath it.
        bar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        back.setOnClickListener(this);
        select.setOnClickListener(this);

        selectedIndex = 0;
        // Sets the share and select colours and listeners from the selection already in the
        // adapter, before the user has acted.
        updateActionButton();
    }

    public void updateTitle() {
        if (listingFragment.getAdapter().getSelectedId().isEmpty()) {
            title.setText(R.string.select_to_share);
        } else {
            title.setText(String.format(getString(R.string.x_selected), listingFragment.getAdapter().getSelectedId().size()));
        }
    }

    /**
     * Share is live (blue, with a listener) only when at least one id is selected, and select only
     * when the adapter has items; removing the listener is what stops clicks, since the grey
     * colour alone would not.
     */
    public void updateActionButton() {
        if (listingFragment.getAdapter().getSelectedId().isEmpty()) {
            share.setTextColor(getResources().getColor(R.color.light_grey));
            share.setOnClickListener(null);
        } else {
            share.setTextColor(getResources().getColor(R.color.light_blue));
            share.setOnClickListener(this);
        }

        if (listingFragment.getAdapter().isEmpty()) {
            select.setTextColor(getResources().getColor(R.color.light_grey));
            select.setOnClickListener(null);
        } else {
            select.setTextColor(getResources().getColor(R.color.light_blue));
            select.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Popping the back stack removes this bar, which leads to the cleanup in
                // onDestroy.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.select:
                onClickSelect();
                break;
            case R.id.share:
                ArrayList<SNSLitePost> postList = new ArrayList<>();
                // Posts are gathered in the iteration order of the selected-id collection, each
                // looked up by id in the adapter.
                for (String i : listingFragment.getAdapter().getSelectedId()) {
                    postList.add(listingFragment.getAdapter().getPostById(i));
                }

                new SNSLiteShareHelper(getActivity(), (Caldelia) getActivity().getApplication()).shareSNSLitePost(postList);
                break;
        }
    }

    private void onClickSelect() {
        List<String> selectList = new ArrayList<>();
        Caldelia caldelia = (Caldelia) getActivity().getApplication();
        // "None" goes first so that list index and selectedIndex agree; the sentiment labels
        // follow in resource order, which the switch below reads as positive, negative, neutral.
        selectList.add(caldelia.getString(R.string.none));
        String[] sentimentLabelArray = caldelia.getResources().getStringArray(R.array.snsLite_sentimentLabel);
        for (String labelString : sentimentLabelArray) {
            selectList.add(labelString);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View select_pop_view = layoutInflater.inflate(R.layout.listview, null, false);
        // The popup fills the screen and is focusable, so it takes input until it is dismissed or
        // cancelled.
        final PopupWindow pw = new PopupWindow(select_pop_view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
        ListView listView = (ListView) select_pop_view.findViewById(R.id.listview);
        Button cancel = (Button) select_pop_view.findViewById(R.id.cancel);

        pw.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_grey)));
        pw.showAsDropDown(layoutInflater.inflate(R.layout.folder_detail, null));

        TextView textView = (TextView) layoutInflater.inflate(R.layout.listview_header, null, false);
        textView.setText(getString(R.string.select));
        // The header takes position 0, so every item position is one above its selectList index.
        listView.addHeaderView(textView);

        listView.setAdapter(new SelectAdapter(getActivity(), selectList, selectedIndex));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header; the guard below ignores that click and
                // leaves the popup open.
                if (position > 0) {
                    // Example: tapping position 1 gives index 0, which clears the selection;
                    // position 3 gives index 2, which selects all NEGATIVE posts. An index above 3
                    // leaves the selection unchanged but still refreshes.
                    selectedIndex = position - 1;
                    switch (selectedIndex) {
                        case 0:
                            listingFragment.getAdapter().getSelectedId().clear();
                            break;
                        case 1: // Positive
                            listingFragment.getAdapter().selectAllFor(SNSLitePost.VSentiment.POSITIVE);
                            break;
                        case 2: // Negative
                            listingFragment.getAdapter().selectAllFor(SNSLitePost.VSentiment.NEGATIVE);
                            break;
                        case 3: // Neutral
                            listingFragment.getAdapter().selectAllFor(SNSLitePost.VSentiment.NEUTRAL);
                            break;
                    }

                    // Refreshes in this order: list rows first, then the title count and button
                    // states from the new selection, and only then closes the popup.
                    listingFragment.getAdapter().notifyDataSetChanged();
                    updateTitle();
                    updateActionButton();
                    pw.dismiss();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shows the tab widget again only while the folder fragment and its tab host still exist.
        if (FolderFragment.instance != null && tabHost != null) {
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
        }
        // Takes the listing out of select mode whenever this bar is destroyed, whichever path
        // closed it.
        listingFragment.setInSelectMode(false);
        if (instance == this) {
            instance = null;
        }
    }
}
