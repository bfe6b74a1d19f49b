/*
 * Holds one social-media post: its text, source, author, image links, reaction counts, sentiment
 * and media type, plus an optional nested comment. A post is either built empty and filled through
 * chained setters, each of which returns the same post, or built from an org.json JSONObject,
 * which copies only the keys that are present. Two nested converters map the sentiment and media
 * enums to and from their constant names for the JSON library. The class is Serializable and
 * declares no serialVersionUID, so adding or removing fields changes the computed one, and posts
 * serialized before the change fail to load afterwards.
 */
package com.caldelia.wisenewsapp.classes;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSLitePost implements Serializable {

    /**
     * Sentiment labels. The exact constant names are the strings read and written in JSON, both by
     * VSentimentConverter and by the JSONObject constructor.
     */
    public enum VSentiment {
        POSITIVE,
        NEUTRAL,
        NEGATIVE
    }

    /**
     * String-based converter that pairs valueOf with toString, so a value written by
     * convertToString reads back as the same constant. valueOf is case-sensitive: it throws
     * IllegalArgumentException for any other text, such as "positive" or "MIXED", and
     * NullPointerException for null.
     */
    public static class VSentimentConverter extends StringBasedTypeConverter<VSentiment> {

        @Override
        public VSentiment getFromString(String str) { return VSentiment.valueOf(str); }

        /**
         * None of these constants overrides toString, so this returns the bare constant name.
         */
        @Override
        public String convertToString(VSentiment object) { return object.toString(); }
    }

    /**
     * Media type of a post. As with VSentiment, the constant names double as the JSON values,
     * underscore included, as in SINA_WEIBO.
     */
    public enum VMedia {
        INSTAGRAM, WECHAT, BLOG, FORUM, FACEBOOK, SINA_WEIBO, ALL
    }

    /**
     * Same round trip as VSentimentConverter, for VMedia; unknown or lower-case names raise
     * IllegalArgumentException.
     */
    public static class VMediaConverter extends StringBasedTypeConverter<VMedia> {

        @Override
        public VMedia getFromString(String str) { return VMedia.valueOf(str); }

        @Override
        public String convertToString(VMedia object) { return object.toString(); }
    }

    private String id;

    private String content;

    /**
     * Optional nested comment. It is null when the key is absent or holds an explicit JSON null,
     * and the mapper then omits it on output.
     */
    private SNSLitePostComment comment;

    private String contentType;

    private String sourceRegion;

    private String url;

    private String pubDate;

    /**
     * The int counts default to 0 when their key is missing, so a real count of 0 cannot be told
     * apart from an absent one.
     */
    private int viewCount;

    private String docId;

    private String title;

    private String author;

    private String blogId;

    private VSentiment sentiment;

    private VMedia media;

    /**
     * Kept as text; neither the mapper nor the JSONObject constructor turns it into a number.
     */
    private String score;

    private int fansCount;

    private int likeCount;

    private int shareCount;

    private int commentCount;

    private int mentionCommentCount;

    private String mentionCommentIds;

    /**
     * The reaction counts from here to sadCount are strings, while viewCount, likeCount and the
     * other counts above are ints. Callers must parse these strings before doing arithmetic on
     * them.
     */
    private String loveCount;

    private String hahaCount;

    private String wowCount;

    private String angryCount;

    private String sadCount;

    /**
     * Numeric code; nothing in this class interprets its values.
     */
    private int authorType;

    private String sourceId;

    private String sourceName;

    private String authorImageUrl;

    private int imageCount;

    private String thumbImageUrl;

    private String orgImageUrl;

    private String approximateTime;

    private String preciseTime;

    private String mediaKey;

    private String orderByDate;

    private String higKeywords;

    private String authorId;

    private String subTitle;

    private String subContent;

    private String midImgUrl;

    private String allSentimentCount;

    /**
     * Leaves every reference field null and every int 0. The JSON mapper creates posts through
     * this constructor before filling them field by field.
     */
    public SNSLitePost() {
    }

    /**
     * Copies each key the object has into the matching field, and a key it lacks leaves that field
     * at its default. The reads happen in the order written below, which only matters when one of
     * them fails partway through.
     */
    public SNSLitePost( JSONObject json ) {
        try {
            if ( json.has("id") )
                setId( json.getString("id") );
            if ( json.has("content") )
                setContent( json.getString("content") );
            // has() is true for an explicit JSON null, and get() returns JSONObject.NULL rather
            // than Java null, so isNull() is used to skip an explicit null comment.
            if ( json.has("comment") && !json.isNull("comment") )
                setComment( new SNSLitePostComment( json.getJSONObject("comment") ) );
            if ( json.has("contentType") )
                setContentType( json.getString("contentType") );
            if ( json.has("sourceRegion") )
                setSourceRegion( json.getString("sourceRegion") );
            if ( json.has("url") )
                setUrl( json.getString("url") );
            if ( json.has("pubDate") )
                setPubDate( json.getString("pubDate") );
            // getInt throws JSONException when the value cannot be read as an int, for example
            // "abc". Control then jumps to the catch below: fields read before this keep their
            // values, and every later field stays at its default.
            if ( json.has("viewCount") )
                setViewCount( json.getInt("viewCount") );
            if ( json.has("docId") )
                setDocId( json.getString("docId") );
            if ( json.has("title") )
                setTitle( json.getString("title") );
            if ( json.has("author") )
                setAuthor( json.getString("author") );
            if ( json.has("blogId") )
                setBlogId( json.getString("blogId") );
            // valueOf needs the exact constant name. "positive" or an unknown label throws
            // IllegalArgumentException, which the JSONException catch does not handle, so it
            // propagates out of the constructor.
            if ( json.has("sentiment") )
                setSentiment( VSentiment.valueOf( json.getString("sentiment") ) );
            // Same exact-name rule for media: "SINA_WEIBO" maps, but "sina_weibo" throws.
            if ( json.has("media") )
                setMedia( VMedia.valueOf( json.getString("media")) );
            if ( json.has("score") )
                setScore( json.getString("score") );
            if ( json.has("fansCount") )
                setFansCount( json.getInt("fansCount") );
            if ( json.has("likeCount") )
                setLikeCount( json.getInt("likeCount") );
            if ( json.has("shareCount") )
                setShareCount( json.getInt("shareCount") );
            if ( json.has("commentCount") )
                setCommentCount( json.getInt("commentCount") );
            if ( json.has("mentionCommentCount") )
                setMentionCommentCount( json.getInt("mentionCommentCount") );
            if ( json.has("mentionCommentIds") )
                setMentionCommentIds( json.getString("mentionCommentIds") );
            if ( json.has("loveCount") )
                setLoveCount( json.getString("loveCount") );
            if ( json.has("hahaCount") )
                setHahaCount( json.getString("hahaCount") );
            if ( json.has("wowCount") )
                setWowCount( json.getString("wowCount") );
            if ( json.has("angryCount") )
                setAngryCount( json.getString("angryCount") );
            if ( json.has("sadCount") )
                setSadCount( json.getString("sadCount") );
            if ( json.has("authorType") )
                setAuthorType( json.getInt("authorType") );
            if ( json.has("sourceId") )
                setSourceId( json.getString("sourceId") );
            if ( json.has("sourceName") )
                setSourceName( json.getString("sourceName") );
            if ( json.has("authorImageUrl") )
                setAuthorImageUrl( json.getString("authorImageUrl") );
            if ( json.has("imageCount") )
                setImageCount( json.getInt("imageCount") );
            if ( json.has("thumbImageUrl") )
                setThumbImageUrl( json.getString("thumbImageUrl") );
            if ( json.has("orgImageUrl") )
                setOrgImageUrl( json.getString("orgImageUrl") );
            if ( json.has("approximateTime") )
                setApproximateTime( json.getString("approximateTime") );
            if ( json.has("preciseTime") )
                setPreciseTime( json.getString("preciseTime") );
            if ( json.has("mediaKey") )
                setMediaKey( json.getString("mediaKey") );
            if ( json.has("orderByDate") )
                setOrderByDate( json.getString("orderByDate") );
            if ( json.has("authorId") )
                setAuthorId( json.getString("authorId") );
            if ( json.has("subTitle") )
                setSubTitle( json.getString("subTitle") );
            if ( json.has("subContent") )
                setSubContent( json.getString("subContent") );
            if ( json.has("midImgUrl") )
                setMidImgUrl( json.getString("midImgUrl") );
            if ( json.has("allSentimentCount") )
                setAllSentimentCount( json.getString("allSentimentCount") );

        } catch ( JSONException e ) {
            // The stack trace is only printed. The partly filled object is still constructed, and
            // the caller gets no sign that the copy stopped early.
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Setters store the value as given, with no null or format checks, and return this so calls
     * can be chained, as in new SNSLitePost().setId("a").setTitle("b").
     */
    public SNSLitePost setId( String mId ) {
        id = mId;
        return this;
    }

    public String getContent() {
        return content;
    }

    public SNSLitePost setContent( String mContent ) {
        content = mContent;
        return this;
    }

    /**
     * May return null; the JSON mapper checks this before writing the comment key.
     */
    public SNSLitePostComment getComment() {
        return comment;
    }

    public SNSLitePost setComment( SNSLitePostComment mComment ) {
        comment = mComment;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public SNSLitePost setContentType( String mContentType ) {
        contentType = mContentType;
        return this;
    }

    public String getSourceRegion() {
        return sourceRegion;
    }

    public SNSLitePost setSourceRegion( String mSourceRegion ) {
        sourceRegion = mSourceRegion;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public SNSLitePost setUrl( String mUrl ) {
        url = mUrl;
        return this;
    }

    public String getPubDate() {
        return pubDate;
    }

    public SNSLitePost setPubDate(String mPubDate) {
        pubDate = mPubDate;
        return this;
    }

    public int getViewCount() {
        return viewCount;
    }

    public SNSLitePost setViewCount( int mViewCount ) {
        viewCount = mViewCount;
        return this;
    }

    public String getDocId() {
        return docId;
    }

    public SNSLitePost setDocId( String mDocId ) {
        docId = mDocId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public SNSLitePost setTitle( String mTitle ) {
        title = mTitle;
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public SNSLitePost setAuthor( String mAuthor ) {
        author = mAuthor;
        return this;
    }

    public String getBlogId() {
        return blogId;
    }

    public SNSLitePost setBlogId( String mBlogId ) {
        blogId = mBlogId;
        return this;
    }

    /**
     * Null unless a sentiment was parsed or set, and the mapper leaves the key out in that case.
     */
    public VSentiment getSentiment() {
        return sentiment;
    }

    public SNSLitePost setSentiment( VSentiment mSentiment ) {
        sentiment = mSentiment;
        return this;
    }

    public VMedia getMedia() {
        return media;
    }

    public SNSLitePost setMedia( VMedia mMedia) {
        media = mMedia;
        return this;
    }

    public String getScore() {
        return score;
    }

    public SNSLitePost setScore( String mScore ) {
        score = mScore;
        return this;
    }

    public int getFansCount() {
        return fansCount;
    }

    public SNSLitePost setFansCount( int mFansCount ) {
        fansCount = mFansCount;
        return this;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public SNSLitePost setLikeCount( int mLikeCount ) {
        likeCount = mLikeCount;
        return this;
    }

    public int getShareCount() {
        return shareCount;
    }

    public SNSLitePost setShareCount( int mShareCount ) {
        shareCount = mShareCount;
        return this;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public SNSLitePost setCommentCount( int mCommentCount ) {
        commentCount = mCommentCount;
        return this;
    }

    public int getMentionCommentCount() {
        return mentionCommentCount;
    }

    public SNSLitePost setMentionCommentCount( int mMentionCommentCount ) {
        mentionCommentCount = mMentionCommentCount;
        return this;
    }

    public String getMentionCommentIds() {
        return mentionCommentIds;
    }

    public SNSLitePost setMentionCommentIds( String mMentionCommentIds ) {
        mentionCommentIds = mMentionCommentIds;
        return this;
    }

    public String getLoveCount() {
        return loveCount;
    }

    public SNSLitePost setLoveCount( String mLoveCount ) {
        loveCount = mLoveCount;
        return this;
    }

    public String getHahaCount() {
        return hahaCount;
    }

    public SNSLitePost setHahaCount( String mHahaCount ) {
        hahaCount = mHahaCount;
        return this;
    }

    public String getWowCount() {
        return wowCount;
    }

    public SNSLitePost setWowCount( String mWowCount ) {
        wowCount = mWowCount;
        return this;
    }

    public String getAngryCount() {
        return angryCount;
    }

    public SNSLitePost setAngryCount( String mAngryCount ) {
        angryCount = mAngryCount;
        return this;
    }

    public String getSadCount() {
        return sadCount;
    }

    public SNSLitePost setSadCount( String mSadCount ) {
        sadCount = mSadCount;
        return this;
    }

    /**
     * Never null: it returns 0 when no authorType was supplied, and the mapper always writes it.
     */
    public int getAuthorType() {
        return authorType;
    }

    public SNSLitePost setAuthorType( int mAuthorType ) {
        authorType = mAuthorType;
        return this;
    }

    public String getSourceId() {
        return sourceId;
    }

    public SNSLitePost setSourceId( String mSourceId) {
        sourceId = mSourceId;
        return this;
    }

    public String getSourceName() {
        return sourceName;
    }

    public SNSLitePost setSourceName( String mSourceName ) {
        sourceName = mSourceName;
        return this;
    }

    public String getAuthorImageUrl() {
        return authorImageUrl;
    }

    public SNSLitePost setAuthorImageUrl( String mAuthorImageUrl ) {
        authorImageUrl = mAuthorImageUrl;
        return this;
    }

    public int getImageCount() {
        return imageCount;
    }

    public SNSLitePost setImageCount( int mImageCount ) {
        imageCount = mImageCount;
        return this;
    }

    public String getThumbImageUrl() {
        return thumbImageUrl;
    }

    public SNSLitePost setThumbImageUrl( String mThumbImageUrl ) {
        thumbImageUrl = mThumbImageUrl;
        return this;
    }

    public String getOrgImageUrl() {
        return orgImageUrl;
    }

    public SNSLitePost setOrgImageUrl( String mOrgImageUrl ) {
        orgImageUrl = mOrgImageUrl;
        return this;
    }

    public String getApproximateTime() {
        return approximateTime;
    }

    public SNSLitePost setApproximateTime( String mApproximateTime) {
        approximateTime = mApproximateTime;
        return this;
    }

    public String getPreciseTime() {
        return preciseTime;
    }

    public SNSLitePost setPreciseTime( String mPreciseTime ) {
        preciseTime = mPreciseTime;
        return this;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public SNSLitePost setMediaKey( String mMediaKey ) {
        mediaKey = mMediaKey;
        return this;
    }

    public String getOrderByDate() {
        return orderByDate;
    }

    /**
     * The parameter has the same name as the field, so this. is needed to assign the field rather
     * than the parameter to itself; the setters below follow the same pattern.
     */
    public SNSLitePost setOrderByDate( String orderByDate ) {
        this.orderByDate = orderByDate;
        return this;
    }

    public String getHigKeywords() {
        return higKeywords;
    }

    public SNSLitePost setHigKeywords( String higKeywords ) {
        this.higKeywords = higKeywords;
        return this;
    }

    public String getAuthorId() {
        return authorId;
    }

    public SNSLitePost setAuthorId( String authorId ) {
        this.authorId = authorId;
        return this;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public SNSLitePost setSubTitle( String subTitle ) {
        this.subTitle = subTitle;
        return this;
    }

    public String getSubContent() {
        return subContent;
    }

    public SNSLitePost setSubContent( String subContent ) {
        this.subContent = subContent;
        return this;
    }

    public String getMidImgUrl() {
        return midImgUrl;
    }

    public SNSLitePost setMidImgUrl( String midImgUrl ) {
        this.midImgUrl = midImgUrl;
        return this;
    }

    public String getAllSentimentCount() {
        return allSentimentCount;
    }

    /**
     * Like the reaction counts, allSentimentCount is stored as text, and the mapper writes it only
     * when it is non-null.
     */
    public SNSLitePost setAllSentimentCount( String allSentimentCount ) {
        this.allSentimentCount = allSentimentCount;
        return this;
    }
}
