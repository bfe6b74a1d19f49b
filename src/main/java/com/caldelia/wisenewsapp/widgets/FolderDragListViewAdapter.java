/*
 * Backs a draggable list of one folder's documents: getView inflates a fresh row for each
 * position, fills it from the shared DocumentList and wires row buttons for favouriting, opening
 * grouped articles, sharing and restoring a deleted document. Callers drive reordering through the
 * setters, exchange and the copy/paste pair; getView then blanks the row at invisiblePosition and
 * slides its neighbours by one row height in the direction held in lastFlag. Favourite and restore
 * actions change the in-memory documents at once, then post JSON to URLs taken from the
 * application object in AsyncTasks whose reply code is checked on the UI thread.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.MainActivity;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.fragments.DeletedArticlesFragment;
import com.caldelia.wisenewsapp.fragments.GroupedArticlesFragment;
import com.caldelia.wisenewsapp.fragments.MyFavouritesFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the touch listener for every row button, so buttons dim while pressed without
 * replacing their click listeners.
 */
public class FolderDragListViewAdapter extends BaseAdapter implements View.OnTouchListener {
    private Context context;
    /**
     * Application object cast from the context; supplies settings, server URLs, the mobile token,
     * the shared favourites list and the edit-mode flag.
     */
    private Caldelia caldelia;
    private Utilities utilities;
    private LayoutInflater layoutInflater;
    private String mediaType;
    private DocumentList documentList;
    /**
     * These three settings are read once in the constructor, so changing them later has no effect
     * on an adapter that already exists.
     */
    private Boolean showExcerpt;
    private Boolean highlightKeywords;
    private Boolean groupArticles;
    /**
     * Row height in pixels, used as the slide distance for neighbouring rows during a drag; it
     * stays zero until setHeight is called, in which case the slide animations move nothing.
     */
    private int height;
    /**
     * -1 matches no row position, so no row is blanked until a drag sets a position.
     */
    private int invisiblePosition = -1;
    /**
     * Gates the drag visuals in getView; it starts true and the shown code only ever sets it to
     * true again.
     */
    private boolean isChanged = true;
    private boolean ShowItem = false;
    /**
     * Drag direction: 1 slides rows after invisiblePosition up by one height, 0 slides rows before
     * it down, and -1 applies no slide.
     */
    private int lastFlag = -1;
    /**
     * Scratch ordering used during a drag; after copyList it holds the same Document references as
     * the live list, not copies of them.
     */
    private ArrayList<Document> mCopyList = new ArrayList<Document>();

    /**
     * The context must be the MainActivity, because the grouped-articles click casts it, and an
     * Activity for return-code handling; its application context must be Caldelia.
     */
    public FolderDragListViewAdapter(Context context, String mediaType, DocumentList documentList) {
        caldelia = (Caldelia) context.getApplicationContext();
        utilities = new Utilities(context);
        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mediaType = mediaType;
        this.documentList = documentList;
        showExcerpt = caldelia.getShowExcerpt();
        highlightKeywords = caldelia.getHighlightKeywords();
        groupArticles = caldelia.getGroupArticles();
    }

    @Override
    public int getCount() {
        // Follows the live document list, so whoever mutates that list must call
        // notifyDataSetChanged for the ListView to agree.
        return documentList.getDocuments().size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart and only positions identify items.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return documentList.getDocuments().get(position);
    }

    /**
     * Ignores convertView and inflates a new row on every call, so no state from a recycled row
     * can carry over to another position; the holder only groups the lookups for this call.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderFolder viewHolderFolder = new ViewHolderFolder();
        View itemView = layoutInflater.inflate(R.layout.folder_listview_item, parent, false);
        final Document document = documentList.getDocuments().get(position);
        viewHolderFolder.imageView = (ImageView)itemView.findViewById(R.id.image);
        viewHolderFolder.headline = (TextView)itemView.findViewById(R.id.headline);
        viewHolderFolder.time =(TextView)itemView.findViewById(R.id.time);
        viewHolderFolder.flag = (ImageView)itemView.findViewById(R.id.flag);
        viewHolderFolder.tone = (ImageView)itemView.findViewById(R.id.tone);
        viewHolderFolder.photo = (ImageView)itemView.findViewById(R.id.photo);
        viewHolderFolder.metadata = (TextView)itemView.findViewById(R.id.metadata);
        viewHolderFolder.translatedHeadline = (TextView)itemView.findViewById(R.id.translated_headline);
        viewHolderFolder.content = (TextView)itemView.findViewById(R.id.content);
        viewHolderFolder.buttonsLayout = (RelativeLayout)itemView.findViewById(R.id.buttons_layout);
        viewHolderFolder.star = (ImageButton)itemView.findViewById(R.id.star);
        viewHolderFolder.number = (TextView)itemView.findViewById(R.id.number);
        viewHolderFolder.share = (ImageButton)itemView.findViewById(R.id.share);
        viewHolderFolder.restore = (ImageView)itemView.findViewById(R.id.restore);
        viewHolderFolder.border = (LinearLayout)itemView.findViewById(R.id.border);
        viewHolderFolder.triangle = (ImageView)itemView.findViewById(R.id.triangle);
        viewHolderFolder.handler = (ImageView)itemView.findViewById(R.id.handler);

        // The image view always starts hidden here and nothing in this method shows it.
        viewHolderFolder.imageView.setVisibility(View.GONE);
        // The flag shows only when mustRead is exactly "1"; a null mustRead leaves the layout's
        // default visibility.
        if (document.getMustRead() != null) {
            viewHolderFolder.flag.setVisibility(document.getMustRead().equals("1")? View.VISIBLE : View.GONE);
        }
        // Tone codes "10", "20" and "30" select the positive, neutral and negative drawables; any
        // other non-null code hides the icon, while a null tone leaves the layout default.
        if (document.getTone() != null) {
            viewHolderFolder.tone.setVisibility(View.VISIBLE);
            if (document.getTone().equals("10")) {
                viewHolderFolder.tone.setImageResource(R.drawable.detail_postitive);
            } else if (document.getTone().equals("20")) {
                viewHolderFolder.tone.setImageResource(R.drawable.detail_neutral);
            } else if (document.getTone().equals("30")) {
                viewHolderFolder.tone.setImageResource(R.drawable.detail_negative);
            } else {
                viewHolderFolder.tone.setVisibility(View.GONE);
            }
        }
        if (document.getImageCount() > 0) {
            viewHolderFolder.photo.setVisibility(View.VISIBLE);
        }
        // The tracking date takes precedence over the insert time, and the view is hidden only
        // when both are empty; with an empty tracking date and a non-empty insert time, the insert
        // time is shown.
        viewHolderFolder.time.setVisibility(document.getInsertDateTime().isEmpty() && document.getTrackingDate().isEmpty()? View.GONE : View.VISIBLE);
        viewHolderFolder.time.setText(document.getTrackingDate().isEmpty() ? document.getInsertDateTime() : document.getTrackingDate());
        viewHolderFolder.headline.setText(document.getHeadline());
        // Fields are joined with single spaces, so an empty field leaves a double space in the
        // text.
        viewHolderFolder.metadata.setText(document.getSource() + " " + document.getSection() + " " + document.getColumnName() + " " + document.getAuthor() + " " + document.getPageNo());
        viewHolderFolder.translatedHeadline.setVisibility(document.getTranslatedHeadline().isEmpty() ? View.GONE : View.VISIBLE);
        viewHolderFolder.translatedHeadline.setText(document.getTranslatedHeadline());
        // The excerpt shows only when it is non-empty and the excerpt setting is on; the
        // highlighted text is set either way.
        viewHolderFolder.content.setVisibility(document.getExcerpt().length() != 0 && showExcerpt? View.VISIBLE : View.GONE);
        viewHolderFolder.content.setText(utilities.highlightExcerptKeyword(context, document.getExcerpt(), highlightKeywords));
        // Edit mode is read on every call, so toggling it takes effect on the next redraw and
        // hides the whole button row.
        viewHolderFolder.buttonsLayout.setVisibility(caldelia.getIsEdit() ? View.GONE : View.VISIBLE);
        // The listing feature names "favourite", "group", "singleShare" and "restore" of the
        // DocumentList decide which row buttons may appear.
        viewHolderFolder.star.setVisibility(documentList.getListingFeatureLists().contains("favourite") ? View.VISIBLE : View.GONE);
        viewHolderFolder.star.setImageDrawable(document.getIsFavourite() ? context.getResources().getDrawable(R.drawable.star_full_yellow) : context.getResources().getDrawable(R.drawable.star_full_grey));
        viewHolderFolder.number.setVisibility(documentList.getListingFeatureLists().contains("group") && groupArticles ? View.VISIBLE : View.GONE);
        viewHolderFolder.number.setVisibility(document.getSimilarCount() == 0 ? View.GONE : View.VISIBLE);
        // Counts from 1 to 10 are shown as they are and anything larger reads "+10", so a count of
        // 12 shows "+10"; a count of 0 also reaches the else branch, but the badge is already
        // hidden.
        if (document.getSimilarCount() > 0 && document.getSimilarCount() <= 10) {
            viewHolderFolder.number.setText(String.valueOf(document.getSimilarCount()));
        } else {
            viewHolderFolder.number.setText("+10");
        }
        viewHolderFolder.share.setVisibility(documentList.getListingFeatureLists().contains("singleShare") ? View.VISIBLE : View.GONE);
        viewHolderFolder.restore.setVisibility(documentList.getListingFeatureLists().contains("restore") ? View.VISIBLE : View.GONE);
        // Unsorted documents get the left-edge border drawables (the double one when selected);
        // sorted ones get a full border when selected, otherwise a plain white background.
        if (document.getIsUnSorted()) {
            if (document.getIsSelected()) {
                viewHolderFolder.border.setBackgroundResource(R.drawable.rect_two_left_lightblue_border_white_background);
            } else {
                viewHolderFolder.border.setBackgroundResource(R.drawable.rect_left_lightblue_border_white_background);
            }
        } else {
            if (document.getIsSelected()) {
                viewHolderFolder.border.setBackgroundResource(R.drawable.rect_lightblue_border_white_background);
            } else {
                viewHolderFolder.border.setBackgroundResource(R.color.white);
            }
        }
        // INVISIBLE rather than GONE keeps the triangle's space, so the row layout does not shift
        // when selection changes.
        viewHolderFolder.triangle.setVisibility(document.getIsSelected() ? View.VISIBLE : View.INVISIBLE);
        viewHolderFolder.handler.setVisibility(View.VISIBLE);


        // onTouch returns false, so this press-dimming listener lets the click listener below
        // still fire.
        viewHolderFolder.star.setOnTouchListener(this);
        viewHolderFolder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourite state flips locally before the server call, and nothing reverts it
                // if the request or reply fails.
                document.setIsFavourite(!document.getIsFavourite());
                // set the icon color
                ((ImageButton)v).setImageResource(document.getIsFavourite() ? R.drawable.star_full_yellow : R.drawable.star_full_grey);
                // Unfavouriting removes the document from the app-wide favourites list
                // immediately; favouriting does not add it there.
                if (!document.getIsFavourite()) {
                    caldelia.getFavouriteDocumentList().getDocuments().remove(document);
                }
                String addMyFavouriteURL = caldelia.getAddMyFavouriteURL();
                String language = caldelia.getLanguage();
                String docId = document.getDocId();
                String folderId = documentList.getFolderId();
                String actionType = document.getIsFavourite() ? "add" : "remove";
                String mobileToken = caldelia.getMobileToken();
                // The order of this array must match the indices read in
                // AddMyFavouriteTask.doInBackground.
                String [] params = {addMyFavouriteURL, language, docId, folderId, actionType, mobileToken};
                AddMyFavouriteTask addMyFavouriteTask = new AddMyFavouriteTask();
                addMyFavouriteTask.execute(params);
            }
        });
        viewHolderFolder.number.setOnTouchListener(this);
        viewHolderFolder.number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String folderId = documentList.getFolderId();
                MainActivity mainActivity = (MainActivity) context;
                // Hides the fragment tagged "folder_lists" and adds the grouped-articles fragment
                // on the back stack, so Back pops it and shows the folder list again; a fragment
                // with that tag is expected to exist.
                FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
                Fragment folderListsFragment = mainActivity.getSupportFragmentManager().findFragmentByTag("folder_lists");
                fragmentTransaction.hide(folderListsFragment);
                Fragment groupArticlesFragment = new GroupedArticlesFragment(mediaType, document, folderId);
                fragmentTransaction.add(R.id.fragment_container, groupArticlesFragment, "group_articles");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        viewHolderFolder.share.setOnTouchListener(this);
        viewHolderFolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The document is looked up by position when the click happens, not when the row
                // was built.
                Document doc = documentList.getDocuments().get(position);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The shared text is the headline, source and URL on separate lines, offered
                // through a chooser titled with the share_by string.
                shareIntent.putExtra(Intent.EXTRA_TEXT, doc.getHeadline() + "\n" + doc.getSource() + "\n" + doc.getUrl());
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_by)));
            }
        });
        viewHolderFolder.restore.setOnTouchListener(this);
        viewHolderFolder.restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.listview, null, false);
                // A full-screen focusable popup with a translucent grey background holds the
                // folder choices.
                final PopupWindow pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                ListView listView = (ListView)view.findViewById(R.id.listview);
                Button cancel = (Button)view.findViewById(R.id.cancel);
                pw.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent_grey)));
                pw.showAsDropDown(inflater.inflate(R.layout.folder, null));
                // Lists the document's category names and puts the all_folders entry at index 0
                // only when there is more than one category.
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < document.getCategorys().size(); i++) {
                    list.add(document.getCategorys().get(i).getName());
                }
                if (document.getCategorys().size() > 1) {
                    list.add(0, context.getString(R.string.all_folders));
                }
                TextView textView = (TextView) inflater.inflate(R.layout.listview_header, null, false);
                textView.setText(context.getString(R.string.restore_article_to));
                // The header takes ListView position 0, so list entries start at position 1, which
                // drives the index arithmetic in onItemClick.
                listView.addHeaderView(textView);
                ListAdapter listAdapter = new ListAdapter(context, list);
                listView.setAdapter(listAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // restore the document
                    List<String> docIds = new ArrayList<String>();
                    List<String> folderIds = new ArrayList<String>();
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the header and does nothing; with categories A and B the
                        // entries are All at 1, A at 2 and B at 3, so tapping B gives index 3 - 2
                        // = 1. With a single category there is no All entry, and position 1
                        // restores that one category through the same branch.
                        if (position != 0) {
                            if (position == 1) {
                                for (int i = 0; i < document.getCategorys().size(); i++) {
                                    folderIds.add(document.getCategorys().get(i).getCatPath());
                                }
                                // Restoring to all folders drops the document from the deleted
                                // list; restoring to one folder keeps it and removes only that
                                // category, so reopening the popup lists the rest.
                                documentList.getDocuments().remove(document);
                            } else {
                                folderIds.add(document.getCategorys().get(position - 2).getCatPath());
                                document.getCategorys().remove(position - 2);
                            }
                            docIds.add(document.getDocId());
                            String restoreDocumentsURL = caldelia.getRestoreDocumentsURL();
                            String mobileToken = caldelia.getMobileToken();
                            // The order must match the indices read in
                            // RestoreDocumentsTask.doInBackground.
                            Object [] objects = {restoreDocumentsURL, docIds, folderIds, mobileToken};
                            RestoreDocumentsTask restoreDocumentsTask = new RestoreDocumentsTask();
                            restoreDocumentsTask.execute(objects);
                            // The deleted-articles list is refreshed before the server replies,
                            // and DeletedArticlesFragment.instance is used here without a null
                            // check.
                            DeletedArticlesFragment.instance.getAdapter().notifyDataSetChanged();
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

        if (isChanged) {
            // Blanks the placeholder row by making every visible child INVISIBLE while GONE
            // children stay GONE, so the empty slot keeps exactly the height the row would have.
            if (position == invisiblePosition && !ShowItem) {
                viewHolderFolder.imageView.setVisibility(viewHolderFolder.imageView.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.headline.setVisibility(viewHolderFolder.headline.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.time.setVisibility(viewHolderFolder.time.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.flag.setVisibility(viewHolderFolder.flag.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.tone.setVisibility(viewHolderFolder.tone.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.photo.setVisibility(viewHolderFolder.photo.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.metadata.setVisibility(viewHolderFolder.metadata.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.translatedHeadline.setVisibility(viewHolderFolder.translatedHeadline.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.content.setVisibility(viewHolderFolder.content.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.buttonsLayout.setVisibility(viewHolderFolder.buttonsLayout.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.star.setVisibility(viewHolderFolder.star.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.number.setVisibility(viewHolderFolder.number.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.share.setVisibility(viewHolderFolder.share.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.restore.setVisibility(viewHolderFolder.restore.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.border.setVisibility(viewHolderFolder.border.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.triangle.setVisibility(viewHolderFolder.triangle.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
                viewHolderFolder.handler.setVisibility(viewHolderFolder.handler.getVisibility() == View.GONE ? View.GONE : View.INVISIBLE);
            }
            // With lastFlag 1 and invisiblePosition 2, rows 3 and later slide up by one height;
            // with lastFlag 0, rows 0 and 1 slide down. fillAfter holds each row at its shifted
            // spot.
            if (lastFlag != -1) {
                if (lastFlag == 1) {
                    if (position > invisiblePosition) {
                        itemView.startAnimation(getFromSelfAnimation(0, -height));
                    }
                } else if (lastFlag == 0) {
                    if (position < invisiblePosition) {
                        itemView.startAnimation(getFromSelfAnimation(0, height));
                    }
                }
            }
        }
        // Each size is the user's font scale times the medium dimension, which is already in
        // pixels, so COMPLEX_UNIT_PX avoids applying density a second time.
        viewHolderFolder.headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize())*context.getResources().getDimension(R.dimen.folder_listview_headline_medium_size));
        viewHolderFolder.time.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize())*context.getResources().getDimension(R.dimen.folder_listview_time_medium_size));
        viewHolderFolder.metadata.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize())*context.getResources().getDimension(R.dimen.folder_listview_metadata_medium_size));
        viewHolderFolder.translatedHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize())*context.getResources().getDimension(R.dimen.folder_listview_translated_headline_medium_size));
        viewHolderFolder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize())*context.getResources().getDimension(R.dimen.folder_listview_content_medium_size));
        viewHolderFolder.number.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize())*context.getResources().getDimension(R.dimen.folder_listview_number_medium_size));
        return itemView;
    }

    /**
     * Holds this row's views for the duration of one getView call; it is never stored as a view
     * tag.
     */
    private class ViewHolderFolder {
        private ImageView imageView, flag, tone, photo, triangle, handler;
        private ImageButton star, share;
        private TextView headline, time, metadata, translatedHeadline, content, number;
        private RelativeLayout buttonsLayout;
        private LinearLayout border;
        private ImageView restore;
    }

    /**
     * Only ACTION_DOWN dims the view to 20% opacity; every other action, including moves, restores
     * full opacity.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.2f);
        } else {
            v.setAlpha(1.0f);
        }
        return false;
    }

    /**
     * Moves one item. Moving forward inserts after the target and then removes the original:
     * [A,B,C,D] with (0,2) becomes [A,B,C,A,D], then [B,C,A,D]. Moving back inserts first, which
     * shifts the original right by one: (3,1) gives [A,D,B,C,D], then removing index 4 leaves
     * [A,D,B,C]. Equal positions leave the list unchanged.
     */
    public void exchange(int startPosition, int endPosition) {
        Object object = getItem(startPosition);
        if (startPosition < endPosition) {
            documentList.getDocuments().add(endPosition + 1, (Document)object);
            documentList.getDocuments().remove(startPosition);
        } else {
            documentList.getDocuments().add(endPosition, (Document)object);
            documentList.getDocuments().remove(startPosition + 1);
        }
        isChanged = true;
    }

    /**
     * Same move as exchange, but on mCopyList, so copyList must have filled it first or the
     * indices are out of range.
     */
    public void exchangeCopy(int startPosition, int endPosition) {
        Object object = getCopyItem(startPosition);
        if (startPosition < endPosition) {
            mCopyList.add(endPosition + 1, (Document)object);
            mCopyList.remove(startPosition);
        } else {
            mCopyList.add(endPosition, (Document)object);
            mCopyList.remove(startPosition + 1);
        }
        isChanged = true;
    }

    public Object getCopyItem(int position) {
        return mCopyList.get(position);
    }

    /**
     * Replaces the entry at position in place and, unlike the exchange methods, leaves isChanged
     * alone.
     */
    public void addDragItem(int position, Object object) {
        documentList.getDocuments().remove(position);
        documentList.getDocuments().add(position, (Document)object);
    }

    /**
     * Snapshots the current order by reference, so later edits to a Document show in both lists.
     */
    public void copyList() {
        mCopyList.clear();
        for (Document document : documentList.getDocuments()) {
            mCopyList.add(document);
        }
    }

    /**
     * Overwrites the live list with the copied order; if copyList was never called, this empties
     * the live list. Callers must refresh the view afterwards.
     */
    public void pastList() {
        documentList.getDocuments().clear();
        for (Document document : mCopyList) {
            documentList.getDocuments().add(document);
        }
    }

    /**
     * Slides from the row's natural place to an absolute pixel offset in 100 ms and stays there;
     * the second setInterpolator call replaces the first, so the accelerate interpolator applies.
     */
    public Animation getFromSelfAnimation(int x, int y) {
        TranslateAnimation go=new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.ABSOLUTE, y);
        go.setInterpolator(new AccelerateDecelerateInterpolator());
        go.setFillAfter(true);
        go.setDuration(100);
        go.setInterpolator(new AccelerateInterpolator());
        return go;
    }

    /**
     * The reverse slide: it starts at the absolute offset and ends at the row's natural place,
     * with the same timing and interpolator.
     */
    public Animation getToSelfAnimation(int x , int y) {
        TranslateAnimation go=new TranslateAnimation(Animation.ABSOLUTE,
                x, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
                y, Animation.RELATIVE_TO_SELF, 0.0f);
        go.setInterpolator(new AccelerateDecelerateInterpolator());
        go.setFillAfter(true);
        go.setDuration(100);
        go.setInterpolator(new AccelerateInterpolator());
        return go;
    }

    /**
     * Should be the row height in pixels, since getView slides rows by exactly this value.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Pass -1 to stop blanking any row.
     */
    public void setInvisiblePosition(int position) {
        invisiblePosition = position;
    }

    /**
     * Accepts 1, 0 or -1 as described at lastFlag; other values trigger no slide.
     */
    public void setLastFlag(int flag) {
        lastFlag = flag;
    }

    /**
     * true draws the row at invisiblePosition normally instead of blanked.
     */
    public void showDropItem(boolean showItem) {
        ShowItem = showItem;
    }

    /**
     * Expects six strings in order: URL, language, docId, folderId, actionType, mobileToken.
     */
    class AddMyFavouriteTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String addMyFavouriteURL = params[0];
            String language = params[1];
            String docId = params[2];
            String folderId = params[3];
            String actionType = params[4];
            String mobileToken = params[5];
            // The JSON body carries the language, document, folder, "add" or "remove" action and
            // token.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("language", language);
                jsonObject.put("docId", docId);
                jsonObject.put("folderId", folderId);
                jsonObject.put("actionType", actionType);
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            HttpResponse response = null;
            HttpPost post;
            StringBuilder stringBuilder = new StringBuilder();
            // The body is read only on HTTP 200; on any other status or an exception, the result
            // is empty or holds whatever had been read.
            try {
                post = new HttpPost(addMyFavouriteURL);
                post.setHeader("Content-type", "application/json");
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                post.setEntity(entity);
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    response = client.execute(post);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        bufferedReader.close();
                    }
                } finally {
                    // Shutting down in finally releases the connection even when reading the
                    // response throws.
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONObject jsonObject;
            String returnCode = "";
            try {
                // An empty result makes the JSONObject constructor throw, and the catch below
                // swallows it, so a failed request ends with no visible action.
                jsonObject = new JSONObject(s);
                returnCode = jsonObject.getString("returnCode");
                // "50000" refreshes the favourites screen if it exists; any other code goes to
                // handleReturnCode, which needs the context to be an Activity.
                if (returnCode.equals("50000")) {
                    if (MyFavouritesFragment.instance != null) {
                        MyFavouritesFragment.instance.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    System.out.println(returnCode);
                    utilities.handleReturnCode((Activity) context, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects the URL, the docIds list, the folderIds list and the token, in that order.
     */
    class RestoreDocumentsTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            String restoreDocumentsURL = (String)params[0];
            List docIds = (List<String>)params[1];
            List folderIds = (List<String>)params[2];
            String mobileToken = (String)params[3];
            // Each list becomes a JSON array, so restoring to all folders sends one docId together
            // with every category path of that document.
            JSONArray jsonDocIds = new JSONArray(docIds);
            JSONArray jsonFolderIds = new JSONArray(folderIds);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("docIds", jsonDocIds);
                jsonObject.put("folderIds", jsonFolderIds);
                jsonObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpResponse response = null;
            HttpPost post;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                post = new HttpPost(restoreDocumentsURL);
                post.setHeader("Content-type", "application/json");
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                post.setEntity(entity);
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    response = client.execute(post);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        bufferedReader.close();
                    }
                } finally {
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONObject jsonObject;
            String returnCode = "";
            try {
                jsonObject = new JSONObject(s);
                returnCode = jsonObject.getString("returnCode");
                // Only codes other than "50000" are acted on; the local list changes were already
                // made before the request.
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                    utilities.handleReturnCode((Activity) context, returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
