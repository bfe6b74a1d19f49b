/*
 * Shows the terms text. When the user agrees, it stores the installed app version and an agreement
 * flag in shared preferences, removes itself from the activity, and asks LoginActivity to check
 * the server. The host must be a LoginActivity that added this fragment under the tag
 * "terms_and_conditions", because the click handler casts the activity and looks the fragment up
 * by that tag.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.LoginActivity;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;

public class TermsAndConditionsFragment extends Fragment {

    private TextView text;
    private Button agree;
    
    private Caldelia caldelia;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        caldelia = (Caldelia)getActivity().getApplication();
        
        if (savedInstanceState != null) {
            // The application object written in onSaveInstanceState is handed back to setCaldelia
            // when the fragment is recreated.
            this.caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.terms_and_conditions, container, false);

        text = (TextView) view.findViewById(R.id.text);
        agree = (Button) view.findViewById(R.id.agree);
        
        // Drops one space after each newline, so "a\n b" becomes "a\nb".
        text.setText(getString(R.string.terms).replace("\n ", "\n"));

        agree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreement is stored before the fragment is removed and before the server check
                // starts.
                saveVersion();
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                Fragment fragment = manager.findFragmentByTag("terms_and_conditions");
                transaction.remove(fragment);
                transaction.commit();
                ((LoginActivity)getActivity()).checkServerIsAlive();
            }
        });
        
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("caldelia", caldelia);
    }
    
    /**
     * Writes versionName under "app_version" and is_agree as true in a single commit; if the
     * package lookup throws, neither value is written.
     */
    private void saveVersion() {
        SharedPreferences prefs = getActivity().getSharedPreferences(caldelia.getXML(), Context.MODE_PRIVATE);
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            String app_version = packageInfo.versionName;
            Editor edit = prefs.edit();
            edit.putString("app_version", app_version);
            edit.putBoolean("is_agree", true);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
