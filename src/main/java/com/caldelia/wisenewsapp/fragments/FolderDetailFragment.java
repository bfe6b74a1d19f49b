/*
 * Shows the documents of a folder list one per page in a swipeable pager under a bar whose back
 * button pops the activity back stack. onCreateView builds one DocumentDetailFragment per document
 * id and maps each page to the folder list row it came from, skipping rows whose view type is not
 * 0. Selecting a page scrolls the originating list view to that row and writes the page's click
 * log. settingsForDocument opens the edit pop over the current page, and selecting another page
 * closes it again. The static instance points to the latest created fragment until that one is
 * destroyed.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.MyFragmentPagerAdapter;
import com.caldelia.wisenewsapp.widgets.MyViewPager;
import com.caldelia.wisenewsapp.widgets.XListView;

import java.util.ArrayList;
import java.util.List;

public class FolderDetailFragment extends Fragment
                                  implements View.OnTouchListener
{
	private ImageButton back;
	private ImageButton edit;
	
	private TextView title;
	
	private RelativeLayout bar;
	private MyViewPager viewPager;
	
	private List<Fragment> fragments;
	private MyFragmentPagerAdapter fragmentPagerAdapter;
	
	private String titleStr;
	private FolderListViewAdapter adapter;
	private DocumentList documentList;
	private int position;
	private XListView listView;
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this fragment, so an
	 * older fragment being torn down cannot clear a newer one.
	 */
	public static FolderDetailFragment instance = null;
	
	public FolderDetailFragment(){
		
	}
	
	/**
	 * The adapter, document list and list view are kept only as fields and are not put in
	 * arguments, so this constructor is the only place they are set.
	 */
	public FolderDetailFragment(String titleStr, FolderListViewAdapter adapter, DocumentList documentList,
		                        int position, XListView listView){
		this.titleStr     = titleStr;
		this.adapter      = adapter;
		this.documentList = documentList;
		this.position     = position;
		this.listView     = listView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The adapter and list view belong to the list this pager was opened from and are not kept
		// when the system re-creates it, so a re-created pager restores none of its pages, which
		// need them, and closes back to that list in onCreateView.
		super.onCreate(adapter == null ? null : savedInstanceState);
		
		instance = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.folder_detail, container, false);
		
		bar       = (RelativeLayout)view.findViewById(R.id.bar);
		
		back      = (ImageButton)view.findViewById(R.id.bar_left);
		edit      = (ImageButton)view.findViewById(R.id.bar_right);
		
		title     = (TextView)view.findViewById(R.id.title);
		
		viewPager = (MyViewPager)view.findViewById(R.id.folder_detail_viewpager);
		
		title.setText(titleStr);
		
		if(adapter == null){
			getActivity().getSupportFragmentManager().popBackStack();
			
			return view;
		}
		
		// The pager adapter survives in the field when the view is re-created from the back stack,
		// so pages are built only on the first view; later views reuse them.
		if(fragmentPagerAdapter == null){
			// calculate amount of document
			int amount = Integer.valueOf(documentList.getDocIds().size());
			
			// create arguments for fragment
			Bundle[] arguments = new Bundle[amount];
			
			// Walks the adapter rows with j and keeps only type-0 rows, so page i gets the row
			// position of the i-th document. With row types [1,0,0,1,0] and three ids, the pages
			// get positions 1, 2 and 4. The loop stops only after it has found one type-0 row for
			// each document id.
			for(int i = 0, j = 0; i < amount; j++){
				if(adapter.getItemViewType(j) == 0){
					arguments[i] = new Bundle();
					arguments[i].putInt("position", j);
					
					i++;
				}
			}
			
			fragments = new ArrayList<>();
			fragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragments);
			
			for(int i = 0; i < amount; i++){
				final DocumentDetailFragment fragment = new DocumentDetailFragment(adapter, documentList);
				// Every page shares this fragment's bar view rather than owning one.
				fragment.bar = bar;
				fragment.setArguments(arguments[i]);
				
				fragments.add(fragment);
			}
			
			// The pages were added to the list the adapter already holds, so the adapter is told
			// of them before it is attached to the pager.
			fragmentPagerAdapter.notifyDataSetChanged();
			
			viewPager.setAdapter(fragmentPagerAdapter);
			
			// position indexes getDocuments, but pages follow getDocIds, so the page is that
			// document's index among the ids. For example, position 2 whose id sits at index 5
			// opens page 5. If the id is absent, or position is past the documents, position is
			// used as the page directly.
			if(position < documentList.getDocuments().size()){
				String docId = documentList.getDocuments().get(position).getDocId();
			
				int index = documentList.getDocIds().indexOf(docId);
			
				viewPager.setCurrentItem(index < 0 ? position : index);
			}else{
				viewPager.setCurrentItem(position);
			}
		}else{
			// The reused pages still point at the bar from the previous view, so each is
			// re-pointed at the newly inflated one.
			for(Fragment fragment : fragments){
				((DocumentDetailFragment)fragment).bar = bar;
			}
			
			viewPager.setAdapter(fragmentPagerAdapter);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		back.setOnTouchListener(this);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		edit.setOnTouchListener(this);
		edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				
			}
		});
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position){
				// An open edit pop belongs to the page just left, so it is popped before the new
				// page is shown.
				if(getActivity().getSupportFragmentManager().findFragmentByTag("document_edit") != null){
					// remove edit fragment
					getActivity().getSupportFragmentManager().popBackStack();
				}
				
				if(adapter.getCount() > position){
					// Adds the section headers that come before the page to turn a page index into
					// a row index. Page 3 with one header before it is row 4, and with one list
					// header view the scroll target is 5.
					int index = position + adapter.getSectionHeaderCountBeforePosition(position);
					
					listView.smoothScrollToPositionFromTop(index + listView.getHeaderViewsCount(), 0);
					
					((DocumentDetailFragment)fragments.get(position)).writeClickLog();
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state){
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
				
			}
		});
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if(instance == this){
			instance = null;
		}
		
		// enable touch event of listview(folder)
		if(listView != null){
			listView.setEnabled(true);
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event){
		// view to certain transparent
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// Any action other than ACTION_DOWN, including a move, restores full opacity.
			// Returning false lets the click listener still receive the touch.
			view.setAlpha(0.2f);
		}else{
			view.setAlpha(1f);
		}
		
		return false;
	}
	
	public void settingsForDocument(int triangleX){
		// open document edit pop fragment
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		// The pop is given the pager, its adapter and the page list so it can act on them
		// directly, and triangleX is passed through to it. The tag "document_edit" is the one
		// onPageSelected looks for.
		fragmentTransaction.replace(R.id.document_edit_pop_fragment_container, 
				                    new DocumentEditPopFragment(
				                    		titleStr, 
				                    		adapter, 
				                    		documentList, 
				                    		((DocumentDetailFragment)fragments.get(viewPager.getCurrentItem())), 
				                    		viewPager,
				                    		fragmentPagerAdapter,
				                    		fragments,
				                    		triangleX), 
				                    "document_edit");
		fragmentTransaction.addToBackStack("document_edit");
		fragmentTransaction.commit();
		
		// disabled swipe
		viewPager.setEnabledSwipe(false);
		
		// hidden item
		((DocumentDetailFragment)fragments.get(viewPager.getCurrentItem())).getStar().setVisibility(View.INVISIBLE);
		((DocumentDetailFragment)fragments.get(viewPager.getCurrentItem())).getWebStar().setVisibility(View.INVISIBLE);
		((DocumentDetailFragment)fragments.get(viewPager.getCurrentItem())).getShare().setVisibility(View.INVISIBLE);
		((DocumentDetailFragment)fragments.get(viewPager.getCurrentItem())).getWebShare().setVisibility(View.INVISIBLE);
		((DocumentDetailFragment)fragments.get(viewPager.getCurrentItem())).getWebDetailLayout().setVisibility(View.GONE);
	}
	
	public ImageButton getEdit(){
		return edit;
	}
	
	public MyFragmentPagerAdapter getFragmentPagerAdapter(){
		return fragmentPagerAdapter;
	}

	public ViewPager getViewPager(){
		return viewPager;
	}
	
	/**
	 * Replaces only this field; the pager adapter keeps the list it was constructed with.
	 */
	public void setFragments(List<Fragment> fragments){
		this.fragments = fragments;
	}
}
