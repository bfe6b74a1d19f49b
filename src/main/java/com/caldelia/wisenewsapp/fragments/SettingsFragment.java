/*
 * Shows the app's settings screen as six ListViews. Each list is fed by a SettingsAdapter built
 * from arrays of labels, subscripts, right-hand values or switch states. onCreate loads
 * preferences and the Caldelia application object, including the lookup arrays that onCreateView
 * needs to build those arrays and lists. onActivityCreated then attaches handlers to the views
 * created in onCreateView, so the three callbacks must run in that order. The handlers open other
 * settings fragments, confirm and perform clearing of favourites or cache, and log out. Two
 * AsyncTasks post JSON to URLs taken from Caldelia and pass any returnCode other than "50000" to
 * Utilities.handleReturnCode.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.MainActivity;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Enum.SettingsLayout;
import com.caldelia.wisenewsapp.widgets.SettingsAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that builds and wires the settings lists; its fields are shared between lifecycle
 * callbacks, dialog handlers and the background tasks.
 */
public class SettingsFragment extends Fragment {

    /**
     * Application object cast from getActivity().getApplication(); it supplies current setting
     * values, URLs and lookup arrays, and it is written to and read back from the saved-state
     * bundle.
     */
    private Caldelia caldelia;
    /**
     * Preferences file whose name comes from caldelia.getXML(); the logout handler reassigns it
     * from the same file before reading ids.
     */
    private SharedPreferences settings;

    /**
     * Argument array handed to execute(); it is rebuilt before each task launch, and its element
     * order must match the indexes that doInBackground reads.
     */
    private String[] params;
    private Utilities utilities;

    /**
     * Together with username it forms the key prefix groupStr + "_" + username + "_"; for example,
     * "g1" and "u2" give the key "g1_u2_catPath".
     */
    private String groupStr;
    private String username;

    private ImageButton back;
    private TextView done;
    private TextView header;

    /**
     * Human-readable size of the cache directory, produced by calculateCacheSize and recomputed
     * after the cache is cleared.
     */
    private String cacheSize;

    private ListView notificationListView;
    private ListView notificationSwitchListView;
    private ListView displayListView;
    private ListView displaySwitchListView;
    private ListView resetListView;
    private ListView aboutListView;

    /**
     * Each section's arrays are built with the same number of entries and passed together to one
     * SettingsAdapter.
     */
    private String[] notificationLeftText;
    private String[] notifactionLeftSubscript;
    private String[] notificationSwitchLeftText;
    private String[] notificationSwitchLeftSubscript;
    private Boolean[] notificationSwitchRightSwitch;

    private String[] displayLeftText;
    private String[] displaySwitchLeftText;
    private Boolean[] displaySwitchRightSwitch;
    private String[] resetLeftText;
    private String[] aboutLeftText;

    private String[] notificationRightText;
    private String[] displayRightText;
    private String[] resetRightText;
    private String[] aboutRightText;

    /**
     * Matched by index: the abbreviation at i in languageAbbArray corresponds to the display name
     * at i in languageArray, and the two font-size arrays pair up the same way.
     */
    private String[] languageAbbArray;
    private String[] languageArray;
    private String[] fontSizeAbbArray;
    private String[] fontSizeArray;

    /**
     * Display values for the right-hand column; language and fontSize stay null when no
     * abbreviation matches the current setting.
     */
    private String language;
    private String fontSize;
    private String catPath;
    private String landingPage;

    /**
     * Filled only inside the logout handler, just before it is sent.
     */
    private String deviceId;
    /**
     * Token copied from Caldelia in onCreate and included in the body of both server requests.
     */
    private String mobileToken;

    /**
     * Loads everything onCreateView reads: the application object, preferences, account ids, cache
     * size and lookup arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());

        // Restores the application-wide Caldelia state saved in onSaveInstanceState, so settings
        // survive process recreation.
        if (savedInstanceState != null) {
            // A non-null bundle means the fragment is being recreated, so the Caldelia state
            // stored by onSaveInstanceState is copied back into the application object before
            // anything reads from it.
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
        }

        // The ids default to empty strings when absent, which makes the preference keys built from
        // them start with "_".
        settings = this.getActivity().getSharedPreferences(caldelia.getXML(), Context.MODE_PRIVATE);
        groupStr = settings.getString("groupId", "");
        username = settings.getString("userId", "");

        // Runs here because it needs getActivity() and string resources; the resulting text is
        // reused by the reset section and its dialogs.
        cacheSize = calculateCacheSize();

        languageAbbArray = caldelia.getLanguageAbbArray();
        languageArray = caldelia.getLanguageArray();
        // The display labels for font sizes are not read here; onCreateView builds them from
        // string resources.
        fontSizeAbbArray = caldelia.getFontSizeAbbArray();

        mobileToken = caldelia.getMobileToken();
    }

    /**
     * Builds the label and value arrays, inflates the layout, and gives each list a header, an
     * adapter and a fixed height.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings, container, false);

        notificationLeftText = new String[]{getString(R.string.choose_folders)};

        notifactionLeftSubscript = new String[]{getString(R.string.choose_folder_subscript)};

        notificationSwitchLeftText = new String[]{getString(R.string.quiet_mode)};
        notificationSwitchLeftSubscript = new String[]{getString(R.string.quiet_mode_subscript)};
        // Switch states come from Caldelia, so each switch reflects the setting stored in the
        // application object.
        notificationSwitchRightSwitch = new Boolean[]{caldelia.getQuietMode()};

        displayLeftText = new String[]{getString(R.string.language), getString(R.string.font_size), getString(R.string.landing_page)};
        displaySwitchLeftText = new String[]{getString(R.string.show_images), getString(R.string.show_excerpts), getString(R.string.highlight_keywords), getString(R.string.group_articles)};
        displaySwitchRightSwitch = new Boolean[]{caldelia.getShowImages(), caldelia.getShowExcerpt(), caldelia.getHighlightKeywords(), caldelia.getGroupArticles()};

        resetLeftText = new String[]{getString(R.string.clear_my_favourites), getString(R.string.clear_cache)};

        aboutLeftText = new String[]{getString(R.string.account), getString(R.string.help)};

        // Finds the index of the current language code and takes the name at the same index; for
        // example, with codes {"en","fr"} and current code "fr", the loop stops at i = 1 and takes
        // languageArray[1].
        for (int i = 0; i < languageAbbArray.length; i++) {
            if (caldelia.getLanguage().equals(languageAbbArray[i])) {
                language = languageArray[i];
                break;
            }
        }

        // Exactly three labels; the font-size code found at index i of fontSizeAbbArray is shown
        // as the label at the same index.
        fontSizeArray = new String[]{getString(R.string.small), getString(R.string.medium), getString(R.string.large)};
        for (int i = 0; i < fontSizeAbbArray.length; i++) {
            if (caldelia.getFontSize().equals(fontSizeAbbArray[i])) {
                fontSize = fontSizeArray[i];
                break;
            }
        }

        // The stored landing page is shown only when a category path has been saved for this group
        // and user; otherwise the navigation page label is used, whatever is stored under the
        // landing_page key.
        catPath = settings.getString(groupStr + "_" + username + "_catPath", "");
        if (catPath.isEmpty()) {
            landingPage = getString(R.string.navigation_page);
        } else {
            landingPage = settings.getString(groupStr + "_" + username + "_landing_page", getString(R.string.navigation_page));
        }

        // Values for the right-hand column; an empty string leaves a row without a value, and the
        // account row shows the user id.
        notificationRightText = new String[]{""};

        displayRightText = new String[]{language, fontSize, landingPage};

        resetRightText = new String[]{"", cacheSize};

        aboutRightText = new String[]{username, ""};

        back = (ImageButton) rootView.findViewById(R.id.bar_left);
        done = (TextView) rootView.findViewById(R.id.bar_right);

        notificationListView = (ListView) rootView.findViewById(R.id.notification);
        notificationSwitchListView = (ListView) rootView.findViewById(R.id.notification_switch);
        displayListView = (ListView) rootView.findViewById(R.id.display);
        displaySwitchListView = (ListView) rootView.findViewById(R.id.display_switch);
        resetListView = (ListView) rootView.findViewById(R.id.reset);
        aboutListView = (ListView) rootView.findViewById(R.id.about);

        // Every list gets its own inflated header, which occupies adapter position 0, so item
        // click positions for real rows start at 1.
        header = (TextView) inflater.inflate(R.layout.settings_listview_header, null, false);
        header.setText(getString(R.string.notification));
        header.setClickable(false);
        // The header must be added before setAdapter, and setListViewHeight must run after
        // setAdapter because it reads the adapter.
        notificationListView.addHeaderView(header);
        notificationListView.setAdapter(new SettingsAdapter(getActivity(), SettingsLayout.TWOLINE, notificationLeftText, notifactionLeftSubscript, notificationRightText));
        setListViewHeight(notificationListView);

        // A blank View acts as the header on the switch lists, so they also have a non-setting row
        // at position 0.
        notificationSwitchListView.addHeaderView(new View(getActivity()));
        notificationSwitchListView.setAdapter(new SettingsAdapter(getActivity(), SettingsLayout.TWOLINE_SWITCH, notificationSwitchLeftText, notificationSwitchLeftSubscript, notificationSwitchRightSwitch));
        setListViewHeight(notificationSwitchListView);

        header = (TextView) inflater.inflate(R.layout.settings_listview_header, null, false);
        header.setText(getString(R.string.display));
        displayListView.addHeaderView(header);
        displayListView.setAdapter(new SettingsAdapter(getActivity(), SettingsLayout.ONELINE, displayLeftText, displayRightText));
        setListViewHeight(displayListView);

        displaySwitchListView.addHeaderView(new View(getActivity()));
        displaySwitchListView.setAdapter(new SettingsAdapter(getActivity(), SettingsLayout.ONELINE_SWITCH, displaySwitchLeftText, displaySwitchRightSwitch));
        setListViewHeight(displaySwitchListView);

        header = (TextView) inflater.inflate(R.layout.settings_listview_header, null, false);
        header.setText(getString(R.string.reset_settings));
        resetListView.addHeaderView(header);

        // Connectivity at build time decides whether the reset section offers clearing favourites,
        // which needs the server, or only clearing the cache.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isAvailable()) {
            // When online there are two rows: favourites with no value and cache with its size.
            // When offline only the cache row remains, and it sits at click position 1.
            resetLeftText = new String[]{getString(R.string.clear_my_favourites), getString(R.string.clear_cache)};
            resetRightText = new String[]{"", cacheSize};
        } else {
            resetLeftText = new String[]{getString(R.string.clear_cache)};
            resetRightText = new String[]{cacheSize};
        }
        resetListView.setAdapter(new SettingsAdapter(getActivity(), SettingsLayout.ONELINE, resetLeftText, resetRightText));
        setListViewHeight(resetListView);

        header = (TextView) inflater.inflate(R.layout.settings_listview_header, null, false);
        header.setText(getString(R.string.about));
        aboutListView.addHeaderView(header);
        aboutListView.setAdapter(new SettingsAdapter(getActivity(), SettingsLayout.ONELINE, aboutLeftText, aboutRightText));
        setListViewHeight(aboutListView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dims the button to 20% opacity while a finger is down and restores full opacity on any
        // other action; returning false lets the click listener still receive the tap.
        back.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha((float) 1);
                } else {
                    v.setAlpha((float) 0.2);
                }
                return false;
            }
        });

        // Starts MainActivity with new-task and reset-task flags, then finishes the hosting
        // activity; the done button below does the same.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                getActivity().finish();
            }
        });

        done.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha((float) 1);
                } else {
                    v.setAlpha((float) 0.2);
                }
                return false;
            }
        });

        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                getActivity().finish();
            }
        });

        // Position 1 is the "choose folders" row just below the header; the header tap at position
        // 0 falls through to default and does nothing.
        notificationListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 1: {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                        // Hides the fragment tagged "settings" and adds PushFoldersFragment above
                        // it instead of replacing it; the back-stack entry lets the back button
                        // reverse this.
                        transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("settings"));
                        transaction.add(R.id.fragment_container, new PushFoldersFragment());
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    break;
                    default:
                        break;
                }
            }
        });

        // Positions 1 to 3 are language, font size and landing page in the order of
        // displayLeftText.
        displayListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                switch (position) {
                    case 1:
                        // The selection fragments replace whatever is in fragment_container, so
                        // this fragment is removed until the back stack pops.
                        transaction.replace(R.id.fragment_container, new SettingsSelectLanguageFragment(getString(R.string.language), languageArray));
                        break;
                    case 2:
                        transaction.replace(R.id.fragment_container, new SettingsSelectFontSizeFragment(getString(R.string.font_size), fontSizeArray));
                        break;
                    case 3:
                        transaction.replace(R.id.fragment_container, new SettingsSelectLandingPageFragment(getString(R.string.landing_page)));
                        break;
                    default:
                        // A header tap returns before addToBackStack and commit, so the
                        // transaction begun above is never committed.
                        return;
                }
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        resetListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                // A child count of 3 (the header plus two rows) is taken as the online layout,
                // where position 1 is favourites and position 2 is cache; any other count uses the
                // offline branch, where the cache row is at position 1.
                if (parent.getChildCount() == 3) {
                    switch (position) {
                        case 0:
                            return;
                        case 1:
                            dialog.setTitle(getString(R.string.clear_my_favourites));
                            dialog.setMessage(getString(R.string.clear_my_favourites_dialog));
                            dialog.setPositiveButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clears the in-memory favourite documents and ids first, then
                                    // overwrites both stored sets with empty TreeSets. The server
                                    // request is sent afterwards, so local data is already gone
                                    // whatever the request returns.
                                    caldelia.getFavouriteDocumentList().getDocuments().clear();
                                    caldelia.getFavouriteDocumentList().getDocIds().clear();
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putStringSet("my_favourites", new TreeSet<String>());
                                    editor.putStringSet("my_favourites_ids", new TreeSet<String>());
                                    // commit() writes the preferences synchronously before the
                                    // network task starts.
                                    editor.commit();

                                    params = new String[2];
                                    params[0] = caldelia.getClearMyFavouriteURL();
                                    params[1] = mobileToken;
                                    new ClearMyFavouriteTask().execute(params);
                                }
                            });
                            break;
                        case 2:
                            dialog.setTitle(getString(R.string.clear_cache));
                            dialog.setMessage(getString(R.string.clear_cache_dialog));
                            dialog.setPositiveButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // After deleting, the size is recalculated and the whole reset
                                    // list is rebuilt with a fresh connectivity check, so its row
                                    // count can change from the one built in onCreateView.
                                    deleteCache(getActivity());
                                    cacheSize = calculateCacheSize();

                                    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                                    if (activeNetwork != null && activeNetwork.isAvailable()) {
                                        resetLeftText = new String[]{getString(R.string.clear_my_favourites), getString(R.string.clear_cache)};
                                        resetRightText = new String[]{"", cacheSize};
                                    } else {
                                        resetLeftText = new String[]{getString(R.string.clear_cache)};
                                        resetRightText = new String[]{cacheSize};
                                    }
                                    resetListView.setAdapter(new SettingsAdapter(getActivity(), SettingsLayout.ONELINE, resetLeftText, resetRightText));
                                    // A new adapter changes the number of rows, so the list height
                                    // has to be measured again.
                                    setListViewHeight(resetListView);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    // The empty listener only labels the cancel button; an AlertDialog closes
                    // itself when any of its buttons is pressed.
                    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog.create().show();
                } else {
                    // Offline: only the clear cache row is shown
                    switch (position) {
                        case 1:
                            dialog.setTitle(getString(R.string.clear_cache));
                            dialog.setMessage(getString(R.string.clear_cache_dialog));
                            // Same steps as the online cache branch, but the confirm button is
                            // labelled with R.string.sure.
                            dialog.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteCache(getActivity());
                                    cacheSize = calculateCacheSize();

                                    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                                    if (activeNetwork != null && activeNetwork.isAvailable()) {
                                        resetLeftText = new String[]{getString(R.string.clear_my_favourites), getString(R.string.clear_cache)};
                                        resetRightText = new String[]{"", cacheSize};
                                    } else {
                                        resetLeftText = new String[]{getString(R.string.clear_cache)};
                                        resetRightText = new String[]{cacheSize};
                                    }
                                    resetListView.setAdapter(new SettingsAdapter(getActivity(), SettingsLayout.ONELINE, resetLeftText, resetRightText));
                                    setListViewHeight(resetListView);
                                }
                            });
                            break;
                        default:
                            // The header tap at position 0 returns here, so no dialog is built or
                            // shown.
                            return;
                    }
                    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog.create().show();
                }
            }
        });

        // Position 1 opens the account dialog with a logout button; position 2 opens the help URL.
        aboutListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 1:
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(getString(R.string.account));
                        // The dialog lists the group, user and device ids read directly from
                        // preferences, each defaulting to an empty string.
                        dialog.setMessage(getString(R.string.group_id) + settings.getString("groupId", "") + "\n"
                                + getString(R.string.user_id) + settings.getString("userId", "") + "\n"
                                + getString(R.string.device_id) + settings.getString("device_id", ""));
                        dialog.setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // On versions below Android Q the id comes from
                                // TelephonyManager.getDeviceId(); if that yields null, or on newer
                                // versions, ANDROID_ID from Settings.Secure is used.
                                deviceId = null;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    final TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                    if (tm.getDeviceId() != null) {
                                        deviceId = tm.getDeviceId();
                                    }
                                }
                                if (deviceId == null) {
                                    deviceId = Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                }

                                // Re-reads the preferences file so the ids sent to the server are
                                // the ones stored now.
                                settings = getActivity().getSharedPreferences(caldelia.getXML(), Context.MODE_PRIVATE);
                                params = new String[5];
                                params[0] = caldelia.getLogoutURL();
                                params[1] = settings.getString("groupId", "");
                                params[2] = settings.getString("userId", "");
                                params[3] = deviceId;
                                params[4] = mobileToken;
                                // The task runs asynchronously, so the icon deletion and
                                // utilities.logout below go ahead without waiting for the server
                                // reply.
                                new LogoutTask().execute(params);

                                // Removes the stored icon.png from the app's private "caldelia"
                                // directory as part of logging out.
                                File directory = getActivity().getDir("caldelia", Context.MODE_PRIVATE);
                                if (directory.exists()) {
                                    File myPath = new File(directory, "icon.png");
                                    if (myPath.exists()) {
                                        myPath.delete();
                                    }
                                }

                                utilities.logout(getActivity());
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        // show() returns the AlertDialog, and its message TextView exists only
                        // once it has been shown, so the centring and 1.3x line spacing are
                        // applied afterwards.
                        AlertDialog alertDialog = dialog.show();

                        final TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                        messageText.setGravity(Gravity.CENTER);
                        messageText.setLineSpacing(0f, 1.3f);
                        alertDialog.show();
                        break;
                    case 2:
                        // Opens the URL stored under the "help" preference key in an ACTION_VIEW
                        // intent; the key defaults to an empty string.
                        String redirect = settings.getString("help", "");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
                        startActivity(browserIntent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Saves the Caldelia state for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("caldelia", caldelia);
    }

    /**
     * Fixes a list's height to the sum of its row heights so it shows every row at once.
     * ListView.getAdapter() returns the header-wrapping adapter when headers exist, so both counts
     * include the header. For example, a 40px header, two 48px rows and 1px dividers give 136 + 2
     * = 138.
     */
    private void setListViewHeight(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // A spec of 0 is MeasureSpec.UNSPECIFIED for both width and height, so each row
            // reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, which gives count minus one of them.
        params.height = totalHeight + (listView.getDividerHeight() * (listView.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Posts groupId, userId, deviceId and mobileToken as JSON to the logout URL in params[0]; the
     * indexes match the array filled in the logout handler.
     */
    class LogoutTask extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL to call
            String groupId = params[1];
            String userId = params[2];
            String deviceId = params[3];
            String mobileToken = params[4];

            // A JSONException here is only printed, so the request can go out with fewer fields.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("groupId", groupId);
                jsonObject.put("userId", userId);
                jsonObject.put("deviceId", deviceId);
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            try {
                HttpPost request = new HttpPost(urlString);
                request.setHeader("Content-type", "application/json");
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                request.setEntity(entity);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpResponse response = httpClient.execute(request);
                    // The body is read only for status 200; any other status, or any exception,
                    // leaves the builder empty, so the task returns "".
                    if (response.getStatusLine().getStatusCode() == 200) {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        rd.close();
                    }
                } finally {
                    // Shutting down in finally releases the client even when executing the request
                    // or reading the response throws.
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sb.toString();
        }

        /**
         * Runs on the UI thread. An empty or non-JSON result, or one without returnCode, throws
         * JSONException, which is caught and printed, so nothing further happens. A returnCode of
         * "50000" is ignored, and any other code goes to handleReturnCode.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jErrorCode = new JSONObject(result);
                String returnCode = jErrorCode.getString("returnCode");
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same request and response steps as LogoutTask, but posts only mobileToken to the
     * clear-favourites URL in params[0].
     */
    class ClearMyFavouriteTask extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL to call
            String mobileToken = params[1];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            try {
                HttpPost request = new HttpPost(urlString);
                request.setHeader("Content-type", "application/json");
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                request.setEntity(entity);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpResponse response = httpClient.execute(request);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        rd.close();
                    }
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sb.toString();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jErrorCode = new JSONObject(result);
                String returnCode = jErrorCode.getString("returnCode");
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds up File.length() of the direct entries of the cache directory; files inside
     * subdirectories are not added.
     */
    private String calculateCacheSize() {
        long size = 0;
        File f = getActivity().getApplicationContext().getCacheDir();
        for (File file : f.listFiles()) {
            size += file.length();
        }

        // Over 1024 bytes the size is shifted right by 10 into kilobytes, and if that is still
        // over 1024, by 20 into megabytes, with truncation. For example, 3,500,000 bytes gives
        // 3417 KB, which is over 1024, so the result is 3 followed by the mb string; exactly 1024
        // bytes stays in bytes.
        String s = size + getString(R.string.bytes);
        if (size > 1024) {
            long ks = size >> 10;
            if (ks > 1024) {
                s = (size >> 20) + getString(R.string.mb);
            } else {
                s = ks + getString(R.string.kb);
            }
        }
        return s;
    }

    /**
     * Any exception from the deletion is caught and ignored, so a partial clear is not reported to
     * the caller.
     */
    private void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first: every child is removed before its parent, because File.delete() fails
     * on a non-empty directory. The first failed child stops the walk and returns false, leaving
     * the remaining entries in place; when called from deleteCache the cache directory itself is
     * deleted last.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Deletes the file or the now empty directory
        return dir.delete();
    }
}
