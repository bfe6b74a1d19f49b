/*
 * Shows a tappable hint over the folder reorder list: an arrow pointing up or down and a message.
 * The views are bound in onCreateView, and onActivityCreated then attaches the listener to pop, so
 * it relies on pop already being set. Tapping pop scrolls the shared DragListView and closes the
 * hint from the back stack. The down arrow scrolls to the first unsorted document, and the up
 * arrow scrolls to the top. Tapping anywhere else in the view only closes it. On destroy it clears
 * the reorder screen's reference through FolderReorderFragment.instance.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.DragListView;

public class FolderReorderTitlePopFragment extends Fragment {
    private Boolean isArrowDown;
    private String messageString;
    private DragListView listView;
    private RelativeLayout pop;
    private ImageView arrow;
    private TextView message;
    private DocumentList documentList;
    
    public FolderReorderTitlePopFragment() {
    }

    /**
     * Fields set here are not kept in arguments: the list view and document list belong to the
     * reorder screen, so a fragment recreated through the empty constructor has them null and
     * closes itself in onCreateView, leaving the reorder screen as it was.
     */
    public FolderReorderTitlePopFragment(Boolean isArrowDown, String message, DragListView listView, DocumentList documentList) {
        this.isArrowDown = isArrowDown;
        this.messageString = message;
        this.listView = listView;
        this.documentList = documentList;
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folder_reorder_title_pop, container, false);
        pop = (RelativeLayout) view.findViewById(R.id.pop);
        arrow = (ImageView) view.findViewById(R.id.arrow);
        message = (TextView) view.findViewById(R.id.message);
        
        // This check comes after the views are bound, so onActivityCreated can still attach its
        // listener to pop on an instance that is closing itself.
        if (listView == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return view;
        }
        
        if (isArrowDown) {
            arrow.setImageResource(R.drawable.listing_arrow_blue_down);
        }
        else {
            arrow.setImageResource(R.drawable.listing_arrow_blue_top);
        }
        
        message.setText(messageString);
        
        // Clicks on pop are consumed by the listener that onActivityCreated sets, so this root
        // listener only handles taps outside pop, and it closes the hint without scrolling.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        pop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In both branches the item is aligned to the list's top edge (offset 0) before
                // the hint is removed.
                if (isArrowDown) {
                    listView.smoothScrollToPositionFromTop(getFirstUnsortedItemPosition(), 0);
                }
                else {
                    listView.smoothScrollToPositionFromTop(0, 0);
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs for every instance, including a recreated one that closed itself at once, so the
        // reorder screen's reference to a hint is always cleared.
        FolderReorderFragment.instance.updateReorderTitlePop(null, null);
    }

    /**
     * Returns the index of the first document flagged unsorted. With flags false, false, true the
     * result is 2. With no flagged document or an empty list it is 0, the same place as scrolling
     * to the top.
     */
    private int getFirstUnsortedItemPosition() {
        int position = 0;
        for (int i = 0; i < documentList.getDocuments().size(); i++) {
            if (documentList.getDocuments().get(i).getIsUnSorted()) {
                position = i;
                break;
            }
        }
        return position;
    }
}
