/*
 * Provides the pages of a ViewPager, one detail fragment per post in the listing fragment. Page
 * count comes from the listing's post list, and each page's post id comes from the listing's
 * adapter at the same position. Created fragments are cached weakly by position, so a page whose
 * fragment is still alive is reused rather than rebuilt.
 */
package com.caldelia.wisenewsapp.widgets;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.caldelia.wisenewsapp.fragments.SNSLitePostDetailFragment;
import com.caldelia.wisenewsapp.fragments.SNSLitePostListingFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SNSLitePostDetailViewAdapter extends FragmentPagerAdapter {
	private SNSLitePostListingFragment listingFragment;
	private final FragmentManager fm;
	private final int viewPagerId;
	/**
	 * Position-to-fragment cache; weak references let pages the pager no longer holds be
	 * collected, after which getItem builds a new one.
	 */
	private HashMap<Integer, WeakReference<SNSLitePostDetailFragment>> fragments = new HashMap<Integer, WeakReference<SNSLitePostDetailFragment>>();

	public SNSLitePostDetailViewAdapter(FragmentManager fm, int viewPagerId, SNSLitePostListingFragment listingFragment) {
		super(fm);
		this.fm = fm;
		this.viewPagerId = viewPagerId;
		this.listingFragment = listingFragment;
	}

	@Override
	public SNSLitePostDetailFragment getItem(int position) {
		// A cache miss covers both a position never requested and a fragment already collected;
		// either way a fresh fragment is created and cached.
		SNSLitePostDetailFragment snsLitePostDetailFragment = (fragments.get(position) != null ? fragments.get(position).get() : null);
		if(snsLitePostDetailFragment == null){
			// The id is read from the listing's adapter while getCount reads getPosts(), so both
			// must hold the same posts in the same order.
			snsLitePostDetailFragment = SNSLitePostDetailFragment.newInstance(listingFragment, listingFragment.getAdapter().getItem(position).getId());
			fragments.put(position, new WeakReference<SNSLitePostDetailFragment>(snsLitePostDetailFragment));
		}
		return snsLitePostDetailFragment;
	}
	      
	@Override
	public int getCount() {
		return listingFragment.getPosts().size();
	}

	@Override
	public int getItemPosition(Object object) { 
		// POSITION_NONE tells the pager that every page is stale on notifyDataSetChanged, so all
		// pages are rebuilt through getItem.
		return POSITION_NONE; 
	}


}
