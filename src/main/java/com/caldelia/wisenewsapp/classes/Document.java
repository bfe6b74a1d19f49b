/*
 * Models one news article as a serializable bean, with scalar fields filled through setters, list
 * fields that start empty, and three inner value classes for attributes, image data and
 * categories. Both constructors give each list a new empty ArrayList and each Boolean flag false,
 * so those getters never return null unless a setter stores null. equals and hashCode use only the
 * document id, with any parenthesized part stripped, so copies of the same article collapse in
 * hash-based collections.
 */
package com.caldelia.wisenewsapp.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java serialization requires every field value to be serializable for writeObject to succeed; the
 * three inner classes declared below implement Serializable too.
 */
public class Document implements Serializable {

    /**
     * Neither constructor touches the fields from here to webUrl: the String ones stay null and
     * the int ones stay 0 until a setter runs.
     */
    private String adValue;
    private int allowImageDownload;
    private String author;
    private String category;
    private int circulation;
    private String cloudDisclaimer;
    private int cloudImageCount;
    private String cloudImageSize;
    private String cloudSource;
    private String columnName;
    private String displayType;
    private String excerpt;
    private String headline;
    private int imageCount;
    private String imageSize;
    private String impact;
    private String insertDateTime;
    private String intDocId;
    private int isWebDisplay;
    private int markAsRead;
    private String metaData;
    private String mustRead;
    private String page;
    private String pageNo;
    private String platformUrl;
    private String publishDate;
    private String remarks;
    private String scope;
    private String section;
    private String shareContent;
    private int similarCount;
    private String source;
    private String tone;
    private String trackingDate;
    private String translatedContent;
    private String translatedHeadline;
    private String typeId;
    private String url;
    private String webDate;
    private String webHeadline;
    private String webUrl;

    /**
     * Both constructors initialise every field from here down, except docId, which only the
     * one-argument constructor sets.
     */
    private String content;
    private String docId;
    /**
     * Starts as a non-null instance of the inner class, bound to this document as its enclosing
     * instance.
     */
    private DocumentAttribute documentAttribute;
    private DocumentImages documentImages;
    private List< String > matchedKeywords;
    private List< BaseCategory > categorys;

    /**
     * Boxed Booleans start as false, but a setter may store null, and using such a value in an if
     * or ! expression would throw NullPointerException when it is unboxed.
     */
    private Boolean isFavourites;
    private Boolean isLoadedExcerpt;
    private Boolean isLoadedBitmap;
    private Boolean isSelected;
    private Boolean isUnSorted;
    private List< String > featureLists;
    private List< String > editFeatureLists;
    private List< String > listingFeatureLists;
    private String imageUrl;
    private List< String > imageUrls;
    private Boolean isUpdated;
    private List< String > cloudImageUrls;
    private List< String > cloudThumbnailImageUrls;
    private List< CustomImage > customThumbnailImages;
    private List< CustomImage > customImages;
    private List< String > webThumbnailImageUrls;


    /**
     * Leaves docId null; all documents built this way compare equal to each other and hash to 0
     * until setDocId runs.
     */
    public Document() {
        content = "";
        documentAttribute = new DocumentAttribute();
        documentImages = new DocumentImages();
        matchedKeywords = new ArrayList<>();
        categorys = new ArrayList<>();

        isFavourites = false;
        isLoadedExcerpt = false;
        isLoadedBitmap = false;
        isSelected = false;
        isUnSorted = false;
        featureLists = new ArrayList<>();
        editFeatureLists = new ArrayList<>();
        listingFeatureLists = new ArrayList<>();
        imageUrl = "";
        imageUrls = new ArrayList<>();
        isUpdated = false;
        cloudImageUrls = new ArrayList<>();
        cloudThumbnailImageUrls = new ArrayList<>();
        customThumbnailImages = new ArrayList<>();
        customImages = new ArrayList<>();
        webThumbnailImageUrls = new ArrayList<>();
    }

    /**
     * Sets the id and then repeats the no-arg constructor's setup line for line; a field added to
     * one body must be added to the other, or that path leaves it null.
     */
    public Document(String docId){
        this.docId = docId;
        content = "";
        documentAttribute = new DocumentAttribute();
        documentImages = new DocumentImages();
        matchedKeywords = new ArrayList<>();
        categorys = new ArrayList<>();

        isFavourites = false;
        isLoadedExcerpt = false;
        isLoadedBitmap = false;
        isSelected = false;
        isUnSorted = false;
        featureLists = new ArrayList<>();
        editFeatureLists = new ArrayList<>();
        listingFeatureLists = new ArrayList<>();
        imageUrl = "";
        imageUrls = new ArrayList<>();
        isUpdated = false;
        cloudImageUrls = new ArrayList<>();
        cloudThumbnailImageUrls = new ArrayList<>();
        customThumbnailImages = new ArrayList<>();
        customImages = new ArrayList<>();
        webThumbnailImageUrls = new ArrayList<>();
    }

    public String getAdValue() {
        return adValue;
    }

    public int getAllowImageDownload() {
        return allowImageDownload;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns the single String category, which is separate from the BaseCategory list returned by
     * getCategorys.
     */
    public String getCategory() {
        return category;
    }

    /**
     * List getters return the stored list itself, so a caller adding or removing items changes
     * this document.
     */
    public List<BaseCategory> getCategorys() {
        return categorys;
    }

    public int getCirculation() {
        return circulation;
    }

    public String getCloudDisclaimer() {
        return cloudDisclaimer;
    }

    public int getCloudImageCount() {
        return cloudImageCount;
    }

    public String getCloudImageSize() {
        return cloudImageSize;
    }

    public List< String > getCloudImageUrls() {
        return cloudImageUrls;
    }

    public String getCloudSource() {
        return cloudSource;
    }

    public List< String > getCloudThumbnailImageUrls() {
        return cloudThumbnailImageUrls;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getContent() {
        return content;
    }

    public List< CustomImage > getCustomImages() {
        return customImages;
    }

    public List< CustomImage > getCustomThumbnailImages() {
        return customThumbnailImages;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getDocId() {
        return docId;
    }

    public DocumentAttribute getDocumentAttribute() {
        return documentAttribute;
    }

    public DocumentImages getDocumentImages() {
        return documentImages;
    }

    public List< String > getEditFeatureLists() {
        return editFeatureLists;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public List< String > getFeatureLists() {
        return featureLists;
    }

    public String getHeadline() {
        return headline;
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getImageSize() {
        return imageSize;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List< String > getImageUrls() {
        return imageUrls;
    }

    public String getImpact() {
        return impact;
    }

    public String getInsertDateTime() {
        return insertDateTime;
    }

    public String getIntDocId() {
        return intDocId;
    }

    /**
     * The accessor name is singular while the field is isFavourites; setIsFavourite below writes
     * the same field.
     */
    public Boolean getIsFavourite() {
        return isFavourites;
    }

    public Boolean getIsLoadedBitmap() {
        return isLoadedBitmap;
    }

    public Boolean getIsLoadedExcerpt() {
        return isLoadedExcerpt;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public Boolean getIsUnSorted() {
        return isUnSorted;
    }

    public Boolean getIsUpdated() {
        return isUpdated;
    }

    public int getIsWebDisplay() {
        return isWebDisplay;
    }

    public List< String > getListingFeatureLists() {
        return listingFeatureLists;
    }

    public int getMarkAsRead() {
        return markAsRead;
    }

    public List< String > getMatchedKeywords() {
        return matchedKeywords;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getMustRead() {
        return mustRead;
    }

    public String getPage() {
        return page;
    }

    public String getPageNo() {
        return pageNo;
    }

    public String getPlatformUrl() {
        return platformUrl;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getScope() {
        return scope;
    }

    public String getSection() {
        return section;
    }

    public String getShareContent() {
        return shareContent;
    }

    public int getSimilarCount() {
        return similarCount;
    }

    public String getSource() {
        return source;
    }

    public String getTone() {
        return tone;
    }

    public String getTrackingDate() {
        return trackingDate;
    }

    public String getTranslatedContent() {
        return translatedContent;
    }

    public String getTranslatedHeadline() {
        return translatedHeadline;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getUrl() {
        return url;
    }

    public String getWebDate() {
        return webDate;
    }

    public String getWebHeadline() {
        return webHeadline;
    }

    public List< String > getWebThumbnailImageUrls() {
        return webThumbnailImageUrls;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setAdValue(String adValue) {
        this.adValue = adValue;
    }

    public void setAllowImageDownload(int allowImageDownload) {
        this.allowImageDownload = allowImageDownload;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * List setters keep the caller's list itself, not a copy; passing null replaces the
     * constructor's empty default, and the getter then returns null.
     */
    public void setCategorys(List< BaseCategory > categorys) {
        this.categorys = categorys;
    }

    public void setCirculation(int circulation) {
        this.circulation = circulation;
    }

    public void setCloudDisclaimer(String cloudDisclaimer) {
        this.cloudDisclaimer = cloudDisclaimer;
    }

    public void setCloudImageCount(int cloudImageCount) {
        this.cloudImageCount = cloudImageCount;
    }

    public void setCloudImageSize(String cloudImageSize) {
        this.cloudImageSize = cloudImageSize;
    }

    public void setCloudImageUrls(List< String > cloudImageUrls) {
        this.cloudImageUrls = cloudImageUrls;
    }

    public void setCloudSource(String cloudSource) {
        this.cloudSource = cloudSource;
    }

    public void setCloudThumbnailImageUrls(List< String > cloudThumbnailImageUrls) {
        this.cloudThumbnailImageUrls = cloudThumbnailImageUrls;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCustomImages(List< CustomImage > customImages) {
        this.customImages = customImages;
    }

    public void setCustomThumbnailImages(List< CustomImage > customThumbnailImages) {
        this.customThumbnailImages = customThumbnailImages;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * docId drives equals and hashCode, so changing it while the document sits in a HashSet or is
     * a HashMap key leaves it in the wrong bucket, where lookups miss it.
     */
    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocumentAttribute(DocumentAttribute documentAttribute) {
        this.documentAttribute = documentAttribute;
    }

    public void setDocumentImages(DocumentImages documentImages) {
        this.documentImages = documentImages;
    }

    public void setEditFeatureLists(List< String > editFeatureLists) {
        this.editFeatureLists = editFeatureLists;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public void setFeatureLists(List< String > featureLists) {
        this.featureLists = featureLists;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setImageSize(String imageSize) {
        this.imageSize = imageSize;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageUrls(List< String > imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setImpact(String impact) {
        this.impact = impact;
    }

    public void setInsertDateTime(String insertDateTime) {
        this.insertDateTime = insertDateTime;
    }

    public void setIntDocId(String intDocId) {
        this.intDocId = intDocId;
    }

    /**
     * Writes the isFavourites field that getIsFavourite reads.
     */
    public void setIsFavourite(Boolean isFavourites) {
        this.isFavourites = isFavourites;
    }

    public void setIsLoadedBitmap(Boolean isLoadedBitmap) {
        this.isLoadedBitmap = isLoadedBitmap;
    }

    public void setIsLoadedExcerpt(Boolean isLoadedExcerpt) {
        this.isLoadedExcerpt = isLoadedExcerpt;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setIsUnSorted(Boolean isUnSorted) {
        this.isUnSorted = isUnSorted;
    }

    public void setIsUpdated(Boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public void setIsWebDisplay(int isWebDisplay) {
        this.isWebDisplay = isWebDisplay;
    }

    public void setListingFeatureLists(List< String > listingFeatureLists) {
        this.listingFeatureLists = listingFeatureLists;
    }

    public void setMarkAsRead(int markAsRead) {
        this.markAsRead = markAsRead;
    }

    public void setMatchedKeywords(List< String > matchedKeywords) {
        this.matchedKeywords = matchedKeywords;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public void setMustRead(String mustRead) {
        this.mustRead = mustRead;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public void setPlatformUrl(String platformUrl) {
        this.platformUrl = platformUrl;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setSimilarCount(int similarCount) {
        this.similarCount = similarCount;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTone(String tone) {
        this.tone = tone;
    }

    public void setTrackingDate(String trackingDate) {
        this.trackingDate = trackingDate;
    }

    public void setTranslatedContent(String translatedContent) {
        this.translatedContent = translatedContent;
    }

    public void setTranslatedHeadline(String translatedHeadline) {
        this.translatedHeadline = translatedHeadline;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWebDate(String webDate) {
        this.webDate = webDate;
    }

    public void setWebHeadline(String webHeadline) {
        this.webHeadline = webHeadline;
    }

    /**
     * Unlike the other setters, this one returns the document so calls can be chained, e.g. new
     * Document(id).setWebThumbnailImageUrls(urls).
     */
    public Document setWebThumbnailImageUrls(List< String > webThumbnailImageUrls) {
        this.webThumbnailImageUrls = webThumbnailImageUrls;
        return this;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    // Two documents are equal when their ids match after removing any parenthesized part
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false before getDocId is reached;
        // subclass instances pass and are compared by id.
        if (!(obj instanceof Document)) {
            return false;
        }
        // Both ids are normalised the same way; for example "12345(2)" and "12345" both become
        // "12345" and compare equal.
        String id = normalizedDocId(this.getDocId());
        String otherId = normalizedDocId(((Document)obj).getDocId());
        // Null-safe comparison: two documents with null ids are equal, and a null id never equals
        // a non-null one.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Uses the same normalised id as equals, so equal documents always produce equal hashes,
        // which HashMap and HashSet rely on; a null id hashes to 0.
        String id = normalizedDocId(this.getDocId());
        return id == null ? 0 : id.hashCode();
    }

    private static String normalizedDocId(String id) {
        // The greedy .* spans from the first "(" to the last ")", so "A(1)B(2)" becomes "A", not
        // "AB"; an id with "(" but no later ")" is left unchanged, and because "." does not match
        // line terminators, a parenthesized span that crosses a newline is not removed.
        return id == null ? null : id.replaceAll("(\\(.*\\))", "");
    }

    /**
     * Non-static inner class: each instance holds a reference to its enclosing Document, so
     * serializing it also serializes that document, and outside code creates one as document.new
     * DocumentAttribute().
     */
    public class DocumentAttribute implements Serializable {

        private String avatarUrl;
        /**
         * The counts are kept as Strings, null until set, so arithmetic on them first needs
         * parsing.
         */
        private String commentCount;
        private String forwardCount;
        private String postDateTime;

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getCommentCount() {
            return commentCount;
        }

        public String getForwardCount() {
            return forwardCount;
        }

        public String getPostDateTime() {
            return postDateTime;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public void setCommentCount(String commentCount) {
            this.commentCount = commentCount;
        }

        public void setForwardCount(String forwardCount) {
            this.forwardCount = forwardCount;
        }

        public void setPostDateTime(String postDateTime) {
            this.postDateTime = postDateTime;
        }
    }

    /**
     * Also an inner class bound to a Document. Until the setters run, width and height are 0 and
     * imagePath is null, so a ratio computed from the two sizes must handle 0.
     */
    public class DocumentImages implements Serializable{

        private int height;
        private String imagePath;
        private int width;

        public int getHeight() {
            return height;
        }

        public String getImagePath() {
            return imagePath;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * The only constructor takes both name and catPath, so every instance starts with both set;
     * from outside it is created as document.new BaseCategory(name, catPath), and instances are
     * what getCategorys holds.
     */
    public class BaseCategory implements Serializable {

        private String name;
        private String catPath;

        public BaseCategory(String name, String catPath) {
            this.name = name;
            this.catPath = catPath;
        }

        public String getCatPath() {
            return catPath;
        }

        public String getName() {
            return name;
        }

        public void setCatPath(String catPath) {
            this.catPath = catPath;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
