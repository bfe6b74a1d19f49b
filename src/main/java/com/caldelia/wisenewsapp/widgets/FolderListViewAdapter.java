/*
 * Adapts a DocumentList into list rows of two kinds: article rows, and section-header rows picked
 * out by docId. getView builds or reuses a view holder for each row. It binds the document's
 * fields using display settings read from the application object. Each row button starts one of
 * three AsyncTasks. Each task posts a JSON body to a URL supplied by the application object, then
 * acts on the returned "returnCode" back on the UI thread. The adapter, its tasks and the row
 * listeners all share and change the documentList field and the application's favourite docId
 * list.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.caldelia.wisenewsapp.MainActivity;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.fragments.DeletedArticlesFragment;
import com.caldelia.wisenewsapp.fragments.GroupedArticlesFragment;
import com.caldelia.wisenewsapp.fragments.MyFavouritesFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderListViewAdapter extends BaseAdapter implements View.OnTouchListener {

    /**
     * Application-wide state: service URLs, mobile token, language, user settings and the shared
     * favourite docId list.
     */
    protected Caldelia caldelia;
    protected Utilities utilities;
    protected Context context;
    protected LayoutInflater layoutInflater;
    protected String mediaType;
    protected DocumentList documentList;
    /**
     * Read once in the constructor, so later changes to the same settings in the application
     * object do not reach an existing adapter. The edit mode and font size are read on every
     * getView call instead.
     */
    protected Boolean showImages;
    protected Boolean showExcerpt;
    protected Boolean highlightKeywords;
    protected Boolean groupArticles;

    /**
     * DocIds whose rows render as section headers rather than articles. Being a set, adding the
     * same docId twice has no further effect, and every document carrying a listed docId is
     * treated as a header.
     */
    protected Set<String> sectionHeader = new TreeSet<>();
    /**
     * DocIds whose web thumbnail failed to load. Once a docId is marked here, later getView calls
     * hide its cover image without trying the URL again.
     */
    protected HashMap<String, Boolean> webThumIsInvalid = new HashMap<>();

    /**
     * The view-type values must stay below TYPE_MAX_COUNT, since ListView keeps one recycle pool
     * per type index.
     */
    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_SECTION_HEADER = 1;
    protected static final int TYPE_SOCIAL_ITEM = 3;
    /**
     * Returned by getViewTypeCount. It covers TYPE_ITEM (0) and TYPE_SECTION_HEADER (1), the only
     * values getItemViewType returns.
     */
    protected static final int TYPE_MAX_COUNT = 2;

    public FolderListViewAdapter(Context context, String mediaType, DocumentList documentList) {
        // The cast needs the application object to be a Caldelia instance.
        caldelia = (Caldelia)context.getApplicationContext();
        // The display settings below come from the application object, so the adapter shows
        // whatever the user last chose before it was built.
        utilities = new Utilities(context);
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mediaType = mediaType;
        this.documentList = documentList;
        showImages = caldelia.getShowImages();
        showExcerpt = caldelia.getShowExcerpt();
        highlightKeywords = caldelia.getHighlightKeywords();
        groupArticles = caldelia.getGroupArticles();
    }

    /**
     * Marks the document as a header by its docId, inserts it at the given position unless the
     * list already holds an equal document, and refreshes the list. Example: adding a header at 0
     * to a list of 3 articles gives 4 rows, with the old row 0 now at 1.
     */
    public void addSectionHeaderItem(int position, Document document) {
        sectionHeader.add(document.getDocId());
        if (!documentList.getDocuments().contains(document)) documentList.getDocuments().add(position, document);
        notifyDataSetChanged();
    }

    public int getSectionHeaderCount() {
        return sectionHeader.size();
    }

    /**
     * Counts the non-article rows from index 0 through position, inclusive. Example: with headers
     * at 0 and 5, position 5 gives 2 and position 4 gives 1. Positions past the end count as
     * articles, through the guard in getItemViewType.
     */
    public int getSectionHeaderCountBeforePosition(int position) {
        int sectionHeaderCountBeforePosition = 0;
        for (int i = 0; i <= position; i++) {
            if (getItemViewType(i) != TYPE_ITEM) sectionHeaderCountBeforePosition++;
        }
        return sectionHeaderCountBeforePosition;
    }

    @Override
    public int getCount() {
        return documentList.getDocuments().size();
    }

    @Override
    public Object getItem(int position) {
        return documentList.getDocuments().get(position);
    }

    /**
     * Every row reports id 0, so callers cannot tell rows apart by id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Positions at or beyond the list size fall back to TYPE_ITEM instead of indexing out of
     * range. This lets getSectionHeaderCountBeforePosition be called with a position past the end.
     */
    @Override
    public int getItemViewType(int position) {
        if(position >= documentList.getDocuments().size()) return TYPE_ITEM;
        else return sectionHeader.contains(documentList.getDocuments().get(position).getDocId()) ? TYPE_SECTION_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        final Document document = documentList.getDocuments().get(position);
        ViewHolderFolder viewHolderFolder = null;
        ViewHolderSectionHeader viewHolderSectionHeader = null;

        // A new view stores its holder as its tag. Because the view-type count keeps pools apart,
        // a recycled convertView always comes from the same type and its tag can be cast straight
        // back.
        if (convertView == null) {
            if (type == TYPE_ITEM) {
                viewHolderFolder = new ViewHolderFolder();
                convertView = layoutInflater.inflate(R.layout.folder_listview_item, parent, false);
                viewHolderFolder.imageView = convertView.findViewById(R.id.image);
                viewHolderFolder.headline = convertView.findViewById(R.id.headline);
                viewHolderFolder.time = convertView.findViewById(R.id.time);
                viewHolderFolder.flag = convertView.findViewById(R.id.flag);
                viewHolderFolder.tone = convertView.findViewById(R.id.tone);
                viewHolderFolder.metadata = convertView.findViewById(R.id.metadata);
                viewHolderFolder.translatedHeadline = convertView.findViewById(R.id.translated_headline);
                viewHolderFolder.content = convertView.findViewById(R.id.content);
                viewHolderFolder.buttonsLayout = convertView.findViewById(R.id.buttons_layout);
                viewHolderFolder.star = convertView.findViewById(R.id.star);
                viewHolderFolder.cloud = convertView.findViewById(R.id.cloud_icon);
                viewHolderFolder.number = convertView.findViewById(R.id.number);
                viewHolderFolder.share = convertView.findViewById(R.id.share);
                viewHolderFolder.restore = convertView.findViewById(R.id.restore);
                viewHolderFolder.border = convertView.findViewById(R.id.border);
                viewHolderFolder.triangle = convertView.findViewById(R.id.triangle);
                convertView.setTag(viewHolderFolder);
            } else if (type == TYPE_SECTION_HEADER) {
                viewHolderSectionHeader = new ViewHolderSectionHeader();
                convertView = layoutInflater.inflate(R.layout.listview_section_header, parent, false);
                viewHolderSectionHeader.textView = (TextView) convertView;
                convertView.setTag(viewHolderSectionHeader);
            }
        } else {
            if (type == TYPE_ITEM) viewHolderFolder = (ViewHolderFolder)convertView.getTag();
            else if (type == TYPE_SECTION_HEADER) viewHolderSectionHeader = (ViewHolderSectionHeader)convertView.getTag();
        }

        if (type == TYPE_ITEM) {
            // Connectivity is checked on every bind. It decides whether images come from the
            // network or from files saved on the device.
            final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Reset to FIT_CENTER first, since the web-thumbnail branch below switches the same
            // recycled ImageView to CENTER_CROP.
            viewHolderFolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Documents with images use their image URL when a network is available. Otherwise
            // they use the saved local copy. A null or empty URL while online loads nothing into
            // the view.
            if (showImages && document.getImageCount() > 0) {
                viewHolderFolder.imageView.setVisibility(View.VISIBLE);
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    if (document.getImageUrl() != null && !document.getImageUrl().isEmpty()) {
                        Picasso.get().load(document.getImageUrl()).into(viewHolderFolder.imageView);
                    }
                } else {
                    // Offline rows read the first saved image from the app's private "caldelia"
                    // directory under <docId>/0.png.
                    File caldelia = context.getDir("caldelia", Context.MODE_PRIVATE);
                    File docId = new File(caldelia, document.getDocId());
                    File image = new File(docId, "0.png");
                    Picasso.get().load(image).into(viewHolderFolder.imageView);
                }
            } else if (showImages && document.getDisplayType().equals("webView")) {
                final ImageView coverImage = viewHolderFolder.imageView;
                coverImage.setVisibility(View.VISIBLE);
                coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (document.getWebThumbnailImageUrls() != null && !document.getWebThumbnailImageUrls().isEmpty() && webThumIsInvalid.get(document.getDocId()) == null) {
                    if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                        // The callback records failures by docId, so the next bind of this
                        // document skips the network load and hides the image at once.
                        Picasso.get().load(document.getWebThumbnailImageUrls().get(0)).into(coverImage, new Callback() {
                            @Override
                            public void onSuccess() {}

                            @Override
                            public void onError(Exception ex) {
                                webThumIsInvalid.put(document.getDocId(), true);
                                coverImage.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Offline, web thumbnails use the same saved-file path as image documents:
                        // the docId folder and file 0.png.
                        File caldelia = context.getDir("caldelia", Context.MODE_PRIVATE);
                        File docId = new File(caldelia, document.getDocId());
                        File image = new File(docId, "0.png");
                        Picasso.get().load(image).into(coverImage);
                    }
                } else {
                    coverImage.setVisibility(View.GONE);
                }
            } else {
                viewHolderFolder.imageView.setVisibility(View.GONE);
            }

            // A mustRead value of "1" shows the flag; any other non-null value hides it.
            if (document.getMustRead() != null) viewHolderFolder.flag.setVisibility(document.getMustRead().equals("1") ? View.VISIBLE : View.GONE);
            // Tone codes "10", "20" and "30" select the positive, neutral and negative drawables.
            // Any other non-null value hides the tone icon.
            if (document.getTone() != null) {
                viewHolderFolder.tone.setVisibility(View.VISIBLE);
                if (document.getTone().equals("10")) viewHolderFolder.tone.setImageResource(R.drawable.detail_postitive);
                else if (document.getTone().equals("20")) viewHolderFolder.tone.setImageResource(R.drawable.detail_neutral);
                else if (document.getTone().equals("30")) viewHolderFolder.tone.setImageResource(R.drawable.detail_negative);
                else viewHolderFolder.tone.setVisibility(View.GONE);
            }
            // The time row is hidden only when both dates are empty. The tracking date is shown in
            // preference to the insert date whenever it is not empty.
            viewHolderFolder.time.setVisibility(document.getInsertDateTime().isEmpty() && document.getTrackingDate().isEmpty() ? View.GONE : View.VISIBLE);
            viewHolderFolder.time.setText(document.getTrackingDate().isEmpty() ? document.getInsertDateTime() : document.getTrackingDate());
            viewHolderFolder.headline.setText(document.getHeadline());
            viewHolderFolder.metadata.setText(document.getSource() + " " + document.getSection() + " " + document.getColumnName() + " " + document.getAuthor() + " " + document.getPageNo());
            viewHolderFolder.translatedHeadline.setVisibility(document.getTranslatedHeadline().isEmpty() ? View.GONE : View.VISIBLE);
            viewHolderFolder.translatedHeadline.setText(document.getTranslatedHeadline());
            // The excerpt is hidden when it is empty or the excerpt setting is off. The text is
            // still set, with keyword highlighting applied by the utilities helper when that
            // setting is on.
            viewHolderFolder.content.setVisibility(document.getExcerpt().length() == 0 || !showExcerpt ? View.GONE : View.VISIBLE);
            viewHolderFolder.content.setText(utilities.highlightExcerptKeyword(context, document.getExcerpt(), highlightKeywords));
            // The row buttons are hidden while the application is in edit mode, which is read
            // fresh on every bind.
            viewHolderFolder.buttonsLayout.setVisibility(caldelia.getIsEdit() ? View.GONE : View.VISIBLE);
            // Button visibility is driven by the list-level feature names sent with the
            // DocumentList: "favourite", "group", "singleShare" and "restore".
            viewHolderFolder.star.setVisibility(documentList.getListingFeatureLists().contains("favourite") ? View.VISIBLE : View.GONE);
            viewHolderFolder.star.setImageDrawable(document.getIsFavourite() ? context.getResources().getDrawable(R.drawable.star_full_yellow) : context.getResources().getDrawable(R.drawable.star_full_grey));
            viewHolderFolder.cloud.setVisibility(document.getCloudImageCount() > 0 ? View.VISIBLE : View.GONE);
            viewHolderFolder.number.setVisibility(documentList.getListingFeatureLists().contains("group") && groupArticles ? View.VISIBLE : View.GONE);
            // The last visibility call decides: the similar-articles count shows whenever the
            // similar count is non-zero.
            viewHolderFolder.number.setVisibility(document.getSimilarCount() != 0 ? View.VISIBLE : View.GONE);
            // Counts from 1 to 10 are shown as they are; anything else reads "+10". Example: 7
            // shows "7", while 11 shows "+10".
            if (document.getSimilarCount() > 0 && document.getSimilarCount() <= 10) viewHolderFolder.number.setText(String.valueOf(document.getSimilarCount()));
            else viewHolderFolder.number.setText("+10");
            viewHolderFolder.share.setVisibility(documentList.getListingFeatureLists().contains("singleShare") ? View.VISIBLE : View.GONE);
            viewHolderFolder.restore.setVisibility(documentList.getListingFeatureLists().contains("restore") ? View.VISIBLE : View.GONE);
            // Selected rows get a bordered background and a visible triangle. Unselected rows use
            // a plain white background and keep the triangle's space with INVISIBLE.
            viewHolderFolder.border.setBackgroundResource(document.getIsSelected() ? R.drawable.rect_lightblue_border_white_background : R.color.white);
            viewHolderFolder.triangle.setVisibility(document.getIsSelected() ? View.VISIBLE : View.INVISIBLE);

            // The shared onTouch handler dims the button while pressed. It returns false, so the
            // click listener still fires.
            viewHolderFolder.star.setOnTouchListener(this);
            viewHolderFolder.star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The star is flipped and the shared favourite list is updated before the
                    // request is sent. AddMyFavouriteTask rolls this back only when the server
                    // answers with code 50006.
                    document.setIsFavourite(!document.getIsFavourite());
                    ImageButton imageButton = (ImageButton)view;
                    imageButton.setImageResource(document.getIsFavourite() ? R.drawable.star_full_yellow : R.drawable.star_full_grey);
                    // The stored id drops everything from the first "(" to the last ")", because
                    // the regex is greedy. Example: "123(a)(b)" is stored as "123".
                    if (document.getIsFavourite()) caldelia.getFavouriteDocumentList().getDocIds().add(document.getDocId().replaceAll("(\\(.*\\))", ""));
                    else {
                        // Removal is by containment, so a stored id such as "123" is dropped when
                        // the document's docId is "123(a)". The explicit iterator makes removal
                        // during the loop legal.
                        for (Iterator<String> i = caldelia.getFavouriteDocumentList().getDocIds().iterator(); i.hasNext(); ) {
                            if (document.getDocId().contains(i.next())) i.remove();
                        }
                    }
                    // The order of this array must match the index casts in
                    // AddMyFavouriteTask.doInBackground. Index 4 carries "add" or "remove" from
                    // the already-flipped state. Index 7 is the star button, so the task can
                    // revert its image.
                    Object[] objects = new Object[] {
                            caldelia.getAddMyFavouriteURL(),
                            caldelia.getLanguage(),
                            document.getDocId(),
                            documentList.getFolderId(),
                            document.getIsFavourite() ? "add" : "remove",
                            caldelia.getMobileToken(),
                            document,
                            view
                    };
                    new AddMyFavouriteTask().execute(objects);
                }
            });
            viewHolderFolder.number.setOnTouchListener(this);
            viewHolderFolder.number.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This only works when the adapter's context is a MainActivity. The folder
                    // fragment must also be registered under the tag "folder_lists".
                    MainActivity mainActivity = (MainActivity)context;
                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    // The folder list is hidden rather than removed, and the grouped-articles
                    // fragment is added on top. Adding the transaction to the back stack lets Back
                    // reverse both steps.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("folder_lists"));
                    fragmentTransaction.add(R.id.fragment_container, new GroupedArticlesFragment(mediaType, document, documentList.getFolderId()), "group_articles");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            viewHolderFolder.share.setOnTouchListener(this);
            viewHolderFolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order must match GetDocumentByDocIdTask.doInBackground. The request asks
                    // for the document with hasImage "0" and isFavDoc false.
                    Object[] objects = new Object[] {
                            caldelia.getGetDocumentByDocIdURL(),
                            caldelia.getLanguage(),
                            document.getDocId(),
                            "0",
                            false,
                            caldelia.getMobileToken()
                    };
                    new GetDocumentByDocIdTask().execute(objects);
                }
            });
            viewHolderFolder.restore.setOnTouchListener(this);
            viewHolderFolder.restore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a full-screen focusable popup listing the document's folders. Picking
                    // one restores the document into that folder, or into all folders.
                    LayoutInflater inflater  = LayoutInflater.from(context);
                    View listview = inflater.inflate(R.layout.listview, null, false);
                    final PopupWindow pw = new PopupWindow(listview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    final ListView listView = listview.findViewById(R.id.listview);
                    Button cancel = listview.findViewById(R.id.cancel);
                    pw.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent_grey)));
                    pw.showAsDropDown(inflater.inflate(R.layout.folder, null));

                    // The popup lists the folder names in category order. When there is more than
                    // one category, an "all folders" entry goes first.
                    List<String> catPathList = new ArrayList<>();
                    for (int i = 0; i < document.getCategorys().size(); i++) {
                        catPathList.add(document.getCategorys().get(i).getName());
                    }
                    if (document.getCategorys().size() > 1) catPathList.add(0, context.getString(R.string.all_folders));

                    TextView textView = (TextView)inflater.inflate(R.layout.listview_header, null, false);
                    textView.setText(context.getString(R.string.restore_article_to));
                    // The header view takes list position 0. So with more than one category,
                    // position 1 is "all folders" and position p is category p - 2.
                    listView.addHeaderView(textView);
                    listView.setAdapter(new ListAdapter(context, catPathList));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // These lists belong to this listener, so one popup's restore request is
                        // built from them alone.
                        List<String> docIds = new ArrayList<>();
                        List<String> folderIds = new ArrayList<>();

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // With exactly one category there is no "all folders" entry, and
                            // position 1 is that category. Case 1 then collects its single path
                            // and removes the document, which restores it fully.
                            switch (position) {
                                case 0:// HEADER VIEW
                                    break;
                                case 1:// ALL FOLDERS
                                    for (int i = 0; i < document.getCategorys().size(); i++) {
                                        folderIds.add(document.getCategorys().get(i).getCatPath());
                                    }
                                    // Restoring to every folder takes the document out of the
                                    // local list before the request is sent. The task's later
                                    // removal then finds nothing to remove.
                                    documentList.getDocuments().remove(document);
                                    break;
                                default:
                                    // Restoring to one folder drops that category from the
                                    // document, so a reopened popup lists only the folders still
                                    // remaining.
                                    folderIds.add(document.getCategorys().get(position - 2).getCatPath());
                                    document.getCategorys().remove(position - 2);
                                    break;
                            }
                            // Taps on the header row do nothing and leave the popup open. Any
                            // other pick sends one request and closes the popup.
                            if (position != 0) {
                                docIds.add(document.getDocId());
                                // The order must match RestoreDocumentsTask.doInBackground. The
                                // document is passed so the task can remove it from the list on
                                // success.
                                Object[] objects = new Object[] {
                                        caldelia.getRestoreDocumentsURL(),
                                        docIds,
                                        folderIds,
                                        caldelia.getMobileToken(),
                                        document
                                };
                                new RestoreDocumentsTask().execute(objects);
                                pw.dismiss();
                            }
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pw.dismiss();
                        }
                    });
                }
            });
            // Each text size is the user's font-size factor times a base dimension in pixels, and
            // the sizes are set again on every bind. Example: a factor of 1.2 on a 15px base gives
            // 18px.
            viewHolderFolder.headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_headline_medium_size));
            viewHolderFolder.time.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_time_medium_size));
            viewHolderFolder.metadata.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_metadata_medium_size));
            viewHolderFolder.translatedHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_translated_headline_medium_size));
            viewHolderFolder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_content_medium_size));
            viewHolderFolder.number.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_number_medium_size));

        } else if (type == TYPE_SECTION_HEADER) {
            // Header docIds must parse as integers and are compared with the list total. Example:
            // with a total of "40", docId "40" or above shows the all-unsorted text, and "20"
            // shows the unsorted text formatted with "20".
            if (Integer.valueOf(document.getDocId()) >= Integer.valueOf(documentList.getTotal())) viewHolderSectionHeader.textView.setText(context.getString(R.string.all_unsorted));// all unsorted
            else viewHolderSectionHeader.textView.setText(String.format(context.getString(R.string.unsorted_x), document.getDocId()));
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * The DocumentList is stored whole as a Serializable, and onRestoreInstanceState reads it back
     * under the same two keys.
     */
    public void onSaveInstanceState(Bundle instanceState) {
        instanceState.putString("mediaType", mediaType);
        instanceState.putSerializable("documentList", documentList);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mediaType = savedInstanceState.getString("mediaType");
        documentList = (DocumentList)savedInstanceState.getSerializable("documentList");
    }

    /**
     * Dims the touched view to 0.2 alpha on press and restores full alpha on any other action,
     * such as UP or CANCEL. Returning false leaves the event for the click listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) view.setAlpha((float)1.0);
        else view.setAlpha((float)0.2);
        return false;
    }

    /**
     * Holds the child views of an article row, found once at inflation so rebinding avoids
     * repeated findViewById lookups.
     */
    protected class ViewHolderFolder {
        private ImageView imageView;
        private TextView headline;
        private TextView time;
        private ImageView flag;
        private ImageView tone;
        private TextView metadata;
        private TextView translatedHeadline;
        private TextView content;
        private RelativeLayout buttonsLayout;
        private ImageButton star;
        private ImageView cloud;
        private TextView number;
        private ImageButton share;
        private ImageView restore;
        private LinearLayout border;
        private ImageView triangle;
    }

    /**
     * A header row's inflated root is itself the TextView, so the holder keeps just that view.
     */
    protected class ViewHolderSectionHeader {
        private TextView textView;
    }

    /**
     * Sends the add or remove favourite request on a background thread. In onPostExecute it
     * refreshes the favourites screen on success, or handles the return code and may roll back the
     * star.
     */
    class AddMyFavouriteTask extends AsyncTask<Object, Integer, String> {
        private Document document;
        private ImageButton starButton;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Object... objects) {
            String addMyFavourite = (String)objects[0];
            String language = (String)objects[1];
            String docId = (String)objects[2];
            String folderId = (String)objects[3];
            String actionType = (String)objects[4];
            String token = (String)objects[5];
            // The document and star button are kept in fields so onPostExecute, which runs on the
            // UI thread, can update them.
            document = (Document)objects[6];
            starButton = (ImageButton)objects[7];

            JSONObject json = new JSONObject();
            try {
                json.put("language", language);
                json.put("docId", docId);
                json.put("folderId", folderId);
                json.put("actionType", actionType);
                json.put("mobileToken", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stays empty when the status is not 200 or the request throws. The JSON parse in
            // onPostExecute then fails and is only logged.
            String returnContent = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(addMyFavourite);
                httpPost.setHeader("Content-type", "application/json");
                StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    // The body is read line by line and joined without separators, which is enough
                    // for a single JSON object.
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";
                    while ((line = bufferReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferReader.close();
                    returnContent = stringBuilder.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnContent;
        }
        @Override
        protected void onPostExecute(String returnContent) {
            super.onPostExecute(returnContent);
            try {
                JSONObject json = new JSONObject(returnContent);
                String returnCode = json.getString("returnCode");
                if (returnCode.equals("50000")) {
                    // The favourites screen is refreshed only when its static instance exists, as
                    // it does not while that screen is closed.
                    if (MyFavouritesFragment.instance != null) MyFavouritesFragment.instance.getAdapter().notifyDataSetChanged();
                } else {
                    System.out.println(returnCode);
                    // Only code 50006 reverts the star to grey and removes the id again, using the
                    // same containment rule as the click handler. All non-success codes go on to
                    // the shared return-code handler.
                    if (returnCode.equals("50006")) {
                        document.setIsFavourite(false);
                        starButton.setImageResource(R.drawable.star_full_grey);
                        for (Iterator<String> i = caldelia.getFavouriteDocumentList().getDocIds().iterator(); i.hasNext(); ) {
                            if (document.getDocId().contains(i.next())) i.remove();
                        }
                    }
                    // The adapter's context must be an Activity for this cast.
                    utilities.handleReturnCode((Activity)context, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the full document on a background thread while a progress dialog is shown. It then
     * opens a share chooser with text formatted for each allowed target app.
     */
    class GetDocumentByDocIdTask extends AsyncTask<Object, Integer, String> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context, R.style.CustomDialogTheme);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... objects) {
            String getDocumentByDocId = (String)objects[0];
            String language = (String)objects[1];
            String docId = (String)objects[2];
            String hasImage = (String)objects[3];
            Boolean isFavDoc = (Boolean)objects[4];
            // The array order must match the share button's Object array.
            String token = (String)objects[5];

            JSONObject json = new JSONObject();
            try {
                json.put("language", language);
                json.put("docId", docId);
                json.put("hasImage", hasImage);
                json.put("isFavDoc", isFavDoc);
                json.put("mobileToken", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String returnContent = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(getDocumentByDocId);
                httpPost.setHeader("Content-type", "application/json");
                StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";
                    while ((line = bufferReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferReader.close();
                    returnContent = stringBuilder.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnContent;
        }
        @Override
        protected void onPostExecute(String returnContent) {
            super.onPostExecute(returnContent);
            try {
                // An empty or non-JSON response lands in the JSONException catch, and the dialog
                // is still dismissed after it.
                JSONObject json = new JSONObject(returnContent);
                String returnCode = json.getString("returnCode");
                if (returnCode.equals("50000")) {
                    JSONObject jsonDocument = json.getJSONObject("document");
                    JSONArray jsonMatchedKeywords = new JSONArray();
                    // The three feature arrays are read with getJSONArray, so a success response
                    // that lacks any of them ends in the catch with no share sheet.
                    JSONArray jsonFeatureLists = json.getJSONArray("featureLists");
                    JSONArray jsonEditFeatureLists = json.getJSONArray("editFeatureLists");
                    JSONArray jsonListingFeatureLists = json.getJSONArray("listingFeatureLists");

                    Document document = new Document();
                    // Each field is set only when the key exists and is not null, so absent fields
                    // keep the Document's defaults.
                    if (!jsonDocument.isNull("headline")) document.setHeadline(jsonDocument.getString("headline"));
                    if (!jsonDocument.isNull("content")) document.setContent(jsonDocument.getString("content"));
                    if (!jsonDocument.isNull("source")) document.setSource(jsonDocument.getString("source"));
                    if (!jsonDocument.isNull("author")) document.setAuthor(jsonDocument.getString("author"));
                    if (!jsonDocument.isNull("category")) document.setCategory(jsonDocument.getString("category"));
                    if (!jsonDocument.isNull("typeId")) document.setTypeId(jsonDocument.getString("typeId"));
                    if (!jsonDocument.isNull("docId")) document.setDocId(jsonDocument.getString("docId"));
                    if (!jsonDocument.isNull("intDocId")) document.setIntDocId(jsonDocument.getString("intDocId"));
                    if (!jsonDocument.isNull("tone")) document.setTone(jsonDocument.getString("tone"));
                    if (!jsonDocument.isNull("mustRead")) document.setMustRead(jsonDocument.getString("mustRead"));
                    if (!jsonDocument.isNull("section")) document.setSection(jsonDocument.getString("section"));
                    if (!jsonDocument.isNull("trackingDate")) document.setTrackingDate(jsonDocument.getString("trackingDate"));
                    if (!jsonDocument.isNull("similarCount")) document.setSimilarCount(jsonDocument.getInt("similarCount"));
                    if (!jsonDocument.isNull("scope")) document.setScope(jsonDocument.getString("scope"));
                    if (!jsonDocument.isNull("imageCount")) document.setImageCount(jsonDocument.getInt("imageCount"));
                    if (!jsonDocument.isNull("metaData")) document.setMetaData(jsonDocument.getString("metaData"));
                    if (!jsonDocument.isNull("columnName")) document.setColumnName(jsonDocument.getString("columnName"));
                    if (!jsonDocument.isNull("translatedHeadline")) document.setTranslatedHeadline(jsonDocument.getString("translatedHeadline"));
                    if (!jsonDocument.isNull("translatedContent")) document.setTranslatedContent(jsonDocument.getString("translatedContent"));
                    if (!jsonDocument.isNull("remarks")) document.setRemarks(jsonDocument.getString("remarks"));
                    if (!jsonDocument.isNull("insertDateTime")) document.setInsertDateTime(jsonDocument.getString("insertDateTime"));
                    if (!jsonDocument.isNull("circulation")) document.setCirculation(jsonDocument.getInt("circulation"));
                    if (!jsonDocument.isNull("adValue")) document.setAdValue(jsonDocument.getString("adValue"));
                    if (!jsonDocument.isNull("imageSize")) document.setImageSize(jsonDocument.getString("imageSize"));
                    if (!jsonDocument.isNull("pageNo")) document.setPageNo(jsonDocument.getString("pageNo"));
                    if (!jsonDocument.isNull("isWebDisplay")) document.setIsWebDisplay(jsonDocument.getInt("isWebDisplay"));
                    if (!jsonDocument.isNull("shareContent")) document.setShareContent(jsonDocument.getString("shareContent"));
                    if (!jsonDocument.isNull("markAsRead")) document.setMarkAsRead(jsonDocument.getInt("markAsRead"));
                    if (!jsonDocument.isNull("allowImageDownload")) document.setAllowImageDownload(jsonDocument.getInt("allowImageDownload"));
                    if (!jsonDocument.isNull("displayType")) document.setDisplayType(jsonDocument.getString("displayType"));
                    if (!jsonDocument.isNull("url")) document.setWebUrl(jsonDocument.getString("url"));
                    if (!jsonDocument.isNull("webHeadline")) document.setWebHeadline(jsonDocument.getString("webHeadline"));
                    if (!jsonDocument.isNull("webDate")) document.setWebDate(jsonDocument.getString("webDate"));
                    if (!jsonDocument.isNull("shareUrl")) document.setUrl(jsonDocument.getString("shareUrl"));
                    if (!jsonDocument.isNull("cloudImageCount")) document.setCloudImageCount(jsonDocument.getInt("cloudImageCount"));
                    if (!jsonDocument.isNull("cloudImageSize")) document.setCloudImageSize(jsonDocument.getString("cloudImageSize"));
                    if (!jsonDocument.isNull("cloudSource")) document.setCloudSource(jsonDocument.getString("cloudSource"));
                    if (!jsonDocument.isNull("cloudDisclaimer")) document.setCloudDisclaimer(jsonDocument.getString("cloudDisclaimer"));
                    if (!jsonDocument.isNull("matchedKeywords")) jsonMatchedKeywords = jsonDocument.getJSONArray("matchedKeywords");
                    // Read without a null check, so a success response must contain "content" and
                    // a numeric "imageCount", or it ends in the catch.
                    document.setContent(jsonDocument.getString("content"));
                    document.setImageCount(jsonDocument.getInt("imageCount"));
                    List<String> listMatchedKeywords = new ArrayList<>();
                    for (int i = 0; i < jsonMatchedKeywords.length(); i++) {
                        listMatchedKeywords.add(jsonMatchedKeywords.getString(i));
                    }
                    document.setMatchedKeywords(listMatchedKeywords);

                    for (int i = 0; i < jsonFeatureLists.length(); i++) {
                        document.getFeatureLists().add(jsonFeatureLists.getString(i));
                    }
                    for (int i = 0; i < jsonEditFeatureLists.length(); i++) {
                        document.getEditFeatureLists().add(jsonEditFeatureLists.getString(i));
                    }
                    for (int i = 0; i < jsonListingFeatureLists.length(); i++) {
                        document.getListingFeatureLists().add(jsonListingFeatureLists.getString(i));
                    }

                    // Only activities that accept plain-text ACTION_SEND are offered, and one
                    // LabeledIntent is built per accepted activity.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    PackageManager packageManager = context.getPackageManager();
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                    if (!resolveInfos.isEmpty()) {
                        List<LabeledIntent> intentList = new ArrayList<>();
                        label: for (ResolveInfo resolveInfo : resolveInfos) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            ActivityInfo activityInfo = resolveInfo.activityInfo;
                            // Activities are skipped by name when the matching share-disable
                            // setting is on. The others are kept only when their class name
                            // contains one of the application's app URI strings.
                            if ((activityInfo.name.contains("com.whatsapp") && caldelia.getSettingShareWhatsappDisable()) || (activityInfo.name.contains("mms") && caldelia.getSettingShareSMSDisable())) continue;
                            for (String appUri : caldelia.getAppUri()) {
                                if (activityInfo.name.contains(appUri)) {
                                    shareIntent.setClassName(activityInfo.packageName, activityInfo.name);
                                    shareIntent.setPackage(activityInfo.packageName);
                                    // Mail targets get a longer text built as HTML and then
                                    // flattened with Html.fromHtml. They also get the headline as
                                    // the subject.
                                    if (activityInfo.name.contains("mail") || activityInfo.name.contains("com.google.android.gm")) {
                                        String text = context.getString(R.string.total_number_of_document) + "1" + "<br><br>";
                                        text += document.getHeadline() + "<br>";
                                        text += document.getInsertDateTime() + "<br>";
                                        text += document.getSource() + "<br>";
                                        // The separators are trimmed when there is no author.
                                        // Example: page "A1", section "News" and no column give
                                        // "A1 | News | ", which becomes "A1 | News" followed by
                                        // two breaks.
                                        if (!document.getPageNo().isEmpty()) text += document.getPageNo() + " | ";
                                        if (!document.getSection().isEmpty()) text += document.getSection() + " | ";
                                        if (!document.getColumnName().isEmpty()) text += document.getColumnName() + " | ";
                                        if (!document.getAuthor().isEmpty()) text += "By " + document.getAuthor() + "<br><br>";
                                        else if (text.endsWith(" | ")) text = text.substring(0, text.length() - 3) + "<br><br>";
                                        text += "<a href=\"" + document.getUrl() + "\">" + context.getString(R.string.show_article_in_app) + "</a>";
                                        text += "<br>" + document.getUrl() + "<br>";
                                        String body = "<br>" + document.getContent() + "<br>";
                                        body += "<br>" + context.getString(R.string.disclaimer);
                                        // When a web URL exists, it is placed on its own line
                                        // between the header text and the body.
                                        if (!document.getWebUrl().isEmpty()) shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString() + "\n" + document.getWebUrl() + "\n" + Html.fromHtml(body).toString());
                                        else shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text + body).toString());
                                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, document.getHeadline());
                                    } else {
                                        // Area 2 has its own layout. With a web URL it lists
                                        // source, headline and that URL. Otherwise it puts the
                                        // author after the source label and uses the document URL.
                                        if (caldelia.getArea() == 2) {
                                            if (!document.getWebUrl().isEmpty()) {
                                                String text = context.getString(R.string.source) + ": " + document.getSource() + "\n";
                                                text += context.getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                                text += context.getString(R.string.external_URL) + ": " + document.getWebUrl();
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                            } else {
                                                String text = context.getString(R.string.source) + ": " + document.getAuthor() + "\n";
                                                text += context.getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                                text += document.getInsertDateTime() + "\n";
                                                text += document.getSource();
                                                if (!document.getPageNo().isEmpty()) text += " " + document.getPageNo();
                                                text += "\n";
                                                text += context.getString(R.string.external_URL) + ": " + document.getUrl();
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                            }
                                        } else {
                                            String text = context.getString(R.string.headline) + ": " + document.getHeadline() + "\n";
                                            text += context.getString(R.string.source) + ": " + document.getSource() + "\n";
                                            text += context.getString(R.string.external_URL) + ": " + (!document.getWebUrl().isEmpty() ? document.getWebUrl() : document.getUrl());
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                        }
                                    }
                                    // NEW_TASK lets each intent be started from a context that may
                                    // not be an Activity.
                                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    CharSequence appName = resolveInfo.loadLabel(context.getPackageManager());
                                    intentList.add(new LabeledIntent(shareIntent, activityInfo.packageName, appName, resolveInfo.icon));
                                    // The continued loop means each activity is added once, even
                                    // if several app URI strings match its name.
                                    continue label;
                                }
                            }
                        }
                        try {
                            // The first matching intent becomes the chooser's main target and the
                            // rest are added as extra initial choices. If nothing matched,
                            // remove(0) throws and the catch skips the chooser.
                            Intent chooserIntent = Intent.createChooser(intentList.remove(0), context.getString(R.string.share_by));
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                            context.startActivity(chooserIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode((Activity)context, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Dismissed after the try block, so the dialog closes whether the response succeeded,
            // failed or could not be parsed.
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the restore request for the picked folders. On success it removes the document from
     * this list, lowers the total and refreshes the deleted-articles screen and its title.
     */
    class RestoreDocumentsTask extends AsyncTask<Object, Integer, String> {
        private Document document;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Object... objects) {
            String restoreDocuments = (String)objects[0];
            // Raw List casts, since the Object array carries no type information. Both lists go
            // into the JSON body as arrays.
            List<String> docIds = (List)objects[1];
            List<String> folderIds = (List)objects[2];
            String token = (String)objects[3];
            document = (Document)objects[4];

            JSONArray jsonDocIds = new JSONArray(docIds);
            JSONArray jsonFolderIds = new JSONArray(folderIds);
            JSONObject json = new JSONObject();
            try {
                json.put("docIds", jsonDocIds);
                json.put("folderIds", jsonFolderIds);
                json.put("mobileToken", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String returnContent = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(restoreDocuments);
                httpPost.setHeader("Content-type", "application/json");
                StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";
                    while ((line = bufferReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferReader.close();
                    returnContent = stringBuilder.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnContent;
        }
        @Override
        protected void onPostExecute(String returnContent) {
            super.onPostExecute(returnContent);
            try {
                JSONObject json = new JSONObject(returnContent);
                String returnCode = json.getString("returnCode");
                if (returnCode.equals("50000")) {
                    // If the all-folders case already removed the document, this removal finds
                    // nothing and changes nothing. The docId is still dropped from the docId list.
                    documentList.getDocuments().remove(document);
                    documentList.getDocIds().remove(document.getDocId());
                    // The total is kept as a string, so it is parsed, lowered by one and stored
                    // back. Example: "12" becomes "11".
                    int total = Integer.valueOf(documentList.getTotal()) - 1;
                    documentList.setTotal(String.valueOf(total));
                    // This reads the deleted-articles fragment through its static instance. The
                    // title is then updated with an empty list.
                    DeletedArticlesFragment.instance.getAdapter().notifyDataSetChanged();
                    utilities.updateFragmentTitle(new ArrayList<String>());
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode((Activity)context, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
