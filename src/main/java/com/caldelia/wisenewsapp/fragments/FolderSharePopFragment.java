/*
 * Shows a selection bar over a folder's document list and lets the user pick documents, then share
 * them through another app. The caller passes in its views, adapter and DocumentList, plus the
 * docIds list that holds the selected ids. Tapping select opens a popup of filter options.
 * Choosing "none" clears the selection locally; any other option posts a filter request through
 * FilterDocumentsTask, whose returned ids replace docIds and set each Document's selected flag.
 * Tapping share starts one GetDocumentByDocIdTask per selected id, collects the parsed Documents
 * into documents, and once all have arrived, shareDocuments builds a chooser and pops this
 * fragment. onDestroy then undoes every change made to the caller's views.
 */
package com.caldelia.wisenewsapp.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.SelectAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;
import com.caldelia.wisenewsapp.widgets.XListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so that one dimming handler can be attached to the back, select and
 * share controls.
 */
public class FolderSharePopFragment extends Fragment implements View.OnTouchListener {

    /**
     * Public static reference to the most recently created instance; it is assigned in onCreate.
     */
    public static FolderSharePopFragment instance;

    private RelativeLayout bar;
    private ImageView back;
    /**
     * title shows the selection count, while select and share act as buttons whose Tag holds a
     * Boolean enabled flag set by updateActionButtons.
     */
    private TextView title, select, share;
    /**
     * Views on the caller's screen. onDestroy hides fakeEdit and shows unSort again only when
     * unSort's tag is true.
     */
    private LinearLayout fakeEdit, unSort;

    private XListView listView;
    private FolderListViewAdapter adapter;
    private FolderListsFragment fragment;

    private Caldelia caldelia;
    /**
     * Scratch flag reused in updateActionButtons to compute, in turn, whether select and share are
     * enabled.
     */
    private Boolean is;
    private Utilities utilities;
    /**
     * Each of these two fields holds only the most recently started task of its kind, and those
     * are the tasks onDestroy cancels.
     */
    private FilterDocumentsTask filterDocumentsTask;
    private GetDocumentByDocIdTask getDocumentByDocIdTask;
    private DocumentList documentList;
    /**
     * Ids of the selected documents. When the object comes through the constructor, this is the
     * caller's own list object, so clearing or adding here changes the caller's list too; after
     * recreation it is a fresh list rebuilt from the saved array.
     */
    private List<String> docIds;
    /**
     * Documents fetched for sharing, appended by GetDocumentByDocIdTask and cleared at the start
     * of each share.
     */
    private List<Document> documents;
    /**
     * Zero-based position of the last chosen select option, with the list header excluded; it is
     * passed to SelectAdapter to mark that option.
     */
    private int index = 0;
    private String mediaType;
    /**
     * A single progress dialog shared by both task types; onDestroy dismisses it if it is still
     * showing.
     */
    private ProgressDialog pd;

    /**
     * Used when the framework recreates the fragment. In that case the view and adapter references
     * passed by the other constructor stay null, and only documentList, docIds and mediaType come
     * back from savedInstanceState.
     */
    public FolderSharePopFragment() {

    }

    /**
     * These arguments are not saved in the bundle, which is why onCreate and onDestroy null-check
     * the view, adapter and fragment references.
     */
    @SuppressLint("ValidFragment")
    public FolderSharePopFragment(LinearLayout fakeEdit,
                                  LinearLayout unSort,
                                  FolderListsFragment fragment,
                                  FolderListViewAdapter adapter,
                                  XListView listView,
                                  DocumentList documentList,
                                  List<String> docIds,
                                  String mediaType) {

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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the shared session state, such as URLs, token, select
        // options, settings and the current highlight, that the tasks and share logic read.
        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());

        // Restoring replaces the application's state with the serialized copy and rebuilds the
        // list and ids. onSaveInstanceState always writes all four keys, so a bundle it produced
        // carries every value read here.
        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            documentList = (DocumentList) savedInstanceState.getSerializable("documentList");
            String[] arrDocIds = savedInstanceState.getStringArray("docIds");
            mediaType = savedInstanceState.getString("mediaType");
            docIds = new ArrayList<>();

            // Copies the saved array into a new ArrayList, so that later clear and add calls have
            // a mutable list to work on.
            for (String docId : arrDocIds) {
                docIds.add(docId);
            }
        }
        // Set on every creation, so it always refers to the newest instance.
        instance = this;
        documents = new ArrayList<>();
        // Both tasks are created up front so that onDestroy can call cancel on them even if the
        // user never selected or shared anything.
        filterDocumentsTask = new FilterDocumentsTask();
        getDocumentByDocIdTask = new GetDocumentByDocIdTask();
        // Pull-to-refresh on the caller's list is turned off while selecting and turned back on in
        // onDestroy.
        if(listView!=null){
            listView.setPullRefreshEnable(false);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view references are looked up first because updateActionButtons below reads select
        // and share.
        View view = inflater.inflate(R.layout.folder_share_pop, container, false);

        bar = view.findViewById(R.id.bar);
        back = view.findViewById(R.id.back);
        title = view.findViewById(R.id.title);
        select = view.findViewById(R.id.select);
        share = view.findViewById(R.id.share);

        // Sets the initial enabled state from documentList and docIds, for example share stays
        // grey when docIds is empty.
        updateActionButtons();

        // Returning true consumes every touch on the bar, so taps on it never reach the views
        // underneath.
        bar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Hides FolderFragment's back-to-dashboard control while this bar is shown; onDestroy
        // makes it visible again only when a "dashboard" fragment is found.
        FolderFragment.instance.getBackToDashBoard().setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onTouch returns false, so the click listener below still fires after the dim-on-press
        // effect.
        back.setOnTouchListener(this);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack removes this fragment, so its onDestroy cleanup runs.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed here because the screen it belongs to is going away.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // Cancelling asks AsyncTask to stop, and a cancelled task runs onCancelled instead of
        // onPostExecute, so no result updates the views after this point.
        filterDocumentsTask.cancel(true);
        getDocumentByDocIdTask.cancel(true);

        // Clears the selection state through Utilities. The adapter and fragment steps are guarded
        // because both are null when the fragment was recreated through the no-argument
        // constructor.
        utilities.resetAllSelected();
        if (adapter != null) {
            utilities.resetSelected(adapter, documentList.getDocuments());
        }
        if (fragment != null) {
            utilities.updateDocumentSelected(fragment, documentList);
        }

        if (fakeEdit != null) {
            fakeEdit.setVisibility(View.GONE);
        }

        // The tag records whether unSort was visible before the bar opened, so it is restored only
        // in that case.
        if (unSort != null && (Boolean) unSort.getTag()) {
            unSort.setVisibility(View.VISIBLE);
        }
        if(getActivity().getSupportFragmentManager().findFragmentByTag("dashboard")!=null){
            FolderFragment.instance.getBackToDashBoard().setVisibility(View.VISIBLE);
        }
        if(listView!=null){
            listView.setPullRefreshEnable(true);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole application object is serialized so that onCreate can put it back with
        // setCaldelia.
        outState.putSerializable("caldelia", caldelia);
        outState.putSerializable("documentList", documentList);
        // toArray with a zero-length String array returns a correctly typed String array that fits
        // putStringArray.
        outState.putStringArray("docIds", docIds.toArray(new String[0]));
        outState.putString("mediaType", mediaType);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Press feedback: ACTION_DOWN dims the view to 20% opacity, and ACTION_UP or ACTION_CANCEL
        // restores full opacity. Returning false leaves the event unconsumed, so the view's own
        // click handling still runs.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                v.setAlpha(0.2f);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                v.setAlpha(1f);
                break;
        }

        return false;
    }

    /**
     * With three ids the title becomes the x_selected format string filled with 3; with none it
     * shows the select-to-share prompt.
     */
    public void updateTitle() {

        if (docIds.size() > 0) {
            title.setText(String.format(getString(R.string.x_selected), docIds.size()));
        } else {
            title.setText(R.string.select_to_share);
        }
    }

    /**
     * Recomputes whether select and share are enabled, stores the result in each view's tag,
     * colours it blue or grey, and attaches handlers only to enabled controls. It is called again
     * after every selection change: the "none" option, FilterDocumentsTask's result, and view
     * creation.
     */
    public void updateActionButtons() {

        is = documentList.getEditFeatureLists().contains("select") && !documentList.getDocuments().isEmpty();
        // Select is enabled only when the list's edit features contain "select" and the list has
        // at least one document.
        select.setTag(is);
        select.setTextColor(is ?
                getResources().getColor(R.color.light_blue) :
                getResources().getColor(R.color.light_grey));

        is = docIds.size() > 0;
        // Share is enabled as soon as at least one id is selected.
        share.setTag(is);
        share.setTextColor(is ?
                getResources().getColor(R.color.light_blue) :
                getResources().getColor(R.color.light_grey));

        // Clearing every handler first makes sure a control that has just become disabled no
        // longer reacts to taps or dims on press.
        select.setOnTouchListener(null);
        select.setOnClickListener(null);
        share.setOnTouchListener(null);
        share.setOnClickListener(null);

        if ((Boolean) select.getTag()) {

            select.setOnTouchListener(this);
            // The listener builds a new popup on every click, so the options always reflect the
            // current select options and index.
            select.setOnClickListener(new View.OnClickListener() {

                TextView textView;
                ListView listView;
                Button button;
                PopupWindow popupWindow;
                SelectAdapter selectAdapter;
                List<String> lists;

                @Override
                public void onClick(View v) {
                    // Row labels are read from each option map under the key returned by
                    // utilities.getValue(), while the "value" key of the same map decides the
                    // filter when a row is picked.
                    lists = new ArrayList<>();
                    for (int i = 0; i < caldelia.getSelectOptions().size(); i++) {
                        lists.add(caldelia.getSelectOptions().get(i).get(utilities.getValue()));
                    }

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View view = inflater.inflate(R.layout.listview, null, false);
                    // A focusable popup that fills the screen over a semi-transparent grey
                    // background; only a row tap or the cancel button dismisses it.
                    popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    listView = view.findViewById(R.id.listview);
                    button = view.findViewById(R.id.cancel);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_grey)));

                    View detailView = inflater.inflate(R.layout.folder_detail, null);
                    popupWindow.showAsDropDown(detailView);

                    textView = (TextView) inflater.inflate(R.layout.listview_header, null, false);
                    textView.setText(getString(R.string.select));
                    // The header occupies position 0, so every option row's position is one more
                    // than its index in the select options.
                    listView.addHeaderView(textView);
                    // Passing index lets the adapter show which option was chosen last time.
                    selectAdapter = new SelectAdapter(getActivity(), lists, index);
                    listView.setAdapter(selectAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Header taps are ignored. A tap on the third row gives i = 3, so
                            // index = 2 and the third option's "value" is used.
                            if (i > 0) {
                                index = i - 1;
                                String value = caldelia.getSelectOptions().get(index).get("value");
                                Highlight highlight = caldelia.getCurrentHighlight();
                                String filterValue = "";
                                String folderId = documentList.getFolderId();
                                String author = highlight.getAuthor();
                                String dateRangePeriod = highlight.getDateRangePeriod();
                                String  fromDate = highlight.getFromDate();
                                String toDate = highlight.getToDate();
                                String savedHighlightId = highlight.getSavedHighlightId();
                                Set<String> regionTypes = highlight.getRegionTypeSet();
                                Set<String> pubTypes = highlight.getPubTypeSet();
                                Set<String> pubIds = highlight.getPubIdSet();
                                String filterKeywords = highlight.getKeyword();
                                String token = caldelia.getMobileToken();
                                String filterType = "";

                                // "myfavourite" maps to filterType myFavourite and "icon-MUSTREAD"
                                // to mustRead, both with an empty filterValue. Any other value
                                // becomes a "tone" filter carrying the value itself; "none" also
                                // lands there, but the branch below handles it without using the
                                // request.
                                if (value.equals("myfavourite")) {

                                    filterType = "myFavourite";
                                } else if (value.equals("icon-MUSTREAD")) {

                                    filterType = "mustRead";
                                } else {

                                    filterType = "tone";
                                    filterValue = value;
                                }

                                // The order of this array must match the fixed indexes 0 to 14
                                // that FilterDocumentsTask.doInBackground casts, with the three
                                // Sets at 10, 11 and 12.
                                Object[] objects = {
                                        caldelia.getFilterDocumentsURL(),
                                        filterType,
                                        filterValue,
                                        mediaType,
                                        folderId,
                                        author,
                                        dateRangePeriod,
                                        fromDate,
                                        toDate,
                                        savedHighlightId,
                                        regionTypes,
                                        pubTypes,
                                        pubIds,
                                        filterKeywords,
                                        token};

                                // "none" clears the selection locally: docIds is emptied and every
                                // document's flag is reset, then the title, buttons and list are
                                // refreshed without any request.
                                if (value.equals("none")) {

                                    docIds.clear();

                                    for (Document d : documentList.getDocuments()) {

                                        d.setIsSelected(false);
                                    }

                                    updateTitle();
                                    updateActionButtons();
                                    adapter.notifyDataSetChanged();
                                } else {

                                    // A new task is created each time because an AsyncTask
                                    // instance can be executed only once.
                                    filterDocumentsTask = new FilterDocumentsTask();
                                    filterDocumentsTask.execute(objects);
                                }
                                // The popup closes after any real option row is handled, whether
                                // or not a request was started.
                                popupWindow.dismiss();
                            }
                        }
                    });
                    // The cancel button closes the popup without changing the selection.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                }
            });
        }

        if ((Boolean) share.getTag()) {

            share.setOnTouchListener(this);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDocumentByDocIds();
                }
            });
        }
    }

    /**
     * Starts one fetch per selected id. Each completed fetch appends to documents, and the fetch
     * whose result makes documents as large as docIds calls shareDocuments, so clearing documents
     * first keeps an earlier share's results out of the count.
     */
    private void shareDocumentByDocIds() {
        documents.clear();
        for (String docId : docIds) {

            // Order must match the casts in GetDocumentByDocIdTask.doInBackground: URL, language,
            // docId, hasImage as the string "0", isFavDoc false, and the token.
            Object[] objects = {
                    caldelia.getGetDocumentByDocIdURL(),
                    caldelia.getLanguage(),
                    docId,
                    "0",
                    false,
                    caldelia.getMobileToken()};

            // Each id gets its own task because a task runs only once; the field ends up holding
            // only the last one.
            getDocumentByDocIdTask = new GetDocumentByDocIdTask();
            getDocumentByDocIdTask.execute(objects);
        }
    }

    /**
     * Builds one LabeledIntent for each installed text/plain ACTION_SEND activity whose class name
     * contains one of the configured substrings, then opens a chooser. A single document gets
     * per-app formatting, while several documents get one combined email-style text sent only to
     * apps matched by getAppEmailUri.
     */
    private void shareDocuments() {
        Document document;
        int i, j;
        String s, head, body;
        CharSequence s1;
        List<LabeledIntent> iList;
        Intent chooser;

        // A single document uses getAppUri and tailors the text to the target app; the else branch
        // handles two or more documents.
        if (documents.size() == 1) {
            document = documents.get(0);
            Intent filterIntent = new Intent(android.content.Intent.ACTION_SEND);
            filterIntent.setType("text/plain");

            // Lists every activity able to receive plain text; if there are none, no chooser is
            // shown, but the fragment is still popped at the end.
            List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(filterIntent, 0);
            if (!resInfo.isEmpty()) {

                iList = new ArrayList<>();
                for (ResolveInfo resolveInfo : resInfo) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    ActivityInfo activityInfo = resolveInfo.activityInfo;

                    // WhatsApp and MMS targets are skipped when their settings disable sharing. &&
                    // binds tighter than ||, so each app is checked against its own setting.
                    if (((activityInfo.name.contains("com.whatsapp") && caldelia.getSettingShareWhatsappDisable()) || activityInfo.name.contains("mms") && caldelia.getSettingShareSMSDisable())) {
                        continue;
                    }
                    // The first matching substring wins, and the break after adding ensures each
                    // activity appears at most once in the chooser.
                    for (String s2 : caldelia.getAppUri()) {
                        if (activityInfo.name.contains(s2)) {

                            intent.setClassName(activityInfo.packageName, activityInfo.name);
                            intent.setPackage(activityInfo.packageName);

                            // Mail targets get the full article: a header, links, the content and
                            // the disclaimer, written as HTML and flattened to plain text. Every
                            // other target gets a short labelled summary.
                            if (activityInfo.name.contains("mail") || activityInfo.name.contains("com.google.android.gm") ) {

                                s = "";
                                s += getString(R.string.total_number_of_document);
                                s += documents.size() + "<br><br>";
                                s += document.getHeadline() + "<br>";
                                s += document.getInsertDateTime() + "<br>";
                                s += document.getSource() + "<br>";
                                // Each present optional field is followed by " | ", so page,
                                // section and column appear on one line, such as "A4 | Business |
                                // ".
                                if (!document.getPageNo().isEmpty()) {
                                    s += document.getPageNo() + " | ";
                                }
                                if (!document.getSection().isEmpty()) {
                                    s += document.getSection() + " | ";
                                }
                                if (!document.getColumnName().isEmpty()) {
                                    s += document.getColumnName() + " | ";
                                }
                                if (!document.getAuthor().isEmpty()) {
                                    s += "By " + document.getAuthor() + "<br><br>";
                                } else {
                                    // With no author the trailing separator is trimmed. If s ends
                                    // "A4 | Business | ", lastIndexOf(" | ") equals length minus
                                    // 3, so those 3 characters are dropped and "<br><br>" is
                                    // added. If no optional field was present, s ends with "<br>"
                                    // and nothing changes.
                                    i = s.lastIndexOf(" | ");
                                    if (i != -1 && i == s.length() - 3) {
                                        s = s.substring(0, s.length() - 3);
                                        s += "<br><br>";
                                    }
                                }
                                // The anchor uses the document's url, which comes from the
                                // response's shareUrl, and the address is repeated as bare text
                                // because converting to plain text keeps only the anchor's label.
                                s += "<a href=\"" + document.getUrl() + "\">" + getString(R.string.show_article_in_app) + "</a>";
                                s += "<br>" + document.getUrl() + "<br>";
                                body = "<br>" + document.getContent() + "<br>";
                                body += getString(R.string.disclaimer);

                                // Html.fromHtml turns the breaks into newlines and strips the
                                // tags. When a webUrl exists, the header and body are converted
                                // separately so that the webUrl can sit as a plain line between
                                // them.
                                if (!document.getWebUrl().isEmpty()) {
                                    s = Html.fromHtml(s).toString() + "\n" + document.getWebUrl() + "\n" + Html.fromHtml(body).toString();
                                } else {
                                    s = Html.fromHtml(s + body).toString();
                                }

                                intent.putExtra(Intent.EXTRA_TEXT, s);
                                // The subject line is the document's headline.
                                intent.putExtra(Intent.EXTRA_SUBJECT, document.getHeadline());
                            } else {

                                // When getArea returns 2, the summary depends on whether a webUrl
                                // exists: with one, source, headline and webUrl; without, labelled
                                // lines using the author, headline, insert time and source, with
                                // the page number added after the source, and then the url.
                                if (caldelia.getArea() == 2) {

                                    if (!document.getWebUrl().isEmpty()) {

                                        s = "";
                                        s += getString(R.string.source) + ": " + document.getSource() + "\n";
                                        s += getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                        s += getString(R.string.external_URL) + ": " + document.getWebUrl();
                                    } else {

                                        s = "";
                                        s += getString(R.string.source) + ": " + document.getAuthor() + "\n";
                                        s += getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                        s += document.getInsertDateTime() + "\n";
                                        s += document.getSource();
                                        if (!document.getPageNo().isEmpty()) {
                                            s += " " + document.getPageNo();
                                        }
                                        s += "\n" + getString(R.string.external_URL) + ": " + document.getUrl();
                                    }
                                } else {

                                    // For other areas, the external link prefers webUrl and falls
                                    // back to url when webUrl is empty.
                                    s = "";
                                    s += getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                    s += getString(R.string.source) + ": " + document.getSource() + "\n";
                                    s += getString(R.string.external_URL) + ": " + (document.getWebUrl().isEmpty() ? document.getUrl() : document.getWebUrl());
                                }

                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            }

                            // NEW_TASK lets the chosen app start in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            s1 = resolveInfo.loadLabel(getActivity().getPackageManager());
                            // LabeledIntent keeps the target's own label and icon, so each entry
                            // looks like the normal app entry in the chooser.
                            iList.add(new LabeledIntent(intent, activityInfo.packageName, s1, resolveInfo.icon));
                            break;
                        }
                    }
                }

                // The first collected intent becomes the chooser's main target, and the rest are
                // offered as extra initial intents. If no activity matched, remove(0) throws on
                // the empty list, the exception is caught, and no chooser opens.
                try {
                    // convert intentList to array
                    chooser = Intent.createChooser(iList.remove(0), getString(R.string.share_by));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, iList.toArray(new Parcelable[0]));
                    startActivity(chooser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // For several documents only apps matched by getAppEmailUri are offered, and each
            // receives the same combined text built inside the loop.
            Intent filterIntent = new Intent(android.content.Intent.ACTION_SEND);
            filterIntent.setType("text/plain");

            List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(filterIntent, 0);
            if (!resInfo.isEmpty()) {
                iList = new ArrayList<>();
                for (ResolveInfo resolveInfo : resInfo) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    ActivityInfo activityInfo = resolveInfo.activityInfo;

                    for (String s2 : caldelia.getAppEmailUri()) {
                        if (activityInfo.name.contains(s2)) {

                            intent.setClassName(activityInfo.packageName, activityInfo.name);
                            intent.setPackage(activityInfo.packageName);

                            s = "";
                            s += getString(R.string.total_number_of_document);
                            // These newlines are plain text, because s itself is never passed
                            // through Html.fromHtml; only each document's head and body are
                            // converted before being appended.
                            s += documents.size() + "\n\n";

                            for (i = 0; i < documents.size(); i++) {

                                document = documents.get(i);
                                // Entries are numbered from 1, so the second document starts with
                                // "2. " followed by its headline.
                                head = (i + 1) + ". " + document.getHeadline() + "<br>";
                                head += document.getInsertDateTime() + "<br>";
                                head += document.getSource() + "<br>";

                                // Uses the same separator-and-trim rule as the single-document
                                // text, applied to each document's head.
                                if (!document.getPageNo().isEmpty()) {
                                    head += document.getPageNo() + " | ";
                                }
                                if (!document.getSection().isEmpty()) {
                                    head += document.getSection() + " | ";
                                }
                                if (!document.getColumnName().isEmpty()) {
                                    head += document.getColumnName() + " | ";
                                }
                                if (!document.getAuthor().isEmpty()) {
                                    head += "By " + document.getAuthor() + "<br><br>";
                                } else {
                                    j = head.lastIndexOf(" | ");
                                    if (j != -1 && j == head.length() - 3) {
                                        head = head.substring(0, head.length() - 3);
                                        head += "<br><br>";
                                    }
                                }
                                head += "<a href=\"" + document.getUrl() + "\">" + getString(R.string.show_article_in_app) + "</a>";
                                head += "<br>" + document.getUrl() + "<br>";
                                body = "<br>" + document.getContent() + "<br>";
                                // Unlike the single-document text, the disclaimer is repeated
                                // after every document, with extra breaks that separate the
                                // entries.
                                body += "<br>" + getString(R.string.disclaimer) + "<br><br>";

                                if (!document.getWebUrl().isEmpty()) {
                                    s += Html.fromHtml(head).toString() + "\n" + document.getWebUrl() + "\n" + Html.fromHtml(body).toString();
                                } else {
                                    s += Html.fromHtml(head + body).toString();
                                }
                            }

                            intent.setClassName(activityInfo.packageName, activityInfo.name);
                            intent.setPackage(activityInfo.packageName);
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                            // The combined share uses a fixed subject string rather than any
                            // headline.
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            s1 = resolveInfo.loadLabel(getActivity().getPackageManager());
                            iList.add(new LabeledIntent(intent, activityInfo.packageName, s1, resolveInfo.icon));
                            break;
                        }
                    }
                }

                // Same chooser setup as above: the first intent is the main target, the others are
                // extra options, and an empty list ends in the caught exception.
                try {
                    // convert intentList to array
                    chooser = Intent.createChooser(iList.remove(0), getString(R.string.share_by));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, iList.toArray(new Parcelable[0]));
                    startActivity(chooser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The fragment is closed whether or not a chooser started, and its onDestroy then
        // dismisses the dialog and resets the selection.
        getActivity().getSupportFragmentManager().popBackStack();
    }
    /**
     * A non-static inner task, so it can read and write the fragment's fields such as documents,
     * docIds and pd.
     */
    @SuppressLint("StaticFieldLeak")
    class GetDocumentByDocIdTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Several of these tasks run for one share, so a dialog is created only when none is
            // showing; a multi-document share therefore shows a single dialog.
            if (pd == null || !pd.isShowing()) {
                pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
                pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
        }

        @Override
        protected String doInBackground(Object... objects) {

            // Arguments are unpacked by position in the order shareDocumentByDocIds builds them.
            String url = (String) objects[0];
            String language = (String) objects[1];
            String docId = (String) objects[2];
            String hasImage = (String) objects[3];
            Boolean isFavouriteDocument = (Boolean) objects[4];
            String mobileToken = (String) objects[5];

            // Request body is a JSON object with language, docId, hasImage, isFavDoc and
            // mobileToken.
            JSONObject jsonObject = new JSONObject();
            StringBuilder sb = new StringBuilder();
            HttpPost httpPost;
            HttpResponse httpResponse;
            BufferedReader bufferedReader;
            DefaultHttpClient httpClient = new DefaultHttpClient();

            try {

                jsonObject.put("language", language);
                jsonObject.put("docId", docId);
                jsonObject.put("hasImage", hasImage);
                jsonObject.put("isFavDoc", isFavouriteDocument);
                jsonObject.put("mobileToken", mobileToken);

            } catch (JSONException e) {

                // Any failure while filling the object is only logged, and whatever was put so far
                // is still sent.
                e.printStackTrace();
            }

            try {

                httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
                // The response body is read only for HTTP 200; any other status, or any exception,
                // leaves sb empty, so the method returns an empty string.
                httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

                    String s;
                    while ((s = bufferedReader.readLine()) != null) {
                        sb.append(s);
                    }
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Shutting down in finally releases the client's connections on the success and
                // failure paths alike.
                httpClient.getConnectionManager().shutdown();
            }

            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject jsonObject;
            JSONArray matchedKeywordsArray, featureListsArray, editFeatureListsArray, listingFeatureListsArray;
            Document document;

            try {

                // An empty result, from a failed request, makes this constructor throw
                // JSONException; the catch at the end dismisses the dialog.
                jsonObject = new JSONObject(result);
                String returnCode = jsonObject.getString("returnCode");

                // Only returnCode "50000" leads to parsing a document. Any other code dismisses
                // the dialog and passes the code to handleReturnCode.
                if (returnCode.equals("50000")) {
                    JSONObject response = jsonObject;
                    // The document fields sit under "document", while the three feature-list
                    // arrays are read from the top-level response kept in response.
                    jsonObject = jsonObject.getJSONObject("document");
                    matchedKeywordsArray = new JSONArray();

                    featureListsArray = response.getJSONArray("featureLists");
                    editFeatureListsArray = response.getJSONArray("editFeatureLists");
                    listingFeatureListsArray = response.getJSONArray("listingFeatureLists");

                    document = new Document();
                    // isNull is true for both a missing key and a JSON null, so each field is
                    // copied only when it has a real value and otherwise keeps the Document's
                    // default.
                    if (!jsonObject.isNull("headline")) {
                        document.setHeadline(jsonObject.getString("headline"));
                    }
                    if (!jsonObject.isNull("content")) {
                        document.setContent(jsonObject.getString("content"));
                    }
                    if (!jsonObject.isNull("source")) {
                        document.setSource(jsonObject.getString("source"));
                    }
                    if (!jsonObject.isNull("author")) {
                        document.setAuthor(jsonObject.getString("author"));
                    }
                    if (!jsonObject.isNull("category")) {
                        document.setCategory(jsonObject.getString("category"));
                    }
                    if (!jsonObject.isNull("typeId")) {
                        document.setTypeId(jsonObject.getString("typeId"));
                    }
                    if (!jsonObject.isNull("docId")) {
                        document.setDocId(jsonObject.getString("docId"));
                    }
                    if (!jsonObject.isNull("intDocId")) {
                        document.setIntDocId(jsonObject.getString("intDocId"));
                    }
                    if (!jsonObject.isNull("tone")) {
                        document.setTone(jsonObject.getString("tone"));
                    }
                    if (!jsonObject.isNull("mustRead")) {
                        document.setMustRead(jsonObject.getString("mustRead"));
                    }
                    if (!jsonObject.isNull("section")) {
                        document.setSection(jsonObject.getString("section"));
                    }
                    if (!jsonObject.isNull("trackingDate")) {
                        document.setTrackingDate(jsonObject.getString("trackingDate"));
                    }
                    if (!jsonObject.isNull("similarCount")) {
                        document.setSimilarCount(jsonObject.getInt("similarCount"));
                    }
                    if (!jsonObject.isNull("scope")) {
                        document.setScope(jsonObject.getString("scope"));
                    }
                    if (!jsonObject.isNull("imageCount")) {
                        document.setImageCount(jsonObject.getInt("imageCount"));
                    }
                    if (!jsonObject.isNull("metaData")) {
                        document.setMetaData(jsonObject.getString("metaData"));
                    }
                    if (!jsonObject.isNull("columnName")) {
                        document.setColumnName(jsonObject.getString("columnName"));
                    }
                    if (!jsonObject.isNull("translatedHeadline")) {
                        document.setTranslatedHeadline(jsonObject.getString("translatedHeadline"));
                    }
                    if (!jsonObject.isNull("translatedContent")) {
                        document.setTranslatedContent(jsonObject.getString("translatedContent"));
                    }
                    if (!jsonObject.isNull("remarks")) {
                        document.setRemarks(jsonObject.getString("remarks"));
                    }
                    if (!jsonObject.isNull("insertDateTime")) {
                        document.setInsertDateTime(jsonObject.getString("insertDateTime"));
                    }
                    if (!jsonObject.isNull("circulation")) {
                        document.setCirculation(jsonObject.getInt("circulation"));
                    }
                    if (!jsonObject.isNull("adValue")) {
                        document.setAdValue(jsonObject.getString("adValue"));
                    }
                    if (!jsonObject.isNull("imageSize")) {
                        document.setImageSize(jsonObject.getString("imageSize"));
                    }
                    if (!jsonObject.isNull("pageNo")) {
                        document.setPageNo(jsonObject.getString("pageNo"));
                    }
                    if (!jsonObject.isNull("isWebDisplay")) {
                        document.setIsWebDisplay(jsonObject.getInt("isWebDisplay"));
                    }
                    if (!jsonObject.isNull("shareContent")) {
                        document.setShareContent(jsonObject.getString("shareContent"));
                    }
                    if (!jsonObject.isNull("markAsRead")) {
                        document.setMarkAsRead(jsonObject.getInt("markAsRead"));
                    }
                    if (!jsonObject.isNull("allowImageDownload")) {
                        document.setAllowImageDownload(jsonObject.getInt("allowImageDownload"));
                    }
                    if (!jsonObject.isNull("displayType")) {
                        document.setDisplayType(jsonObject.getString("displayType"));
                    }
                    // Naming is crossed here: the response's "url" fills webUrl, the external
                    // link, and "shareUrl" fills url, which shareDocuments uses for the in-app
                    // link.
                    if (!jsonObject.isNull("url")) {
                        document.setWebUrl(jsonObject.getString("url"));
                    }
                    if (!jsonObject.isNull("webHeadline")) {
                        document.setWebHeadline(jsonObject.getString("webHeadline"));
                    }
                    if (!jsonObject.isNull("webDate")) {
                        document.setWebDate(jsonObject.getString("webDate"));
                    }
                    if (!jsonObject.isNull("shareUrl")) {
                        document.setUrl(jsonObject.getString("shareUrl"));
                    }
                    if (!jsonObject.isNull("cloudImageCount")) {
                        document.setCloudImageCount(jsonObject.getInt("cloudImageCount"));
                    }
                    if (!jsonObject.isNull("cloudImageSize")) {
                        document.setCloudImageSize(jsonObject.getString("cloudImageSize"));
                    }
                    if (!jsonObject.isNull("cloudSource")) {
                        document.setCloudSource(jsonObject.getString("cloudSource"));
                    }
                    if (!jsonObject.isNull("cloudDisclaimer")) {
                        document.setCloudDisclaimer(jsonObject.getString("cloudDisclaimer"));
                    }
                    if(!jsonObject.isNull("matchedKeywords")) {
                        // Left as the empty array created above when absent, so the matched
                        // keyword list below is then empty.
                        matchedKeywordsArray = jsonObject.getJSONArray("matchedKeywords");
                    }

                    // These two are read again, guarded by isNull the same way as above.
                    if (!jsonObject.isNull("content")) {
                        document.setContent(jsonObject.getString("content"));
                    }
                    if (!jsonObject.isNull("imageCount")) {
                        document.setImageCount(jsonObject.getInt("imageCount"));
                    }

                    List<String> lists = new ArrayList<>();
                    for (int i = 0; i < matchedKeywordsArray.length(); i++) {
                        lists.add(matchedKeywordsArray.getString(i));
                    }
                    document.setMatchedKeywords(lists);

                    // The three feature lists are appended to the lists the new Document already
                    // returns from its getters.
                    for (int i = 0; i < featureListsArray.length(); i++) {
                        document.getFeatureLists().add(featureListsArray.getString(i));
                    }

                    for (int i = 0; i < editFeatureListsArray.length(); i++) {
                        document.getEditFeatureLists().add(editFeatureListsArray.getString(i));
                    }

                    for (int i = 0; i < listingFeatureListsArray.length(); i++) {
                        document.getListingFeatureLists().add(listingFeatureListsArray.getString(i));
                    }
                    // Sharing starts only when documents holds as many entries as docIds. With
                    // three ids, the third parsed response triggers shareDocuments, and that
                    // method's popBackStack leads to onDestroy, which dismisses the dialog.
                    documents.add(document);
                    if (documents.size() == docIds.size()) {

                        shareDocuments();
                    }
                } else {
                    // The dialog is dismissed here because this response will never count toward
                    // starting the share.
                    pd.dismiss();
                    System.out.println(returnCode);
                    utilities.handleReturnCode(getActivity(), returnCode);
                }
            } catch (JSONException e) {
                pd.dismiss();
                e.printStackTrace();
            }
        }
    }
    @SuppressLint("StaticFieldLeak")
    class FilterDocumentsTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each filter request shows its own new dialog, replacing the reference held in pd.
            pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
            pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Object... objects) {

            // Arguments are unpacked by position in the order the select popup builds its array;
            // indexes 10 to 12 are the region, publication-type and publication-id sets.
            String url = (String) objects[0];
            String filterType = (String) objects[1];
            String filterValue = (String) objects[2];
            String mediaType = (String) objects[3];
            String folderId = (String) objects[4];
            String author = (String) objects[5];
            String dateRangePeriod = (String) objects[6];
            String fromDate = (String) objects[7];
            String toDate = (String) objects[8];
            String savedHighlightId = (String) objects[9];
            Set<String> regionTypes = (Set<String>) objects[10];
            Set<String> pubTypes = (Set<String>) objects[11];
            Set<String> pubIds = (Set<String>) objects[12];
            String filterKeywords = (String) objects[13];
            String mobileToken = (String) objects[14];

            // Each Set is turned into a JSON array of its strings for the request body.
            JSONArray r = new JSONArray(regionTypes);
            JSONArray p = new JSONArray(pubTypes);
            JSONArray i = new JSONArray(pubIds);

            JSONObject jsonObject = new JSONObject();
            StringBuilder sb = new StringBuilder();
            HttpPost httpPost;
            HttpResponse httpResponse;
            BufferedReader bufferedReader;
            DefaultHttpClient httpClient = new DefaultHttpClient();

            try {

                // The request carries the chosen filter together with the current highlight's
                // author, dates, saved highlight id, sets and keyword, plus the folder, media type
                // and token.
                jsonObject.put("filterType", filterType);
                jsonObject.put("filterValue", filterValue);
                jsonObject.put("mediaType", mediaType);
                jsonObject.put("folderId", folderId);
                jsonObject.put("author", author);
                jsonObject.put("dateRangePeriod", dateRangePeriod);
                jsonObject.put("fromDate", fromDate);
                jsonObject.put("toDate", toDate);
                jsonObject.put("savedHighlightId", savedHighlightId);
                jsonObject.put("regionTypes", r);
                jsonObject.put("pubTypes", p);
                jsonObject.put("pubIds", i);
                // The body key is the singular "filterKeyword", even though the value comes from
                // getKeyword.
                jsonObject.put("filterKeyword", filterKeywords);
                jsonObject.put("mobileToken", mobileToken);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
                httpResponse = httpClient.execute(httpPost);

                // As in the other task, a non-200 status or an exception yields an empty string,
                // which fails parsing in onPostExecute.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

                    String s;
                    while ((s = bufferedReader.readLine()) != null) {
                        sb.append(s);
                    }
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject jsonObject;
            JSONArray jsonArray;


            try {

                jsonObject = new JSONObject(result);
                String returnCode = jsonObject.getString("returnCode");
                System.out.println(result);

                // Only returnCode "50000" replaces the selection; any other code goes to
                // handleReturnCode and leaves the selection as it was.
                if (returnCode.equals("50000")) {
                    jsonArray = jsonObject.getJSONArray("docIds");

                    // Cleared and refilled in place, so the same list object, and anyone holding
                    // it, sees the server's ids.
                    docIds.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        docIds.add(jsonArray.getString(i));
                    }
                    // Each loaded document is marked selected exactly when the server returned its
                    // id; returned ids that match no loaded document still count toward the title
                    // and the share.
                    for (int i = 0; i < documentList.getDocuments().size(); i++) {

                        Document document = documentList.getDocuments().get(i);
                        if (docIds.contains(document.getDocId())) {
                            document.setIsSelected(true);
                        } else {
                            document.setIsSelected(false);
                        }
                    }

                    // The title, buttons and list are refreshed from the new selection; for
                    // example, if the server returns no ids, share turns grey.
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

            // Dismissed after the success branch, the return-code branch and a JSON failure alike.
            pd.dismiss();
        }
    }

}
