package com.caldelia.wisenewsapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.caldelia.wisenewsapp.fragments.SettingsFragment;

/**
 * Hosts the settings screens; SettingsFragment is found by the tag "settings" and its sub-screens
 * share fragment_container and the back stack.
 */
public class SettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new SettingsFragment(), "settings").commit();
        }
    }
}
