/*
 * Shows one document as a page in the folder detail pager. It fetches the document's full record
 * from the server and renders it either as a native article view or in a WebView, depending on the
 * document's displayType. onCreateView finds this page's position in the pager's fragment list,
 * picks the cached Document for that doc id and starts GetDocumentByDocIdTask. That task's
 * onPostExecute writes into the same Document object and calls updateView, which binds every
 * widget and rebuilds the floating action menu from the document's feature lists. Menu buttons
 * either hand work to FolderDetailFragment.instance or start share, upload and favourite actions;
 * favourite toggles change the shared favourite list in Caldelia and post through
 * AddMyFavouriteTask. Upload results arrive as DownloadEvent posts, and onDestroy cancels the last
 * tasks and unregisters the EventBus subscription made in onCreate.
 */
package com.caldelia.wisenewsapp.fragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.ViewCloudImageActivity;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.CustomImage;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.DownloadEvent;
import com.caldelia.wisenewsapp.widgets.CloudThumbnailImageAdapter;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.MyFragmentPagerAdapter;
import com.caldelia.wisenewsapp.widgets.PhotoAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one pager page. It also serves as the touch listener that dims the share, web
 * share and refresh controls while they are pressed.
 */
public class DocumentDetailFragment extends Fragment implements View.OnTouchListener {

    /**
     * Application object that holds settings, server URLs, the mobile token and the shared
     * favourite list. Almost every method here reads it, and it is written into the saved instance
     * state.
     */
    private Caldelia caldelia;
    private Utilities utilities;
    private String language;
    private ImageButton share, webShare;
    private Document document;
    private DocumentList documentList;
    private FolderListViewAdapter adapter;
    /**
     * Reassigned before each execute because an AsyncTask instance can run only once; onDestroy
     * cancels whichever instance was assigned last.
     */
    private GetDocumentByDocIdTask getDocumentByDocIdTask;
    /**
     * Same single-use rule as the fetch task: each star click builds a new instance before
     * executing it.
     */
    private AddMyFavouriteTask addMyFavouriteTask;
    /**
     * Set in onCreate, so it points at the most recently created page. Because a pager keeps
     * neighbouring pages alive, that need not be the page on screen.
     */
    public static DocumentDetailFragment instance;
    private TextView refresh, headline, translatedHeadline, time, metadata, page, label, content, translatedContent, webDate, webMetadata, webLable, remarks, cloudTitle, externalLink;
    private LinearLayout remarksLayout, remarksTitle, fakeEdit, cloudLinearLayout, webDetailLayout, translatedContentLayout, translatedContentTitle;
    private GridView cloudGridView;
    private ImageView tone, webTone, labelImage, flag, webFlag, remarksImageView, translatedContentImageView;
    private ImageButton star, webStar;
    private CloudThumbnailImageAdapter cloudThumbnailImageAdapter;
    private ViewPager photeViewPager;
    private ProgressBar progressBar;
    private PhotoAdapter photoAdapter;
    private WebView webView;
    private RelativeLayout webRelativeLayout, noramlRelativeLayout, metadataRelativeLayout;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabDelete, fabCopy, fabMove, fabUpload, fabLabel, fabAdd;
    /**
     * Public and never assigned in this class. The menu toggle listener changes its alpha, so it
     * must be set before the menu is first opened.
     */
    public RelativeLayout bar;
    private FrameLayout fabFrameLayout;
    /**
     * Index of this page in the pager's fragment list, taken when the view is created; it is -1
     * when the page is not in that list.
     */
    private int position;
    /**
     * Request arguments for GetDocumentByDocIdTask, in the order its doInBackground reads them:
     * URL, language, doc id, hasImage flag, favourites flag, token.
     */
    private Object[] params;
    private String mobileToken;
    private MyFragmentPagerAdapter fragmentPagerAdapter;
    /**
     * The pager adapter's own fragment list, not a copy. Removing this page from it in
     * AddMyFavouriteTask changes what the pager shows, and onDestroy checks it for emptiness.
     */
    private List<Fragment> fragments;
    /**
     * Always this page; kept so anonymous listeners and inner tasks can look the page up in the
     * shared fragments list.
     */
    private DocumentDetailFragment fragment;
    /**
     * Number of doc ids in the list when the view was built; used as the denominator of both
     * "n/total" position texts.
     */
    private int total;

    /**
     * No-argument constructor for the fragment framework; a page built through it starts with
     * adapter and documentList null.
     */
    public DocumentDetailFragment() {
    }

    /**
     * The adapter and list are kept only in fields. The adapter belongs to the folder list, so the
     * system never re-creates a page: a re-created FolderDetailFragment restores none of its pages.
     */
    public DocumentDetailFragment(FolderListViewAdapter adapter, DocumentList documentList) {
        this.adapter = adapter;
        this.documentList = documentList;
    }

    /**
     * Prepares shared objects before any view exists. With saved state, it restores the Caldelia
     * snapshot, the folder adapter's state and the document list from the keys written in
     * onSaveInstanceState, so both methods must keep the keys "caldelia" and "documentList" in
     * step. The page then becomes the static instance and subscribes to EventBus for DownloadEvent
     * posts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());
        if (savedInstanceState != null) {
            // The deserialized snapshot is copied into the live application object rather than
            // replacing it, so every holder of the application object sees the restored values.
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            adapter.onRestoreInstanceState(savedInstanceState);
            documentList = (DocumentList) savedInstanceState.getSerializable("documentList");
        }
        instance = this;
        fragment = this;
        // Task objects are created here so that onDestroy's cancel calls always have an instance,
        // even when onCreateView never started a request.
        getDocumentByDocIdTask = new GetDocumentByDocIdTask();
        addMyFavouriteTask = new AddMyFavouriteTask();
        // Pairs with the unregister in onDestroy; from here until then every posted DownloadEvent
        // reaches onEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * Finds every widget, then works out which document this page shows and either requests it or
     * renders the cached data. The position comes from the fragment list of
     * FolderDetailFragment.instance's pager adapter, so that fragment must exist and already hold
     * this page. The floating menu's animation and button handlers are wired last; for folder type
     * "deleted_articles" the whole menu frame is hidden instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_detail, container, false);
        fabFrameLayout = (FrameLayout) view.findViewById(R.id.frame_layout);
        fabMenu = (FloatingActionMenu) view.findViewById(R.id.fab_menu);
        fabDelete = (FloatingActionButton) view.findViewById(R.id.fab_delete);
        fabCopy = (FloatingActionButton) view.findViewById(R.id.fab_copy);
        fabMove = (FloatingActionButton) view.findViewById(R.id.fab_move);
        fabUpload = (FloatingActionButton) view.findViewById(R.id.fab_upload);
        fabLabel = (FloatingActionButton) view.findViewById(R.id.fab_label);
        fabAdd = (FloatingActionButton) view.findViewById(R.id.fab_add);
        webRelativeLayout = (RelativeLayout) view.findViewById(R.id.web_layout);
        webDetailLayout = (LinearLayout) view.findViewById(R.id.web_detail);
        webView = (WebView) view.findViewById(R.id.webview);
        refresh = (TextView) view.findViewById(R.id.refresh);
        webDate = (TextView) view.findViewById(R.id.web_date);
        webFlag = (ImageView) view.findViewById(R.id.web_flag);
        webTone = (ImageView) view.findViewById(R.id.web_tone);
        webMetadata = (TextView) view.findViewById(R.id.web_metadata);
        webLable = (TextView) view.findViewById(R.id.web_label);
        webStar = (ImageButton) view.findViewById(R.id.web_star);
        webShare = (ImageButton) view.findViewById(R.id.web_share);
        noramlRelativeLayout = (RelativeLayout) view.findViewById(R.id.normal_layout);
        photeViewPager = (ViewPager) view.findViewById(R.id.photo_viewpager);
        headline = (TextView) view.findViewById(R.id.headline);
        translatedHeadline = (TextView) view.findViewById(R.id.translated_headline);
        star = (ImageButton) view.findViewById(R.id.star);
        time = (TextView) view.findViewById(R.id.time);
        flag = (ImageView) view.findViewById(R.id.flag);
        tone = (ImageView) view.findViewById(R.id.tone);
        metadata = (TextView) view.findViewById(R.id.metadata);
        page = (TextView) view.findViewById(R.id.page);
        labelImage = (ImageView) view.findViewById(R.id.label_image);
        label = (TextView) view.findViewById(R.id.label);
        cloudLinearLayout = (LinearLayout) view.findViewById(R.id.cloud_layout);
        cloudTitle = (TextView) view.findViewById(R.id.cloud_title);
        cloudGridView = (GridView) view.findViewById(R.id.cloud_gridview);
        content = (TextView) view.findViewById(R.id.content);
        externalLink = (TextView) view.findViewById(R.id.external_link);
        metadataRelativeLayout = (RelativeLayout) view.findViewById(R.id.metadata_layout);
        share = (ImageButton) view.findViewById(R.id.share);
        translatedContentLayout = (LinearLayout) view.findViewById(R.id.translated_content_layout);
        translatedContentTitle = (LinearLayout) view.findViewById(R.id.translated_content_title);
        translatedContentImageView = (ImageView) view.findViewById(R.id.translated_content_image);
        translatedContent = (TextView) view.findViewById(R.id.translated_content);
        remarksLayout = (LinearLayout) view.findViewById(R.id.remarks_layout);
        remarksTitle = (LinearLayout) view.findViewById(R.id.remarks_title);
        remarksImageView = (ImageView) view.findViewById(R.id.remarks_image);
        remarks = (TextView) view.findViewById(R.id.remarks);
        fakeEdit = (LinearLayout) view.findViewById(R.id.fake_edit);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        fragmentPagerAdapter = FolderDetailFragment.instance.getFragmentPagerAdapter();
        fragments = fragmentPagerAdapter.getmFragments();
        // indexOf searches the shared list for this exact page and gives -1 when the pager adapter
        // does not hold it yet. In that case the empty Document is used and no request is sent.
        position = fragments.indexOf(fragment);
        total = documentList.getDocIds().size();
        // The cached document is found by this page's doc id, because the list mixes section
        // headers with documents. When it is not loaded yet, an empty Document is used until the
        // server reply fills it.
        int index = position < 0 || position >= total ? -1 : documentList.getDocuments().indexOf(new Document(documentList.getDocIds().get(position)));
        // The cached instance itself is kept, not a copy. The server reply therefore writes into
        // the same Document that the folder list holds.
        document = index < 0 ? new Document() : documentList.getDocuments().get(index);
        language = caldelia.getLanguage();
        mobileToken = caldelia.getMobileToken();

        // A request is sent only when the active network reports itself available.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            // Same range rule as the index lookup above.
            if (position >= 0 && documentList.getDocIds().size() > position) {
                params = new Object[6];
                params[0] = caldelia.getGetDocumentByDocIdURL();
                params[1] = language;
                params[2] = documentList.getDocIds().get(position);
                params[3] = "0";
                // Sent as isFavDoc: "1" when a fragment tagged "my_favourites" exists in the
                // activity, otherwise "0".
                params[4] = getActivity().getSupportFragmentManager().findFragmentByTag("my_favourites") != null ? "1" : "0";
                params[5] = mobileToken;
                // the pager builds a kept page's view again: an AsyncTask runs only once
                getDocumentByDocIdTask = new GetDocumentByDocIdTask();
                getDocumentByDocIdTask.execute(params);
            } else {
                // The network is present but the position is out of range, so nothing is loaded
                // and the page keeps its empty Document.
                utilities.creatToast(getActivity(), "The server didn't respond, Please check later!", Toast.LENGTH_LONG);
            }
        } else {
            // Offline, no task will hide the progress bar, so it is hidden here and the cached or
            // empty Document is rendered at once.
            progressBar.setVisibility(View.INVISIBLE);
            updateView();
        }

        // While the menu is closed the overlay frame is fully transparent; the toggle listener
        // switches its colour.
        fabFrameLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.all_transparent));
        if (caldelia.getFolderType() != null && caldelia.getFolderType().equals("deleted_articles")) {
            fabFrameLayout.setVisibility(View.GONE);
        } else {
            // Icon toggle animation for the menu: the icon's alpha goes from 1 to 0 over 250 ms,
            // then from 0 to 1 over another 250 ms, played in sequence by the FloatingActionMenu
            // whenever it toggles.
            AnimatorSet set = new AnimatorSet();
            ValueAnimator animator1 = ValueAnimator.ofFloat(1f, 0f);
            animator1.setDuration(250);
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // getAnimatedValue returns a boxed Float, converted to a float through its
                    // string form.
                    fabMenu.getMenuIconView().setAlpha(Float.valueOf(valueAnimator.getAnimatedValue().toString()));
                }
            });
            ValueAnimator animator2 = ValueAnimator.ofFloat(0f, 1f);
            animator2.setDuration(250);
            animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    fabMenu.getMenuIconView().setAlpha(Float.valueOf(valueAnimator.getAnimatedValue().toString()));
                }
            });
            set.play(animator1).before(animator2);

            fabMenu.setIconToggleAnimatorSet(set);

            fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                @Override
                public void onMenuToggle(boolean opened) {
                    // On open, the overlay dims, any touch on it closes the menu and is consumed,
                    // the bar is hidden and the menu icon switches to the share drawable. Closing
                    // reverses each step and removes the overlay's touch listener so that touches
                    // pass through again.
                    if (opened) {
                        fabFrameLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.least_transparent));
                        fabFrameLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                fabMenu.close(true);
                                return true;
                            }
                        });
                        bar.setAlpha(0f);
                        fabMenu.getMenuIconView().setImageResource(R.drawable.ic_share);
                    } else {
                        fabFrameLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.all_transparent));
                        fabFrameLayout.setOnTouchListener(null);
                        bar.setAlpha(1f);
                        fabMenu.getMenuIconView().setImageResource(R.drawable.ic_menu);
                    }
                }
            });

            // The main button has two roles. When the menu is closed it opens it; when open it
            // closes the menu and shares the current document, which matches the share icon set on
            // opening.
            fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fabMenu.isOpened()) {
                        fabMenu.close(true);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        final PackageManager packageManager = getActivity().getPackageManager();
                        // Every activity that accepts ACTION_SEND with text/plain is a candidate;
                        // with no candidates at all, the tap does nothing more.
                        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);
                        if (!resInfo.isEmpty()) {
                            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                            for (ResolveInfo resolveInfo : resInfo) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                ActivityInfo activityInfo = resolveInfo.activityInfo;

                                // WhatsApp and MMS targets are skipped when the matching Caldelia
                                // setting disables them. Matching is by substring of the activity
                                // class name.
                                if (activityInfo.name.contains("com.whatsapp") && caldelia.getSettingShareWhatsappDisable()) {
                                    continue;
                                }
                                if (activityInfo.name.contains("mms") && caldelia.getSettingShareSMSDisable()) {
                                    continue;
                                }
                                // A candidate is kept only if its class name contains one of
                                // caldelia.getAppUri()'s entries. The first matching entry builds
                                // the intent and break ends the scan, so each activity is added at
                                // most once.
                                for (String uri : caldelia.getAppUri()) {
                                    if (activityInfo.name.contains(uri)) {
                                        intent.setClassName(activityInfo.packageName, activityInfo.name);
                                        intent.setPackage(activityInfo.packageName);
                                        // Mail activities (class name containing "mail" or the
                                        // Gmail package name) get a long text built as HTML plus a
                                        // subject; every other kept target gets the short message
                                        // below.
                                        if (activityInfo.name.contains("mail") || activityInfo.name.contains("com.google.android.gm")) {
                                            int totalNumberOfDocument = 1;
                                            // The count is fixed at 1 because this page shares
                                            // exactly one document.
                                            String email = getString(R.string.total_number_of_document) + totalNumberOfDocument + "<br><br>";
                                            email += document.getHeadline() + "<br>";
                                            email += document.getInsertDateTime() + "<br>";
                                            email += document.getSource() + "<br>";
                                            // The fields after the source are joined with " | ".
                                            // Example: pageNo "A3", section "News", empty column
                                            // and empty author give "A3 | News | ", which the else
                                            // branch trims to "A3 | News<br><br>". With an author
                                            // the line ends "| By <author><br><br>". When all four
                                            // are empty the text ends in "<br>", not " | ", so no
                                            // blank line is added.
                                            if (!document.getPageNo().isEmpty()) {
                                                email += document.getPageNo() + " | ";
                                            }
                                            if (!document.getSection().isEmpty()) {
                                                email += document.getSection() + " | ";
                                            }
                                            if (!document.getColumnName().isEmpty()) {
                                                email += document.getColumnName() + " | ";
                                            }
                                            if (!document.getAuthor().isEmpty()) {
                                                email += "By " + document.getAuthor() + "<br><br>";
                                            } else {
                                                if (email.endsWith(" | ")) {
                                                    email = email.substring(0, email.length() - 3) + "<br><br>";
                                                }
                                            }
                                            // The in-app link points at document.getUrl(), which
                                            // the fetch task fills from the reply's "shareUrl",
                                            // and the same URL is repeated as plain text on the
                                            // next line.
                                            email += "<a href=\"" + document.getUrl() + "\">" + getString(R.string.show_article_in_app) + "</a>";
                                            email += "<br>" + document.getUrl() + "<br>";
                                            String body = "<br>" + document.getContent() + "<br>";
                                            body += "<br>" + getString(R.string.disclaimer);
                                            // Html.fromHtml turns the built HTML into plain text.
                                            // With a web URL, that URL is placed on its own line
                                            // between the header and the body; without one, header
                                            // and body are converted together.
                                            intent.putExtra(Intent.EXTRA_TEXT, !document.getWebUrl().isEmpty() ? Html.fromHtml(email).toString() + "\n" + document.getWebUrl() + "\n" + Html.fromHtml(body).toString() : Html.fromHtml(email + body).toString());
                                            intent.putExtra(Intent.EXTRA_SUBJECT, document.getHeadline());
                                        } else {
                                            String message = "";
                                            // When caldelia.getArea() is 2, the text opens with a
                                            // source-label line. That line carries the source when
                                            // a web URL exists and the author field otherwise.
                                            // Other areas open directly with the headline line.
                                            message = caldelia.getArea() == 2 ? (!document.getWebUrl().isEmpty() ? getString(R.string.source) + ": " + document.getSource() + "\n" : getString(R.string.source) + ": " + document.getAuthor() + "\n") : "";
                                            message += getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                            // Area 2 without a web URL continues with the insert
                                            // date/time, the source followed by the page number
                                            // when present, and the external-URL label with
                                            // document.getUrl(). Area 2 with a web URL puts that
                                            // URL straight after the headline. Other areas add a
                                            // source line and then the web URL, falling back to
                                            // getUrl() when the web URL is empty.
                                            message = caldelia.getArea() == 2 ?
                                                    (!document.getWebUrl().isEmpty() ? message + getString(R.string.external_URL) + ": " + document.getWebUrl() : message + document.getInsertDateTime() + "\n" + document.getSource() + (!document.getPageNo().isEmpty() ? " " + document.getPageNo() : "") + "\n" + getString(R.string.external_URL) + ": " + document.getUrl())
                                                    : message + getString(R.string.source) + ": " + document.getSource() + "\n" + getString(R.string.external_URL) + ": " + (!document.getWebUrl().isEmpty() ? document.getWebUrl() : document.getUrl());
                                            intent.putExtra(Intent.EXTRA_TEXT, message);
                                        }
                                        // Every kept target intent carries FLAG_ACTIVITY_NEW_TASK.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        CharSequence ci = resolveInfo.loadLabel(getActivity().getPackageManager());
                                        // A LabeledIntent carries the resolved label and icon, so
                                        // the chooser lists each target under its app's own name
                                        // and icon.
                                        intentList.add(new LabeledIntent(intent, activityInfo.packageName, ci, resolveInfo.icon));
                                        break;
                                    }
                                }
                            }
                            try {
                                // The first kept intent becomes the chooser's main target and the
                                // rest are added as EXTRA_INITIAL_INTENTS. If every candidate was
                                // filtered out, remove(0) throws IndexOutOfBoundsException; the
                                // catch prints it and no chooser opens.
                                Intent chooserIntent = Intent.createChooser(intentList.remove(0), getString(R.string.share_by));
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                                startActivity(chooserIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        fabMenu.open(true);
                    }
                }
            });

            // The delete, copy, move, label and add buttons each close the menu and pass
            // FolderDetailFragment.settingsForDocument a fixed code: 4, 3, 2, 1 and 0
            // respectively. That fragment interprets the codes.
            fabDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabMenu.close(true);
                    FolderDetailFragment.instance.settingsForDocument(4);
                }
            });

            fabCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabMenu.close(true);
                    FolderDetailFragment.instance.settingsForDocument(3);
                }
            });

            fabMove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabMenu.close(true);
                    FolderDetailFragment.instance.settingsForDocument(2);
                }
            });

            fabUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabMenu.close(true);
                    // Opens the photo picker for up to 10 photos with a camera option. Its result
                    // comes back under request code 1, the same code used when updateView launches
                    // the cloud image viewer.
                    PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
                    intent.setPhotoCount(10);
                    intent.setShowCamera(true);
                    startActivityForResult(intent, 1);
                }
            });

            fabLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closed without animation, unlike the other menu buttons, before handing over
                    // with code 1.
                    fabMenu.close(false);
                    FolderDetailFragment.instance.settingsForDocument(1);
                }
            });

            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabMenu.close(true);
                    // The menu stays hidden until updateView next sets its visibility.
                    fabMenu.setVisibility(View.INVISIBLE);
                    FolderDetailFragment.instance.settingsForDocument(0);
                }
            });
        }
        return view;
    }

    /**
     * Wires listeners that do not depend on the loaded data: a tap detector on the photo pager,
     * the share buttons of both layouts and the web refresh. These listeners read the document
     * field only when fired, so they act on the latest loaded values.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        photeViewPager.setOnTouchListener(new View.OnTouchListener() {
            // The down position is held per listener between the two events of one gesture.
            private float downX, upX;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = motionEvent.getX();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        upX = motionEvent.getX();
                        // A tap is an up event within 10 px horizontally of its down event. For
                        // example, down at x 200 and up at 205 opens the photo view, while up at
                        // 260 counts as a swipe and is left to the pager.
                        if ((Math.abs(downX - upX)) < 10) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out);
                            // The "folder_detail" fragment is hidden rather than replaced, and
                            // PhotoFragment is added on the back stack. Back therefore removes the
                            // photo view and shows the hidden fragment again with its views kept.
                            transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("folder_detail"));
                            // PhotoFragment receives the live document and its server image count.
                            transaction.add(R.id.fragment_container, new PhotoFragment(document, document.getImageCount()));
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                        break;
                    }
                }
                // Returning false lets the ViewPager still handle the gesture, so swipes between
                // photos keep working.
                return false;
            }
        });

        // Press dimming comes from this fragment's own onTouch.
        share.setOnTouchListener(this);
        // The same share flow as the menu button, started from the article layout's share button,
        // which updateView keeps hidden.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                final PackageManager packageManager = getActivity().getPackageManager();
                List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);
                if (!resInfo.isEmpty()) {
                    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                    for (ResolveInfo resolveInfo : resInfo) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        ActivityInfo activityInfo = resolveInfo.activityInfo;

                        if (activityInfo.name.contains("com.whatsapp") && caldelia.getSettingShareWhatsappDisable()) {
                            continue;
                        }
                        if (activityInfo.name.contains("mms") && caldelia.getSettingShareSMSDisable()) {
                            continue;
                        }
                        for (String uri : caldelia.getAppUri()) {
                            if (activityInfo.name.contains(uri)) {
                                intent.setClassName(activityInfo.packageName, activityInfo.name);
                                intent.setPackage(activityInfo.packageName);
                                if (activityInfo.name.contains("mail") || activityInfo.name.contains("com.google.android.gm")) {
                                    int totalNumberOfDocument = 1;
                                    String email = getString(R.string.total_number_of_document) + totalNumberOfDocument + "<br><br>";
                                    email += document.getHeadline() + "<br>";
                                    email += document.getInsertDateTime() + "<br>";
                                    email += document.getSource() + "<br>";
                                    if (!document.getPageNo().isEmpty()) {
                                        email += document.getPageNo() + " | ";
                                    }
                                    if (!document.getSection().isEmpty()) {
                                        email += document.getSection() + " | ";
                                    }
                                    if (!document.getColumnName().isEmpty()) {
                                        email += document.getColumnName() + " | ";
                                    }
                                    if (!document.getAuthor().isEmpty()) {
                                        email += "By " + document.getAuthor() + "<br><br>";
                                    } else {
                                        if (email.endsWith(" | ")) {
                                            email = email.substring(0, email.length() - 3) + "<br><br>";
                                        }
                                    }
                                    email += "<a href=\"" + document.getUrl() + "\">" + getString(R.string.show_article_in_app) + "</a>";
                                    email += "<br>" + document.getUrl() + "<br>";
                                    String body = "<br>" + document.getContent() + "<br>";
                                    body += "<br>" + getString(R.string.disclaimer);
                                    intent.putExtra(Intent.EXTRA_TEXT, !document.getWebUrl().isEmpty() ? Html.fromHtml(email).toString() + "\n" + document.getWebUrl() + "\n" + Html.fromHtml(body).toString() : Html.fromHtml(email + body).toString());
                                    intent.putExtra(Intent.EXTRA_SUBJECT, document.getHeadline());
                                } else {
                                    String message = "";
                                    message = caldelia.getArea() == 2 ? (!document.getWebUrl().isEmpty() ? getString(R.string.source) + ": " + document.getSource() + "\n" : getString(R.string.source) + ": " + document.getAuthor() + "\n") : "";
                                    message += getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                    message = caldelia.getArea() == 2 ?
                                            (!document.getWebUrl().isEmpty() ? message + getString(R.string.external_URL) + ": " + document.getWebUrl() : message + document.getInsertDateTime() + "\n" + document.getSource() + (!document.getPageNo().isEmpty() ? " " + document.getPageNo() : "") + "\n" + getString(R.string.external_URL) + ": " + document.getUrl())
                                            : message + getString(R.string.source) + ": " + document.getSource() + "\n" + getString(R.string.external_URL) + ": " + (!document.getWebUrl().isEmpty() ? document.getWebUrl() : document.getUrl());
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                CharSequence ci = resolveInfo.loadLabel(getActivity().getPackageManager());
                                intentList.add(new LabeledIntent(intent, activityInfo.packageName, ci, resolveInfo.icon));
                                break;
                            }
                        }
                    }
                    try {
                        Intent chooserIntent = Intent.createChooser(intentList.remove(0), getString(R.string.share_by));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                        startActivity(chooserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        webShare.setOnTouchListener(this);
        // The same share flow again, started from the web layout's share button.
        webShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                final PackageManager packageManager = getActivity().getPackageManager();
                List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);
                if (!resInfo.isEmpty()) {
                    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                    for (ResolveInfo resolveInfo : resInfo) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        ActivityInfo activityInfo = resolveInfo.activityInfo;

                        if (activityInfo.name.contains("com.whatsapp") && caldelia.getSettingShareWhatsappDisable()) {
                            continue;
                        }
                        if (activityInfo.name.contains("mms") && caldelia.getSettingShareSMSDisable()) {
                            continue;
                        }
                        for (String uri : caldelia.getAppUri()) {
                            if (activityInfo.name.contains(uri)) {
                                intent.setClassName(activityInfo.packageName, activityInfo.name);
                                intent.setPackage(activityInfo.packageName);
                                if (activityInfo.name.contains("mail") || activityInfo.name.contains("com.google.android.gm")) {
                                    int totalNumberOfDocument = 1;
                                    String email = getString(R.string.total_number_of_document) + totalNumberOfDocument + "<br><br>";
                                    email += document.getHeadline() + "<br>";
                                    email += document.getInsertDateTime() + "<br>";
                                    email += document.getSource() + "<br>";
                                    if (!document.getPageNo().isEmpty()) {
                                        email += document.getPageNo() + " | ";
                                    }
                                    if (!document.getSection().isEmpty()) {
                                        email += document.getSection() + " | ";
                                    }
                                    if (!document.getColumnName().isEmpty()) {
                                        email += document.getColumnName() + " | ";
                                    }
                                    if (!document.getAuthor().isEmpty()) {
                                        email += "By " + document.getAuthor() + "<br><br>";
                                    } else {
                                        if (email.endsWith(" | ")) {
                                            email = email.substring(0, email.length() - 3) + "<br><br>";
                                        }
                                    }
                                    email += "<a href=\"" + document.getUrl() + "\">" + getString(R.string.show_article_in_app) + "</a>";
                                    email += "<br>" + document.getUrl() + "<br>";
                                    String body = "<br>" + document.getContent() + "<br>";
                                    // Here the disclaimer follows the content's closing <br>
                                    // directly, so it sits one line break closer than in the other
                                    // two share handlers.
                                    body += getString(R.string.disclaimer);
                                    intent.putExtra(Intent.EXTRA_TEXT, !document.getWebUrl().isEmpty() ? Html.fromHtml(email).toString() + "\n" + document.getWebUrl() + "\n" + Html.fromHtml(body).toString() : Html.fromHtml(email + body).toString());
                                    intent.putExtra(Intent.EXTRA_SUBJECT, document.getHeadline());
                                } else {
                                    String message = "";
                                    message = caldelia.getArea() == 2 ? (!document.getWebUrl().isEmpty() ? getString(R.string.source) + ": " + document.getSource() + "\n" : getString(R.string.source) + ": " + document.getAuthor() + "\n") : "";
                                    message += getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                    message = caldelia.getArea() == 2 ?
                                            (!document.getWebUrl().isEmpty() ? message + getString(R.string.external_URL) + ": " + document.getWebUrl() : message + document.getInsertDateTime() + "\n" + document.getSource() + (!document.getPageNo().isEmpty() ? " " + document.getPageNo() : "") + "\n" + getString(R.string.external_URL) + ": " + document.getUrl())
                                            : message + getString(R.string.source) + ": " + document.getSource() + "\n" + getString(R.string.external_URL) + ": " + (!document.getWebUrl().isEmpty() ? document.getWebUrl() : document.getUrl());
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                CharSequence ci = resolveInfo.loadLabel(getActivity().getPackageManager());
                                intentList.add(new LabeledIntent(intent, activityInfo.packageName, ci, resolveInfo.icon));
                                break;
                            }
                        }
                    }
                    try {
                        Intent chooserIntent = Intent.createChooser(intentList.remove(0), getString(R.string.share_by));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                        startActivity(chooserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The refresh text doubles as the web layout's position counter, set in updateView.
        refresh.setOnTouchListener(this);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads whatever page the WebView currently shows. After link navigation this
                // can differ from document.getWebUrl(), because shouldOverrideUrlLoading keeps
                // followed links inside the view.
                webView.reload();
            }
        });
    }

    /**
     * Cancels the last fetch and favourite tasks. A task still running then delivers to
     * onCancelled instead of onPostExecute, so it no longer touches this page's views. If the
     * pager's fragment list is now empty (AddMyFavouriteTask removes pages from it), the
     * activity's back stack is popped. Last, the EventBus subscription from onCreate is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getDocumentByDocIdTask.cancel(true);
        addMyFavouriteTask.cancel(true);
        if (getActivity() != null && fragments != null) {
            if (fragments.isEmpty()) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the keys that onCreate reads back; Caldelia and DocumentList are stored as
        // Serializable.
        savedInstanceState.putSerializable("caldelia", caldelia);
        adapter.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("documentList", documentList);
    }

    /**
     * EventBus calls this for each DownloadEvent posted while the page is registered. Every live
     * page receives it, and only the page whose doc id equals the event's acts. On success the
     * image at the event's position is flagged uploaded in both the full-size and thumbnail lists,
     * takes the event's custom image id, and only that grid cell is refreshed. On failure the
     * cloud list is rebuilt from an empty list, which clears the grid and hides its section.
     */
    public void onEvent(DownloadEvent event) {
        if (document.getDocId().equals(event.getDocId())) {
            if (event.getSuccess()) {
                // The position indexes both image lists, so they must be the same length and in
                // the same order, as updateCloudImages and the fetch task build them.
                document.getCustomImages().get(event.getPosition()).setIsUploaded(true);
                document.getCustomImages().get(event.getPosition()).setCustomImageId(event.getCustomImageId());
                document.getCustomThumbnailImages().get(event.getPosition()).setIsUploaded(true);
                cloudThumbnailImageAdapter.updateImage(event.getPosition());
                // Posted so that the height is measured after the grid has laid out the changed
                // cell.
                cloudGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        utilities.setGridViewHeight(cloudGridView, 0, utilities.dp2px(getActivity(), 100), utilities.dp2px(getActivity(), 3));
                    }
                });
            } else {
                updateCloudImages(new ArrayList<CustomImage>());
            }
        }
    }

    /**
     * Replaces the document's uploaded images with the given list and rebuilds their server URLs
     * by 1-based position. Example: three images of doc "D/1" get URLs ending "/D%2F1/1",
     * "/D%2F1/2" and "/D%2F1/3", each with the mobile token as query. The full-size and thumbnail
     * lists are both rebuilt, keeping each image's id, caption and upload flag.
     */
    public void updateCloudImages(ArrayList<CustomImage> customImages) {
        // The count follows the new list, so an empty list sets it to 0 and hides the section
        // below.
        document.setCloudImageCount(customImages.size());
        // prepare full-size image URLs for the custom images
        document.setCustomImages(customImages);
        try {
            List<CustomImage> cloudImages = new ArrayList<>();
            for (CustomImage customImage : customImages) {
                // indexOf returns the first element equal to this one, so the number matches the
                // element's 1-based position only while the list holds no equal elements.
                int count = customImages.indexOf(customImage) + 1;
                String customImageUrl = caldelia.getCloudGetImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + count + "?mobileToken=" + mobileToken;
                // A number may now stand for another image, so what was loaded for it is dropped.
                Picasso.get().invalidate(customImageUrl);
                cloudImages.add(new CustomImage(customImageUrl, customImage.getCustomImageId(), customImage.getCaption(), customImage.getIsUploaded()));
            }
            // If encoding fails, the catch leaves in place the list set just before this block,
            // with its URLs unchanged.
            document.setCustomImages(cloudImages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // prepare cloudThumbnailImageUrls for CloudThumbnailImageAdapter
        try {
            List<CustomImage> cloudThumbnailImages = new ArrayList<>();
            for (CustomImage customImage : customImages) {
                int count = customImages.indexOf(customImage) + 1;
                String customThumbnailImageUrl = caldelia.getGetCloudThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + count + "?mobileToken=" + mobileToken;
                // Thumbnail URLs use the same numbering, so their cached images are dropped as
                // well.
                Picasso.get().invalidate(customThumbnailImageUrl);
                cloudThumbnailImages.add(new CustomImage(customThumbnailImageUrl, customImage.getCustomImageId(), customImage.getCaption(), customImage.getIsUploaded()));
            }
            document.setCustomThumbnailImages(cloudThumbnailImages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty list hides the section; the title appends the count in parentheses, for example
        // "(3)".
        cloudLinearLayout.setVisibility(document.getCloudImageCount() > 0 ? View.VISIBLE : View.GONE);
        cloudTitle.setText(getString(R.string.my_uploaded_file) + " (" + customImages.size() + ")");
        // The adapter receives a copy, so later changes to the document's list reach it only
        // through the next update call.
        cloudThumbnailImageAdapter.updateImages(new ArrayList<>(document.getCustomThumbnailImages()));
        cloudGridView.post(new Runnable() {
            @Override
            public void run() {
                utilities.setGridViewHeight(cloudGridView, 0, utilities.dp2px(getActivity(), 100), utilities.dp2px(getActivity(), 3));
            }
        });
    }

    /**
     * Requests the document for this page again, with the same parameters as onCreateView, and
     * shows the progress bar until the reply arrives. Unlike onCreateView it checks neither
     * connectivity nor the range of position, so callers must only use it on a page that is in the
     * pager list.
     */
    public void reloadData() {
        progressBar.setVisibility(View.VISIBLE);
        params = new Object[6];
        params[0] = caldelia.getGetDocumentByDocIdURL();
        params[1] = language;
        params[2] = documentList.getDocIds().get(position);
        params[3] = "0";
        params[4] = getActivity().getSupportFragmentManager().findFragmentByTag("my_favourites") != null ? "1" : "0";
        params[5] = mobileToken;
        getDocumentByDocIdTask = new GetDocumentByDocIdTask();
        getDocumentByDocIdTask.execute(params);
    }

    /**
     * Pushes the current Document into every widget of both layouts. It runs after each server
     * reply and once when offline, so each step sets state outright rather than adding to it: menu
     * buttons are removed and re-added, and collapsible sections reset to collapsed. displayType
     * chooses the layout. "webView" shows the WebView layout and hides the menu, "imageOnly"
     * enlarges the photo pager, and "metaData" shows the metadata block.
     */
    public void updateView() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            // The menu is visible only when online and not in "webView" mode; offline it stays
            // hidden whatever the display type.
            fabMenu.setVisibility(!document.getDisplayType().equals("webView") ? View.VISIBLE : View.INVISIBLE);
        } else {
            fabMenu.setVisibility(View.INVISIBLE);
        }
        // Buttons are re-added in a fixed order: delete, copy, move, upload, label, add. Each
        // appears only when its keyword is in editFeatureLists, except upload, which follows the
        // cloud settings below.
        fabMenu.removeAllMenuButtons();
        if (document.getEditFeatureLists().contains("delete")) {
            fabMenu.addMenuButton(fabDelete);
        }
        if (document.getEditFeatureLists().contains("copy")) {
            fabMenu.addMenuButton(fabCopy);
        }
        if (document.getEditFeatureLists().contains("move")) {
            fabMenu.addMenuButton(fabMove);
        }

        boolean isShowImage = true;

        // Upload is offered only when cloud is enabled and the folder type is none of
        // "mclip-datemode", "mclip" or "deleted_articles"; a null folder type allows it.
        if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip") || caldelia.getFolderType().equals("deleted_articles"))) {
            isShowImage = false;
        }
        if (caldelia.getCloudEnable() && isShowImage) {
            fabMenu.addMenuButton(fabUpload);
        }

        if (document.getEditFeatureLists().contains("label")) {
            fabMenu.addMenuButton(fabLabel);
        }
        if (document.getEditFeatureLists().contains("add")) {
            fabMenu.addMenuButton(fabAdd);
        }

        noramlRelativeLayout.setVisibility(!document.getDisplayType().equals("webView") ? View.VISIBLE : View.GONE);
        // When the server sent no value, these null checks leave the flag and tone icons as the
        // layout or an earlier call left them.
        if (document.getMustRead() != null) {
            flag.setVisibility(document.getMustRead().equals("1") ? View.VISIBLE : View.GONE);
        }
        if (document.getTone() != null) {
            // Tone "0" hides the icon, and "10", "20" and "30" select the positive, neutral and
            // negative drawables. Any other non-zero value shows the icon with the image it
            // already had.
            tone.setVisibility(document.getTone().equals("0") ? View.GONE : View.VISIBLE);
            if (document.getTone().equals("10")) {
                tone.setImageResource(R.drawable.detail_postitive);
            } else {
                if (document.getTone().equals("20")) {
                    tone.setImageResource(R.drawable.detail_neutral);
                } else {
                    if (document.getTone().equals("30")) {
                        tone.setImageResource(R.drawable.detail_negative);
                    }
                }
            }
        }
        // Created only on the first call, bound to the document object of that moment; later calls
        // reuse it and set the same adapter on the pager again.
        if (photoAdapter == null) {
            photoAdapter = new PhotoAdapter(getActivity(), document, false);
        }
        photeViewPager.setAdapter(photoAdapter);
        // With no server images the pager is removed from layout entirely.
        photeViewPager.setVisibility(document.getImageCount() == 0 ? View.GONE : View.VISIBLE);
        if (document.getDisplayType().equals("imageOnly")) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The division happens before the multiplication. A 1920 px tall screen gives 1920 / 5
            // = 384, times 3 = 1152 px. Other display types use a fixed 250 dp.
            photeViewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, metrics.heightPixels / 5 * 3));
        } else {
            photeViewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, utilities.dp2px(getActivity(), 250)));
        }
        headline.setText(document.getHeadline());
        translatedHeadline.setText(document.getTranslatedHeadline());
        // The translated headline takes space only when non-empty.
        translatedHeadline.setVisibility(document.getTranslatedHeadline().isEmpty() ? View.GONE : View.VISIBLE);
        time.setText(document.getInsertDateTime());
        // The five fields are joined with single spaces, so empty fields leave doubled spaces in
        // the line.
        metadata.setText(document.getSource() + " " + document.getSection() + " " + document.getColumnName() + " " + document.getAuthor() + " " + document.getPageNo());
        // The position is 1-based and taken from the fragment list. The third page of 20 shows
        // "3/20", and a page missing from the list shows "0/20".
        page.setText((fragments.indexOf(fragment) + 1) + "/" + total);
        // The star shows only when listingFeatureLists contains "favourite"; INVISIBLE keeps its
        // space in the layout.
        star.setVisibility(document.getListingFeatureLists().contains("favourite") ? View.VISIBLE : View.INVISIBLE);
        share.setVisibility(View.INVISIBLE);
        String labelText = "";
        // Keywords are joined with ", " and the last two characters cut, so ["a", "b"] gives "a,
        // b, " and then "a, b". With no keywords, the label text and image keep whatever they had
        // before.
        for (String keyword : document.getMatchedKeywords()) {
            labelText += keyword + ", ";
        }
        if (!labelText.isEmpty()) {
            label.setText(labelText.substring(0, labelText.length() - 2));
            labelImage.setImageResource(R.drawable.detail_label);
        }

        cloudLinearLayout.setVisibility(document.getCloudImageCount() > 0 ? View.VISIBLE : View.GONE);
        // A new adapter over a copy of the thumbnail list is built on every call. onEvent and
        // updateCloudImages work on this adapter, so they depend on updateView having run first.
        cloudThumbnailImageAdapter = new CloudThumbnailImageAdapter(getActivity(), new ArrayList<>(document.getCustomThumbnailImages()));
        cloudTitle.setText(getString(R.string.my_uploaded_file) + " (" + document.getCloudImageCount() + ")");
        cloudGridView.setAdapter(cloudThumbnailImageAdapter);
        cloudGridView.post(new Runnable() {
            @Override
            public void run() {
                utilities.setGridViewHeight(cloudGridView, 0, utilities.dp2px(getActivity(), 100), utilities.dp2px(getActivity(), 3));
            }
        });
        // The viewer receives the doc id, a copy of the full-size images and the tapped index,
        // under request code 1.
        cloudGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), ViewCloudImageActivity.class);
                intent.putExtra("docId", document.getDocId());
                intent.putParcelableArrayListExtra("customImages", new ArrayList<>(document.getCustomImages()));
                intent.putExtra("position", i);
                startActivityForResult(intent, 1);
            }
        });

        // Empty content removes the text view, and the Caldelia highlight keywords are marked in
        // it by Utilities.
        content.setVisibility(document.getContent().length() == 0 ? View.GONE : View.VISIBLE);
        content.setText(utilities.highlightContentKeyword(getActivity(), document.getContent(), caldelia.getHighlightKeywords()));
        // The link is hidden when the scope is "print" in any letter case, when area is 1, or when
        // there is no web URL.
        if (document.getScope().equalsIgnoreCase("print") || caldelia.getArea() == 1 || document.getWebUrl().isEmpty()) {
            externalLink.setVisibility(View.GONE);
        } else {
            // Both LinkMovementMethod and the click listener respond to a tap; the listener opens
            // the web URL with ACTION_VIEW.
            externalLink.setText(Html.fromHtml("<u><a href=\"" +  document.getWebUrl() + "\">" + getString(R.string.text_snapshot) + "</a></u>"));
            externalLink.setMovementMethod(LinkMovementMethod.getInstance());
            externalLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(document.getWebUrl()));
                    startActivity(i);
                }
            });
            externalLink.setVisibility(View.VISIBLE);
        }

        metadataRelativeLayout.setVisibility(document.getDisplayType().equals("metaData") ? View.VISIBLE : View.GONE);

        // The block appears only when a translated text exists; its body starts hidden.
        translatedContentLayout.setVisibility(document.getTranslatedContent().isEmpty() ? View.GONE : View.VISIBLE);
        translatedContentImageView.setImageResource(R.drawable.menu_down);
        // The tag holds whether the next tap should show the text. true starts collapsed with a
        // down arrow; a tap shows the text, sets the up arrow and stores false, and the next tap
        // reverses that.
        translatedContentTitle.setTag(true);
        translatedContent.setText(document.getTranslatedContent());
        translatedContent.setVisibility(View.GONE);
        translatedContentTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean isShow = (Boolean) translatedContentTitle.getTag();
                translatedContent.setVisibility(isShow ? View.VISIBLE : View.GONE);
                translatedContentImageView.setImageResource(isShow ? R.drawable.menu_up : R.drawable.menu_down);
                translatedContentTitle.setTag(!isShow);
            }
        });

        // Same collapsed-toggle pattern as the translated content, driven by remarksTitle's tag.
        remarksLayout.setVisibility(document.getRemarks().isEmpty() ? View.GONE : View.VISIBLE);
        remarksImageView.setImageResource(R.drawable.menu_down);
        remarksTitle.setTag(true);
        remarks.setText(document.getRemarks());
        remarks.setVisibility(View.GONE);
        remarksTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean isShow = (Boolean) remarksTitle.getTag();
                remarks.setVisibility(isShow ? View.VISIBLE : View.GONE);
                remarksImageView.setImageResource(isShow ? R.drawable.menu_up : R.drawable.menu_down);
                remarksTitle.setTag(!isShow);
            }
        });

        // The star icon follows the document's favourite flag: yellow when set, grey otherwise.
        star.setImageDrawable(document.getIsFavourite() ? getResources().getDrawable(R.drawable.star_full_yellow) : getResources().getDrawable(R.drawable.star_full_grey));
        // Same press dimming as this fragment's onTouch; returning false keeps the click listener
        // working.
        star.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setAlpha(0.2f);
                        break;
                    }
                    default: {
                        view.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
        });
        // Toggles the favourite locally before the server answers: the icon and the shared
        // favourite list change at once, then AddMyFavouriteTask sends "add" or "remove". A
        // "50006" reply makes that task undo these changes.
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                document.setIsFavourite(!document.getIsFavourite());
                ((ImageButton) view).setImageResource(document.getIsFavourite() ? R.drawable.star_full_yellow : R.drawable.star_full_grey);
                if (document.getIsFavourite()) {
                    // The stored id drops the parenthesised part. The regex is greedy, so
                    // everything from the first "(" to the last ")" goes; "ABC(1)" is stored as
                    // "ABC".
                    caldelia.getFavouriteDocumentList().getDocIds().add(document.getDocId().replaceAll("(\\(.*\\))", ""));
                } else {
                    // Removal matches by substring: every stored id that the doc id contains is
                    // removed. For doc id "ABC(1)" this removes "ABC", and also any other stored
                    // id that occurs inside it.
                    Iterator<String> it = caldelia.getFavouriteDocumentList().getDocIds().iterator();
                    while (it.hasNext()) {
                        if (document.getDocId().contains(it.next())) {
                            it.remove();
                        }
                    }
                }
                // The folder list is refreshed so its rows show the new favourite state.
                adapter.notifyDataSetChanged();
                // The folder id goes with the doc id, so the server change is tied to the folder
                // this list belongs to.
                String[] params = {caldelia.getAddMyFavouriteURL(), language, document.getDocId(), documentList.getFolderId(), document.getIsFavourite() ? "add" : "remove", mobileToken};
                addMyFavouriteTask = new AddMyFavouriteTask();
                addMyFavouriteTask.execute(params);
            }
        });

        // The WebView layout mirrors the article layout: exactly one of the two is shown, chosen
        // by displayType.
        webRelativeLayout.setVisibility(document.getDisplayType().equals("webView") ? View.VISIBLE : View.GONE);
        // The WebView is set up and loaded whenever a web URL exists, even when the display type
        // is not "webView" and its layout is hidden.
        if (document.getWebUrl() != null && !document.getWebUrl().isEmpty()) {
            // The client loads followed links itself and returns true, so navigation stays in the
            // view. It shows the progress bar from page start to page finish and ignores load
            // errors.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                }
            });
            // loadUrl is called before the zoom and JavaScript settings are applied.
            webView.loadUrl(document.getWebUrl());
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        }
        // The web layout's counter comes from the doc id's index in docIds, not the fragment
        // index; a doc id at index 4 shows "5/total".
        refresh.setText((documentList.getDocIds().indexOf(document.getDocId()) + 1) + "/" + total);
        webDate.setText(document.getInsertDateTime());

        // Same flag and tone rules as the article layout, applied to the web layout's icons.
        if (document.getMustRead() != null) {
            webFlag.setVisibility(document.getMustRead().equals("1") ? View.VISIBLE : View.GONE);
        }
        if (document.getTone() != null) {
            webTone.setVisibility(document.getTone().equals("0") ? View.GONE : View.VISIBLE);
            if (document.getTone().equals("10")) {
                webTone.setImageResource(R.drawable.detail_postitive);
            } else {
                if (document.getTone().equals("20")) {
                    webTone.setImageResource(R.drawable.detail_neutral);
                } else {
                    if (document.getTone().equals("30")) {
                        webTone.setImageResource(R.drawable.detail_negative);
                    }
                }
            }
        }
        webMetadata.setText(document.getSource() + " " + document.getSection() + " " + document.getColumnName() + " " + document.getAuthor() + " " + document.getPageNo());
        // The web layout shows the star for "favourite" and the share button for "singleShare" in
        // listingFeatureLists.
        webStar.setVisibility(document.getListingFeatureLists().contains("favourite") ? View.VISIBLE : View.INVISIBLE);
        webShare.setVisibility(document.getListingFeatureLists().contains("singleShare") ? View.VISIBLE : View.INVISIBLE);
        // Reuses the keyword text built for the article label, with the same trailing ", "
        // removed.
        if (!labelText.isEmpty()) {
            webLable.setText(labelText.substring(0, labelText.length() - 2));
            webLable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_label, 0, 0, 0);
        }
        webStar.setImageDrawable(document.getIsFavourite() ? getResources().getDrawable(R.drawable.star_full_yellow) : getResources().getDrawable(R.drawable.star_full_grey));
        webStar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setAlpha(0.2f);
                        break;
                    }
                    default: {
                        view.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
        });
        // Same optimistic favourite toggle as the article star, started from the web layout.
        webStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                document.setIsFavourite(!document.getIsFavourite());
                ((ImageButton) view).setImageResource(document.getIsFavourite() ? R.drawable.star_full_yellow : R.drawable.star_full_grey);
                if (document.getIsFavourite()) {
                    caldelia.getFavouriteDocumentList().getDocIds().add(document.getDocId().replaceAll("(\\(.*\\))", ""));
                } else {
                    Iterator<String> it = caldelia.getFavouriteDocumentList().getDocIds().iterator();
                    while (it.hasNext()) {
                        if (document.getDocId().contains(it.next())) {
                            it.remove();
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                String[] params = {caldelia.getAddMyFavouriteURL(), language, document.getDocId(), documentList.getFolderId(), document.getIsFavourite() ? "add" : "remove", mobileToken};
                addMyFavouriteTask = new AddMyFavouriteTask();
                addMyFavouriteTask.execute(params);
            }
        });

        // Text sizes are applied after all text is set, from Caldelia's current font setting.
        setFontSize();
    }

    /**
     * Logs a view of this document, only when both the doc id and the display type are known. The
     * request carries a one-element set of doc ids and the display type as click type.
     */
    public void writeClickLog() {
        if (document.getDocId() != null && document.getDisplayType() != null) {
            Set<String> docIds = new TreeSet<>();
            docIds.add(document.getDocId());

            Object[] params = {caldelia.getWriteClickLogURL(), docIds, document.getDisplayType(), caldelia.getMobileToken()};
            WriteClickLogTask writeClickLogTask = new WriteClickLogTask();
            writeClickLogTask.execute(params);
        }
    }

    /**
     * Shared press feedback for share, webShare and refresh: alpha 0.2 on down and 1.0 on any
     * other action, including move, so a drag restores full alpha early. Returning false lets the
     * click listener still fire.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                view.setAlpha(0.2f);
                break;
            }
            default: {
                view.setAlpha(1.0f);
                break;
            }
        }
        return false;
    }

    /**
     * Each size is the Utilities multiplier for Caldelia's font setting times the view's dimension
     * resource. getDimension returns pixels, hence COMPLEX_UNIT_PX; for example, multiplier 1.2
     * and a 16 px dimension give 19.2 px. The label uses its small dimension, every other view its
     * medium one.
     */
    private void setFontSize() {
        refresh.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_refresh_medium_size));
        webDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_web_date_medium_size));
        webMetadata.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_web_metadata_medium_size));
        webLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_web_lable_medium_size));
        headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_headline_medium_size));
        translatedHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_translated_headline_medium_size));
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_time_medium_size));
        metadata.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_metadata_medium_size));
        page.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_page_medium_size));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_label_small_size));
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_content_medium_size));
        translatedContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_translated_content_medium_size));
        remarks.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * getResources().getDimension(R.dimen.document_detail_remarks_medium_size));
    }

    /**
     * Returns the live Document shared with the folder list and changed in place by the fetch
     * task.
     */
    public Document getDocument() {
        return document;
    }

    public DocumentList getDocumentList() {
        return documentList;
    }

    public FloatingActionMenu getFabMenu() {
        return fabMenu;
    }

    public LinearLayout getFakeEdit() {
        return fakeEdit;
    }

    public ImageButton getShare() {
        return share;
    }

    public ImageButton getStar() {
        return star;
    }

    public LinearLayout getWebDetailLayout() {
        return webDetailLayout;
    }

    public ImageButton getWebShare() {
        return webShare;
    }

    public ImageButton getWebStar() {
        return webStar;
    }

    /**
     * Fetches one document's full record and merges it into the page's Document. doInBackground
     * posts the parameters as JSON and returns the body, or an empty string on any failure or
     * non-200 status. onPostExecute runs on the UI thread, writes fields only for returnCode
     * "50000", rebuilds every derived image URL and finishes with updateView. The progress bar is
     * hidden after either branch and after a caught JSON or encoding error.
     */
    class GetDocumentByDocIdTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            String getDocumentByDocIdURL = (String) params[0];
            String language = (String) params[1];
            String docId = (String) params[2];
            String hasImage = (String) params[3];
            String isFavDoc = (String) params[4];
            String mobileToken = (String) params[5];

            // A put failure is only printed, leaving that key out of the request.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("language", language);
                jsonObject.put("docId", docId);
                jsonObject.put("hasImage", hasImage);
                jsonObject.put("isFavDoc", isFavDoc);
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            try {
                HttpPost httpPost = new HttpPost(getDocumentByDocIdURL);
                httpPost.setHeader("Content-type", "application/json");
                // The body is sent as UTF-8 JSON with a JSON content type.
                httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // Only a 200 reply's body is read; any other status leaves the builder empty.
                if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                }
                // Each task builds its own DefaultHttpClient, and its connections are shut down
                // after the request.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // An empty string makes new JSONObject("") throw JSONException. That is caught
                // below, so a failed request leaves the document unchanged and only hides the
                // progress bar.
                JSONObject object = new JSONObject(s);
                String returnCode = object.getString("returnCode");
                if (returnCode.equals("50000")) {
                    JSONObject jsonObject = object.getJSONObject("document");
                    JSONArray matchedKeywordArray = new JSONArray();
                    JSONArray customImageArray = new JSONArray();
                    // The three feature arrays are read from the top-level reply with
                    // getJSONArray; a missing one throws and skips the whole update.
                    JSONArray myFeatureLists = object.getJSONArray("featureLists");
                    JSONArray EditFeatureListsArray = object.getJSONArray("editFeatureLists");
                    JSONArray ListingFeatureListsArray = object.getJSONArray("listingFeatureLists");

                    // Each scalar is copied only when present and non-null, so values already
                    // cached in the Document survive a reply that omits them.
                    if (!jsonObject.isNull("headline")) {
                        DocumentDetailFragment.this.document.setHeadline(jsonObject.getString("headline"));
                    }
                    if (!jsonObject.isNull("source")) {
                        DocumentDetailFragment.this.document.setSource(jsonObject.getString("source"));
                    }
                    if (!jsonObject.isNull("author")) {
                        DocumentDetailFragment.this.document.setAuthor(jsonObject.getString("author"));
                    }
                    if (!jsonObject.isNull("category")) {
                        DocumentDetailFragment.this.document.setCategory(jsonObject.getString("category"));
                    }
                    if (!jsonObject.isNull("typeId")) {
                        DocumentDetailFragment.this.document.setTypeId(jsonObject.getString("typeId"));
                    }
                    if (!jsonObject.isNull("docId")) {
                        DocumentDetailFragment.this.document.setDocId(jsonObject.getString("docId"));
                    }
                    if (!jsonObject.isNull("intDocId")) {
                        DocumentDetailFragment.this.document.setIntDocId(jsonObject.getString("intDocId"));
                    }
                    if (!jsonObject.isNull("tone")) {
                        DocumentDetailFragment.this.document.setTone(jsonObject.getString("tone"));
                    }
                    if (!jsonObject.isNull("mustRead")) {
                        DocumentDetailFragment.this.document.setMustRead(jsonObject.getString("mustRead"));
                    }
                    if (!jsonObject.isNull("section")) {
                        DocumentDetailFragment.this.document.setSection(jsonObject.getString("section"));
                    }
                    if (!jsonObject.isNull("trackingDate")) {
                        DocumentDetailFragment.this.document.setTrackingDate(jsonObject.getString("trackingDate"));
                    }
                    if (!jsonObject.isNull("similarCount")) {
                        DocumentDetailFragment.this.document.setSimilarCount(jsonObject.getInt("similarCount"));
                    }
                    if (!jsonObject.isNull("scope")) {
                        DocumentDetailFragment.this.document.setScope(jsonObject.getString("scope"));
                    }
                    if (!jsonObject.isNull("imageCount")) {
                        DocumentDetailFragment.this.document.setImageCount(jsonObject.getInt("imageCount"));
                    }
                    if (!jsonObject.isNull("metaData")) {
                        DocumentDetailFragment.this.document.setMetaData(jsonObject.getString("metaData"));
                    }
                    if (!jsonObject.isNull("columnName")) {
                        DocumentDetailFragment.this.document.setColumnName(jsonObject.getString("columnName"));
                    }
                    if (!jsonObject.isNull("translatedHeadline")) {
                        DocumentDetailFragment.this.document.setTranslatedHeadline(jsonObject.getString("translatedHeadline"));
                    }
                    if (!jsonObject.isNull("translatedContent")) {
                        DocumentDetailFragment.this.document.setTranslatedContent(jsonObject.getString("translatedContent"));
                    }
                    if (!jsonObject.isNull("remarks")) {
                        DocumentDetailFragment.this.document.setRemarks(jsonObject.getString("remarks"));
                    }
                    if (!jsonObject.isNull("insertDateTime")) {
                        DocumentDetailFragment.this.document.setInsertDateTime(jsonObject.getString("insertDateTime"));
                    }
                    if (!jsonObject.isNull("circulation")) {
                        DocumentDetailFragment.this.document.setCirculation(jsonObject.getInt("circulation"));
                    }
                    if (!jsonObject.isNull("adValue")) {
                        DocumentDetailFragment.this.document.setAdValue(jsonObject.getString("adValue"));
                    }
                    if (!jsonObject.isNull("imageSize")) {
                        DocumentDetailFragment.this.document.setImageSize(jsonObject.getString("imageSize"));
                    }
                    if (!jsonObject.isNull("pageNo")) {
                        DocumentDetailFragment.this.document.setPageNo(jsonObject.getString("pageNo"));
                    }
                    if (!jsonObject.isNull("isWebDisplay")) {
                        DocumentDetailFragment.this.document.setIsWebDisplay(jsonObject.getInt("isWebDisplay"));
                    }
                    if (!jsonObject.isNull("shareContent")) {
                        DocumentDetailFragment.this.document.setShareContent(jsonObject.getString("shareContent"));
                    }
                    if (!jsonObject.isNull("markAsRead")) {
                        DocumentDetailFragment.this.document.setMarkAsRead(jsonObject.getInt("markAsRead"));
                    }
                    if (!jsonObject.isNull("allowImageDownload")) {
                        DocumentDetailFragment.this.document.setAllowImageDownload(jsonObject.getInt("allowImageDownload"));
                    }
                    if (!jsonObject.isNull("displayType")) {
                        DocumentDetailFragment.this.document.setDisplayType(jsonObject.getString("displayType"));
                    }
                    // The reply's "url" becomes the web URL, and "shareUrl" becomes the url used
                    // in share texts and links.
                    if (!jsonObject.isNull("url")) {
                        DocumentDetailFragment.this.document.setWebUrl(jsonObject.getString("url"));
                    }
                    if (!jsonObject.isNull("webHeadline")) {
                        DocumentDetailFragment.this.document.setWebHeadline(jsonObject.getString("webHeadline"));
                    }
                    if (!jsonObject.isNull("webDate")) {
                        DocumentDetailFragment.this.document.setWebDate(jsonObject.getString("webDate"));
                    }
                    if (!jsonObject.isNull("shareUrl")) {
                        DocumentDetailFragment.this.document.setUrl(jsonObject.getString("shareUrl"));
                    }
                    if (!jsonObject.isNull("cloudImageCount")) {
                        DocumentDetailFragment.this.document.setCloudImageCount(jsonObject.getInt("cloudImageCount"));
                    }
                    if (!jsonObject.isNull("cloudImageSize")) {
                        DocumentDetailFragment.this.document.setCloudImageSize(jsonObject.getString("cloudImageSize"));
                    }
                    if (!jsonObject.isNull("cloudSource")) {
                        DocumentDetailFragment.this.document.setCloudSource(jsonObject.getString("cloudSource"));
                    }
                    if (!jsonObject.isNull("cloudDisclaimer")) {
                        DocumentDetailFragment.this.document.setCloudDisclaimer(jsonObject.getString("cloudDisclaimer"));
                    }
                    // The favourite flag comes from Caldelia's shared list, matched by substring
                    // as in the star's removal loop. It is only ever set to true here, so a
                    // document already flagged keeps its flag.
                    Iterator<String> it = caldelia.getFavouriteDocumentList().getDocIds().iterator();
                    while (it.hasNext()) {
                        if (DocumentDetailFragment.this.document.getDocId().contains(it.next())) {
                            DocumentDetailFragment.this.document.setIsFavourite(true);
                            break;
                        }
                    }

                    if (!jsonObject.isNull("matchedKeywords")) {
                        matchedKeywordArray = jsonObject.getJSONArray("matchedKeywords");
                    }
                    // The uploaded image list sits in the top-level "customImage" field, not
                    // inside "document".
                    if (!object.isNull("customImage")) {
                        customImageArray = object.getJSONArray("customImage");
                    }
                    // content and imageCount are guarded by isNull, as imageCount is above.
                    if (!jsonObject.isNull("content")) {
                        DocumentDetailFragment.this.document.setContent(jsonObject.getString("content"));
                    }
                    if (!jsonObject.isNull("imageCount")) {
                        DocumentDetailFragment.this.document.setImageCount(jsonObject.getInt("imageCount"));
                    }
                    List<String> matchedKeywords = new ArrayList<>();
                    // An absent keyword array leaves the empty array created above, so the
                    // document's keywords become an empty list.
                    for (int i = 0; i < matchedKeywordArray.length(); i++) {
                        matchedKeywords.add(matchedKeywordArray.getString(i));
                    }
                    DocumentDetailFragment.this.document.setMatchedKeywords(matchedKeywords);
                    // Feature strings are appended to the existing lists, so a repeated load of
                    // the same Document adds them again. updateView only uses contains() on these
                    // lists.
                    for (int i = 0; i < myFeatureLists.length(); i++) {
                        DocumentDetailFragment.this.document.getFeatureLists().add(myFeatureLists.getString(i));
                    }
                    for (int i = 0; i < EditFeatureListsArray.length(); i++) {
                        DocumentDetailFragment.this.document.getEditFeatureLists().add(EditFeatureListsArray.getString(i));
                    }
                    for (int i = 0; i < ListingFeatureListsArray.length(); i++) {
                        DocumentDetailFragment.this.document.getListingFeatureLists().add(ListingFeatureListsArray.getString(i));
                    }
                    // The thumbnail URL is built for the first image only.
                    if (DocumentDetailFragment.this.document.getImageCount() > 0) {
                        DocumentDetailFragment.this.document.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(DocumentDetailFragment.this.document.getDocId(), "UTF-8") + "/" + 1 + "?mobileToken=" + mobileToken);
                    }
                    List<String> imageUrls = new ArrayList<>();
                    // Image URLs are 1-based: imageCount 2 gives ".../<encoded id>/1" and
                    // ".../<encoded id>/2", each with the token as query; imageCount 0 gives an
                    // empty list.
                    for (int i = 1; i <= DocumentDetailFragment.this.document.getImageCount(); i++) {
                        imageUrls.add(caldelia.getGetImageByDocIdURL() + "/" + URLEncoder.encode(DocumentDetailFragment.this.document.getDocId(), "UTF-8") + "/" + i + "?mobileToken=" + mobileToken);
                    }
                    DocumentDetailFragment.this.document.setImageUrls(imageUrls);

                    // Web Thumbnail
                    if (jsonObject.has("webThumbnailImageUrls")) {
                        List<String> webThumbnailImageUrls = new ArrayList<>();
                        JSONArray webThumbnailImageUrlsArray = jsonObject.getJSONArray("webThumbnailImageUrls");
                        for (int i = 0; i < webThumbnailImageUrlsArray.length(); i++)
                            webThumbnailImageUrls.add(webThumbnailImageUrlsArray.getString(i));
                        DocumentDetailFragment.this.document.setWebThumbnailImageUrls(webThumbnailImageUrls);
                    }

                    // Both cloud URL lists are sized by cloudImageCount, not by the customImage
                    // array.
                    List<String> cloudImageUrls = new ArrayList<>();
                    for (int i = 1; i <= DocumentDetailFragment.this.document.getCloudImageCount(); i++) {
                        cloudImageUrls.add(caldelia.getCloudGetImageByDocIdURL() + "/" + URLEncoder.encode(DocumentDetailFragment.this.document.getDocId(), "UTF-8") + "/" + i + "?mobileToken=" + mobileToken);
                    }
                    DocumentDetailFragment.this.document.setCloudImageUrls(cloudImageUrls);

                    List<String> cloudThumbnailImageUrls = new ArrayList<>();
                    for (int i = 1; i <= DocumentDetailFragment.this.document.getCloudImageCount(); i++) {
                        cloudThumbnailImageUrls.add(caldelia.getGetCloudThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(DocumentDetailFragment.this.document.getDocId(), "UTF-8") + "/" + i + "?mobileToken=" + mobileToken);
                    }
                    DocumentDetailFragment.this.document.setCloudThumbnailImageUrls(cloudThumbnailImageUrls);

                    List<CustomImage> cloudThumbnailImages = new ArrayList<>();
                    for (int i = 0; i < customImageArray.length(); i++) {
                        JSONObject cloudThumbnailImage = customImageArray.getJSONObject(i);
                        String customImageId = cloudThumbnailImage.getString("customImageId");
                        String caption = cloudThumbnailImage.getString("caption");
                        // Entry i of customImage pairs with URL i, so cloudImageCount must be at
                        // least the array's length or get(i) throws. Every entry is marked
                        // uploaded.
                        cloudThumbnailImages.add(new CustomImage(DocumentDetailFragment.this.document.getCloudThumbnailImageUrls().get(i), customImageId, caption, true));
                    }
                    DocumentDetailFragment.this.document.setCustomThumbnailImages(cloudThumbnailImages);

                    List<CustomImage> cloudImages = new ArrayList<>();
                    for (int i = 0; i < customImageArray.length(); i++) {
                        JSONObject cloudImage = customImageArray.getJSONObject(i);
                        String customImageId = cloudImage.getString("customImageId");
                        String caption = cloudImage.getString("caption");
                        cloudImages.add(new CustomImage(DocumentDetailFragment.this.document.getCloudImageUrls().get(i), customImageId, caption, true));
                    }
                    DocumentDetailFragment.this.document.setCustomImages(cloudImages);

                    // A click is logged only when this page is the pager's current item, so
                    // neighbouring pages the ViewPager builds in advance log nothing. The check
                    // compares against the doc id's index in docIds.
                    if (FolderDetailFragment.instance.getViewPager().getCurrentItem() == documentList.getDocIds().indexOf(document.getDocId())) {
                        writeClickLog();
                    }

                    // Renders the merged document, which also rebuilds the cloud adapter from the
                    // lists just set.
                    updateView();
                } else {
                    // Any other code is printed and passed to Utilities.handleReturnCode with this
                    // page's activity.
                    System.out.println(returnCode);
                    utilities.handleReturnCode(DocumentDetailFragment.this.getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts a click log for a set of doc ids. On "50000" the response is printed; other codes go
     * to handleReturnCode. An empty body from a failed request throws JSONException, which is
     * printed.
     */
    class WriteClickLogTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            String writeClickLogURL = (String) params[0];
            // The set is cast without a type check, so params[1] must be a Set of strings, as
            // writeClickLog passes.
            Set docIds = (Set<String>) params[1];
            String clickType = (String) params[2];
            String mobileToken = (String) params[3];

            // The set's ids become a JSON array, in the TreeSet's sorted order.
            JSONArray jsonArray = new JSONArray(docIds);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("docIds", jsonArray);
                jsonObject.put("clickType", clickType);
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            try {
                HttpPost httpPost = new HttpPost(writeClickLogURL);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                String returnCode = jsonObject.getString("returnCode");
                if (returnCode.equals("50000")) {
                    System.out.println(s);
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode(DocumentDetailFragment.this.getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one favourite change for a document and its folder. Parameters are read in order: URL,
     * language, doc id, folder id, "add" or "remove", token.
     */
    class AddMyFavouriteTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String getMyFavouriteURL = params[0];
            String language = params[1];
            String docId = params[2];
            String folderId = params[3];
            String actionType = params[4];
            String mobileToken = params[5];

            JSONObject postObject = new JSONObject();
            try {
                postObject.put("language", language);
                postObject.put("docId", docId);
                postObject.put("folderId", folderId);
                postObject.put("actionType", actionType);
                postObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            try {
                HttpPost httpPost = new HttpPost(getMyFavouriteURL);
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(new StringEntity(postObject.toString(), "UTF-8"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                String returnCode = jsonObject.getString("returnCode");
                if (returnCode.equals("50000")) {
                    // In the favourites view, a "50000" reply removes this document from the list:
                    // its doc id and cached Document go, the total drops by one ("12" becomes
                    // "11"), the folder list refreshes, this page leaves the pager and the title
                    // is updated. If that empties the fragment list, onDestroy later pops the back
                    // stack.
                    if (getActivity().getSupportFragmentManager().findFragmentByTag("my_favourites") != null) {
                        List<String> docIds = new ArrayList<>();
                        docIds.add(document.getDocId());
                        for (int i = 0; i < docIds.size(); i++) {
                            documentList.getDocIds().remove(docIds.get(i));
                            // Removal from documents depends on Document equality matching the
                            // one-argument constructor, as in the lookup in onCreateView.
                            documentList.getDocuments().remove(new Document(docIds.get(i)));
                        }
                        // total is parsed with Integer.valueOf, so it must hold a plain integer
                        // string.
                        int total = Integer.valueOf(documentList.getTotal());
                        documentList.setTotal(String.valueOf(total - docIds.size()));
                        adapter.notifyDataSetChanged();
                        fragments.remove(fragment);
                        fragmentPagerAdapter.notifyDataSetChanged();
                        utilities.updateFragmentTitle(new ArrayList<>());
                    }
                } else {
                    // "50006" undoes the change made by the star click: the flag goes false, both
                    // star icons turn grey, and matching ids leave the shared list by the same
                    // substring rule. The folder list is refreshed.
                    if (returnCode.equals("50006")) {
                        document.setIsFavourite(false);
                        star.setImageResource(R.drawable.star_full_grey);
                        webStar.setImageResource(R.drawable.star_full_grey);
                        Iterator<String> it = caldelia.getFavouriteDocumentList().getDocIds().iterator();
                        while (it.hasNext()) {
                            if (DocumentDetailFragment.this.document.getDocId().contains(it.next())) {
                                it.remove();
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Every code other than "50000", including "50006", is also passed to
                    // handleReturnCode.
                    utilities.handleReturnCode(DocumentDetailFragment.this.getActivity(), returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
