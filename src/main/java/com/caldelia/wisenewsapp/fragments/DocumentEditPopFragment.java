/*
 * Runs one edit action on a single document over its detail view: add text, set a label, move,
 * copy or delete, chosen by the action number given to the constructor. Add, label and delete show
 * a choice list in a PopupWindow. Move and copy pop this fragment and push a separate fragment.
 * Label choices and add submissions go through UpdateAttributesTask, and deletion through
 * AddDocumentsTask. Both post JSON to a URL from the Caldelia application object and treat a
 * returnCode of "50000" as success, after which they change the shared Document or DocumentList in
 * place and refresh the adapter and detail fragment. The popDone flag tells each popup's dismiss
 * listener whether a choice was made; a plain dismiss closes the fragment.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.ListAdapter;
import com.caldelia.wisenewsapp.widgets.MyFragmentPagerAdapter;
import com.caldelia.wisenewsapp.widgets.MyViewPager;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentEditPopFragment extends Fragment implements OnTouchListener {

    /**
     * Text shown in the title bar when the view is created; the add flow overwrites it with the
     * chosen field's name.
     */
    private String titleStr;
    /**
     * Folder list adapter, notified after any successful change so the list redraws.
     */
    private FolderListViewAdapter adapter;
    /**
     * Listing of the current folder. Its folder id becomes the source folder for move, copy and
     * delete, and a successful delete removes the document from it.
     */
    private DocumentList documentList;
    /**
     * Detail fragment being edited. This class reads its document and restores its floating menu,
     * star, share and detail views.
     */
    private DocumentDetailFragment fragment;
    private MyViewPager viewPager;
    private MyFragmentPagerAdapter fragmentPagerAdapter;
    /**
     * Pages of the pager; a deleted document's detail fragment is removed from this list.
     */
    private List<Fragment> fragments;
    private Document document;
    /**
     * Top bar, made visible once a choice is made in the add or label list.
     */
    private RelativeLayout bar;
    /**
     * Holds the text field and Add button; shown only after a field is picked in the add list.
     */
    private LinearLayout editLayout;
    private ImageView back;
    private TextView title, add, label, copy, move, delete;
    private EditText editText;
    private TextView addTextView;

    /**
     * Progress dialog shared by both tasks. Each task's onPreExecute replaces it and its
     * onPostExecute dismisses it; onDestroy also dismisses it if it is showing.
     */
    private ProgressDialog pd;
    private Caldelia caldelia;
    private Utilities utilities;
    /**
     * Action run on view creation: 0 add, 1 label, 2 move, 3 copy, 4 delete.
     */
    private int action;

    /**
     * contentType and contentValue are the request fields for UpdateAttributesTask, filled by list
     * choices and by the text field.
     */
    private String contentType, mobileToken, contentValue;
    /**
     * Each list holds exactly one entry from onCreate: the document id and the current folder id.
     * The delete flow may swap the folder id for "all".
     */
    private List<String> docIds, srcFolderIds;
    /**
     * Scratch value reused while colouring the five action buttons.
     */
    private Boolean is;
    /**
     * Most recent update request. onDestroy cancels it.
     */
    private UpdateAttributesTask updateAttributesTask;
    /**
     * True once a popup choice has been acted on, so the popup's dismiss listener does not pop the
     * back stack a second time.
     */
    private boolean popDone;

    /**
     * Used when the system re-creates the fragment. Only document, documentList and the Caldelia
     * state then come back, from the bundle in onCreate.
     */
    public DocumentEditPopFragment() {
    }

    /**
     * Takes every collaborator directly. fragment must be non-null because the document is read
     * from it at once.
     */
    public DocumentEditPopFragment(String titleStr, FolderListViewAdapter adapter, DocumentList documentList,
                                   DocumentDetailFragment fragment, MyViewPager viewPager, MyFragmentPagerAdapter fragmentPagerAdapter, List<Fragment> fragments, int action) {
        super();

        this.titleStr = titleStr;
        this.adapter = adapter;
        this.documentList = documentList;
        this.fragment = fragment;
        // The document is taken from the detail fragment so both edit the same object.
        document = fragment.getDocument();
        this.viewPager = viewPager;
        this.fragmentPagerAdapter = fragmentPagerAdapter;
        this.fragments = fragments;
        this.action = action;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Application state is restored from the bundle below, because the process may have been
        // recreated with a fresh Caldelia.
        caldelia = (Caldelia) getActivity().getApplication();
        // Helper used for reading delete options, handling return codes and updating fragment
        // titles.
        utilities = new Utilities(getActivity());

        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            document = (Document) savedInstanceState.getSerializable("document");
            documentList = (DocumentList) savedInstanceState.getSerializable("documentList");
        }

        // A task object exists from the start, so onDestroy can call cancel even when no request
        // was ever sent.
        updateAttributesTask = new UpdateAttributesTask();
        contentType = "";
        docIds = new ArrayList<String>();
        // Single-document list, the form both request bodies expect for docIds.
        docIds.add(document.getDocId());
        srcFolderIds = new ArrayList<String>();
        // Current folder as the only source folder for move, copy and delete.
        srcFolderIds.add(documentList.getFolderId());
        contentValue = "";
        // Token read once here and attached to every request this fragment sends.
        mobileToken = caldelia.getMobileToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.document_edit_pop, container, false);

        bar = (RelativeLayout) v.findViewById(R.id.bar);
        back = (ImageView) v.findViewById(R.id.bar_left);
        title = (TextView) v.findViewById(R.id.title);
        add = (TextView) v.findViewById(R.id.add);
        label = (TextView) v.findViewById(R.id.label);
        move = (TextView) v.findViewById(R.id.move);
        copy = (TextView) v.findViewById(R.id.copy);
        delete = (TextView) v.findViewById(R.id.delete);
        editLayout = (LinearLayout) v.findViewById(R.id.edit_layout);
        editText = (EditText) v.findViewById(R.id.edit_edit);
        addTextView = (TextView) v.findViewById(R.id.edit_add);

        title.setText(titleStr);
        is = document.getEditFeatureLists().contains("add");
        add.setTag(is);
        add.setTextColor(is ? getResources().getColor(R.color.light_blue)
                : getResources().getColor(R.color.light_grey));
        is = document.getEditFeatureLists().contains("label");
        label.setTag(is);
        label.setTextColor(is ? getResources().getColor(R.color.light_blue)
                : getResources().getColor(R.color.light_grey));
        is = document.getEditFeatureLists().contains("move");
        move.setTag(is);
        move.setTextColor(is ? getResources().getColor(R.color.light_blue)
                : getResources().getColor(R.color.light_grey));
        is = document.getEditFeatureLists().contains("copy");
        copy.setTag(is);
        copy.setTextColor(is ? getResources().getColor(R.color.light_blue)
                : getResources().getColor(R.color.light_grey));
        is = document.getEditFeatureLists().contains("delete");
        delete.setTag(is);
        delete.setTextColor(is ? getResources().getColor(R.color.light_blue)
                : getResources().getColor(R.color.light_grey));

        // The listener returns false, so it consumes no touch events.
        v.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Picks the flow at view creation. For example, action 4 opens the delete list straight
        // away. Values outside 0 to 4 start nothing.
        switch (action) {
            case 0:
                add();
                break;
            case 1:
                label();
                break;
            case 2:
                move();
                break;
            case 3:
                copy();
                break;
            case 4:
                delete();
                break;
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This fragment's onTouch gives the back arrow its pressed dimming.
        back.setOnTouchListener(this);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the floating menu again before leaving, since the detail view stays on
                // screen.
                fragment.getFabMenu().setVisibility(View.VISIBLE);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Forces the soft keyboard open whenever the text field gains focus, which the add flow
        // requests after a field is picked.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps contentValue in step with every edit, so the Add button sends exactly what
                // is typed.
                contentValue = String.valueOf(s);
            }
        });
        addTextView.setOnClickListener(new OnClickListener() {
            private Object params[];

            @Override
            public void onClick(View v) {
                // Hide soft keyboard when button is clicked
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        editText.getWindowToken(), 0);

                // Order must match what UpdateAttributesTask.doInBackground reads: URL, content
                // type, document ids, content value, token.
                params = new Object[5];
                params[0] = caldelia.getUpdateAttributesURL();
                params[1] = contentType;
                params[2] = docIds;
                params[3] = contentValue;
                params[4] = mobileToken;
                // A new task each time, because an AsyncTask instance can execute only once.
                updateAttributesTask = new UpdateAttributesTask();
                updateAttributesTask.execute(params);
                fragment.getFabMenu().setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a showing progress dialog so it does not outlive the fragment's screen.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        // cancel(true) interrupts the request. A cancelled AsyncTask does not run onPostExecute,
        // so no document update or back-stack pop follows.
        updateAttributesTask.cancel(true);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        // Returns the detail view to its normal state: swiping back on, the fake edit field
        // hidden, and star and share icons shown according to the document's listing features.
        if (viewPager != null && fragment != null) {
            viewPager.setEnabledSwipe(true);
            fragment.getFakeEdit().setVisibility(View.GONE);
            fragment.getStar().setVisibility(document.getListingFeatureLists().contains("favourite") ? View.VISIBLE : View.INVISIBLE);
            fragment.getWebStar().setVisibility(document.getListingFeatureLists().contains("favourite") ? View.VISIBLE : View.INVISIBLE);
            fragment.getWebShare().setVisibility(document.getListingFeatureLists().contains("singleShare") ? View.VISIBLE : View.INVISIBLE);
            fragment.getWebDetailLayout().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save Instance State Here
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the application state and the two model objects that onCreate reads back on
        // re-creation.
        outState.putSerializable("caldelia", caldelia);
        outState.putSerializable("document", document);
        outState.putSerializable("documentList", documentList);
    }

    /**
     * Dims a pressed view to 20% alpha and restores it on release or cancel. Returning false lets
     * the view's click listener still fire.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.2f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }

        return false;
    }

    /**
     * Lists three editable text fields. The header view takes list position 0, so the fields sit
     * at positions 1 to 3. Tapping the third field, remarks, gives position 3.
     */
    public void add() {
        List<String> values = new ArrayList<String>();
        values.add(getString(R.string.translated_headline));
        values.add(getString(R.string.translated_content));
        values.add(getString(R.string.remarks));
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.listview, null, false);
        // The popup fills the screen and is focusable, so it takes touches and can be closed with
        // back or an outside touch.
        final PopupWindow pw = new PopupWindow(v, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        ListView listView = (ListView) v.findViewById(R.id.listview);
        Button cancel = (Button) v.findViewById(R.id.cancel);

        pw.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.transparent_grey)));
        pw.showAsDropDown(inflater.inflate(R.layout.folder_detail, null));
        // Reset before the listener is set, so a popup closed without a choice is treated as
        // abandoned.
        popDone = false;
        pw.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Closing without a choice, by the cancel button or otherwise, shows the floating
                // menu again and leaves this fragment.
                if (!popDone) {
                    fragment.getFabMenu().setVisibility(View.VISIBLE);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        TextView listHeader = (TextView) inflater.inflate(R.layout.listview_header, null, false);

        listHeader.setText(getString(R.string.add));
        listView.addHeaderView(listHeader);
        listView.setAdapter(new ListAdapter(getActivity(), values));
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Each field sets the request type and preloads its current text from the
                // document, so editing starts from the stored value.
                switch (arg2) {
                    case 1:
                        contentType = "translatedHeadline";
                        contentValue = document.getTranslatedHeadline();
                        title.setText(getString(R.string.translated_headline));
                        break;
                    case 2:
                        contentType = "translatedContent";
                        contentValue = document.getTranslatedContent();
                        title.setText(getString(R.string.translated_content));
                        break;
                    case 3:
                        contentType = "remarks";
                        contentValue = document.getRemarks();
                        title.setText(getString(R.string.remarks));
                        break;
                }

                // Position 0 is the header row and is ignored.
                if (arg2 != 0) {
                    bar.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.VISIBLE);
                    editText.requestFocus();
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.setText(contentValue);
                    // Puts the cursor after the preloaded text.
                    editText.setSelection(contentValue.length());
                    // Set before dismiss so the dismiss listener keeps this fragment on screen for
                    // editing.
                    popDone = true;

                    // One-shot listener: on the next back-stack change it removes itself and shows
                    // the floating menu again.
                    final FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentManager.OnBackStackChangedListener fragmentListener = new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            fm.removeOnBackStackChangedListener(this);
                            fragment.getFabMenu().setVisibility(View.VISIBLE);
                        }
                    };

                    fm.addOnBackStackChangedListener(fragmentListener);
                    // Dismissed last, after popDone is set and the listener is registered.
                    pw.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
    }

    /**
     * Offers five label choices below a header. Positions map as follows: 1 sets mustRead to "1",
     * 2 to 4 set tone to "10", "20" or "30", and 5 sends removeLabels. Picking the third entry,
     * position 3, sends tone "20".
     */
    public void label() {
        List<String> values = new ArrayList<String>();
        values.add(getString(R.string.must_read));
        values.add(getString(R.string.positive));
        values.add(getString(R.string.neutral));
        values.add(getString(R.string.negative));
        values.add(getString(R.string.remove_all_labels));
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.listview, null, false);
        final PopupWindow pw = new PopupWindow(v, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        ListView listView = (ListView) v.findViewById(R.id.listview);
        Button cancel = (Button) v.findViewById(R.id.cancel);

        pw.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.transparent_grey)));
        pw.showAsDropDown(inflater.inflate(R.layout.folder_detail, null));
        popDone = false;
        pw.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                if (!popDone) {
                    fragment.getFabMenu().setVisibility(View.VISIBLE);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        TextView listHeader = (TextView) inflater.inflate(R.layout.listview_header, null, false);

        listHeader.setText(getString(R.string.label_as));
        listView.addHeaderView(listHeader);
        listView.setAdapter(new ListAdapter(getActivity(), values));
        listView.setOnItemClickListener(new OnItemClickListener() {
            private Object params[];

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                switch (arg2) {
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

                // Unlike add, a label choice is sent at once with no edit step.
                if (arg2 != 0) {
                    bar.setVisibility(View.VISIBLE);
                    // Same parameter order as the add button: URL, type, ids, value, token.
                    params = new Object[5];
                    params[0] = caldelia.getUpdateAttributesURL();
                    params[1] = contentType;
                    params[2] = docIds;
                    params[3] = contentValue;
                    params[4] = mobileToken;
                    updateAttributesTask = new UpdateAttributesTask();
                    updateAttributesTask.execute(params);
                    // Marked done before dismissing, so the dismiss listener does not pop.
                    // UpdateAttributesTask pops the fragment itself on success.
                    popDone = true;
                    pw.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
    }

    /**
     * Pops this fragment, hides the fragment tagged "folder_detail", and adds a move screen with
     * its own back-stack entry, so back returns to the hidden folder view.
     */
    public void move() {
        getActivity().getSupportFragmentManager().popBackStack();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("folder_detail");
        transaction.hide(f);
        MoveDocumentsFragment mdf = new MoveDocumentsFragment(adapter, documentList, docIds, srcFolderIds,
                fragment, viewPager, fragmentPagerAdapter, fragments);
        transaction.add(R.id.fragment_container, mdf, "move_document");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same back-stack handling as move(), but it pushes a copy screen that gets only the list and
     * the id lists.
     */
    public void copy() {
        getActivity().getSupportFragmentManager().popBackStack();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("folder_detail");
        transaction.hide(f);
        CopyDocumentsFragment cdf = new CopyDocumentsFragment(documentList, docIds,
                srcFolderIds);
        transaction.add(R.id.fragment_container, cdf, "copy_document");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Builds the delete choices from the application's delete options, reading each option map
     * with the key utilities.getValue().
     */
    public void delete() {
        List<String> values = new ArrayList<String>();
        List<Map<String, String>> deleteOptions = caldelia.getDeleteOptions();

        for (int i = 0; i < deleteOptions.size(); i++) {
            // Option order from the application is kept. The confirm step treats position 1 as the
            // current folder and position 2 as all folders.
            values.add(deleteOptions.get(i).get(utilities.getValue()));
        }

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.listview, null, false);
        final PopupWindow pw = new PopupWindow(v, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        ListView listView = (ListView) v.findViewById(R.id.listview);
        Button cancel = (Button) v.findViewById(R.id.cancel);

        pw.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.transparent_grey)));
        pw.showAsDropDown(inflater.inflate(R.layout.folder_detail, null));
        popDone = false;

        pw.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                if (!popDone) {
                    fragment.getFabMenu().setVisibility(View.VISIBLE);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        TextView listHeader = (TextView) inflater.inflate(R.layout.listview_header, null, false);

        listHeader.setText(getString(R.string.delete_article));
        listView.addHeaderView(listHeader);
        listView.setAdapter(new ListAdapter(getActivity(), values));
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                if (position > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The confirmation names the current folder for position 1 and all folders for
                    // any higher position.
                    String msg = String.format(getString(R.string.delete_article_from),
                            getString(position == 1 ? R.string.current_folder : R.string.all_folders));

                    builder.setMessage(msg);
                    // Back or an outside touch closes only the dialog; the list popup stays.
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.delete),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Sent as an empty JSON array, since deletion has no target
                                    // folder.
                                    List<String> targetFolderIds = new ArrayList<String>();

                                    if (position != 0) {
                                        switch (position) {
                                            case 2:
                                                // Delete from every folder instead of the current one
                                                srcFolderIds.remove(0);
                                                // For example, ["<current folder id>"] becomes
                                                // ["all"]. Any other position keeps the current
                                                // folder id.
                                                srcFolderIds.add("all");
                                                break;
                                            default:
                                                break;
                                        }

                                        // Popped before the request, so onPostExecute runs after
                                        // this fragment has left the back stack and uses the
                                        // activity captured when the task started.
                                        getActivity().getSupportFragmentManager().popBackStack();
                                        // Order must match AddDocumentsTask.doInBackground: URL,
                                        // document ids, source folders, action type, target
                                        // folders, token.
                                        Object params[] = new Object[6];
                                        params[0] = caldelia.getAddDocumentsURL();
                                        params[1] = docIds;
                                        params[2] = srcFolderIds;
                                        params[3] = "delete";
                                        params[4] = targetFolderIds;
                                        params[5] = mobileToken;
                                        new AddDocumentsTask().execute(params);
                                        // Marked done so dismissing the popup does not pop the
                                        // back stack again after the pop above.
                                        popDone = true;
                                        pw.dismiss();
                                    }
                                }
                            });
                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
    }

    /**
     * Posts one attribute change for the document list and, on success, applies it to the shared
     * Document. Its own contentType and contentValue are copied from the parameters in
     * doInBackground.
     */
    class UpdateAttributesTask extends AsyncTask<Object, Integer, String> {
        private String contentType, contentValue;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Modal spinner that an outside touch cannot close; onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
            pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            contentType = (String) params[1];
            List<String> docIds = (List<String>) params[2];
            contentValue = (String) params[3];
            String mobileToken = (String) params[4];
            // The body looks like {"contentType":"tone","docIds":[<the one
            // id>],"contentValue":"20","mobileToken":<token>} for the neutral label.
            JSONArray docIds_json_array = new JSONArray(docIds);
            JSONObject dataToBeSent = new JSONObject();

            try {
                dataToBeSent.put("contentType", contentType);
                dataToBeSent.put("docIds", docIds_json_array);
                dataToBeSent.put("contentValue", contentValue);
                dataToBeSent.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stays empty unless a 200 response is read in full, so a failed request returns "".
            StringBuilder builder = new StringBuilder();
            HttpResponse response = null;

            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-type", "application/json");
                StringEntity entity = new StringEntity(dataToBeSent.toString(), "UTF-8");
                post.setEntity(entity);
                response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // Any other status leaves the body unread and the result empty.
                if (statusCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            response.getEntity().getContent()));

                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                }
                // A new client is built for each request and its connections are released here.
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // An empty or non-JSON result throws JSONException, which is caught and printed;
                // nothing is updated, but the dialog is still dismissed.
                JSONObject object = new JSONObject(result);
                String returnCode = object.getString("returnCode");

                if (returnCode.equals("50000")) {
                    // Uses the contentType and contentValue sent with this request, so edits made
                    // while the request runs do not change what is stored.
                    if (contentType.equals("translatedHeadline")) {
                        document.setTranslatedHeadline(contentValue);
                    } else if (contentType.equals("translatedContent")) {
                        document.setTranslatedContent(contentValue);
                    } else if (contentType.equals("remarks")) {
                        document.setRemarks(contentValue);
                    } else if (contentType.equals("mustRead")) {
                        document.setMustRead(contentValue);
                    } else if (contentType.equals("tone")) {
                        document.setTone(contentValue);
                    } else if (contentType.equals("removeLabels")) {
                        // Removing labels resets both mustRead and tone to "0".
                        document.setMustRead("0");
                        document.setTone("0");
                    }

                    // Redraws the detail view and list, then closes this fragment.
                    fragment.updateView();
                    adapter.notifyDataSetChanged();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    System.out.println(returnCode);
                    // Non-success codes are passed to the shared handler with the current
                    // activity.
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            pd.dismiss();
        }
    }

    /**
     * Sends a document action, used here only for "delete", and on success removes the documents
     * from the folder listing and the pager.
     */
    class AddDocumentsTask extends AsyncTask<Object, Integer, String> {
        /**
         * Activity captured when the task starts, used for return-code handling after this
         * fragment has been popped.
         */
        private FragmentActivity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            activity = getActivity();
            // Replaces the shared dialog reference; onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
            pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            List<String> docIds = (List<String>) params[1];
            List<String> srcFolderIds = (List<String>) params[2];
            String actionType = (String) params[3];
            List<String> targetFolderIds = (List<String>) params[4];
            String mobileToken = (String) params[5];
            // Each id list becomes a JSON array; an empty target list is sent as [].
            JSONArray docIds_json_array = new JSONArray(docIds);
            JSONArray srcFolderIds_json_array = new JSONArray(srcFolderIds);
            JSONArray targetFolderIds_json_array = new JSONArray(targetFolderIds);
            JSONObject dataToBeSent = new JSONObject();

            try {
                dataToBeSent.put("docIds", docIds_json_array);
                dataToBeSent.put("srcFolderIds", srcFolderIds_json_array);
                dataToBeSent.put("actionType", actionType);
                dataToBeSent.put("targetFolderIds", targetFolderIds_json_array);
                dataToBeSent.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            HttpResponse response = null;

            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-type", "application/json");
                StringEntity entity = new StringEntity(dataToBeSent.toString(), "UTF-8");
                post.setEntity(entity);
                response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // Only a 200 response body is read; otherwise the result stays "", which fails
                // JSON parsing in onPostExecute.
                if (statusCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            response.getEntity().getContent()));

                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                }
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject object = new JSONObject(result);
                String returnCode = object.getString("returnCode");

                if (returnCode.equals("50000")) {
                    // Scopes are collected before removal, since the documents can no longer be
                    // found afterwards. Each id is looked up with indexOf on a Document built from
                    // that id.
                    List<String> scopes = new ArrayList<String>();

                    for (int i = 0; i < docIds.size(); i++) {
                        Document document = new Document(docIds.get(i));
                        int j = documentList.getDocuments().indexOf(document);

                        if (j != -1) {
                            scopes.add(documentList.getDocuments().get(j).getScope());
                        }
                    }

                    // Removes each id from both the id list and the document list of the listing.
                    for (int i = 0; i < docIds.size(); i++) {
                        documentList.getDocIds().remove(docIds.get(i));
                        documentList.getDocuments().remove(new Document(docIds.get(i)));
                    }

                    // The total is stored as a string. For example, "25" with one deleted id
                    // becomes "24".
                    int total = Integer.valueOf(documentList.getTotal());

                    documentList.setTotal(String.valueOf(total - docIds.size()));
                    adapter.notifyDataSetChanged();
                    // Drops the deleted document's detail page and tells the pager adapter the
                    // page set changed.
                    fragments.remove(fragment);
                    fragmentPagerAdapter.notifyDataSetChanged();
                    // Updates fragment titles using the scopes of the removed documents.
                    utilities.updateFragmentTitle(scopes);

                    // If a folder screen instance exists, it is marked as changed and its
                    // back-to-dashboard state is refreshed.
                    if (FolderFragment.instance != null) {
                        FolderFragment.instance.setIsChanged(true);
                        FolderFragment.instance.updateBackToDashboard();
                    }
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(activity, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Dismissed after both the success and error paths, and after a parse failure.
            pd.dismiss();
        }
    }
}
