/*
 * Shows a popup menu of filter actions and a list of saved highlights for one folder, with all
 * highlight state held in the application object caldelia. The first menu row opens the full
 * filters screen in place of the folder lists. The optional second row saves the current
 * highlight: it asks for a name when the highlight has no saved id, or asks to confirm an edit
 * when it has one. Saving runs three chained background POSTs: SetSavedHighlightTask stores the
 * highlight and updates the shared lists, GetServerTimeTask records the server time in shared
 * preferences, and GetNewArrivalBySavedHighlightTask stores article counts and refreshes the
 * visible folder tab. Tapping a different saved highlight starts the chain at the server-time
 * step, and the progress dialog pd spans the last two steps.
 */
package com.caldelia.wisenewsapp.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.widgets.FolderFiltersHighlightListViewAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderFiltersPopFragment extends Fragment implements View.OnTouchListener {
  /**
   * Sent with every saved-highlight request and passed to FolderFiltersFragment; it is restored
   * from the saved state bundle when the fragment is recreated.
   */
  private String folderId;
  /**
   * Created by GetServerTimeTask, dismissed by whichever task ends the chain, and dismissed in
   * onDestroy if still showing; each new server-time request replaces it.
   */
  private ProgressDialog pd;
  private Caldelia caldelia;
  private Utilities utilities;
  private ListView filtersListView;
  private ListView savedHighlightListView;
  private FolderFiltersHighlightListViewAdapter adapter;
  /**
   * Each task field is replaced by a fresh instance before every execute, because an AsyncTask
   * instance can run only once; the fields exist so onDestroy can cancel the latest ones.
   */
  private SetSavedHighlightTask savedHighlightTask;
  private GetServerTimeTask getServerTimeTask;
  private GetNewArrivalBySavedHighlightTask getNewArrivalBySavedHighlightTask;
  /**
   * Both are only assigned in GetNewArrivalBySavedHighlightTask.onPostExecute, to reach and
   * refresh the folder list tab that is showing.
   */
  private FragmentTabHost tabHost;
  private FolderListsFragment fragment;

  /**
   * The framework recreates fragments through this no-argument constructor, so folderId must then
   * come from the saved state in onCreate.
   */
  public FolderFiltersPopFragment() {}

  public FolderFiltersPopFragment(String folderId){
    this.folderId = folderId;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The application object is the single shared store for highlights, folder type, URLs and the
    // mobile token used throughout this class.
    caldelia = (Caldelia) getActivity().getApplication();
    utilities = new Utilities(getActivity());

    // On recreation the saved Caldelia copy is pushed back into the application object and
    // folderId is restored, since the one-argument constructor is not called again.
    if (savedInstanceState != null) {
      caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
      folderId = savedInstanceState.getString("folderId");
    }
    // Creating the tasks here keeps the three cancel calls in onDestroy from hitting null, even
    // when no request was ever started.
    savedHighlightTask = new SetSavedHighlightTask();
    getNewArrivalBySavedHighlightTask = new GetNewArrivalBySavedHighlightTask();
    getServerTimeTask = new GetServerTimeTask();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    View view = inflater.inflate(R.layout.folder_filters_pop, container, false);

    filtersListView = (ListView) view.findViewById(R.id.filters);
    savedHighlightListView = (ListView) view.findViewById(R.id.saved_highlight);

    // With the "1" setting the menu has two rows, filters and save; otherwise only filters, so
    // position 1 in the click listener is reachable only in the first case.
    if (caldelia.getSavedHighlightEnable().equals("1")) {
      filtersListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.left_one_line_right_title_list_item_for_filters, R.id.left_text, new String[] {getString(R.string.filters), getString(R.string.save_current_as_highlight)}));
    } else {
      filtersListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.left_one_line_right_title_list_item_for_filters, R.id.left_text, new String[] {getString(R.string.filters)}));
    }

    // The adapter wraps the list returned by getCurrentHighlights; the tasks below add to and
    // remove from that same list and then call notifyDataSetChanged, so the list object must not
    // be swapped out.
    adapter = new FolderFiltersHighlightListViewAdapter(getActivity(), caldelia.getCurrentHighlights());
    savedHighlightListView.setAdapter(adapter);

    // A tap on the popup's background goes to updatePopFilter on the folder fragment, the same
    // call the filters row makes first.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FolderFragment.instance.updatePopFilter();
      }
    });
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Position 0 is always the filters row and position 1, when present, the save row, matching
    // the adapter arrays built in onCreateView.
    filtersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
          FolderFragment.instance.updatePopFilter();
          // Hides the "folder_lists" fragment rather than replacing it, and adds the filters
          // screen under the tag "folder_filters"; addToBackStack makes Back undo both steps, so
          // the folder lists reappear.
          FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
          transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists"));
          transaction.add(R.id.fragment_container, new FolderFiltersFragment(folderId), "folder_filters");
          transaction.addToBackStack(null);
          transaction.commit();
        } else if (position == 1) {
          // A null or empty saved id means the current highlight was never saved, so the user
          // names it and the request uses actionType "add"; otherwise the edit branch reuses the
          // stored id and name.
          if ((caldelia.getCurrentHighlight().getSavedHighlightId() == null) || (caldelia.getCurrentHighlight().getSavedHighlightId().isEmpty())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText editText = new EditText(getActivity());
            final Button positiveButton;
            LinearLayout linearLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            editText.setHint(R.string.name_this_highlight);
            // Applies a 20 dp margin on all four sides, converted to pixels, so the name field
            // does not touch the dialog edges.
            layoutParams.setMargins(utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20));
            editText.setLayoutParams(layoutParams);
            linearLayout.addView(editText);

            builder.setView(linearLayout);
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
              // The listener fields are filled only inside onClick and read at once to build
              // params; they keep no state between clicks.
              private String language;
              private String keyword;
              private String pubId;
              private String author;
              private String pubType;
              private String fromDate;
              private String toDate;
              private String savedHighlightId;
              private String actionType;
              private int showCounter;
              private String savedHighlightName;
              private String dateRangePeriod;
              private int articleCount;
              private Set<String> regionTypeSet;
              private Set<String> pubTypeSet;
              private Set<String> pubIdSet;
              private String regionType;
              private String mobileToken;

              @Override
              public void onClick(DialogInterface dialog, int which) {
                Highlight highlight = caldelia.getCurrentHighlight();
                language = caldelia.getLanguage();
                keyword = highlight.getKeyword();
                // pubId, pubType and regionType go out as empty strings; the actual selections
                // travel as the three sets, which the task turns into JSON arrays.
                pubId = "";
                author = highlight.getAuthor();
                pubType = "";
                fromDate = highlight.getFromDate();
                toDate = highlight.getToDate();
                savedHighlightId = highlight.getSavedHighlightId();
                actionType = "add";
                showCounter = 0;
                savedHighlightName = editText.getText().toString();
                dateRangePeriod = highlight.getDateRangePeriod();
                articleCount = 0;
                regionTypeSet = highlight.getRegionTypeSet();
                pubTypeSet = highlight.getPubTypeSet();
                pubIdSet = highlight.getPubIdSet();
                regionType = "";
                mobileToken = caldelia.getMobileToken();
                // The order here must match the index casts in
                // SetSavedHighlightTask.doInBackground: 0 is the URL, 11 and 14 are boxed ints, 15
                // to 17 are the sets and 19 is the token.
                Object[] params = {
                  caldelia.getSetSavedHighlightURL(),
                  language,
                  keyword,
                  folderId,
                  pubId,
                  author,
                  pubType,
                  fromDate,
                  toDate,
                  savedHighlightId,
                  actionType,
                  showCounter,
                  savedHighlightName,
                  dateRangePeriod,
                  articleCount,
                  regionTypeSet,
                  pubTypeSet,
                  pubIdSet,
                  regionType,
                  mobileToken
                };
                savedHighlightTask = new SetSavedHighlightTask();
                savedHighlightTask.execute(params);
              }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {}
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            // getButton is read after show, because the dialog creates its buttons only when it is
            // shown.
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The name field starts empty, so Save starts grey and disabled until the text watcher
            // below sees input.
            positiveButton.setTextColor(getActivity().getResources().getColor(R.color.grey));
            positiveButton.setEnabled(false);
            // Save is only allowed once a name has been entered
            editText.addTextChangedListener(new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {}
              @Override
              public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, so clearing the name back to empty disables Save again; any
                // single character, even a space, enables it.
                if (String.valueOf(charSequence).isEmpty()) {
                  positiveButton.setTextColor(getActivity().getResources().getColor(R.color.grey));
                  positiveButton.setEnabled(false);
                } else {
                  positiveButton.setTextColor(getActivity().getResources().getColor(R.color.black));
                  positiveButton.setEnabled(true);
                }
              }
              @Override
              public void afterTextChanged(Editable editable) {}
            });
          } else {
            // The edit branch shows no name field: the request reuses the highlight's stored name
            // and id with actionType "edit".
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.save_as_highlight));
            builder.setMessage(getString(R.string.edit_message));
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
              private String language;
              private String keyword;
              private String pubId;
              private String author;
              private String pubType;
              private String fromDate;
              private String toDate;
              private String savedHighlightId;
              private String actionType;
              private int showCounter;
              private String savedHighlightName;
              private String dateRangePeriod;
              private int articleCount;
              private Set<String> regionTypeSet;
              private Set<String> pubTypeSet;
              private Set<String> pubIdSet;
              private String regionType;
              private String mobileToken;

              @Override
              public void onClick(DialogInterface dialog, int which) {
                Highlight highlight = caldelia.getCurrentHighlight();
                language = caldelia.getLanguage();
                keyword = highlight.getKeyword();
                pubId = "";
                author = highlight.getAuthor();
                pubType = "";
                fromDate = highlight.getFromDate();
                toDate = highlight.getToDate();
                savedHighlightId = highlight.getSavedHighlightId();
                actionType = "edit";
                showCounter = 0;
                savedHighlightName = highlight.getSavedHighlightName();
                dateRangePeriod = highlight.getDateRangePeriod();
                articleCount = 0;
                regionTypeSet = highlight.getRegionTypeSet();
                pubTypeSet = highlight.getPubTypeSet();
                pubIdSet = highlight.getPubIdSet();
                regionType = "";
                mobileToken = caldelia.getMobileToken();
                Object[] params = {
                  caldelia.getSetSavedHighlightURL(),
                  language,
                  keyword,
                  folderId,
                  pubId,
                  author,
                  pubType,
                  fromDate,
                  toDate,
                  savedHighlightId,
                  actionType,
                  showCounter,
                  savedHighlightName,
                  dateRangePeriod,
                  articleCount,
                  regionTypeSet,
                  pubTypeSet,
                  pubIdSet,
                  regionType,
                  mobileToken
                };
                savedHighlightTask = new SetSavedHighlightTask();
                savedHighlightTask.execute(params);
              }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {}
            });
            builder.create().show();
          }
        }
      }
    });

    savedHighlightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Compared with Highlight.equals; tapping the entry that is already current starts no
        // requests and changes nothing.
        if (!caldelia.getCurrentHighlight().equals(caldelia.getCurrentHighlights().get(position))) {
          Highlight highlight = caldelia.getCurrentHighlights().get(position);
          // Starts the chain at the server-time step, which shows the progress dialog and later
          // fetches the new-arrival counts for this id.
          String[] params = {
            caldelia.getGetServerTimeURL(),
            caldelia.getMobileToken(),
            highlight.getSavedHighlightId()
          };
          getServerTimeTask = new GetServerTimeTask();
          getServerTimeTask.execute(params);
          // The tapped highlight becomes current at once; GetNewArrivalBySavedHighlightTask sets
          // it again after storing its counts.
          caldelia.setCurrentHighlight(highlight);
          // Folder type picks the slot for a new Highlight built from the selection:
          // "mclip-datemode" uses setMClipDateModeHighlight, "mclip" uses setMClipHighlight, and
          // null or any other type uses setHighlight.
          if ((caldelia.getFolderType() != null) && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip"))) {
            if (caldelia.getFolderType().equals("mclip-datemode")) {
              caldelia.setMClipDateModeHighlight(new Highlight(highlight));
            } else if (caldelia.getFolderType().equals("mclip")) {
              caldelia.setMClipHighlight(new Highlight(highlight));
            }
          } else {
            caldelia.setHighlight(new Highlight(highlight));
          }
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // The dialog would otherwise stay on screen after the fragment is gone, since only the tasks
    // dismiss it.
    if ((pd != null) && pd.isShowing()) {
      pd.dismiss();
    }
    // After cancel, AsyncTask skips onPostExecute, so no task goes on to touch this fragment's
    // views, adapter or activity once it is destroyed.
    savedHighlightTask.cancel(true);
    getNewArrivalBySavedHighlightTask.cancel(true);
    getServerTimeTask.cancel(true);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Stores the whole Caldelia object, which onCreate hands back to setCaldelia, together with
    // folderId.
    savedInstanceState.putSerializable("caldelia", caldelia);
    savedInstanceState.putString("folderId", folderId);
  }

  @SuppressLint("ClickableViewAccessibility")
  @SuppressWarnings("deprecation")
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // ACTION_DOWN dims the touched view to 0.2 alpha; ACTION_UP or ACTION_CANCEL restores full
    // opacity.
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        view.setAlpha(0.2f);
        break;
      }
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP: {
        view.setAlpha(1f);
        break;
      }
    }
    // Returning false leaves the event unconsumed, so the view's own click handling still runs
    // after the alpha change.
    return false;
  }

  /**
   * First step of the save chain: posts the highlight as JSON, rebuilds a Highlight from the
   * response, stores it in both shared lists and then starts GetServerTimeTask for its id.
   */
  class SetSavedHighlightTask extends AsyncTask<Object, Integer, String> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected String doInBackground(Object... params) {
      // The casts follow the params order built by the save listeners; a mismatch throws
      // ClassCastException, which is not caught here.
      String url = (String) params[0];
      String language = (String) params[1];
      String keyword = (String) params[2];
      String folderId = (String) params[3];
      String pubId = (String) params[4];
      String author = (String) params[5];
      String pubType = (String) params[6];
      String fromDate = (String) params[7];
      String toDate = (String) params[8];
      String savedHighlightId = (String) params[9];
      String actionType = (String) params[10];
      int showCounter = (int) params[11];
      String savedHighlightName = (String) params[12];
      String dateRangePeriods = (String) params[13];
      int articleCount = (int) params[14];
      Set<String> regionTypeSet = (Set<String>) params[15];
      Set<String> pubTypeSet = (Set<String>) params[16];
      Set<String> pubIdSet = (Set<String>) params[17];
      String regionType = (String) params[18];
      String mobileToken = (String) params[19];
      JSONArray regionTypes = new JSONArray(regionTypeSet);
      JSONArray pubTypes = new JSONArray(pubTypeSet);
      JSONArray pubIds = new JSONArray(pubIdSet);
      JSONObject requestParams = new JSONObject();
      StringBuilder jsonData = new StringBuilder();

      // A JSONException from put is only printed; the request is still sent with the keys added
      // before the failure.
      try {
        requestParams.put("language", language);
        requestParams.put("keyword", keyword);
        requestParams.put("folderId", folderId);
        requestParams.put("pubId", pubId);
        requestParams.put("author", author);
        requestParams.put("pubType", pubType);
        requestParams.put("fromDate", fromDate);
        requestParams.put("toDate", toDate);
        requestParams.put("savedHighlightId", savedHighlightId);
        requestParams.put("actionType", actionType);
        requestParams.put("showCounter", showCounter);
        requestParams.put("savedHighlightName", savedHighlightName);
        requestParams.put("dateRangePeriods", dateRangePeriods);
        requestParams.put("articleCount", articleCount);
        requestParams.put("regionTypes", regionTypes);
        requestParams.put("pubTypes", pubTypes);
        requestParams.put("pubIds", pubIds);
        requestParams.put("regionType", regionType);
        requestParams.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Any network or stream exception is printed and swallowed, leaving jsonData empty or partly
      // filled.
      try {
        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader("Content-type", "application/json");
        httpPost.setEntity(new StringEntity(requestParams.toString(), "UTF-8"));

        HttpResponse response = new DefaultHttpClient().execute(httpPost);

        // Only an HTTP 200 body is read; any other status returns an empty string.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
          String line;

          try {
            while ((line = reader.readLine()) != null) {
              jsonData.append(line);
            }
          } finally {
            reader.close();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // An empty result makes new JSONObject("") in onPostExecute throw JSONException, which is
      // caught and printed, so the chain stops with nothing changed.
      return jsonData.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      try {
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        // Only the "50000" code continues the chain; any other code goes to
        // utilities.handleReturnCode with the activity.
        if (returnCode.equals("50000")) {
          JSONObject savedHighlightObject = jsonObject.getJSONObject("savedHighlight");
          Highlight highlight = new Highlight();

          // isNull is true for both a missing key and a JSON null, so each field is set only when
          // the response carries a real value, and the Highlight defaults stay otherwise.
          if (!savedHighlightObject.isNull("language")) {
            highlight.setLanguage(savedHighlightObject.getString("language"));
          }
          if (!savedHighlightObject.isNull("keyword")) {
            highlight.setKeyword(savedHighlightObject.getString("keyword"));
          }
          if (!savedHighlightObject.isNull("folderId")) {
            highlight.setFolderId(savedHighlightObject.getString("folderId"));
          }
          if (!savedHighlightObject.isNull("author")) {
            highlight.setAuthor(savedHighlightObject.getString("author"));
          }
          if (!savedHighlightObject.isNull("fromDate")) {
            highlight.setFromDate(savedHighlightObject.getString("fromDate"));
          }
          if (!savedHighlightObject.isNull("toDate")) {
            highlight.setToDate(savedHighlightObject.getString("toDate"));
          }
          if (!savedHighlightObject.isNull("savedHighlightId")) {
            highlight.setSavedHighlightId(savedHighlightObject.getString("savedHighlightId"));
          }
          if (!savedHighlightObject.isNull("showCounter")) {
            highlight.setShowCounter(savedHighlightObject.getInt("showCounter"));
          }
          if (!savedHighlightObject.isNull("savedHighlightName")) {
            highlight.setSavedHighlightName(savedHighlightObject.getString("savedHighlightName"));
          }
          // The response key "dateRangePeriods", the same plural key used in the request, fills
          // the singular dateRangePeriod field.
          if (!savedHighlightObject.isNull("dateRangePeriods")) {
            highlight.setDateRangePeriod(savedHighlightObject.getString("dateRangePeriods"));
          }
          if (!savedHighlightObject.isNull("articleCount")) {
            highlight.setArticleCount((savedHighlightObject.getInt("articleCount")));
          }
          if (!savedHighlightObject.isNull("regionTypes")) {
            JSONArray regionTypes = savedHighlightObject.getJSONArray("regionTypes");
            // A TreeSet sorts and drops duplicates, so a response array ["b","a","a"] becomes the
            // set {a, b}.
            Set<String> regionTypeSet = new TreeSet<>();
            for (int i = 0; i < regionTypes.length(); i++) {
              regionTypeSet.add(regionTypes.getString(i));
            }
            highlight.setRegionTypeSet(regionTypeSet);
          }
          if (!savedHighlightObject.isNull("pubTypes")) {
            JSONArray pubTypes = savedHighlightObject.getJSONArray("pubTypes");
            Set<String> pubTypeSet = new TreeSet<>();
            for (int i = 0; i < pubTypes.length(); i++) {
              pubTypeSet.add(pubTypes.getString(i));
            }
            highlight.setPubTypeSet(pubTypeSet);
          }
          if (!savedHighlightObject.isNull("pubIds")) {
            JSONArray pubIds = savedHighlightObject.getJSONArray("pubIds");
            Set<String> pubIdSet = new TreeSet<>();
            for (int i = 0; i < pubIds.length(); i++) {
              pubIdSet.add(pubIds.getString(i));
            }
            highlight.setPubIdSet(pubIdSet);
          }
          // Matching goes through Highlight.equals; an equal entry is removed from both lists
          // first, so an edit replaces the entry instead of adding a second one, and the new entry
          // goes to the end.
          if (caldelia.getHighlights().contains(highlight)) {
            caldelia.getHighlights().remove(highlight);
            caldelia.getCurrentHighlights().remove(highlight);
          }
          caldelia.getHighlights().add(highlight);
          caldelia.getCurrentHighlights().add(highlight);
          // Needed because getCurrentHighlights, the adapter's list, was changed in place just
          // above.
          adapter.notifyDataSetChanged();

          // The chain continues with the id returned by the server, which for an add is the newly
          // assigned one.
          String[] getServerTimeParams = {
            caldelia.getGetServerTimeURL(),
            caldelia.getMobileToken(),
            highlight.getSavedHighlightId()

          };
          getServerTimeTask = new GetServerTimeTask();
          getServerTimeTask.execute(getServerTimeParams);
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Middle step of the chain: gets the server time, stores it under the highlight's id, then
   * passes it on as lastViewedTime to GetNewArrivalBySavedHighlightTask.
   */
  class GetServerTimeTask extends AsyncTask<String, Integer, String> {
    /**
     * Kept as a field because onPostExecute needs the id, and the id is not part of the request
     * body.
     */
    private String savedHighlightId;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The dialog shown here is dismissed by GetNewArrivalBySavedHighlightTask, or by this task if it stops early.
      pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
      pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
      pd.setCanceledOnTouchOutside(false);
      pd.show();
    }

    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      String mobileToken = params[1];
      savedHighlightId = params[2];
      JSONObject requestParams = new JSONObject();
      StringBuilder jsonData = new StringBuilder();

      try {
        // The body holds only the mobile token; the highlight id is not sent in this request.
        requestParams.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      try {
        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader("Content-type", "application/json");
        httpPost.setEntity(new StringEntity(requestParams.toString(), "UTF-8"));

        HttpResponse response = new DefaultHttpClient().execute(httpPost);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
          String line;

          try {
            while ((line = reader.readLine()) != null) {
              jsonData.append(line);
            }
          } finally {
            reader.close();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return jsonData.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      try {
        // An empty result from a failed request throws JSONException here, and the catch dismisses
        // the dialog because the chain ends.
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        if (returnCode.equals("50000")) {
          String serverTime = jsonObject.getString("serverTime");
          // The search key is a Highlight built from only the id, so the match depends on
          // Highlight.equals treating highlights with the same id as equal.
          Highlight highlight = caldelia.getHighlights().get(caldelia.getHighlights().indexOf(new Highlight(savedHighlightId)));
          highlight.setServerTime(serverTime);
          SharedPreferences sharedPreferences = getActivity().getSharedPreferences(caldelia.getXML(), Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = sharedPreferences.edit();
          // The server time is stored under the saved highlight id as the key, in the preference
          // file named by caldelia.getXML(). It is then sent as lastViewedTime to the new-arrival
          // request.
          editor.putString(savedHighlightId, serverTime);
          // commit writes to disk synchronously on the main thread before the next request starts.
          editor.commit();
          // The order url, id, server time and token must match the indexes read in
          // GetNewArrivalBySavedHighlightTask.doInBackground.
          String[] getNewArrivalBySavedHighlightParams = {
            caldelia.getGetNewArrivalBySavedHighlightURL(),
            highlight.getSavedHighlightId(),
            highlight.getServerTime(),
            caldelia.getMobileToken()
          };
          getNewArrivalBySavedHighlightTask = new GetNewArrivalBySavedHighlightTask();
          getNewArrivalBySavedHighlightTask.execute(getNewArrivalBySavedHighlightParams);
        } else {
          System.out.println(returnCode);
          // The new-arrival task will not run on this path, so the dialog is dismissed here before
          // the return code is handled.
          pd.dismiss();
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        pd.dismiss();
      }
    }
  }

  /**
   * Last step of the chain: gets total and new article counts for the highlight, makes it current,
   * updates the folder type's highlight slot and refreshes the visible folder tab.
   */
  class GetNewArrivalBySavedHighlightTask extends AsyncTask<String, Integer, String> {
    private String savedHighlightId;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      savedHighlightId = params[1];
      String lastViewedTime = params[2];
      String mobileToken = params[3];
      JSONObject requestParams = new JSONObject();
      StringBuilder jsonData = new StringBuilder();

      try {
        // lastViewedTime is the server time that GetServerTimeTask has just stored for this id.
        requestParams.put("savedHighlightId", savedHighlightId);
        requestParams.put("lastViewedTime", lastViewedTime);
        requestParams.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      try {
        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader("Content-type", "application/json");
        httpPost.setEntity(new StringEntity(requestParams.toString(), "UTF-8"));

        HttpResponse response = new DefaultHttpClient().execute(httpPost);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
          String line;

          try {
            while ((line = reader.readLine()) != null) {
              jsonData.append(line);
            }
          } finally {
            reader.close();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return jsonData.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      try {
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");
        if (returnCode.equals("50000")) {
          // getInt throws JSONException when a count key is missing; the catch skips every update
          // below, but the dialog is still dismissed after it.
          int articleCount = jsonObject.getInt("noOfArticle");
          int newArticleCount = jsonObject.getInt("noOfNewArticle");
          // Same id lookup as in GetServerTimeTask: the highlight must still be in
          // caldelia.getHighlights(), or get(-1) throws an IndexOutOfBoundsException that is not
          // caught here.
          Highlight highlight = caldelia.getHighlights().get(caldelia.getHighlights().indexOf(new Highlight(savedHighlightId)));
          highlight.setArticleCount(articleCount);
          highlight.setNewArticleCount(newArticleCount);
          // Makes the counted entry current and copies it into the slot chosen by folder type,
          // with the same rules as a tap in the saved highlight list.
          caldelia.setCurrentHighlight(highlight);
          adapter.notifyDataSetChanged();
          if ((caldelia.getFolderType() != null) && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip"))) {
            if (caldelia.getFolderType().equals("mclip-datemode")) {
              caldelia.setMClipDateModeHighlight(new Highlight(highlight));
            } else if (caldelia.getFolderType().equals("mclip")) {
              caldelia.setMClipHighlight(new Highlight(highlight));
            }
          } else {
            caldelia.setHighlight(new Highlight(highlight));
          }
          // setIsChanged(true) flags the folder fragment that the current highlight has changed.
          if (FolderFragment.instance != null) {
            FolderFragment.instance.setIsChanged(true);
          }
          FolderFragment.instance.updatePopFilter();
          // The visible tab's FolderListsFragment is looked up by the tab host's current tag; null
          // means it has not been created, and then nothing is refreshed.
          tabHost = FolderFragment.instance.getTabHost();
          fragment = (FolderListsFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
          if (fragment != null) {
            fragment.refresh();
          }
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // The progress dialog is dismissed only here, at the end of the last task in the chain (set
      // highlight, then server time, then new arrivals). If server time handling stops early on a
      // non-"50000" code or a JSONException, GetServerTimeTask dismisses it itself.
      pd.dismiss();
    }
  }
}
