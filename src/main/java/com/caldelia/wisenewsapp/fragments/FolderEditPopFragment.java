/*
 * Shows an editing toolbar over a folder's document list while documents are picked, and runs the
 * chosen bulk action on the picked ids. updateActionButtons enables each action from the list's
 * edit features and the size of docIds, then wires popups that set the selection, label documents,
 * open the move or copy screens, or delete. Selection, labelling and deletion run through three
 * AsyncTasks. Each posts JSON to a URL taken from the Caldelia application object and, on the main
 * thread, updates the shared documentList, docIds and list adapter. docIds is the caller's list
 * and is changed in place. onDestroy undoes the selection and restores the host views that were
 * hidden or disabled while editing.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.ListAdapter;
import com.caldelia.wisenewsapp.widgets.SelectAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;
import com.caldelia.wisenewsapp.widgets.XListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the touch listener for its own action labels, so every enabled label gets the same
 * press feedback from onTouch.
 */
public class FolderEditPopFragment extends Fragment implements OnTouchListener {

    private RelativeLayout bar;
    private ImageView back;
    /**
     * Action labels; updateActionButtons stores each one's enabled state as a Boolean tag and
     * reads the tag back before attaching listeners.
     */
    private TextView title, select, label, move, copy, delete;

    /**
     * Created in onCreate, so onDestroy can cancel all three even if none ran; each action makes a
     * fresh instance before execute because an AsyncTask runs only once.
     */
    private UpdateAttributesTask updateAttributesTask;
    private AddDocumentsTask addDocumentsTask;
    private FilterDocumentsTask filterDocumentsTask;
    /**
     * Progress dialog shared by AddDocumentsTask and FilterDocumentsTask; each of their
     * onPreExecute calls replaces it with a new one.
     */
    private ProgressDialog pd;
    private Caldelia caldelia;
    private Utilities utilities;

    /**
     * Zero-based position in the select options of the last select choice; passed to SelectAdapter
     * when the select popup is built.
     */
    private int index = 0;

    /**
     * Points to the most recently created instance, set in onCreate.
     */
    public static FolderEditPopFragment instance;

    /**
     * fakeEdit, unSort, fragment, adapter and listView come only from the second constructor and
     * stay null after the no-argument one, so several uses below check for null first.
     */
    private LinearLayout fakeEdit;
    private LinearLayout unSort;
    private FolderListsFragment fragment;
    private FolderListViewAdapter adapter;
    private XListView listView;

    private DocumentList documentList;
    /**
     * Same list object the caller passed in, so clearing or filling it here is seen by the caller
     * too.
     */
    List<String> docIds;
    private String mediaType;

    /**
     * Written by the label popup and read back in UpdateAttributesTask.onPostExecute to apply the
     * label locally, so they must hold the values that were sent.
     */
    String contentType, contentValue;
    /**
     * Holds the current folder id as its only element; the all-folders delete swaps that element
     * for "all".
     */
    List<String> srcFolderIds;
    /**
     * Scratch flag reused for each label's enabled state in updateActionButtons.
     */
    private Boolean is;
    /**
     * Read in onCreate and read again before each filter request.
     */
    String mobileToken;

    /**
     * Used when the framework recreates the fragment; the fields are then filled from the saved
     * state in onCreate.
     */
    public FolderEditPopFragment() {

    }

    /**
     * Takes the host views and shared list objects by reference, so later changes here act on the
     * caller's own objects.
     */
    public FolderEditPopFragment(LinearLayout fakeEdit, LinearLayout unSort, FolderListsFragment fragment, FolderListViewAdapter adapter, XListView listView, DocumentList documentList, List<String> docIds, String mediaType) {
        this.fakeEdit = fakeEdit;
        this.unSort = unSort;
        this.fragment = fragment;
        this.adapter = adapter;
        this.listView = listView;
        this.documentList = documentList;
        this.docIds = docIds;
        this.mediaType = mediaType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object provides the URLs, the token, the option lists and the current
        // highlight.
        caldelia = (Caldelia)getActivity().getApplication();
        utilities = new Utilities(getActivity());

        // On recreation, restores the values written by onSaveInstanceState; the ids come back as
        // an array and are copied into a new ArrayList, so docIds is then no longer the caller's
        // list.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia)savedInstanceState.getSerializable("caldelia"));
            documentList = (DocumentList)savedInstanceState.getSerializable("documentList");
            String[] arrayDocIds = savedInstanceState.getStringArray("docIds");
            mediaType = savedInstanceState.getString("mediaType");
            docIds = new ArrayList<String>();
            for (String docId : arrayDocIds)
                docIds.add(docId);
        }

        // Publishes this instance before anything else runs.
        instance = this;

        updateAttributesTask = new UpdateAttributesTask();
        addDocumentsTask = new AddDocumentsTask();
        filterDocumentsTask = new FilterDocumentsTask();

        contentType = "";
        srcFolderIds = new ArrayList<String>();
        // Needs documentList, so it must come after the restore above; on a fresh start the
        // constructor has already set it.
        srcFolderIds.add(documentList.getFolderId());
        contentValue = "";

        mobileToken = caldelia.getMobileToken();

        // Turns off pull-to-refresh while editing so the list doesn't reload under the selection;
        // onDestroy turns it back on.
        if (listView != null)
            listView.setPullRefreshEnable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folder_edit_pop, container, false);

        bar = (RelativeLayout)view.findViewById(R.id.bar);
        back = (ImageView)view.findViewById(R.id.back);
        title = (TextView)view.findViewById(R.id.title);
        select = (TextView)view.findViewById(R.id.select);
        label = (TextView)view.findViewById(R.id.label);
        move = (TextView)view.findViewById(R.id.move);
        copy = (TextView)view.findViewById(R.id.copy);
        delete = (TextView)view.findViewById(R.id.delete);

        // Must run after the label views are found, since it sets their colours, tags and
        // listeners.
        updateActionButtons();

        // Consumes every touch on the bar so touches don't fall through to the list underneath.
        bar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        // Hides the back-to-dashboard control while editing; onDestroy shows it again when a
        // dashboard fragment is present.
        if (FolderFragment.instance != null)
            FolderFragment.instance.getBackToDashBoard().setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onTouch returns false, so the click listener still fires and pops the back stack, which
        // removes this fragment and runs the onDestroy cleanup.
        back.setOnTouchListener(this);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any dialog still showing so it does not outlive the fragment.
        if (pd != null)
            if (pd.isShowing())
                pd.dismiss();
        // The update task keeps its own dialog, so it is checked and dismissed separately; it
        // stays null until that task's onPreExecute has run.
        if (updateAttributesTask.pd != null && updateAttributesTask.pd.isShowing())
            updateAttributesTask.pd.dismiss();

        // cancel(true) interrupts background work, and a cancelled AsyncTask skips onPostExecute,
        // so no result is applied after the fragment is gone.
        updateAttributesTask.cancel(true);
        addDocumentsTask.cancel(true);
        filterDocumentsTask.cancel(true);

        // Hands selection reset to Utilities for the adapter and the host fragment, then empties
        // docIds in place.
        utilities.resetAllSelected();
        if (adapter != null)
            utilities.resetSelected(adapter, documentList.getDocuments());
        utilities.updateDocumentSelected(fragment, documentList);
        docIds.clear();

        if (fakeEdit != null)
            fakeEdit.setVisibility(View.GONE);

        // The unSort tag must be a Boolean; unSort is shown again only when that tag is true.
        if (unSort != null)
            if ((Boolean)unSort.getTag())
                unSort.setVisibility(View.VISIBLE);

        // Checked by the "dashboard" tag; inside, FolderFragment.instance is used without a null
        // check.
        if (getActivity().getSupportFragmentManager().findFragmentByTag("dashboard") != null) {
            FolderFragment.instance.getBackToDashBoard().setVisibility(View.VISIBLE);
            FolderFragment.instance.updateBackToDashboard();
        }

        // Matches the disable in onCreate.
        if (listView != null)
            listView.setPullRefreshEnable(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // Keys and types here must match the reads in onCreate; docIds is stored as a String
        // array.
        outstate.putSerializable("caldelia", caldelia);
        outstate.putSerializable("documentList", documentList);
        outstate.putStringArray("docIds", docIds.toArray(new String[0]));
        outstate.putString("mediaType", mediaType);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Dims the pressed view to 0.2 alpha on down and restores full alpha on up or cancel;
        // returning false leaves the event unconsumed, so click listeners still run.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha((float)0.2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha((float)1);
                break;
        }

        return false;
    }

    public void updateTitle() {
        // For example, three ids format x_selected with 3; an empty list shows select_to_edit
        // instead.
        if (docIds.size() > 0) {
            title.setText(String.format(getString(R.string.x_selected), docIds.size()));
        } else {
            title.setText(R.string.select_to_edit);
        }
    }

    public void updateActionButtons() {
        is = documentList.getEditFeatureLists().contains("select");
        select.setTag(is);
        select.setTextColor(is ? getResources().getColor(R.color.light_blue) : getResources().getColor(R.color.light_grey));

        is = documentList.getEditFeatureLists().contains("label") && docIds.size() > 0;
        label.setTag(is);
        label.setTextColor(is ? getResources().getColor(R.color.light_blue) : getResources().getColor(R.color.light_grey));

        is = documentList.getEditFeatureLists().contains("move") && docIds.size() > 0;
        move.setTag(is);
        move.setTextColor(is ? getResources().getColor(R.color.light_blue) : getResources().getColor(R.color.light_grey));

        is = documentList.getEditFeatureLists().contains("copy") && docIds.size() > 0;
        copy.setTag(is);
        copy.setTextColor(is ? getResources().getColor(R.color.light_blue) : getResources().getColor(R.color.light_grey));

        is = documentList.getEditFeatureLists().contains("delete") && docIds.size() > 0;
        delete.setTag(is);
        delete.setTextColor(is ? getResources().getColor(R.color.light_blue) : getResources().getColor(R.color.light_grey));

        // Listeners are cleared first because this runs again after each selection change, and a
        // label that is now disabled must lose the handlers from the last call.
        select.setOnTouchListener(null);
        select.setOnClickListener(null);
        label.setOnTouchListener(null);
        label.setOnClickListener(null);
        move.setOnTouchListener(null);
        move.setOnClickListener(null);
        copy.setOnTouchListener(null);
        copy.setOnClickListener(null);
        delete.setOnTouchListener(null);
        delete.setOnClickListener(null);

        if ((Boolean)select.getTag()) {
            select.setOnTouchListener(this);
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final List<String> options = new ArrayList<String>();
                    // Display text comes from each option map under the key from
                    // utilities.getValue(); the option code is read later under "value".
                    for (int i=0; i<caldelia.getSelectOptions().size(); i++)
                        options.add(caldelia.getSelectOptions().get(i).get(utilities.getValue()));

                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    View fakeView = layoutInflater.inflate(R.layout.listview, null, false);
                    // -1 is MATCH_PARENT for both sizes, so the focusable popup covers the screen.
                    final PopupWindow pw = new PopupWindow(fakeView, -1, -1, true);

                    ListView lv = (ListView)fakeView.findViewById(R.id.listview);
                    Button cancelButton = (Button)fakeView.findViewById(R.id.cancel);

                    // Gives the popup a tinted backdrop behind the list.
                    pw.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_grey)));

                    View fakeViewDetail = layoutInflater.inflate(R.layout.folder_detail, null);
                    // Anchored to a freshly inflated view that is not attached to the window.
                    pw.showAsDropDown(fakeViewDetail);

                    TextView header = (TextView)layoutInflater.inflate(R.layout.listview_header, null, false);
                    header.setText(getString(R.string.select));
                    // The header takes list position 0, so option positions start at 1.
                    lv.addHeaderView(header);

                    SelectAdapter selectAdapter = new SelectAdapter(getActivity(), options, index);
                    lv.setAdapter(selectAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Converts the list position to an option index; tapping the first
                            // option gives i=1 and index 0.
                            index = i - 1;
                            if (i > 0) {
                                String option = caldelia.getSelectOptions().get(index).get("value");

                                // In the favourites folder the selection is made locally from the
                                // loaded documents; any other folder asks the server through
                                // FilterDocumentsTask.
                                if (documentList.getFolderId().equals("myfavourite-folder")) {
                                    // docIds is rebuilt from nothing; each branch below marks
                                    // matching documents selected, adds their ids and deselects
                                    // the rest.
                                    docIds.clear();

                                    if (option.equals("none")) {
                                        docIds.clear();

                                        for (Document document : documentList.getDocuments())
                                            document.setIsSelected(false);
                                    } else if (option.equals("myfavourite")) {
                                        for (Document document : documentList.getDocuments())
                                            if (document.getIsFavourite()) {
                                                document.setIsSelected(true);

                                                docIds.add(document.getDocId());
                                            } else {
                                                document.setIsSelected(false);
                                            }
                                    } else if (option.equals("icon-MUSTREAD")) {
                                        for (Document document : documentList.getDocuments())
                                            if (document.getMustRead().equals("1")) {
                                                document.setIsSelected(true);

                                                docIds.add(document.getDocId());
                                            } else {
                                                document.setIsSelected(false);
                                            }
                                    } else if (option.equals("10")) {
                                        for (Document document : documentList.getDocuments())
                                            if (document.getTone().equals("10")) {
                                                document.setIsSelected(true);

                                                docIds.add(document.getDocId());
                                            } else {
                                                document.setIsSelected(false);
                                            }
                                    } else if (option.equals("20")) {
                                        for (Document document : documentList.getDocuments())
                                            if (document.getTone().equals("20")) {
                                                document.setIsSelected(true);

                                                docIds.add(document.getDocId());
                                            } else {
                                                document.setIsSelected(false);
                                            }
                                    } else if (option.equals("30")) {
                                        for (Document document : documentList.getDocuments())
                                            if (document.getTone().equals("30")) {
                                                document.setIsSelected(true);

                                                docIds.add(document.getDocId());
                                            } else {
                                                document.setIsSelected(false);
                                            }
                                    }

                                    // Title, action buttons and list rows all depend on the new
                                    // selection, so all three are refreshed.
                                    updateTitle();
                                    updateActionButtons();

                                    adapter.notifyDataSetChanged();
                                } else {
                                    // The filter request carries the current highlight criteria,
                                    // so the server filters within the same view the list shows.
                                    Highlight highlight = caldelia.getCurrentHighlight();

                                    String folderId = documentList.getFolderId();
                                    String author = highlight.getAuthor();
                                    String datePeriod = highlight.getDateRangePeriod();
                                    String fromDate = highlight.getFromDate();
                                    String toDate = highlight.getToDate();
                                    String namedHighlightId = highlight.getSavedHighlightId();
                                    Set<String> regionTypes = highlight.getRegionTypeSet();
                                    Set<String> pubTypes = highlight.getPubTypeSet();
                                    Set<String> pubIds = highlight.getPubIdSet();
                                    String keyword = highlight.getKeyword();
                                    mobileToken = caldelia.getMobileToken();

                                    // Maps the option to a filter: "myfavourite" sends type
                                    // myFavourite, "icon-MUSTREAD" sends mustRead, any other
                                    // option sends type tone with the option as its value, for
                                    // example "20" gives tone and "20".
                                    String type = "";
                                    String value = "";
                                    if (option.equals("myfavourite")) {
                                        type = "myFavourite";
                                    } else if (option.equals("icon-MUSTREAD")) {
                                        type = "mustRead";
                                    } else {
                                        type = "tone";
                                        value = option;
                                    }
                                    // Order must match the index casts in
                                    // FilterDocumentsTask.doInBackground, from 0 to 14.
                                    Object[] params = {caldelia.getFilterDocumentsURL(), type, value, mediaType, folderId, author, datePeriod, fromDate, toDate, namedHighlightId, regionTypes, pubTypes, pubIds, keyword, mobileToken};

                                    // "none" needs no request; every document is deselected
                                    // locally.
                                    if (option.equals("none")) {
                                        docIds.clear();

                                        for (Document document : documentList.getDocuments())
                                            document.setIsSelected(false);

                                        updateTitle();
                                        updateActionButtons();

                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // A fresh task each time, since an AsyncTask can be
                                        // executed only once.
                                        filterDocumentsTask = new FilterDocumentsTask();
                                        filterDocumentsTask.execute(params);
                                    }
                                }

                                // Reached for any option but not for the header, so tapping the
                                // header leaves the popup open.
                                pw.dismiss();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pw.dismiss();
                        }
                    });
                }
            });
        }

        if ((Boolean)label.getTag()) {
            label.setOnTouchListener(this);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<String> options = new ArrayList<String>();
                    // Order fixes the positions the click handler relies on: 1 must_read, 2
                    // positive, 3 neutral, 4 negative, 5 remove_all_labels.
                    options.add(getString(R.string.must_read));
                    options.add(getString(R.string.positive));
                    options.add(getString(R.string.neutral));
                    options.add(getString(R.string.negative));
                    options.add(getString(R.string.remove_all_labels));

                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    View fakeView = layoutInflater.inflate(R.layout.listview, null, false);
                    final PopupWindow pw = new PopupWindow(fakeView, -1, -1, true);

                    ListView lv = (ListView)fakeView.findViewById(R.id.listview);
                    Button cancelButton = (Button)fakeView.findViewById(R.id.cancel);

                    pw.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_grey)));

                    View fakeViewDetail = layoutInflater.inflate(R.layout.folder_detail, null);
                    pw.showAsDropDown(fakeViewDetail);

                    TextView header = (TextView)layoutInflater.inflate(R.layout.listview_header, null, false);
                    header.setText(getString(R.string.label_as));
                    lv.addHeaderView(header);

                    ListAdapter listAdapter = new ListAdapter(getActivity(), options);
                    lv.setAdapter(listAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        private Object[] params;

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Position 2 sends tone "10", 3 sends "20" and 4 sends "30"; position
                            // 5 sends removeLabels with "1".
                            switch (i) {
                                case 1:
                                    contentType = "mustRead";

                                    contentValue = "1";
                                    break;
                                case 2:
                                    contentType = "tone";

                                    contentValue = "10";
                                    break;
                                case 3:
                                    contentType = "tone";

                                    contentValue = "20";
                                    break;
                                case 4:
                                    contentType = "tone";

                                    contentValue = "30";
                                    break;
                                case 5:
                                    contentType = "removeLabels";

                                    contentValue = "1";
                                    break;
                            }

                            // Position 0 is the header, so only an option tap starts a request.
                            if (i != 0) {
                                utilities.updateSelected(docIds, documentList);

                                // Order must match the index casts in
                                // UpdateAttributesTask.doInBackground; docIds is passed as the
                                // same list object, not a copy.
                                params = new Object[5];
                                params[0] = caldelia.getUpdateAttributesURL();
                                params[1] = contentType;
                                params[2] = docIds;
                                params[3] = contentValue;
                                params[4] = mobileToken;

                                updateAttributesTask = new UpdateAttributesTask();
                                updateAttributesTask.execute(params);

                                pw.dismiss();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pw.dismiss();
                        }
                    });
                }
            });
        }

        if ((Boolean)move.getTag()) {
            move.setOnTouchListener(this);
            move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Queues removal of this edit fragment before the move screen is added; the
                    // transactions then run in that order.
                    getActivity().getSupportFragmentManager().popBackStack();

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Passes a copy of docIds because this fragment's onDestroy clears docIds,
                    // which would otherwise empty the move screen's list.
                    Fragment fragment = new MoveDocumentsFragment(adapter, documentList, new ArrayList<>(docIds), srcFolderIds , null, null, null, null);
                    fragmentTransaction.add(R.id.fragment_container, fragment, "move_document");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    utilities.updateSelected(docIds, documentList);
                }
            });
        }

        if ((Boolean)copy.getTag()) {
            copy.setOnTouchListener(this);
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().getSupportFragmentManager().popBackStack();

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Passes a copy for the same reason as the move action, since onDestroy clears
                    // docIds.
                    Fragment fragment = new CopyDocumentsFragment(documentList, new ArrayList<>(docIds), srcFolderIds);
                    fragmentTransaction.add(R.id.fragment_container, fragment, "copy_document");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    utilities.updateSelected(docIds, documentList);
                }
            });
        }

        if ((Boolean)delete.getTag()) {
            delete.setOnTouchListener(this);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<String> options = new ArrayList<String>();
                    // Labels come from the delete option maps under the utilities.getValue() key;
                    // position 1 means the current folder and any other position means all
                    // folders, as the confirm message shows.
                    List<Map<String, String>> optionsData = caldelia.getDeleteOptions();
                    for (int i=0; i<optionsData.size(); i++)
                        options.add(optionsData.get(i).get(utilities.getValue()));

                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    View fakeView = layoutInflater.inflate(R.layout.listview, null, false);
                    final PopupWindow pw = new PopupWindow(fakeView, -1, -1, true);

                    ListView lv = (ListView)fakeView.findViewById(R.id.listview);
                    Button cancelButton = (Button)fakeView.findViewById(R.id.cancel);

                    pw.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_grey)));

                    View fakeViewDetail = layoutInflater.inflate(R.layout.folder_detail, null);
                    pw.showAsDropDown(fakeViewDetail);

                    TextView header = (TextView)layoutInflater.inflate(R.layout.listview_header, null, false);
                    header.setText(getString(R.string.delete_article));
                    lv.addHeaderView(header);

                    ListAdapter listAdapter = new ListAdapter(getActivity(), options);
                    lv.setAdapter(listAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                            if (i > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(String.format(getString(R.string.delete_article_from), (i==1) ? getString(R.string.current_folder) : getString(R.string.all_folders)));
                                builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int j) {
                                        // Sent as an empty list, since a delete has no target
                                        // folder.
                                        List<String> targetFolderIds = new ArrayList<>();

                                        switch (i) {
                                            case 1:
                                                break;
                                            case 2:
                                                // For all folders, the current folder id is replaced
                                                // with "all", so the request names "all" as its only
                                                // source.
                                                srcFolderIds.remove(0);
                                                srcFolderIds.add("all");
                                                break;
                                        }

                                        // Order must match the index casts in
                                        // AddDocumentsTask.doInBackground, with "delete" as the
                                        // action type.
                                        Object[] params = {caldelia.getAddDocumentsURL(), docIds, srcFolderIds, "delete", targetFolderIds, mobileToken};

                                        addDocumentsTask = new AddDocumentsTask();
                                        addDocumentsTask.execute(params);

                                        // Only confirming closes the popup; the negative button
                                        // closes just the dialog and leaves the popup showing.
                                        pw.dismiss();
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int j) {
                                        dialogInterface.dismiss();
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pw.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Posts a label change for the selected ids and, on the expected return code, writes the same
     * change into the loaded documents and closes the editor.
     */
    class UpdateAttributesTask extends AsyncTask<Object, Integer, String> {
        /**
         * Its own dialog, apart from the fragment's pd. onDestroy dismisses this one separately.
         */
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown before the request and not cancelable by an outside touch, so input is blocked
            // until onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
            pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String urlString = (String)params[0];
            String contentType = (String)params[1];
            List<String> docIds = (List<String>)params[2];
            String contentValue = (String)params[3];
            String mobileToken = (String)params[4];

            // Ids go into a JSON array in list order.
            JSONArray jsonArrayDocIds = new JSONArray(docIds);

            JSONObject jsonObjectSend = new JSONObject();
            try {
                jsonObjectSend.put("contentType", contentType);
                jsonObjectSend.put("docIds", jsonArrayDocIds);
                jsonObjectSend.put("contentValue", contentValue);
                jsonObjectSend.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stays empty if the status is not 200 or any exception occurs; new JSONObject("")
            // then throws in onPostExecute, which is caught, so only the dialog is dismissed.
            StringBuilder stringBuilder = new StringBuilder();
            InputStream inputStream = null;
            String line;
            try {
                HttpPost httpPost = new HttpPost(urlString);
                httpPost.setHeader("Content-type", "application/json");

                StringEntity stringEntity = new StringEntity(jsonObjectSend.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    inputStream = httpResponse.getEntity().getContent();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    while ((line = bufferedReader.readLine()) != null)
                        stringBuilder.append(line);
                    bufferedReader.close();
                }
                // Shuts down this client's connections once the body has been read.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObjectReceived = new JSONObject(result);
                String returnCode = jsonObjectReceived.getString("returnCode");

                // On this code the change is applied locally; any other code goes to
                // utilities.handleReturnCode.
                if (returnCode.equals("50000")) {
                    for (int i=0; i<docIds.size(); i++) {
                        // Looks up the loaded document equal to a Document built from the id; -1
                        // means that id is not loaded here, and it is skipped.
                        int index = documentList.getDocuments().indexOf(new Document(docIds.get(i)));

                        if (index != -1) {
                            Document document = documentList.getDocuments().get(index);

                            // Reads the fragment fields set by the label popup; removeLabels
                            // resets both must-read and tone to "0".
                            if (contentType.equals("mustRead"))
                                document.setMustRead(contentValue);
                            else if (contentType.equals("tone"))
                                document.setTone(contentValue);
                            else if (contentType.equals("removeLabels")) {
                                document.setMustRead("0");
                                document.setTone("0");
                            }
                        }
                    }

                    // Clears the host fragment's own id list as well.
                    if (fragment != null)
                        fragment.getDocIds().clear();

                    // Closes the editor, which runs onDestroy and resets the selection.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    System.out.println(returnCode);

                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Dismissed after either branch and after a parse failure.
            pd.dismiss();
        }
    }

    /**
     * Sends a bulk folder action, used here for delete, then drops the deleted documents from the
     * loaded list and lowers the total.
     */
    class AddDocumentsTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
            pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String urlString = (String)params[0];
            List<String> docIds = (List<String>)params[1];
            List<String> sourceFolderIds = (List<String>)params[2];
            String actionType = (String)params[3];
            List<String> targetFolderIds = (List<String>)params[4];
            String mobileToken = (String)params[5];

            // Source and target folder lists also go out as JSON arrays; an empty target list
            // becomes [].
            JSONArray jsonArrayDocIds = new JSONArray(docIds);
            JSONArray jsonArraySourceFolderIds = new JSONArray(sourceFolderIds);
            JSONArray jsonArrayTargetFolderIds = new JSONArray(targetFolderIds);

            JSONObject jsonObjectSend = new JSONObject();
            try {
                jsonObjectSend.put("docIds", jsonArrayDocIds);
                jsonObjectSend.put("srcFolderIds", jsonArraySourceFolderIds);
                jsonObjectSend.put("actionType", actionType);
                jsonObjectSend.put("targetFolderIds", jsonArrayTargetFolderIds);
                jsonObjectSend.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder stringBuilder = new StringBuilder();
            InputStream inputStream = null;
            String line;
            try {
                HttpPost httpPost = new HttpPost(urlString);
                httpPost.setHeader("Content-type", "application/json");

                StringEntity stringEntity = new StringEntity(jsonObjectSend.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    inputStream = httpResponse.getEntity().getContent();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    while ((line = bufferedReader.readLine()) != null)
                        stringBuilder.append(line);
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObjectReceived = new JSONObject(result);
                String returnCode = jsonObjectReceived.getString("returnCode");

                // On this code the deletion is applied locally; any other code goes to
                // utilities.handleReturnCode.
                if (returnCode.equals("50000")) {
                    // Scopes are collected before the removals below, which would make the
                    // documents impossible to find; each id must match a loaded document or
                    // indexOf returns -1 and get throws.
                    List<String> scopes = new ArrayList<String>();
                    for (int i=0; i<docIds.size(); i++)
                        scopes.add(documentList.getDocuments().get(documentList.getDocuments().indexOf(new Document(docIds.get(i)))).getScope());
                    for (int i=0; i<docIds.size(); i++) {
                        // Each id is removed from both the id list and the document list so the
                        // two stay in step.
                        documentList.getDocIds().remove(docIds.get(i));
                        documentList.getDocuments().remove(new Document(docIds.get(i)));
                    }
                    // The total is kept as a string; for example "25" with three deleted ids
                    // becomes "22".
                    int total = Integer.valueOf(documentList.getTotal());
                    total = total - docIds.size();
                    documentList.setTotal(String.valueOf(total));

                    // Rows are refreshed before the editor is closed and onDestroy clears docIds.
                    adapter.notifyDataSetChanged();

                    getActivity().getSupportFragmentManager().popBackStack();

                    utilities.updateFragmentTitle(scopes);

                    // Flags the folder screen as changed after a deletion.
                    if (FolderFragment.instance != null)
                        FolderFragment.instance.setIsChanged(true);
                } else {
                    System.out.println(returnCode);

                    utilities.handleReturnCode(getActivity(), returnCode);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            pd.dismiss();
        }
    }

    /**
     * Asks the server which documents match the chosen filter, then selects those that are loaded
     * in the list.
     */
    class FilterDocumentsTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
            pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String urlString = (String)params[0];
            String filterType = (String)params[1];
            String filterValue = (String)params[2];
            String mediaType = (String)params[3];
            String folderId = (String)params[4];
            String author = (String)params[5];
            String datePeriod = (String)params[6];
            String fromDate = (String)params[7];
            String toDate = (String)params[8];
            String savedHighlightId = (String)params[9];
            Set<String> regionTypes = (Set<String>)params[10];
            Set<String> pubTypes = (Set<String>)params[11];
            Set<String> pubIds = (Set<String>)params[12];
            String keyword = (String)params[13];
            String mobileToken = (String)params[14];

            // The three highlight sets are sent as JSON arrays.
            JSONArray jsonArrayRegionTypes = new JSONArray(regionTypes);
            JSONArray jsonArrayPubTypes = new JSONArray(pubTypes);
            JSONArray jsonArrayPubIds = new JSONArray(pubIds);

            JSONObject jsonObjectSend = new JSONObject();
            try {
                jsonObjectSend.put("filterType", filterType);
                jsonObjectSend.put("filterValue", filterValue);
                jsonObjectSend.put("mediaType", mediaType);
                jsonObjectSend.put("folderId", folderId);
                jsonObjectSend.put("author", author);
                jsonObjectSend.put("dateRangePeriod", datePeriod);
                jsonObjectSend.put("fromDate", fromDate);
                jsonObjectSend.put("toDate", toDate);
                jsonObjectSend.put("savedHighlightId", savedHighlightId);
                jsonObjectSend.put("regionTypes", jsonArrayRegionTypes);
                jsonObjectSend.put("pubTypes", jsonArrayPubTypes);
                jsonObjectSend.put("pubIds", jsonArrayPubIds);
                jsonObjectSend.put("filterKeyword", keyword);
                jsonObjectSend.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder stringBuilder = new StringBuilder();
            InputStream inputStream = null;
            String line;
            try {
                HttpPost httpPost = new HttpPost(urlString);
                httpPost.setHeader("Content-type", "application/json");

                StringEntity stringEntity = new StringEntity(jsonObjectSend.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    inputStream = httpResponse.getEntity().getContent();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    while ((line = bufferedReader.readLine()) != null)
                        stringBuilder.append(line);
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObjectReceived = new JSONObject(result);
                String returnCode = jsonObjectReceived.getString("returnCode");

                if (returnCode.equals("50000")) {
                    // The server ids replace docIds at first and are then narrowed to the loaded
                    // documents below.
                    JSONArray jsonArray = jsonObjectReceived.getJSONArray("docIds");
                    docIds.clear();

                    for (int i=0; i<jsonArray.length(); i++)
                        docIds.add(jsonArray.getString(i));

                    // Keeps only ids that are loaded, in list order; for example, server ids
                    // [a,b,z] over loaded a,c,b give selected a and b and docIds [a,b].
                    List<String> selArr = new ArrayList<String>();
                    for (int i=0; i<documentList.getDocuments().size(); i++) {
                        Document document = documentList.getDocuments().get(i);

                        if (docIds.contains(document.getDocId())) {
                            document.setIsSelected(true);

                            selArr.add(document.getDocId());
                        } else {
                            document.setIsSelected(false);
                        }
                    }

                    // docIds ends up holding only ids that are shown, so the title count matches
                    // the marked rows.
                    docIds.clear();
                    docIds.addAll(selArr);

                    // Title, buttons and list rows are refreshed for the new selection.
                    updateTitle();
                    updateActionButtons();

                    adapter.notifyDataSetChanged();
                } else {
                    System.out.println(returnCode);

                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Dismissed after either branch and after a parse failure.
            pd.dismiss();
        }
    }
}
