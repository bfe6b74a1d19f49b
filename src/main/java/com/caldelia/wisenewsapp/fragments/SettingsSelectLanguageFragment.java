/*
 * Shows a list of language names with a checkbox on the current one, saves the language the user
 * taps, and sends the device's push settings to a server when the fragment is destroyed. onCreate
 * finds the display name of the current language by matching the application's language
 * abbreviation against the parallel abbreviation and name arrays. Both the adapter and a posted
 * pass tick the row whose label equals that name. A row click writes the chosen abbreviation to
 * shared preferences and the application object, then switches the app locale. onDestroy reads
 * those preferences back and passes them, in a fixed order, to SetPushTokenTask, which posts them
 * as JSON off the main thread.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSelectLanguageFragment extends Fragment {
    
    private ImageButton back;
    private TextView title;
    private ListView selectListView;
    
    private Caldelia caldelia;
    private Utilities utilities;
    
    private String titleString;
    /**
     * Row labels in display order; a label is saved only if it equals an entry in languageArray
     * exactly, because the click handler matches them by string equality.
     */
    private String[] selectArray;
    /**
     * Parallel to languageAbbArray: index i here is the display name for the abbreviation at index
     * i there.
     */
    private String[] languageArray;
    private String[] languageAbbArray;
    /**
     * Display name of the current language; it stays null when the current abbreviation matches no
     * entry in languageAbbArray.
     */
    private String selected;
    
    public SettingsSelectLanguageFragment() {
    }
    
    /**
     * Supplies the title and row labels; the no-argument constructor leaves them null until
     * onCreate restores them from a saved bundle.
     */
    public SettingsSelectLanguageFragment(String titleString, String[] selectArray){
        this.titleString = titleString;
        this.selectArray = selectArray;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        caldelia = (Caldelia)getActivity().getApplication();
        utilities = new Utilities(getActivity());
        
        // On recreation the title and labels come back from the bundle written in
        // onSaveInstanceState, and the application's state is restored from the same bundle.
        if (savedInstanceState != null) {
            this.caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            this.titleString = savedInstanceState.getString("titleString");
            this.selectArray = savedInstanceState.getStringArray("selectArray");
        }
        
        this.languageAbbArray = this.caldelia.getLanguageAbbArray();
        this.languageArray = this.caldelia.getLanguageArray();
        // Example: if the current language equals languageAbbArray[2], selected becomes
        // languageArray[2]; the loop stops at the first match.
        for (int i = 0; i < this.languageAbbArray.length; i++) {
            if (this.caldelia.getLanguage().equals(this.languageAbbArray[i])) {
                this.selected = this.languageArray[i];
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_select, container, false);

        this.back = (ImageButton) view.findViewById(R.id.back);
        this.title = (TextView) view.findViewById(R.id.title);
        this.selectListView = (ListView) view.findViewById(R.id.select);

        this.title.setText(this.titleString);
        // getData builds the row maps in selectArray order, so adapter position i shows
        // selectArray[i], and each map's single "left_text" key binds to the row's left_text view.
        SimpleAdapter selectAdapter = new SimpleAdapter(getActivity(), 
                getData(this.selectArray), 
                R.layout.left_one_line_right_checkbox_list_item, 
                new String[] {"left_text"}, 
                new int[] {R.id.left_text}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row keeps the checkbox state of the row it showed before, so every
                // row's box is set explicitly from whether its label equals selected.
                View row = super.getView(position, convertView, parent);
                ((CheckBox) row.findViewById(R.id.right_checkbox)).setChecked(selectArray[position].equals(selected));
                return row;
            }
        };
        this.selectListView.setAdapter(selectAdapter);
        // Posted so the pass runs after the list has had a chance to create its row views.
        this.selectListView.post(new Runnable() {
            @Override
            public void run() {
                // Checks boxes here only when every row is on screen; otherwise the adapter's rows
                // carry the marks.
                if (selectListView.getChildCount() == selectArray.length) {
                    for (int i = 0; i < selectListView.getChildCount(); i++) {
                        View itemView = selectListView.getChildAt(i);
                        String selectText = ((TextView)itemView.findViewById(R.id.left_text)).getText().toString();
                        if (selected.equals(selectText)) {
                            ((CheckBox)itemView.findViewById(R.id.right_checkbox)).setChecked(true);
                        }
                    }
                }
            }
        });
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Only dims the button while pressed; returning false leaves the event unconsumed, so the
        // click listener below still fires.
        back.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every action other than ACTION_DOWN, including move, up and cancel, restores
                // full opacity.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else {
                    v.setAlpha(1f);
                };
                return false;
            }
        });
        
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        selectListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                // Walks the visible child views, offset by the first visible position; off-screen
                // rows are never touched.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    // A child index plus the first visible position gives the adapter position.
                    // For example, with positions 3 to 8 on screen, child 2 is position 5. The
                    // clicked row is checked and every other visible row is unchecked.
                    if (i + parent.getFirstVisiblePosition() == position) {
                        selected = selectArray[position];
                        ((CheckBox)parent.getChildAt(i).findViewById(R.id.right_checkbox)).setChecked(true);
                        
                        // This is the same preferences file that onDestroy reads for the push
                        // update, so the language written here is what gets sent.
                        SharedPreferences prefs = getActivity().getSharedPreferences(
                                caldelia.getXML(), 
                                Context.MODE_PRIVATE);
                        Editor edit = prefs.edit();
                        
                        // Maps the clicked display name back to its abbreviation through the
                        // parallel arrays. The abbreviation is stored under "language", set on the
                        // application object and turned into a locale for switchLanguage. When no
                        // name matches, nothing is stored, but the commit and the isSetLanguage
                        // flag below still run.
                        for (int j = 0; j < languageAbbArray.length; j++) {
                            if (selectArray[position].equals(languageArray[j])) {
                                edit.putString("language", languageAbbArray[j]);
                                caldelia.setLanguage(languageAbbArray[j]);
                                utilities.switchLanguage(getActivity(), utilities.getLocale(languageAbbArray[j]));
                                // The title is reloaded from the string resource after the locale
                                // switch instead of keeping titleString.
                                title.setText(getString(R.string.language));
                                break;
                            }
                        }
                        // commit writes synchronously, so the value is on disk before onDestroy
                        // reads it back.
                        edit.commit();
                        
                        caldelia.setIsSetLanguage(true);
                    } else {
                        ((CheckBox)parent.getChildAt(i).findViewById(R.id.right_checkbox)).setChecked(false);
                    }
                }
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Each missing key falls back to an empty string, and quiet_mode falls back to false.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                caldelia.getXML(), 
                Context.MODE_PRIVATE);
        String mobileToken = prefs.getString("mobileToken", "");
        String language = prefs.getString("language", "");
        String groupId = prefs.getString("groupId", "");
        String userId = prefs.getString("userId", "");
        
        String deviceId = prefs.getString("device_id", "");
        String pushToken = prefs.getString("client_id", "");
        String deviceType = "getui";
        String notifyEnable = "1";
        // The boolean preference is sent as the string "1" or "0".
        String quietModeEnable = prefs.getBoolean("quiet_mode", false)?"1":"0";
        
        // doInBackground reads this array by index, so the order is fixed: the URL first, then
        // language, group, user, device ID, device type, push token, notify flag, quiet flag and
        // mobile token. Reordering either side mislabels the fields.
        String[] params = {
                caldelia.getSetPushTokenURL(), 
                language, 
                groupId, 
                userId, 
                deviceId, 
                deviceType, 
                pushToken, 
                notifyEnable, 
                quietModeEnable,
                mobileToken
        };
        // Runs on every destroy, whether or not a language was picked during this visit.
        new SetPushTokenTask().execute(params);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The application object is written into the bundle so onCreate can restore its state with
        // setCaldelia.
        outState.putSerializable("caldelia", caldelia);
        outState.putString("titleString", titleString);
        outState.putStringArray("selectArray", selectArray);
    }
    
    /**
     * Builds one single-key map per label for SimpleAdapter; an empty array yields an empty list.
     */
    private List<Map<String, String>> getData(String[] selectArray) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        
        for (int i = 0; i < selectArray.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("left_text", selectArray[i]);
            list.add(map);
        }
        
        return list;
    }
    
    /**
     * Posts the push settings as JSON and returns the response body, or an empty string when the
     * status isn't 200 or the request throws.
     */
    class SetPushTokenTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            String language = params[1];
            String groupId = params[2];
            String userId = params[3];
            String deviceId = params[4];
            String deviceType = params[5];
            String pushToken = params[6];
            String notifyEnable = params[7];
            String quietModeEnable = params[8];
            String mobileToken = params[9];
            
            // The JSON keys mirror the parameter names; the URL goes only into the request target,
            // not the body.
            JSONObject json = new JSONObject();
            try {
                json.put("language", language);
                json.put("groupId", groupId);
                json.put("userId", userId);
                json.put("deviceId", deviceId);
                json.put("deviceType", deviceType);
                json.put("pushToken", pushToken);
                json.put("notifyEnable", notifyEnable);
                json.put("quietModeEnable", quietModeEnable);
                json.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            StringBuilder builder = new StringBuilder();
            // A new client is created for each call, and the finally block shuts down its
            // connection manager whether the request succeeds or throws.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-type", "application/json");
                StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(entity);
                HttpResponse response = httpClient.execute(post);
                // Only a 200 response body is read; its lines are joined without separators.
                if (response.getStatusLine().getStatusCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                        builder.append(s);
                    }
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return builder.toString();
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty result makes the JSONObject constructor throw, which is caught and
                // printed; any returnCode other than "50000" is printed to standard output.
                JSONObject json = new JSONObject(result);
                String returnCode = json.getString("returnCode");
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
