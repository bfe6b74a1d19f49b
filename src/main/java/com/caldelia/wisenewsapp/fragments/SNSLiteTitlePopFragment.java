/*
 * Shows a small action menu for the SNS listing tab, reusing the folder title popup layout with
 * only its share and charts entries visible. A tap on the background or on either entry calls
 * FolderFragment.instance.updatePopTitle(). Each entry then forwards to the listing fragment of
 * the folder's current tab, which is looked up once when the view is created.
 */
package com.caldelia.wisenewsapp.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.caldelia.wisenewsapp.R;

public class SNSLiteTitlePopFragment extends Fragment {
    private TextView share, dashboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folder_title_pop, container, false);
        view.findViewById(R.id.reorder).setVisibility(View.GONE);
        view.findViewById(R.id.edit).setVisibility(View.GONE);
        view.findViewById(R.id.sorting).setVisibility(View.GONE);
        view.findViewById(R.id.share_mclip).setVisibility(View.GONE);
        view.findViewById(R.id.send_notification).setVisibility(View.GONE);
        // Both entries are set visible explicitly so they show whatever the layout's default
        // visibility is; the other five are hidden.
        view.findViewById(R.id.share).setVisibility(View.VISIBLE);
        view.findViewById(R.id.dashboard).setVisibility(View.VISIBLE);
        share = (TextView) view.findViewById(R.id.share);
        dashboard = (TextView) view.findViewById(R.id.dashboard);
        dashboard.setText(R.string.charts);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A tap anywhere outside the two entries also goes to updatePopTitle, with no action
        // forwarded.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderFragment.instance.updatePopTitle();
            }
        });

        FragmentTabHost tabHost = FolderFragment.instance.getTabHost();
        // Resolved once here, so both buttons act on the listing that was current when the view
        // was built; the tab's fragment must be a SNSLitePostListingFragment for the cast.
        final SNSLitePostListingFragment fragment = (SNSLitePostListingFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());

        share.setTextColor(getResources().getColor(R.color.light_blue));
        // Index 1 of the compound drawables is the top icon; SRC_ATOP tints it light blue to match
        // the text, which requires the layout to supply a top drawable.
        share.getCompoundDrawables()[1].setColorFilter(getResources().getColor(R.color.light_blue), PorterDuff.Mode.SRC_ATOP);
        dashboard.setTextColor(getResources().getColor(R.color.light_blue));
        dashboard.getCompoundDrawables()[1].setColorFilter(getResources().getColor(R.color.light_blue), PorterDuff.Mode.SRC_ATOP);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updatePopTitle runs before the action is forwarded, for both share and charts.
                FolderFragment.instance.updatePopTitle();
                fragment.onClickShare();
            }
        });

        dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderFragment.instance.updatePopTitle();
                fragment.onClickDashboard();
            }
        });
    }
}
