/*
 * Swaps in a WiseSocialLiteListViewAdapter after the parent's onCreate has run, building it from
 * the inherited activity, media type and document list fields.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.Bundle;

import com.caldelia.wisenewsapp.widgets.WiseSocialLiteListViewAdapter;

public class WiseSocialListsFragment extends FolderListsFragment {

    public WiseSocialListsFragment() {
        //Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new WiseSocialLiteListViewAdapter(getActivity(), mediaType, documentList);
    }
}
