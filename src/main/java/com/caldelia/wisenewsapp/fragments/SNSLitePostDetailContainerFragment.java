/*
 * Hosts a swipeable pager of post detail pages for a listing, opened at a given index under a
 * title bar. newInstance puts the title and start index in the arguments and keeps the listing in
 * a field. The pager adapter is built from that listing. Each page change records the new index
 * and scrolls the listing to match. The index survives recreation, but a fragment rebuilt without
 * its listing closes itself in onViewCreated.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.widgets.MyViewPager;
import com.caldelia.wisenewsapp.widgets.SNSLitePostDetailViewAdapter;

public class SNSLitePostDetailContainerFragment extends Fragment {

  /**
   * These keys serve both the arguments and the saved state.
   */
  private static final String EXTRA_title = "_extra.SNSLitePostDetailContainerFragment.title";
  private static final String EXTRA_position = "_extra.SNSLitePostDetailContainerFragment.position";
  /**
   * Points to the newest container, set in onCreate.
   */
  public static SNSLitePostDetailContainerFragment instance;
  private RelativeLayout bar;
  private ImageButton back;
  private TextView tvTitle;
  private ImageButton edit;
  private MyViewPager viewPager;

  private String title;
  /**
   * Starts as the requested page and then follows the page shown.
   */
  private int position;
  private SNSLitePostListingFragment listingFragment;
  private SNSLitePostDetailViewAdapter adapter;

  /**
   * The listing fragment is held as a plain field, not in the arguments bundle, so it is lost if
   * the system recreates this fragment, which then closes back to the listing; callers must pass
   * a non-null listing.
   */
  public static SNSLitePostDetailContainerFragment newInstance(String title, int position, SNSLitePostListingFragment listingFragment) {
    SNSLitePostDetailContainerFragment fragment = new SNSLitePostDetailContainerFragment();

    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_title, title);
    bundle.putInt(EXTRA_position, position);

    fragment.setArguments(bundle);
    fragment.setListingFragment(listingFragment);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A recreated fragment has no listing, so it restores none of its pages, which need it.
    super.onCreate(listingFragment == null ? null : savedInstanceState);
    instance = this;

    // Saved state wins over the arguments, so after recreation the last shown page opens, not the
    // original one.
    if (savedInstanceState == null) {
      title = getArguments().getString(EXTRA_title);
      position = getArguments().getInt(EXTRA_position);
    } else {
      title = savedInstanceState.getString(EXTRA_title);
      position = savedInstanceState.getInt(EXTRA_position);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.folder_detail, container, false);

    bar = (RelativeLayout) view.findViewById(R.id.bar);
    back = (ImageButton) view.findViewById(R.id.bar_left);
    tvTitle = (TextView) view.findViewById(R.id.title);

    viewPager = (MyViewPager) view.findViewById(R.id.folder_detail_viewpager);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Without a listing the fragment closes and skips all wiring, so the pager never gets an
    // adapter.
    if (listingFragment == null) {
      getActivity().getSupportFragmentManager().popBackStack();
      return;
    }

    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    tvTitle.setText(title);

    viewPager.setAdapter(getAdapter());

    // Posting defers the jump until the current setup has finished on the main thread. Passing
    // false skips the scroll animation.
    viewPager.post(new Runnable() {
      @Override
      public void run() {
        viewPager.setCurrentItem(position, false);
      }
    });

    // Keep the listing scrolled to the post shown in the pager.
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageSelected(int arg0) {
        position = arg0;
        // The same index goes to the listing, so pages are expected to line up one-to-one with
        // listing posts.
        listingFragment.scrollToPostIndex(arg0);
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }
    });

  }

  /**
   * Built once, on first call, and needs viewPager to be found first, so call it only after
   * onCreateView. It uses the child fragment manager, so the pages belong to this fragment.
   */
  public SNSLitePostDetailViewAdapter getAdapter() {
    if (adapter == null) {
      adapter = new SNSLitePostDetailViewAdapter(getChildFragmentManager(), viewPager.getId(), listingFragment);
    }
    return adapter;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(EXTRA_title, title);
    // Saves the page currently shown.
    outState.putInt(EXTRA_position, position);
  }

  /**
   * Returns this so the call can be chained.
   */
  public SNSLitePostDetailContainerFragment setListingFragment(SNSLitePostListingFragment listingFragment) {
    this.listingFragment = listingFragment;
    return this;
  }
}
