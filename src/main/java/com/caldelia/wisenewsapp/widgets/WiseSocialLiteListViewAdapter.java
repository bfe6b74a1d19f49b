/*
 * Builds list rows for documents: rows whose view type is 0 get a social-style layout, and every
 * other type is left to the parent adapter. For type-0 rows a holder keeps the looked-up child
 * views on the row's tag, so a recycled row skips the lookups. Each call then rebinds the cover
 * image, time, headline, source line, excerpt, selection marks, share action and font sizes from
 * the Document at that position. The cover is read from a file in app-private storage when no
 * network is active, and otherwise loaded from the document's image URL through Picasso.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;

import java.io.File;

public class WiseSocialLiteListViewAdapter extends FolderListViewAdapter {

    public WiseSocialLiteListViewAdapter(Context context, String mediaType, DocumentList documentList) {
        super(context, mediaType, documentList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        // The cast of the tag below relies on the list recycling views per view type, so any
        // convertView reaching the else branch was built by that branch.
        if (getItemViewType(position) != 0) {
            view = super.getView(position, convertView, parent);
        } else {
            final Document document = documentList.getDocuments().get(position);
            WiseSocialLiteViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new WiseSocialLiteViewHolder();
                // Passing parent with false takes its layout parameters without attaching the row,
                // because the list attaches the returned view itself.
                view = layoutInflater.inflate(R.layout.social_listview_item, parent, false);

                viewHolder.border = (LinearLayout) view.findViewById(R.id.border);
                viewHolder.coverImage = (ImageView) view.findViewById(R.id.image);
                viewHolder.title = (TextView) view.findViewById(R.id.headline);
                viewHolder.time = (TextView) view.findViewById(R.id.time);
                viewHolder.source = (TextView) view.findViewById(R.id.metadata);
                viewHolder.content = (TextView) view.findViewById(R.id.content);
                viewHolder.sourceIcon = (ImageView) view.findViewById(R.id.source_icon);
                viewHolder.likes = (TextView) view.findViewById(R.id.likes);
                viewHolder.comments = (TextView) view.findViewById(R.id.comments);
                viewHolder.shares = (TextView) view.findViewById(R.id.shares);
                viewHolder.shareButton = (ImageButton) view.findViewById(R.id.share);
                viewHolder.triangle = (ImageView) view.findViewById(R.id.triangle);

                // The holder travels with the view, so a later call that receives this view as
                // convertView can reuse the same child references.
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (WiseSocialLiteViewHolder)view.getTag();
            }

            // Every branch sets the cover or hides it, because a recycled row still shows the
            // previous document's image until it is replaced.
            if (document.getImageCount() > 0){
                viewHolder.coverImage.setVisibility(View.VISIBLE);
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                //check if there is no internet
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A null active network, or one that is not available, counts as offline, and the
                // cached copy at <private dir>/<docId>/0.png is shown instead.
                if (activeNetwork == null || !activeNetwork.isAvailable()) {
                    //retrieve file from storage
                    File dir = context.getDir("caldelia", Context.MODE_PRIVATE);
                    File subDir = new File(dir, document.getDocId());
                    File file = new File(subDir, "0.png");
                    Picasso.get().load(file).into(viewHolder.coverImage);
                } else {
                    // When online with a null or empty image URL any pending load is cancelled and
                    // the cover is cleared.
                    if (document.getImageUrl() != null && !document.getImageUrl().isEmpty()) {
                        Picasso.get().load(document.getImageUrl()).into(viewHolder.coverImage);
                    } else {
                        Picasso.get().cancelRequest(viewHolder.coverImage);
                        viewHolder.coverImage.setImageDrawable(null);
                    }
                }
            } else {
                viewHolder.coverImage.setVisibility(View.GONE);
            }

            // The time is hidden only when both dates are empty; the tracking date wins when
            // present, so an empty tracking date and an insert time of 10:00 shows 10:00.
            viewHolder.time.setVisibility(document.getInsertDateTime().isEmpty() && document.getTrackingDate().isEmpty()? View.GONE : View.VISIBLE);
            viewHolder.time.setText(document.getTrackingDate().isEmpty()? document.getInsertDateTime() : document.getTrackingDate());
            viewHolder.title.setText(document.getHeadline());

            String sourceString = document.getSource() + " " + document.getSection() + " " + document.getColumnName() + " " + document.getAuthor() + " " + document.getPageNo();
            viewHolder.source.setText(sourceString);

            // The excerpt text is still highlighted and set while hidden, so switching showExcerpt
            // on needs only a rebind, not a new lookup.
            viewHolder.content.setVisibility(document.getExcerpt().length() == 0 || !showExcerpt ? View.GONE : View.VISIBLE);
            viewHolder.content.setText(utilities.highlightExcerptKeyword(context, document.getExcerpt(), highlightKeywords));

            // The triangle uses INVISIBLE rather than GONE, so selected and unselected rows keep
            // the same layout width.
            viewHolder.border.setBackgroundResource(document.getIsSelected() ? R.drawable.rect_lightblue_border_white_background : R.color.white);
            viewHolder.triangle.setVisibility(document.getIsSelected() ? View.VISIBLE : View.INVISIBLE);
            // Listeners are replaced on every bind, so a recycled row's button never keeps the
            // click handler of the document it showed before.
            viewHolder.shareButton.setOnTouchListener(this);
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click uses the document captured in this bind, and the task receives
                    // URL, language, doc id, "0", false and token in this positional order.
                    Object[] obj = new Object[] {
                            caldelia.getGetDocumentByDocIdURL(),
                            caldelia.getLanguage(),
                            document.getDocId(),
                    "0",
                    false,
                    caldelia.getMobileToken()};

                    new GetDocumentByDocIdTask().execute(obj);
                }
            });

            // Sizes are in pixels: the factor from getFontSize times the medium dimension in
            // pixels, so a factor of 1.2 on a 30px dimension gives 36px.
            viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_headline_medium_size));
            viewHolder.time.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_time_medium_size));
            viewHolder.source.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_metadata_medium_size));
            viewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilities.getFontSize(caldelia.getFontSize()) * context.getResources().getDimension(R.dimen.folder_listview_content_medium_size));
        }
        return view;
    }

    /**
     * Holds each child view found once when a row is inflated; it is an inner class, so every
     * instance keeps a reference to this adapter.
     */
    private class WiseSocialLiteViewHolder {
        private LinearLayout border;
        private ImageView coverImage;
        private TextView title;
        private TextView time;
        private TextView source;
        private TextView content;
        private ImageView sourceIcon;
        private TextView likes;
        private TextView comments;
        private TextView shares;
        private ImageButton shareButton;
        private ImageView triangle;
    }
}
