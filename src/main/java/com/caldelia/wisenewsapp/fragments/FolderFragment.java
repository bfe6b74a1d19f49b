/*
 * Shows a folder as a scrollable row of tabs, one per media type, each hosting a listing fragment,
 * under a bar with listing, title, filter and back-to-dashboard controls. Ordinary folders take
 * their tabs from the application's media types and open FolderListsFragment. Folder ids starting
 * with "SNS_" take theirs from the current campaign's media tabs matched against resource arrays
 * and open SNSLitePostListingFragment. The title and filter buttons toggle pop fragments on the
 * activity back stack, tracked by isTitleDown and isFilterDown, and these flags are saved across
 * re-creation together with the search state. Other screens reach the live folder through the
 * static instance to change counts, title icons and tab badges.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.classes.Media;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderFragment extends Fragment
							implements View.OnTouchListener
{
	private ImageButton listing;
	private TextView title;
	private TextView count;
	private ImageButton filter;
	
	/**
	 * Boxed flags that onCreate sets on both of its paths; conditions such as !isTitleDown unbox
	 * them.
	 */
	private Boolean isTitleDown;
	private Boolean isFilterDown;
	private Boolean isChanged;
	private Boolean isSearch;
	
	private String searchKeyword; // search keyword
	private String searchScope;   // search scope
	
	private HorizontalScrollView scrollView;
	
	private LinearLayout backToDashboard;
	
	private FragmentTabHost tabHost;
	
	/**
	 * Shared application object that supplies media types, highlights, the folder type, the
	 * current campaign and dashboard highlights.
	 */
	private Caldelia caldelia;
	private Utilities utilities;
	
	private String folderId;
	private String titleStr;
	private String url;
	
	public static FolderFragment instance = null;
	
	public FolderFragment(){
		
	}
	
	/**
	 * The re-created fragment is built with the no-argument constructor, so these values are
	 * written out in onSaveInstanceState and read back in onCreate.
	 */
	public FolderFragment(String title, String folderId, String url){
		this.titleStr = title;
		this.folderId = folderId;
		this.url = url;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		caldelia              = (Caldelia)getActivity().getApplication();
		utilities           = new Utilities(getActivity());
		
		// On recreation the fields come back from the saved bundle, and the application object
		// fetched above is kept. The title string is saved with the other constructor
		// arguments.
		if(savedInstanceState != null){
			// Only the current campaign is taken from the saved copy of the application object.
			caldelia.setCurrentCampaign(((Caldelia)savedInstanceState.getSerializable("caldelia")).getCurrentCampaign());
			titleStr        = savedInstanceState.getString("title");
			folderId        = savedInstanceState.getString("folderId");
			url        		= savedInstanceState.getString("url");
			isTitleDown     = savedInstanceState.getBoolean("isTitleDown");
			isFilterDown    = savedInstanceState.getBoolean("isFilterDown");
			isChanged       = savedInstanceState.getBoolean("isChanged");
			isSearch        = savedInstanceState.getBoolean("isSearch");
			searchKeyword   = savedInstanceState.getString("searchKeyword");
			searchScope     = savedInstanceState.getString("searchScope");
		}else{
	        isTitleDown     = false;
			isFilterDown    = false;
			// isChanged starts true, the same value that a tab change sets.
			isChanged       = true;
			isSearch        = false;
			searchKeyword   = "";
			searchScope     = "current";
		}
		
		instance = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.folder, container, false);
		
		listing            = (ImageButton)view.findViewById(R.id.bar_left);
		title              = (TextView)view.findViewById(R.id.title);
		count              = (TextView)view.findViewById(R.id.count);
		filter             = (ImageButton)view.findViewById(R.id.bar_right);
		
		scrollView         = (HorizontalScrollView)view.findViewById(R.id.scrollview);
		
		backToDashboard    = (LinearLayout)view.findViewById(R.id.back_to_dashboard);
		
		tabHost            = (FragmentTabHost)view.findViewById(R.id.tabhost);
		
		// setup must come before addTab. clearAllTabs drops tabs left over from an earlier view,
		// so re-creating the view does not add them twice.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		tabHost.clearAllTabs();
		
		String mediaType = caldelia.getMediaType();
		
		// dynamic add tab host
		if(!folderId.startsWith("SNS_")){
			List<Media> mediaTypes = caldelia.getMediaTypes();
	
			// create arguments for fragment
			Bundle[] arguments = new Bundle[mediaTypes.size()];
			
			for(int i = 0; i < mediaTypes.size(); i++){
				arguments[i] = new Bundle();
			
				arguments[i].putString("folderId", folderId);
				// Tabs are tagged by their index; onTabChanged scrolls by the current tab's
				// position.
				arguments[i].putString("mediaType", mediaTypes.get(i).getInformation().get("id"));
				arguments[i].putBundle("extras", getArguments());
			
				// The label is the media information value under the key from
				// utilities.getValue(), and every badge starts at "0". Each tab gets the folder
				// id, its media id and this fragment's own arguments as "extras".
				tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(createTab(mediaTypes.get(i).getInformation().get(utilities.getValue()), "0")), FolderListsFragment.class, arguments[i]);
			}
			
			// Matches on the "value" key, unlike the "id" key used for the argument. When no media
			// type matches, the first added tab stays selected.
			for(int i = 0; i < mediaTypes.size(); i++){
				if(mediaType.equals(mediaTypes.get(i).getInformation().get("value"))){
					tabHost.setCurrentTab(i);
					
					break;
				}
			}
			
		}else{
			// sns lite
			List<String> mediaTypeIds     = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.snsLite_mediaTypeId)));
			List<String> mediaTypeLabels  = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.snsLite_mediaTypeLabel)));
			
			// get media tabs that available for the campaign
			List<String> mediaTabs = caldelia.getCurrentCampaign().getMediaTabList();
			
			// Looping over a copy lets the body remove entries from mediaTabs without a
			// ConcurrentModificationException.
			for(String _mediaType : new ArrayList<>(mediaTabs)){
				// Tab tags here are the index in the resource id array, not the loop index. A
				// campaign media tab missing from that array is skipped and left out of the list.
				int position = mediaTypeIds.indexOf(_mediaType);
				if(position < 0){
					mediaTabs.remove(_mediaType);
					continue;
				}
				
				Bundle argument = new Bundle();
				argument.putString("campaignId", folderId);
				argument.putString("title", titleStr);
				argument.putString("mediaType", mediaTypeIds.get(position));
				argument.putBundle("extras", getArguments());
				
				// With ids [a,b,c] and campaign tabs [c,x,a], tabs tagged "2" and "0" are added in
				// that order, and x is removed.
				tabHost.addTab(tabHost.newTabSpec(String.valueOf(position)).setIndicator(createTab(mediaTypeLabels.get(position), "0")), SNSLitePostListingFragment.class, argument);
			}
			
			tabHost.setCurrentTab(0);
		}
		
		// The count badge stays visible only when the folder type is non-null and non-empty.
		if(caldelia.getFolderType() != null){
			if(caldelia.getFolderType().isEmpty()){
				count.setVisibility(View.GONE);
			}
		}else{
			count.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		listing.setOnTouchListener(this);
		listing.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// With the title pop closed, the number of back stack entries is read once and
				// that many pops are queued. With it open, updatePopTitle closes it instead.
				if(!isTitleDown){
					int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
					
					while(count-- != 0){
						 getActivity().getSupportFragmentManager().popBackStack();
					}
				}else{
					updatePopTitle();
				}
			}
		});
		
		filter.setOnTouchListener(this);
		filter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// copy the highlights of this folder
				List<Highlight> highlights = new ArrayList<>();
				
				// Each highlight of this folder is added as a new Highlight built from it. The
				// resulting list becomes the current highlights, whose emptiness decides which
				// filter screen updatePopFilter opens.
				for(int i = 0; i < caldelia.getHighlights().size(); i++){
					Highlight highlight = caldelia.getHighlights().get(i);
					
					if(highlight.getFolderId().equals(folderId)){
						highlights.add(new Highlight(highlight));
					}
				}
				
				caldelia.setCurrentHighlights(highlights);
				
				// open pop fragment
				updatePopFilter();
			}
		});
		
		backToDashboard.setOnTouchListener(this);
		backToDashboard.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				getActivity().getSupportFragmentManager().popBackStack();
				
				DashboardFragment fragment = (DashboardFragment)getActivity().getSupportFragmentManager().findFragmentByTag("dashboard");
				if(fragment != null){
					// reset to the latest highlight
					fragment.reset(caldelia.getDashboardHighlights().get(caldelia.getDashboardHighlights().size()-1));
					
					fragment.updateReset();
				}
			}
		});
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(final String tabId){
				
				int windowWidth = tabHost.getWidth();
				
				// itemWidth assumes equal tab widths, and offset is half the number of tabs that
				// fit in the host. With a 1200px widget, 6 tabs and a 600px host, itemWidth is 200
				// and offset is 1, so tab 4 scrolls to 600. Early tabs give a negative target,
				// which the scroll view clamps to 0.
				final int itemWidth = tabHost.getTabWidget().getWidth() / tabHost.getTabWidget().getTabCount();
				final int offset = (windowWidth / itemWidth) / 2;
				final int index = tabHost.getCurrentTab();
				
				// scroll the selected tab towards the middle
				Handler handler = new Handler();
				// Posting defers the scroll until after the current tab change has been handled.
				handler.post(new Runnable() {
				    @Override
				    public void run() {
				        scrollView.smoothScrollTo(itemWidth * (index - offset), 0);
				    }
				});
				
				isChanged = true;
			}
		});
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// a folder screen that was left no longer stands for the live one
		if(instance == this){
			instance = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		
		// putSerializable only compiles because Caldelia is Serializable; onCreate reads this
		// copy's current campaign back.
		savedInstanceState.putSerializable("caldelia", caldelia);
		
		savedInstanceState.putString("title", titleStr);
		savedInstanceState.putString("folderId", folderId);
		savedInstanceState.putString("url", url);
		
		savedInstanceState.putBoolean("isTitleDown", isTitleDown);
		savedInstanceState.putBoolean("isFilterDown", isFilterDown);
		savedInstanceState.putBoolean("isChanged", isChanged);
		savedInstanceState.putBoolean("isSearch", isSearch);
		
		savedInstanceState.putString("searchKeyword", searchKeyword);
		savedInstanceState.putString("searchScope", searchScope);
	}
	
	// set style for tab
	private View createTab(String name, String count){
		// Inflating with a null parent means the root's layout_ attributes are not applied.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.folder_tabhost, null);
		
		TextView nameView = (TextView)view.findViewById(R.id.name);
		TextView countView = (TextView)view.findViewById(R.id.count);
		
		nameView.setText(name);
		countView.setText(count);
		
		return view;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event){
		// view to certain transparent
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			view.setAlpha(0.2f);
		}else{
			view.setAlpha(1f);
		}
		
		return false;
	}
	
	/**
	 * Toggles the title pop. isContainHighlight results 0, 1 and 2 give no left icon, the inactive
	 * icon or the active icon, and any other value leaves the drawables unchanged. The arrow
	 * points down when closed and up when open. The transaction begun here is committed only on
	 * the opening branch.
	 */
	public void updatePopTitle(){
		// folder title is clicked
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		if(isTitleDown){
			isTitleDown = false;
			
			switch(utilities.isContainHighlight(folderId)){
				case 0:
					title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_down);
					break;
				case 1:
					title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_inactive, 0, 0, R.drawable.arrow_triangle_down);
					break;
				case 2:
					title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_active, 0, 0, R.drawable.arrow_triangle_down);
					break;
			}
			
			// close dialog
			getActivity().getSupportFragmentManager().popBackStack();
		}else{
			isTitleDown = true;
			
			switch(utilities.isContainHighlight(folderId)){
				case 0:
					title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_up);
					break;
				case 1:
					title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_inactive, 0, 0, R.drawable.arrow_triangle_up);
					break;
				case 2:
					title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_active, 0, 0, R.drawable.arrow_triangle_up);
					break;
			}
			
			if(folderId.startsWith("SNS_")){
				fragmentTransaction.replace(R.id.title_pop_fragment_container, new SNSLiteTitlePopFragment(), "folder_title_pop");
			}else{
				fragmentTransaction.replace(R.id.title_pop_fragment_container, new FolderTitlePopFragment(folderId, url), "folder_title_pop");
			}
			
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * The filter pop shares the title pop's container. With no current highlights, the folder list
	 * is hidden and a full filter screen is added instead. isFilterDown stays false in that case,
	 * because that screen is not the pop.
	 */
	public void updatePopFilter(){
		if(isFilterDown){
			isFilterDown = false;
			
			// close dialog
			getActivity().getSupportFragmentManager().popBackStack();
		}else{
			if(!caldelia.getCurrentHighlights().isEmpty()){
				isFilterDown = true;
				
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.title_pop_fragment_container, new FolderFiltersPopFragment(folderId), "folder_filter_pop");
				
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}else{
				isFilterDown = false;
				
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				// Requires a fragment tagged "folder_lists" in the activity.
				fragmentTransaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists"));
				
				if(!folderId.startsWith("SNS_")){
					fragmentTransaction.add(R.id.fragment_container, 
							                new FolderFiltersFragment(folderId),
							                "folder_filter");
				}else{
					fragmentTransaction.add(R.id.fragment_container, 
				                            new SNSLiteFilterFragment());
				}
				
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}
	}
	
	public void updateBackToDashboard(){
		// Only ever hides the button; nothing here makes it visible again.
		if(caldelia.getDashboardHighlights().isEmpty()){
			// invisible the back button, if no dashboard highlights
			backToDashboard.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Uses the same icon mapping as updatePopTitle with the down arrow, without toggling the pop.
	 */
	public void refreshTitle(){
		switch(utilities.isContainHighlight(folderId)){
			case 0:
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_down);
				break;
			case 1:
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_inactive, 0, 0, R.drawable.arrow_triangle_down);
				break;
			case 2:
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hightlight_active, 0, 0, R.drawable.arrow_triangle_down);
				break;
		}
	}
	
	public void updateTotal(int total){
		// The badge text must parse as an integer. For example, "12" minus 5 shows "7", while
		// minus 15 shows "0".
		int value = Integer.valueOf(count.getText().toString());
		value = value - total;
		
		count.setText(value > 0 ? String.valueOf(value) : "0");
	}
	
	/**
	 * Tab 0 holds the folder total and loses one for each entry. Tab i from 1 on loses one for
	 * each entry equal to the "value" of media type i, which lines up with the tab order built for
	 * ordinary folders.
	 */
	public void updateTabWidget(List<String> mediaTypes){
		// folder total
		TextView countView_total = (TextView)tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.count);
		int count = Integer.valueOf(countView_total.getText().toString());
		int total = count - mediaTypes.size();
		
		countView_total.setText(total > 0 ? String.valueOf(total) : "0");
		
		// each media type
		for(int i = 1; i < tabHost.getTabWidget().getTabCount(); i++){
			TextView countView = (TextView)tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.count);
			int value = Integer.valueOf(countView.getText().toString());
			
			for(String mediaType : mediaTypes){
				if(mediaType.equals(((Media)caldelia.getMediaTypes().get(i)).getInformation().get("value"))){
					value--;
				}
			}
			
			// Once the total reaches 0, every media tab shows "0" whatever its own value. For
			// example, a total of "5" and entries [news, news, blog] leave 2, and a news tab at 3
			// drops to 1.
			countView.setText(total > 0 ? String.valueOf(value) : "0");
		}
	}
	
	public void updateNoArticles(){
		// get document lists fragment
		FolderListsFragment fragment = (FolderListsFragment)instance.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
		if(fragment != null){
			fragment.updateNoArticles();
		}
	}
	
	public LinearLayout getBackToDashBoard(){
		return backToDashboard;
	}
	
	public TextView getCount(){
		return count;
	}
	
	public ImageButton getFilter(){
		return filter;
	}
	
	public Boolean getIsChanged(){
		return isChanged;
	}
	
	public Boolean getIsFilterDown(){
		return isFilterDown;
	}
	
	public Boolean getIsSearch(){
		return isSearch;
	}
	
	public Boolean getIsTitleDown(){
		return isTitleDown;
	}
	
	public String getSearchKeyword(){
		return searchKeyword;
	}
	
	public String getSearchScope(){
		return searchScope;
	}
	
	public FragmentTabHost getTabHost(){
		return tabHost;
	}
	
	public TextView getTitle(){
		return title;
	}
	
	public void setIsChanged(Boolean isChanged){
		this.isChanged = isChanged;
	}
	
	public void setIsFilterDown(Boolean isFilterDown){
		this.isFilterDown = isFilterDown;
	}
	
	public void setIsSearch(Boolean isSearch){
		this.isSearch = isSearch;
	}
	
	public void setSearchKeyword(String searchKeyword){
		this.searchKeyword = searchKeyword;
	}
	
	public void setSearchScope(String searchScope){
		this.searchScope = searchScope;
	}
}
