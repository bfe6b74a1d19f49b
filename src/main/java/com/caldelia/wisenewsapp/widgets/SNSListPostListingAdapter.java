/*
 * Turns a map of lite SNS posts, keyed by string, into list rows. Row order is the map's insertion
 * order, because getItem and getPosition both rebuild a list of its keys. getView fills one reused
 * row: a selection frame from the shared selectedId list, a cover image fetched online or read
 * from a local file depending on connectivity, author, date, a media label and icon that also
 * decide which counts show, sentiment, a keyword-highlighted excerpt and a share button. Before
 * highlighting, the excerpt's <b> tags become highlight font tags and <br> becomes a newline.
 * selectAllFor rewrites the selection but never calls notifyDataSetChanged, so callers must
 * refresh the list for it to show.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.SNSLitePost;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SNSListPostListingAdapter extends ArrayAdapter<SNSLitePost> {

    private Activity activity;
    private Caldelia caldelia;
    private final LayoutInflater layoutInflater;
    /**
     * The caller's map is kept by reference, so later changes to it show up in getCount and
     * getItem on the next redraw.
     */
    private final LinkedHashMap<String, SNSLitePost> posts;
    private final Utilities utilities;
    /**
     * Both settings are read once in the constructor, so a change to them only takes effect in a
     * newly built adapter.
     */
    private final boolean showImage;
    private final boolean highlightKeywords;
    /**
     * Holds ids of selected posts; getSelectedId hands out this same list, so callers change the
     * selection by editing it directly.
     */
    private ArrayList<String> selectedId = new ArrayList<>();

    public SNSListPostListingAdapter(Caldelia caldelia, Activity activity, int resource, LinkedHashMap<String, SNSLitePost> posts) {
        // No item list is passed to ArrayAdapter, so its own storage stays empty and the
        // overridden getCount and getItem read from posts instead.
        super(caldelia, resource);
        this.caldelia = caldelia;
        this.activity = activity;
        this.utilities = new Utilities(caldelia);
        this.posts = posts;
        this.layoutInflater = (LayoutInflater) caldelia.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showImage = this.caldelia.getShowImages();
        this.highlightKeywords = this.caldelia.getHighlightKeywords();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is built only when a row is inflated; a recycled row already carries its holder
        // in the tag, which is read back below.
        ViewHolderPost viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolderPost();
            convertView = this.layoutInflater.inflate(R.layout.listitem_sns_lite_item, parent, false);
            viewHolder.border = convertView.findViewById(R.id.border);
            viewHolder.coverImage = convertView.findViewById(R.id.img_coverImage);
            viewHolder.tv_author = convertView.findViewById(R.id.tv_author);
            viewHolder.tv_date = convertView.findViewById(R.id.tv_date);
            viewHolder.tv_media = convertView.findViewById(R.id.tv_media);
            viewHolder.sentimentIcon = convertView.findViewById(R.id.img_sentiment);
            viewHolder.tv_sentiment = convertView.findViewById(R.id.tv_sentiment);
            viewHolder.tv_content = convertView.findViewById(R.id.tv_content);
            viewHolder.mediaIcon = convertView.findViewById(R.id.img_mediaIcon);
            viewHolder.tv_likeCount = convertView.findViewById(R.id.tv_likeCount);
            viewHolder.tv_commentCount = convertView.findViewById(R.id.tv_commentCount);
            viewHolder.tv_viewCount = convertView.findViewById(R.id.tv_viewCount);
            viewHolder.tv_shareCount = convertView.findViewById(R.id.tv_shareCount);
            viewHolder.shareIcon = convertView.findViewById(R.id.img_share);
            viewHolder.triangle = convertView.findViewById(R.id.triangle);
            convertView.setTag(viewHolder);
        }

        final ViewHolderPost finalViewHolder = (ViewHolderPost) convertView.getTag();
        final SNSLitePost post = getItem(position);
        // Connectivity is checked on every bind, so each row picks the network or the local copy
        // at the moment it is drawn.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // The border and triangle are set on every bind, whether or not the post is selected, so a
        // recycled row never keeps another post's selection mark.
        finalViewHolder.border.setBackgroundResource((this.selectedId.contains(post.getId())) ? R.drawable.rect_lightblue_border_white_background : R.color.white);
        finalViewHolder.triangle.setVisibility((this.selectedId.contains(post.getId())) ? View.VISIBLE : View.GONE);

        // The cover shows only when the image setting is on and the post has at least one image.
        if (showImage && post.getImageCount() > 0) {
            finalViewHolder.coverImage.setVisibility(View.VISIBLE);
            // online
            if(activeNetwork != null && activeNetwork.isAvailable()) {
                if (post.getThumbImageUrl() != null && !post.getThumbImageUrl().isEmpty()) {
                    // The thumbnail loads first; once it succeeds, the original image is loaded
                    // into the same view and replaces it, and if the thumbnail fails the cover is
                    // hidden.
                    Picasso.get()
                            .load(post.getThumbImageUrl())
                            .into(finalViewHolder.coverImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Picasso.get()
                                            .load(post.getOrgImageUrl())
                                            .into(finalViewHolder.coverImage);
                                }

                                @Override
                                public void onError(Exception e) {
                                    finalViewHolder.coverImage.setVisibility(View.GONE);
                                }
                            });
                } else {
                    // Cancelling stops an earlier load, started for the row this view last showed,
                    // from landing on this post.
                    Picasso.get().cancelRequest(finalViewHolder.coverImage);
                    finalViewHolder.coverImage.setVisibility(View.GONE);
                }
            }
            // offline
            else {
                // Offline, the first image is read from a per-document folder under the app's
                // private "caldelia" directory, named "0.png".
                File root = getContext().getDir("caldelia", Context.MODE_PRIVATE);
                File snsLiteDir = new File(root, post.getDocId());
                File imageFile = new File(snsLiteDir, "0.png");
                Picasso.get()
                        .load(imageFile)
                        .into(finalViewHolder.coverImage);
            }
        } else {
            finalViewHolder.coverImage.setVisibility(View.GONE);
        }

        // An author that is null or empty hides the author line.
        if (post.getAuthor() != null && !post.getAuthor().isEmpty()) {
            finalViewHolder.tv_author.setVisibility(View.VISIBLE);
            finalViewHolder.tv_author.setText(post.getAuthor());
        } else {
            finalViewHolder.tv_author.setVisibility(View.GONE);
        }

        // Parsing and re-formatting keeps only the date part of the precise time, e.g. "2020-05-17
        // 08:30:00" shows as "2020-05-17"; on a parse failure the date text is cleared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            finalViewHolder.tv_date.setText(sdf.format(sdf.parse(post.getPreciseTime())));
        } catch (ParseException e) {
            e.printStackTrace();
            finalViewHolder.tv_date.setText("");
        }

        //media
        if (post.getMedia() != null) {
            // Each named media case sets the label, the icon and which of the four count views are
            // visible; ALL and any other value only clear the icon and label, and a null media
            // leaves the row's media views untouched.
            switch (post.getMedia()) {
                case WECHAT:
                    finalViewHolder.tv_media.setText(R.string.wechat);
                    Picasso.get()
                            .load(R.drawable.ic_wechat_green)
                            .into(finalViewHolder.mediaIcon);
                    finalViewHolder.tv_likeCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_commentCount.setVisibility(View.GONE);
                    finalViewHolder.tv_shareCount.setVisibility(View.GONE);
                    finalViewHolder.tv_viewCount.setVisibility(View.VISIBLE);
                    break;
                case BLOG:
                    finalViewHolder.tv_media.setText(R.string.blog);
                    Picasso.get()
                            .load(R.drawable.ic_blog_grey)
                            .into(finalViewHolder.mediaIcon);
                    finalViewHolder.tv_likeCount.setVisibility(View.GONE);
                    finalViewHolder.tv_commentCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_shareCount.setVisibility(View.GONE);
                    finalViewHolder.tv_viewCount.setVisibility(View.GONE);
                    break;
                case INSTAGRAM:
                    finalViewHolder.tv_media.setText(R.string.instagram);
                    Picasso.get()
                            .load(R.drawable.ic_ig_blue)
                            .into(finalViewHolder.mediaIcon);
                    finalViewHolder.tv_likeCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_commentCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_shareCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_viewCount.setVisibility(View.GONE);
                    break;
                case FORUM:
                    finalViewHolder.tv_media.setText(R.string.forum);
                    Picasso.get()
                            .load(R.drawable.ic_forum_grey)
                            .into(finalViewHolder.mediaIcon);
                    finalViewHolder.tv_likeCount.setVisibility(View.GONE);
                    finalViewHolder.tv_commentCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_shareCount.setVisibility(View.GONE);
                    finalViewHolder.tv_viewCount.setVisibility(View.VISIBLE);
                    break;
                case FACEBOOK:
                    finalViewHolder.tv_media.setText(R.string.facebook);
                    Picasso.get()
                            .load(R.drawable.ic_facebook_blue)
                            .into(finalViewHolder.mediaIcon);
                    finalViewHolder.tv_likeCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_commentCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_shareCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_viewCount.setVisibility(View.GONE);
                    break;
                case SINA_WEIBO:
                    finalViewHolder.tv_media.setText(R.string.weibo);
                    Picasso.get()
                            .load(R.drawable.ic_weibo_red)
                            .into(finalViewHolder.mediaIcon);
                    finalViewHolder.tv_likeCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_commentCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_shareCount.setVisibility(View.VISIBLE);
                    finalViewHolder.tv_viewCount.setVisibility(View.GONE);
                    break;
                case ALL:
                    finalViewHolder.mediaIcon.setImageResource(0);
                    finalViewHolder.tv_media.setText("");
                    break;
                default:
                    finalViewHolder.mediaIcon.setImageResource(0);
                    finalViewHolder.tv_media.setText("");
                    break;
            }
        }

        //sentiment
        switch (post.getSentiment()){
            case POSITIVE:
                finalViewHolder.sentimentIcon.setImageResource(R.drawable.detail_postitive);
                finalViewHolder.tv_sentiment.setVisibility(View.VISIBLE);
                break;
            case NEUTRAL:
                finalViewHolder.sentimentIcon.setImageResource(R.drawable.detail_neutral);
                finalViewHolder.tv_sentiment.setVisibility(View.GONE);
                break;
            case NEGATIVE:
                finalViewHolder.sentimentIcon.setImageResource(R.drawable.detail_negative);
                finalViewHolder.tv_sentiment.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        finalViewHolder.tv_sentiment.setText(post.getScore());

        // Content (Highlighted keyword information)
        finalViewHolder.tv_content.setText(utilities.highlightExcerptKeyword(
                getContext(),
                post.getContent()
                        .trim()
                        .replaceAll("<b>", "<font class=\"highlight\">")
                        .replaceAll("</b>", "</font>")
                        .replaceAll("<br>", "\n"),
                this.highlightKeywords
        ));

        //count
        finalViewHolder.tv_likeCount.setText(Math.max(post.getLikeCount(), 0) + " " + caldelia.getString(R.string.like));
        // Math.max shows negative counts as zero, so a comment count of -1 shows as "0" followed
        // by the comment label.
        finalViewHolder.tv_commentCount.setText(Math.max(post.getCommentCount(), 0) + " " + caldelia.getString(R.string.comment));
        // Only this media value labels its share count as reposts; every other value uses the
        // shares label.
        if (post.getMedia() == SNSLitePost.VMedia.SINA_WEIBO) {
            finalViewHolder.tv_shareCount.setText(Math.max(post.getShareCount(), 0) + " " + caldelia.getString(R.string.repost));
        } else {
            finalViewHolder.tv_shareCount.setText(Math.max(post.getShareCount(), 0) + " " + caldelia.getString(R.string.shares));
        }
        finalViewHolder.tv_viewCount.setText(Math.max(post.getViewCount(), 0) + " " + caldelia.getString(R.string.views));

        // The listener is replaced on every bind so that a recycled row shares the post it now
        // shows, passed to the helper as a one-element list.
        finalViewHolder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SNSLiteShareHelper shareHelper = new SNSLiteShareHelper(activity, caldelia);
                shareHelper.shareSNSLitePost(new ArrayList<SNSLitePost>(){{add(post);}});
            }
        });

        return convertView;
    }

    /**
     * Position indexes a fresh list of the map's keys, which costs one full copy per call; for
     * keys a, b, c, position 1 returns the post under b. An empty map yields null.
     */
    @Override
    public SNSLitePost getItem(int position) {
        if (posts.isEmpty()) {
            return null;
        }
        String postId = new ArrayList<String>(posts.keySet()).get(position);
        return posts.get(postId);
    }

    /**
     * Gives the key's index in insertion order, or -1 when the map has no such key.
     */
    public int getPosition(String key) {
        if (posts.containsKey(key)) {
            return new ArrayList<String>(this.posts.keySet()).indexOf(key);
        } else {
            return -1;
        }
    }

    /**
     * Gives null when the key is absent.
     */
    public SNSLitePost getPostById(String key) {
        if (posts.containsKey(key)) {
            return posts.get(key);
        } else {
            return null;
        }
    }

    /**
     * Clears the selection first, then adds the id of each post whose sentiment equals the
     * argument, so the result holds only that sentiment.
     */
    public void selectAllFor(SNSLitePost.VSentiment sentiment) {
        this.getSelectedId().clear();
        SNSLitePost post;
        for(String key: this.posts.keySet()) {
            post = this.posts.get(key);
            if (post.getSentiment() == sentiment) {
                this.getSelectedId().add(post.getId());
            }
        }
    }

    public ArrayList<String> getSelectedId() {
        return selectedId;
    }

    /**
     * Caches the views of one inflated row so that rebinding skips findViewById.
     */
    protected class ViewHolderPost {
        private View border;
        private ImageView coverImage;
        private TextView tv_author;
        private TextView tv_date;
        private TextView tv_media;
        private ImageView mediaIcon;
        private ImageView sentimentIcon;
        private TextView tv_sentiment;
        private TextView tv_content;
        private TextView tv_likeCount;
        private TextView tv_commentCount;
        private TextView tv_viewCount;
        private TextView tv_shareCount;
        private ImageView shareIcon;
        private ImageView triangle;
    }

}
