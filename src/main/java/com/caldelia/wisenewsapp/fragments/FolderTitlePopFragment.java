/*
 * Shows a drop-down menu of actions for the folder list in the current tab of FolderFragment, and
 * carries out whichever entry is tapped. onCreateView finds that tab's FolderListsFragment and
 * shows only the entries named in its DocumentList feature list. Reorder and dashboard hide the
 * activity's "folder_lists" fragment and add a new fragment over it. Edit and share put the list
 * into edit mode and fill the edit-pop container. Sorting saves the chosen order to
 * SharedPreferences and to the shared Caldelia object, then refreshes the list; share-mclip and
 * notification post JSON to server URLs on AsyncTasks. The listeners are attached in
 * onActivityCreated and read the views and list state that onCreate and onCreateView set up, so
 * that order of calls is required.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.SortAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderTitlePopFragment extends Fragment implements View.OnTouchListener{

    /**
     * Tab host of FolderFragment, and the FolderListsFragment for its current tab; onCreateView
     * resolves both and the listeners use them.
     */
    private FragmentTabHost tabHost;
    private FolderListsFragment fragment;
    private View header;
    /**
     * DocumentList of the current tab; its feature list decides which menu entries appear.
     */
    private DocumentList documentList;

    private TextView reorder, edit, sorting, share, shareMClip, dashboard, sendNotificaiton;
    private String folderId;
    private String url;
    private String language;
    /**
     * Sort-order labels in the same order as caldelia.getSortOrders(), so index i of this list and
     * of that list name the same order.
     */
    private List<String> textString;
    private Utilities utilities;
    private SharedPreferences settings;
    private String mobileToken;
    private Caldelia caldelia;
    /**
     * Argument array for PushHighlightFolderTask, rebuilt on each send of the notification dialog.
     */
    private String[] params;

    public FolderTitlePopFragment() {
    }

    /**
     * folderId goes into both server requests and into the reorder and dashboard fragments; url is
     * shown as the message of the share-mclip dialog.
     */
    public FolderTitlePopFragment(String folderId, String url) {
        this.folderId = folderId;
        this.url = url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        caldelia = ((Caldelia) (getActivity().getApplication()));
        utilities = new Utilities(getActivity());

        // On recreation the no-argument constructor leaves folderId and url null, so they are
        // restored from the bundle here along with the Caldelia state.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            folderId = savedInstanceState.getString("folderId");
            url = savedInstanceState.getString("url");
        }

        // get settings
        settings = getActivity().getSharedPreferences(caldelia.getXML(), getActivity().MODE_PRIVATE);

        textString = new ArrayList<>();
        // For each sort-order map, takes the entry under the key utilities.getValue() as its
        // label; building in list order keeps the position - 1 lookup in the sort picker aligned.
        for (int i = 0; i < caldelia.getSortOrders().size(); i++) {
            textString.add(caldelia.getSortOrders().get(i).get(utilities.getValue()));
        }

        language = caldelia.getLanguage();
        mobileToken = caldelia.getMobileToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View popup = inflater.inflate(R.layout.folder_title_pop, container, false);

        reorder = (TextView) popup.findViewById(R.id.reorder);
        edit = (TextView) popup.findViewById(R.id.edit);
        sorting = (TextView) popup.findViewById(R.id.sorting);
        shareMClip = (TextView) popup.findViewById(R.id.share_mclip);
        sendNotificaiton = (TextView) popup.findViewById(R.id.send_notification);
        share = (TextView) popup.findViewById(R.id.share);
        dashboard = (TextView) popup.findViewById(R.id.dashboard);

        // Depends on the static FolderFragment.instance being set; the current tab tag finds the
        // child fragment, which is cast to FolderListsFragment.
        tabHost = FolderFragment.instance.getTabHost();
        fragment = (FolderListsFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
        header = fragment.getHeader();
        documentList = fragment.getDocumentList();

        // Each entry shows only when its key is in the feature list; for example a list of
        // ["sort", "share"] leaves only Sorting and Share visible and the other five GONE.
        reorder.setVisibility(documentList.getFeatureLists().contains("reorder") ? View.VISIBLE : View.GONE);
        edit.setVisibility(documentList.getFeatureLists().contains("edit") ? View.VISIBLE : View.GONE);
        sorting.setVisibility(documentList.getFeatureLists().contains("sort") ? View.VISIBLE : View.GONE);
        shareMClip.setVisibility(documentList.getFeatureLists().contains("shareMclip") ? View.VISIBLE : View.GONE);
        sendNotificaiton.setVisibility(documentList.getFeatureLists().contains("push") ? View.VISIBLE : View.GONE);
        share.setVisibility(documentList.getFeatureLists().contains("share") ? View.VISIBLE : View.GONE);
        dashboard.setVisibility(documentList.getFeatureLists().contains("dashboard") ? View.VISIBLE : View.GONE);

        // A tap on the menu's root view, outside any entry, only calls updatePopTitle.
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderFragment.instance.updatePopTitle();
            }
        });

        return popup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The shared touch listener dims the entry while pressed and returns false, so this click
        // listener still runs.
        reorder.setOnTouchListener(this);
        reorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderFragment.instance.updatePopTitle();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                // Looked up by tag in the activity's manager, this local is a different fragment
                // from the field of the same name, which is why the field is reached through
                // FolderTitlePopFragment.this.fragment below.
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists");

                fragmentTransaction.hide(fragment);
                fragmentTransaction.add(R.id.fragment_container, new FolderReorderFragment(FolderTitlePopFragment.this.fragment.getMediaType(), folderId), "folder_reorder");
                // Putting the transaction on the back stack lets Back remove the reorder fragment
                // and show "folder_lists" again.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        edit.setOnTouchListener(this);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderFragment.instance.updatePopTitle();
                // Edit mode: the flag is set on Caldelia, the tab bar is hidden and the list
                // header removed before the edit pop is shown.
                caldelia.setIsEdit(true);
                tabHost.getTabWidget().setVisibility(View.GONE);
                fragment.getListView().removeHeaderView(header);

                LinearLayout fakeEdit = fragment.getFakeEdit();
                LinearLayout unsort = fragment.getUnsort();

                fakeEdit.setVisibility(View.VISIBLE);
                // Stores a Boolean tag saying whether unsort was visible, so its earlier state
                // stays on the view after it is set GONE.
                unsort.setTag(unsort.getVisibility() == View.VISIBLE);
                unsort.setVisibility(View.GONE);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The edit pop gets the current list's views, adapter, data, doc ids and media
                // type, all taken from the same FolderListsFragment.
                fragmentTransaction.replace(R.id.edit_pop_fragment_container, new FolderEditPopFragment(
                        fakeEdit,
                        unsort,
                        fragment,
                        fragment.getAdapter(),
                        fragment.getListView(),
                        fragment.getDocumentList(),
                        fragment.getDocIds(),
                        fragment.getMediaType()
                ));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        sorting.setOnTouchListener(this);
        sorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.listview, null, false);

                // A focusable full-screen popup; the cancel button and a row choice both close it
                // through pw.dismiss().
                final PopupWindow pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                ListView listView = (ListView) view.findViewById(R.id.listview);
                Button cancel = (Button) view.findViewById(R.id.cancel);

                pw.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_grey)));
                pw.showAsDropDown(inflater.inflate(R.layout.folder, null));


                TextView sortHeader = (TextView) inflater.inflate(R.layout.listview_header, null, false);
                sortHeader.setText(getString(R.string.sort_by));

                // The header is added before the adapter, so it takes position 0 and each sort row
                // sits one place after its index in textString.
                listView.addHeaderView(sortHeader);
                listView.setAdapter(new SortAdapter(getActivity(), textString));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position 0 is the "sort by" header
                        if (position < 1) {
                            return;
                        }
                        // mclip folders keep their sort order under a separate preference key and
                        // Caldelia field, so switching the sort here does not change the order used
                        // by other folders.
                        if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip"))) {
                            FolderFragment.instance.updatePopTitle();

                            // Position is shifted back by one for the header; tapping position 2
                            // picks getSortOrders().get(1), the second order.
                            Map<String,String> sortOrders = caldelia.getSortOrders().get(position - 1);
                            // The stored value is the map's "value" entry, not the label shown in
                            // the row.
                            String sortOrder = sortOrders.get("value");
                            SharedPreferences.Editor editor = settings.edit();

                            editor.putString("mclip_sorting", sortOrder);
                            // commit() writes synchronously, so the preference is saved before the
                            // list is refreshed below.
                            editor.commit();

                            caldelia.setMClipSortOrder(sortOrder);
                            pw.dismiss();

                            // Runs after both the preference and the Caldelia field hold the new
                            // order.
                            if(fragment != null){
                                fragment.refresh();
                            }
                        }
                        else {
                            FolderFragment.instance.updatePopTitle();

                            // Same steps as the mclip branch, but writing the "sorting" key and
                            // Caldelia's general sort order.
                            Map<String,String> sortOrders = caldelia.getSortOrders().get(position - 1);
                            String sortOrder = sortOrders.get("value");
                            SharedPreferences.Editor editor = settings.edit();

                            editor.putString("sorting", sortOrder);
                            editor.commit();

                            caldelia.setSortOrder(sortOrder);
                            pw.dismiss();

                            if(fragment != null){
                                fragment.refresh();
                            }
                        }
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pw.dismiss();
                    }
                });
            }
        });

        shareMClip.setOnTouchListener(this);
        shareMClip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a dialog holding one email field inside a LinearLayout wrapper, with Send
                // and Cancel buttons.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                LinearLayout linearLayout = new LinearLayout(getActivity());
                final EditText input = new EditText(getActivity());

                input.setHint(R.string.enter_email);

                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // 20 dp margins on all four sides, converted to pixels for the current screen
                // density.
                lp.setMargins(utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20));
                input.setLayoutParams(lp);
                input.setSingleLine(true);
                linearLayout.addView(input);

                alertDialogBuilder.setView(linearLayout);
                alertDialogBuilder.setTitle(getString(R.string.share_mclip));
                alertDialogBuilder.setMessage(url);

                alertDialogBuilder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    private String[] params;

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Order must match the indices read in ShareMclipsTask.doInBackground:
                        // URL, email, folderId (sent as mClipId), token.
                        params = new String[]{caldelia.getShareMclipsURL(), input.getText().toString(), folderId, mobileToken};
                        new ShareMclipsTask().execute(params);

                        FolderFragment.instance.updatePopTitle();
                    }
                });

                alertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

                AlertDialog shareMClipDialog = alertDialogBuilder.create();
                shareMClipDialog.show();

                // AlertDialog creates its buttons only when shown, so getButton is called after
                // show(); Send starts grey and disabled.
                final Button positiveButton = shareMClipDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(getActivity().getResources().getColor(R.color.grey));
                positiveButton.setEnabled(false);
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only an empty field disables Send; any text, even a single space,
                        // enables it.
                        if(String.valueOf(s).isEmpty()) {
                            positiveButton.setTextColor(getResources().getColor(R.color.grey));
                            positiveButton.setEnabled(false);
                        }
                        else {
                            positiveButton.setTextColor(getResources().getColor(R.color.black));
                            positiveButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        });

        sendNotificaiton.setOnTouchListener(this);
        sendNotificaiton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog; only the positive button sends the push request.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.folder_update_notification));
                builder.setMessage(getString(R.string.folder_update_notification_message));

                builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order must match PushHighlightFolderTask.doInBackground: URL, language,
                        // folderId, token.
                        params = new String[]{caldelia.getPushHighlightFolderURL(), language, folderId, mobileToken};
                        new PushHighlightFolderTask().execute(params);
                        dialog.dismiss();

                        FolderFragment.instance.updatePopTitle();
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
            }
        });

        share.setOnTouchListener(this);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same edit-mode steps as the edit entry, but it shows FolderSharePopFragment and
                // takes the media type from Caldelia, not from the list fragment.
                FolderFragment.instance.updatePopTitle();

                caldelia.setIsEdit(true);
                tabHost.getTabWidget().setVisibility(View.GONE);
                fragment.getListView().removeHeaderView(header);

                LinearLayout fakeEdit = fragment.getFakeEdit();
                LinearLayout unsort = fragment.getUnsort();

                fakeEdit.setVisibility(View.VISIBLE);
                // As in edit, unsort's earlier visibility is kept as a Boolean tag before hiding
                // it.
                unsort.setTag(unsort.getVisibility() == View.VISIBLE);
                unsort.setVisibility(View.GONE);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.edit_pop_fragment_container, new FolderSharePopFragment(
                        fakeEdit,
                        unsort,
                        fragment,
                        fragment.getAdapter(),
                        fragment.getListView(),
                        fragment.getDocumentList(),
                        fragment.getDocIds(),
                        caldelia.getMediaType()
                ));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        dashboard.setOnTouchListener(this);
        dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderFragment.instance.updatePopTitle();

                TextView folderTitle = FolderFragment.instance.getTitle();
                // The dashboard gets the folder title text as mediaType and the current tab's name
                // label as highlight.
                String mediaType = folderTitle.getText().toString();
                String highlight = ((TextView)FolderFragment.instance.getTabHost().getTabWidget().getChildAt(FolderFragment.instance.getTabHost().getCurrentTab()).findViewById(R.id.name)).getText().toString();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                // As in reorder, this local hides the activity's "folder_lists" fragment while the
                // field of the same name still supplies the media type.
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists");
                fragmentTransaction.hide(fragment);

                fragmentTransaction.add(R.id.fragment_container, new DashboardFragment(mediaType, highlight, caldelia.getCurrentHighlight(), folderId, FolderTitlePopFragment.this.fragment.getMediaType()), "dashboard");
                // The back-stack entry is named "dashboard", so it can be popped by that name as
                // well as by Back.
                fragmentTransaction.addToBackStack("dashboard");
                fragmentTransaction.commit();

                // Records the current highlight in Caldelia's dashboard list each time the
                // dashboard opens; the same highlight can be added more than once.
                caldelia.getDashboardHighlights().add(caldelia.getCurrentHighlight());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the Caldelia object and both constructor arguments; onCreate reads the same three
        // keys back on recreation.
        savedInstanceState.putSerializable("caldelia", caldelia);
        savedInstanceState.putString("folderId", folderId);
        savedInstanceState.putString("url", url);
    }

    /**
     * Dims a menu entry to 20% opacity while pressed and restores it on release or cancel.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down, up and cancel change alpha; moves and other actions leave it as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha((float) .2);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1);
                break;
        }

        // Returning false leaves the event unconsumed, so the view's click listener still fires.
        return false;
    }

    /**
     * Posts the email, folder id and token as JSON, returns the response body as a string, and
     * reports the server's return code on the UI thread.
     */
    class ShareMclipsTask extends AsyncTask<String, Integer, String> {
        // The pop closes as the task starts, so the result is shown through the activity taken
        // here.
        private FragmentActivity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity = getActivity();
        }

        @Override
        protected String doInBackground(String... params) {
            String shareMclipsURL = params[0];
            String emailAddress = params[1];
            String mClipId = params[2];
            String mobileToken = params[3];
            // A JSONException from put is only logged, so the request is still sent with whatever
            // keys were added.
            JSONObject json = new JSONObject();

            try {
                json.put("emailAddress", emailAddress);
                json.put("mClipId", mClipId);
                json.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            HttpResponse response;
            // A new client per request; the finally block shuts its connection manager down
            // whether the request succeeds, fails or throws.
            HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpPost httpPost = new HttpPost(shareMclipsURL);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
                response = httpClient.execute(httpPost);

                // Only an HTTP 200 body is read; any other status leaves builder empty.
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // Lines are joined with no separator, which keeps a JSON reply valid.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
            } catch (Exception e) {
                // Network or I/O errors are logged and the empty or partly filled builder is
                // returned.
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
                // A non-200 reply or a failed request leaves result empty; new JSONObject("") then
                // throws JSONException, and the user is told that the request failed.
                JSONObject jsonObject = new JSONObject(result);
                // getString throws JSONException when "returnCode" is missing, which also leads to
                // the no-network toast.
                String returnCode = jsonObject.getString("returnCode");

                // Any code other than "50000" is printed and passed to handleReturnCode; a reply
                // with "50000" shows nothing.
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(activity, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                utilities.creatToast(activity, activity.getString(R.string.no_network), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Same request-and-report flow as ShareMclipsTask, posting language, folder id and token to
     * the push-highlight URL.
     */
    class PushHighlightFolderTask extends AsyncTask<String, Integer, String> {
        // The pop closes as the task starts, so the result is shown through the activity taken
        // here.
        private FragmentActivity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity = getActivity();
        }

        @Override
        protected String doInBackground(String... params) {
            String pushHighlightFolderURL = params[0];
            String language = params[1];
            String folderId = params[2];
            String mobileToken = params[3];
            // Body keys are language, folderId and mobileToken; a failed put is only logged.
            JSONObject json = new JSONObject();

            try {
                json.put("language", language);
                json.put("folderId", folderId);
                json.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            HttpResponse response;
            // As in the share task, the client is made per call and shut down in finally.
            HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpPost httpPost = new HttpPost(pushHighlightFolderURL);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
                response = httpClient.execute(httpPost);

                // A non-200 status leaves the body empty, which onPostExecute treats as a failed
                // request.
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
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
                // An empty result from a failed or non-200 request makes this throw JSONException,
                // and the user is told that the request failed.
                JSONObject jsonObject = new JSONObject(result);
                // A reply without "returnCode" throws here and ends in the same no-network toast.
                String returnCode = jsonObject.getString("returnCode");

                // Codes other than "50000" go to handleReturnCode for the user; "50000" gives no
                // feedback.
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(activity, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                utilities.creatToast(activity, activity.getString(R.string.no_network), Toast.LENGTH_LONG);
            }
        }
    }
}
