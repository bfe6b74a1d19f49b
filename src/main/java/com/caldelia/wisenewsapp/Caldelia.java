/*
 * Android Application subclass that holds the app's process-wide state: fixed endpoint URLs, the
 * signed-in identity, display settings, search conditions, highlight slots, cached document lists
 * and SNS Lite campaign data. The endpoint URLs are built once, when the instance is constructed,
 * from base arrays whose index 1 points at the server given by the wisenews.server property.
 * onCreate then resets the mutable state to its defaults and registers the JSON converters used
 * when SNS Lite posts are parsed. setCaldelia copies most of that state from another instance by
 * reference, so afterwards both objects share the same lists, highlights and document lists. The
 * remaining members are getters and setters over these fields.
 */
package com.caldelia.wisenewsapp;

import android.app.Application;
import android.graphics.Color;

import com.bluelinelabs.logansquare.LoganSquare;
import com.caldelia.wisenewsapp.classes.DateRangPeriod;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.classes.Media;
import com.caldelia.wisenewsapp.classes.PubType;
import com.caldelia.wisenewsapp.classes.Region;
import com.caldelia.wisenewsapp.classes.SNSLiteCampaign;
import com.caldelia.wisenewsapp.classes.SNSLiteFilter;
import com.caldelia.wisenewsapp.classes.SNSLitePost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Caldelia extends Application implements Serializable {

    /**
     * Stays null until onCreate assigns this instance to it; setCaldelia leaves it unchanged.
     */
    public Caldelia caldelia = null;

    // system config
    private final String XML = "CaldeliaXML";
    /**
     * Fixed at 1 and returned by getArea. getAppUri compares the area with 3 to choose between its
     * two share-target arrays.
     */
    private final int AREA = 1;
    /**
     * Scheme and host of the endpoint bases at index 1; the system property wisenews.server points
     * them at another server (the tests' and the start command's stand-in).
     */
    private final String SERVER = System.getProperty("wisenews.server", "https://api2.newsfeed.example");
    /**
     * Every URL field below reads index 1 only. SERVER must stay declared above these arrays,
     * because instance field initializers run in textual order. The URL fields must likewise
     * follow the arrays they index.
     */
    private final String[] DOMAIN = new String[]{
            "http://dev01.newsfeed.example:8081/api/v3/information", //0: dev
            SERVER + "/api/v3/information",
            "https://api3.newsfeed.example/api/v3/information",
            "https://api3.newsfeed.example/api/v3/information"
    };
    /**
     * Base for the SNS Lite endpoints. Index 1 follows SERVER in the same way as DOMAIN, with a
     * different path.
     */
    private final String[] SOCIALLITE = new String[]{
            "http://sns01.newsfeed.example:8080/api/sns/socialLite", //0: dev
            SERVER + "/api/sns/socialLite",
            "https://api3.newsfeed.example/api/sns/socialLite",
            "https://api3.newsfeed.example/api/sns/socialLite"
    };
    /**
     * Holds the same four entries as DOMAIN. Only the login and relogin URLs are built from it.
     */
    private final String[] SECURE_DOMAIN = new String[]{
            "http://dev01.newsfeed.example:8081/api/v3/information", //0: dev
            SERVER + "/api/v3/information",
            "https://api3.newsfeed.example/api/v3/information",
            "https://api3.newsfeed.example/api/v3/information"
    };

    // push notification
    private final String SET_PUSH_TOKEN_URL = DOMAIN[1] + "/setPushToken";

    // configuration
    private final String GET_MOBILE_ICON = DOMAIN[1] + "/getMobileIcon";

    // login / logout
    private final String LOGIN_URL = SECURE_DOMAIN[1] + "/login";
    private final String RELOGIN_URL = SECURE_DOMAIN[1] + "/relogin";
    /**
     * Logout is built from DOMAIN rather than SECURE_DOMAIN. At index 1 both arrays hold the same
     * string, so the resulting base is identical.
     */
    private final String LOGOUT_URL = DOMAIN[1] + "/logout";
    private final String GET_ALL_FILTERS_URL = DOMAIN[1] + "/getAllFilters";

    // front page image
    private final String GET_FRONT_PAGE_IMAGE_URL = DOMAIN[1] + "/getFrontPageImage";
    /**
     * Each URL is its base at index 1 with a path appended. The values are fixed when the instance
     * is constructed, so changing the system property afterwards does not alter them.
     */
    private final String GET_CATEGORY_WITH_NUM_URL = DOMAIN[1] + "/getCategoryWithNum";
    private final String CLEAR_MY_FAVOURITE_URL = DOMAIN[1] + "/clearMyFavourite";

    // document listing
    private final String GET_ALL_DOCUMENTS_URL = DOMAIN[1] + "/getAllDocuments";

    // document
    private final String GET_IMAGE_BY_DOC_ID_URL = DOMAIN[1] + "/getImageByDocId";
    private final String GET_THUMBNAIL_IMAGE_BY_DOC_ID_URL = DOMAIN[1] + "/getThumbnailImageByDocId";
    private final String GET_CLOUD_IMAGE_BY_DOC_ID_URL = DOMAIN[1] + "/getCloudImageByDocId";
    private final String GET_CLOUD_THUMBNAIL_IMAGE_BY_DOC_ID_URL = DOMAIN[1] + "/getCloudThumbnailImageByDocId";
    private final String DOWNLOAD_SINGLE_CLOUD_IMAGE_URL = DOMAIN[1] + "/downloadSingleCloudImage";
    private final String REMOVE_CLOUD_IMAGE_URL = DOMAIN[1] + "/removeCloudImage";
    private final String UPLOAD_CLOUD_FILE_URL = DOMAIN[1] + "/uploadCloudFile";
    private final String UPDATE_CLOUD_IMAGE_CAPTION_URL = DOMAIN[1] + "/updateCloudImageCaption";
    private final String GET_EXCERPT_URL = DOMAIN[1] + "/getExcerpt";
    private final String GET_DOCUMENT_BY_DOC_ID_URL = DOMAIN[1] + "/getDocumentByDocId";
    private final String GET_SIMILAR_DOCUMENTS_URL = DOMAIN[1] + "/getSimilarDocuments";

    //MClip
    private final String LOAD_CUSTOM_SORT_URL = DOMAIN[1] + "/loadCustomSort";
    private final String SAVE_CUSTOM_SORT_URL = DOMAIN[1] + "/saveCustomSort";
    private final String SAVE_CUSTOM_SORT_MCLIP_URL = DOMAIN[1] + "/saveCustomSortMClip";

    // search
    private final String SEARCH_BY_KEYWORD_URL = DOMAIN[1] + "/searchByKeyword";

    // advanced search
    private final String GET_PUB_LIST_URL = DOMAIN[1] + "/getPubList";

    // search page
    private final String GET_SAVED_HIGHLIGHT_LIST_URL = DOMAIN[1] + "/getSavedHighlightList";
    private final String SET_SAVED_HIGHLIGHT_URL = DOMAIN[1] + "/setSavedHighlight";
    private final String GET_NEW_ARRIVAL_BY_SAVED_HIGHLIGHT_URL = DOMAIN[1] + "/getNewArrivalBySavedHighlight";

    // my favourite
    private final String GET_MY_FAVOURITE_DOC_IDS_URL = DOMAIN[1] + "/getMyFavouriteDocIds";
    private final String GET_FEATURES_URL = DOMAIN[1] + "/getFeatures";
    private final String GET_MY_FAVOURITE_URL = DOMAIN[1] + "/getMyFavourite";
    private final String GET_DELETED_DOCUMENTS_URL = DOMAIN[1] + "/getDeletedDocuments";
    private final String ADD_MY_FAVOURITE_URL = DOMAIN[1] + "/addMyFavourite";
    private final String GET_MY_FAVOURITE_DOCUMENTS_BY_DOC_IDS_URL = DOMAIN[1] + "/getMyFavouriteDocumentsByDocIds";
    private final String FILTER_DOCUMENTS_URL = DOMAIN[1] + "/filterDocuments";
    private final String ADD_DOCUMENTS_URL = DOMAIN[1] + "/addDocuments";
    private final String RESTORE_DOCUMENTS_URL = DOMAIN[1] + "/restoreDocuments";
    private final String UPDATE_ATTRIBUTES_URL = DOMAIN[1] + "/updateAttributes";
    private final String GET_PUSH_FOLDERS_URL = DOMAIN[1] + "/getPushFolders";
    private final String SET_PUSH_FOLDERS_URL = DOMAIN[1] + "/setPushFolders";
    private final String PUSH_HIGHLIGHT_FOLDER_URL = DOMAIN[1] + "/pushHighlightFolder";

    // share selected document to folder
    private final String SHARE_MCLIPS_URL = DOMAIN[1] + "/shareMClips";
    private final String GET_MY_FAVOURITE_LAST_UPDATED_URL = DOMAIN[1] + "/getMyFavouriteLastUpdated";

    // server time
    private final String GET_SERVER_TIME_URL = DOMAIN[1] + "/getServerTime";

    // displayer
    private final String GET_DASHBOARD_CHARTS_URL = DOMAIN[1] + "/getDashboardCharts";

    // writeClickLog
    private final String WRITE_CLICK_LOG_URL = DOMAIN[1] + "/writeClickLog";

    // getMaintenance
    private final String GET_MAINTENANCE_URL = DOMAIN[1] + "/getMaintenance";

    // get getAnnouncement
    private final String GET_ANNOUNCEMENT_URL = DOMAIN[1] + "/getAnnouncement";

    //SNS Lite
    private final String GET_SNS_LITE_IS_SOCIAL_LITE_ENABLE_URL = SOCIALLITE[1] + "/isSocialLiteEnabled";
    private final String GET_SNS_LITE_CAMPAIGN_LIST_URL = SOCIALLITE[1] + "/getSNSLiteCampaignList";
    private final String GET_SNS_LITE_MEDIA_POST_COUNT_URL = SOCIALLITE[1] + "/getSNSLiteMediaPostCount";
    private final String GET_SNS_LITE_POST_LIST_URL = SOCIALLITE[1] + "/getSNSLitePostList";
    private final String SEND_SNS_LITE_EMAIL_URL = SOCIALLITE[1] + "/sendSNSLiteEmail";
    private final String GET_SNS_LITE_CHART_DATA_URL = SOCIALLITE[1] + "/getSNSLiteChartData";
    private final String GET_SNS_LITE_CAMPAIGN_URL = SOCIALLITE[1] + "/getSNSLiteCampaign";


    // app global values
    private String deviceId;
    /**
     * The identity strings start as "" in onCreate, not null. Calls made before login therefore
     * see empty strings.
     */
    private String groupId;
    private String userId;
    private String mobileToken;

    // setting
    private String language;
    private String fontSize;
    /**
     * These are boxed Booleans. Setters that take a Boolean can store null, and a caller unboxing
     * the getter's result then throws. Setters declared with a primitive boolean, such as
     * setIsConnect, cannot store null.
     */
    private Boolean quietMode;
    private Boolean showImages;
    private Boolean showExcerpt;
    private Boolean highlightKeywords;
    private Boolean grouparticles;
    private Boolean isLoading;
    private Boolean cloudEnable;
    private String colorTone;
    private List<String> colorTones;
    /**
     * Share-target identifiers returned by getAppUri when the area is not 3. The array is handed
     * out without a copy, so writes by a caller change it here.
     */
    private final String[] appUri = new String[]{
            "mms",
            "com.android.email", "com.google.android.gm", "com.yahoo.mobile.client.android.mail", "com.seven.Z7.app.email", "mail",
            "com.whatsapp",
            "jp.naver.line"
    };
    /**
     * Holds the same eight entries as appUri in the same order, plus one extra entry at the end.
     * getAppUri returns it only when getArea returns 3.
     */
    private final String[] appUriCN = new String[]{
            "mms",
            "com.android.email", "com.google.android.gm", "com.yahoo.mobile.client.android.mail", "com.seven.Z7.app.email", "mail",
            "com.whatsapp",
            "jp.naver.line",
            "com.tencent.mm.ui.tools.ShareImgUI"
    };
    /**
     * The same five entries that sit at positions 1 to 5 of appUri.
     */
    private final String[] appEmailUri = new String[]{
            "com.android.email", "com.google.android.gm", "com.yahoo.mobile.client.android.mail", "com.seven.Z7.app.email", "mail"
    };

    private String mediaType; // search media type
    private String sortOrder;
    private String mClipsortOrder;
    private String savedHighlightEnable;
    /**
     * This array and languageArray both have four entries in the same order. An index chosen in
     * one selects the matching entry in the other, for example index 3 pairs "zh_CN-zh_CN" with
     * "简体中文".
     */
    private final String[] languageAbbArray = new String[]{"en-zh", "en-zh_CN", "zh-zh", "zh_CN-zh_CN"};
    private final String[] languageArray = new String[]{"English(繁)", "English(简)", "繁體中文", "简体中文"};

    /**
     * Three font-size keys. The fontSize field starts as "" in onCreate, which is not one of them.
     */
    private final String[] fontSizeAbbArray = new String[]{"small", "medium", "large"};
    /**
     * Ten colours parsed once at construction, so valid indices are 0 to 9. getColorArray returns
     * this array itself, not a copy.
     */
    private final int[] colorArray = new int[]{Color.parseColor("#6077BB"), Color.parseColor("#46A4D2"), Color.parseColor("#6FC495"), Color.parseColor("#EE825F"), Color.parseColor("#F1D019"), Color.parseColor("#8CC9DD"), Color.parseColor("#EA9E54"), Color.parseColor("#AFBB96"), Color.parseColor("#B38DC4"), Color.parseColor("#E9B5B5")};
    /**
     * Double-brace initialisation creates an anonymous HashMap subclass and fills it at
     * construction. A lookup with any key other than "negative", "neutral" or "positive" returns
     * null.
     */
    private final HashMap<String, Integer> sentimentColorArray = new HashMap<String, Integer>() {{
        put("negative", Color.parseColor("#DC8684"));
        put("neutral", Color.parseColor("#7C7C7A"));
        put("positive", Color.parseColor("#6077BB"));
    }};
    private String catPath;
    private String folderType;
    /**
     * Five independent highlight slots. setHighlight, setMClipDateModeHighlight and
     * setMClipHighlight clear the stored object's saved-highlight id; the setters for the other
     * two slots do not.
     */
    private Highlight highlight, mClipDateModeHighlight, mClipHighlight, currentHighlight, filterHighlight;

    private List<Highlight> highlights, currentHighlights;
    /**
     * A Stack, so the most recently pushed dashboard highlight is the one peek or pop returns.
     */
    private Stack<Highlight> dashboardHighlights;

    // search condition
    private List<DateRangPeriod> dateRangePeriods;
    private Region regions;
    private List<PubType> pubTypes;
    private List<Media> mediaTypes;
    private List<Map<String, String>> sortOrders;
    private List<Map<String, String>> selectOptions;
    private List<Map<String, String>> deleteOptions;
    private List<String> featureLists;
    private List<String> editFeatureLists;
    private List<String> listingFeatureLists;

    /**
     * Both lists are created in onCreate, with the folder names "myfavourite-folder" and
     * "deletedarticles-folder" respectively.
     */
    private DocumentList favouriteDocumentList, DeletedArticlesDocumentList;

    // other configuration
    private Boolean isSetLanguage;
    private Boolean isLandingPage;
    private Boolean isEdit;

    //system
    private Boolean isConnect;
    private Boolean isReady;
    private Boolean isTabhost;
    private Boolean isSearch;

    /**
     * onCreate does not set this field and setCaldelia does not copy it, so it stays null until
     * setFrontPageEnable is called.
     */
    private Boolean frontPageEnable;
    /**
     * Null until setCurrentCampaign is called. setCaldelia does not copy it.
     */
    private SNSLiteCampaign currentCampaign;

    //Setting
    private Boolean settingShareWhatsappDisable;
    /**
     * Both share-disable flags start as true in onCreate. setCaldelia copies them by reading the
     * other instance's fields directly.
     */
    private Boolean settingShareSMSDisable;

    /**
     * Initialized here rather than in onCreate, so it is never null. setCaldelia does not copy it.
     */
    private HashMap<String, SNSLiteCampaign> SNSLiteCampaigns = new HashMap<String, SNSLiteCampaign>();

    /**
     * Created at declaration, so it is non-null before onCreate runs. setCaldelia does not copy
     * it.
     */
    private SNSLiteFilter currentSNSLiteFilter = new SNSLiteFilter();

    /**
     * Runs once when the process starts, before any activity. It replaces every declared default
     * with a fresh empty or initial value, so state left by an earlier setCaldelia call is
     * discarded if onCreate runs afterwards.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Points the public caldelia field at this instance so code holding a reference can reach
        // the shared state through it.
        caldelia = this;
        deviceId = "";
        groupId = "";
        userId = "";
        mobileToken = "";
        language = "";
        fontSize = "";
        // Display defaults: quiet mode off, while images, excerpts, keyword highlighting and
        // article grouping are on.
        quietMode = false;
        showImages = true;
        showExcerpt = true;
        highlightKeywords = true;
        grouparticles = true;
        isLoading = false;
        cloudEnable = false;
        colorTone = "";
        colorTones = new ArrayList<String>();
        mediaType = "";
        sortOrder = "";
        mClipsortOrder = "";
        savedHighlightEnable = "";
        catPath = "";
        folderType = "";
        highlight = new Highlight();
        mClipDateModeHighlight = new Highlight();
        mClipHighlight = new Highlight();
        currentHighlight = new Highlight();
        filterHighlight = new Highlight();
        highlights = new ArrayList<Highlight>();
        currentHighlights = new ArrayList<Highlight>();
        dashboardHighlights = new Stack<Highlight>();
        dateRangePeriods = new ArrayList<DateRangPeriod>();
        regions = new Region();
        pubTypes = new ArrayList<PubType>();
        mediaTypes = new ArrayList<Media>();
        sortOrders = new ArrayList<Map<String, String>>();
        selectOptions = new ArrayList<Map<String, String>>();
        deleteOptions = new ArrayList<Map<String, String>>();
        featureLists = new ArrayList<String>();
        editFeatureLists = new ArrayList<String>();
        listingFeatureLists = new ArrayList<String>();
        // The folder name passed here is the only argument the DocumentList constructor receives.
        favouriteDocumentList = new DocumentList("myfavourite-folder");
        DeletedArticlesDocumentList = new DocumentList("deletedarticles-folder");
        isSetLanguage = false;
        isLandingPage = false;
        isEdit = false;
        // Connectivity and readiness start true, while the tab-host and search flags start false.
        isConnect = true;
        isReady = true;
        isTabhost = false;
        isSearch = false;
        settingShareSMSDisable = true;
        settingShareWhatsappDisable = true;

        // LoganSquare keeps type converters globally, so these registrations must happen before
        // any SNSLitePost holding VMedia or VSentiment values is parsed. Parsing those types
        // earlier would not use these converters.
        LoganSquare.registerTypeConverter(SNSLitePost.VMedia.class, new SNSLitePost.VMediaConverter());
        LoganSquare.registerTypeConverter(SNSLitePost.VSentiment.class, new SNSLitePost.VSentimentConverter());
    }


    /**
     * Copies state from ws field by field, assigning references rather than cloning. After the
     * call both instances share the same lists, highlights, stack and document lists, so a change
     * made through either is visible in both. ws must not be null. Fields that are not copied
     * include frontPageEnable, currentCampaign, currentSNSLiteFilter, the campaign map and
     * caldelia.
     */
    public void setCaldelia(Caldelia ws) {
        deviceId = ws.getWiserDeviceId();
        groupId = ws.getGroupId();
        userId = ws.getUserId_2();
        mobileToken = ws.getMobileToken();
        language = ws.getLanguage();
        fontSize = ws.getFontSize();
        quietMode = ws.getQuietMode();
        showImages = ws.getShowImages();
        showExcerpt = ws.getShowExcerpt();
        highlightKeywords = ws.getHighlightKeywords();
        grouparticles = ws.getGroupArticles();
        isLoading = ws.getIsLoading();
        colorTone = ws.getColorTone();
        colorTones = ws.getColorTones();
        mediaType = ws.getMediaType();
        sortOrder = ws.getSortOrder();
        mClipsortOrder = ws.getMClipSortOrder();
        savedHighlightEnable = ws.getSavedHighlightEnable();
        catPath = ws.getCatPath();
        folderType = ws.getFolderType();
        highlight = ws.getHighlight();
        mClipDateModeHighlight = ws.getMClipDateModeHighlight();
        mClipHighlight = ws.getMClipHighlight();
        currentHighlight = ws.getCurrentHighlight();
        filterHighlight = ws.getFilterHighlight();
        highlights = ws.getHighlights();
        currentHighlights = ws.getCurrentHighlights();
        dashboardHighlights = ws.getDashboardHighlights();
        dateRangePeriods = ws.getDateRangePeriods();
        regions = ws.getRegions();
        pubTypes = ws.getPubTypes();
        mediaTypes = ws.getMediaTypes();
        sortOrders = ws.getSortOrders();
        selectOptions = ws.getSelectOptions();
        deleteOptions = ws.getDeleteOptions();
        featureLists = ws.getFeatureList();
        editFeatureLists = ws.getEditFeatureLists();
        listingFeatureLists = ws.getListingFeatureLists();
        favouriteDocumentList = ws.getFavouriteDocumentList();
        DeletedArticlesDocumentList = ws.getDeletedArticlesDocumentList();
        isSetLanguage = ws.getIsSetLanguage();
        isLandingPage = ws.getIsLandingPage();
        isEdit = ws.getIsEdit();
        isConnect = ws.getIsConnect();
        isReady = ws.getIsReady();
        isTabhost = ws.getIsTabhost();
        isSearch = ws.getIsSearch();
        cloudEnable = ws.getCloudEnable();
        settingShareWhatsappDisable = ws.settingShareWhatsappDisable;
        settingShareSMSDisable = ws.settingShareSMSDisable;
    }

    /**
     * Picks the array by area: 3 yields appUriCN and any other value yields appUri. With AREA
     * fixed at 1, the result is appUri.
     */
    public String[] getAppUri() {
        if (this.getArea() == 3) {
            return this.appUriCN;
        } else {
            return this.appUri;
        }
    }

    public String[] getAppEmailUri() {
        return appEmailUri;
    }

    // system
    public int getArea() {
        return AREA;
    }

    public String getXML() {
        return XML;
    }


    public String getGetAllFiltersURL() {
        return this.GET_ALL_FILTERS_URL;
    }

    public String getSetPushTokenURL() {
        return this.SET_PUSH_TOKEN_URL;
    }

    public String getGetMobileIcon() {
        return this.GET_MOBILE_ICON;
    }

    public String getLoginURL() {
        return this.LOGIN_URL;
    }

    public String getReloginURL() {
        return this.RELOGIN_URL;
    }

    public String getLogoutURL() {
        return this.LOGOUT_URL;
    }


    public String getShareMclipsURL() {
        return SHARE_MCLIPS_URL;
    }


    public String getGetMyFavouriteLastUpdatedURL() {
        return this.GET_MY_FAVOURITE_LAST_UPDATED_URL;
    }

    public String getSetPushFoldersURL() {
        return this.SET_PUSH_FOLDERS_URL;
    }

    public String getGetPushFoldersURL() {
        return this.GET_PUSH_FOLDERS_URL;
    }

    public String getPushHighlightFolderURL() {
        return this.PUSH_HIGHLIGHT_FOLDER_URL;
    }

    public String getGetNewArrivalBySavedHighlightURL() {
        return this.GET_NEW_ARRIVAL_BY_SAVED_HIGHLIGHT_URL;
    }

    public String getSetSavedHighlightURL() {
        return this.SET_SAVED_HIGHLIGHT_URL;
    }

    public String getGetSavedHighlightListURL() {
        return this.GET_SAVED_HIGHLIGHT_LIST_URL;
    }

    public String getSearchByKeywordURL() {
        return this.SEARCH_BY_KEYWORD_URL;
    }

    public String getGetPubListURL() {
        return this.GET_PUB_LIST_URL;
    }

    public String getGetAllDocumentsURL() {
        return this.GET_ALL_DOCUMENTS_URL;
    }

    public String getGetImageByDocIdURL() {
        return this.GET_IMAGE_BY_DOC_ID_URL;
    }

    public String getGetSimilarDocumentsURL() {
        return this.GET_SIMILAR_DOCUMENTS_URL;
    }

    public String getGetThumbnailImageByDocIdURL() {
        return this.GET_THUMBNAIL_IMAGE_BY_DOC_ID_URL;
    }

    public String getGetExcerptURL() {
        return this.GET_EXCERPT_URL;
    }

    public String getSaveCustomSortMClipURL() {
        return SAVE_CUSTOM_SORT_MCLIP_URL;
    }

    public String getLoadCustomSortURL() {
        return LOAD_CUSTOM_SORT_URL;
    }

    public String getSaveCustomSortURL() {
        return SAVE_CUSTOM_SORT_URL;
    }

    public String getGetDocumentByDocIdURL() {
        return GET_DOCUMENT_BY_DOC_ID_URL;
    }

    public String getGetMyFavouriteDocIdsURL() {
        return GET_MY_FAVOURITE_DOC_IDS_URL;
    }

    public String getGetFeaturesURL() {
        return GET_FEATURES_URL;
    }

    public String getGetMyFavouriteDocumentsByDocIdsURL() {
        return GET_MY_FAVOURITE_DOCUMENTS_BY_DOC_IDS_URL;
    }

    public String getUpdateAttributesURL() {
        return UPDATE_ATTRIBUTES_URL;
    }

    public String getGetMyFavouriteURL() {
        return GET_MY_FAVOURITE_URL;
    }

    public String getGetDeletedDocumentsURL() {
        return GET_DELETED_DOCUMENTS_URL;
    }

    public String getAddMyFavouriteURL() {
        return ADD_MY_FAVOURITE_URL;
    }

    public String getFilterDocumentsURL() {
        return FILTER_DOCUMENTS_URL;
    }

    public String getAddDocumentsURL() {
        return ADD_DOCUMENTS_URL;
    }

    public String getRestoreDocumentsURL() {
        return RESTORE_DOCUMENTS_URL;
    }

    public String getDownloadSingleCloudImage() {
        return DOWNLOAD_SINGLE_CLOUD_IMAGE_URL;
    }

    public String getRemoveCloudImageURL() {
        return REMOVE_CLOUD_IMAGE_URL;
    }

    public String getUploadCloudFileURL() {
        return UPLOAD_CLOUD_FILE_URL;
    }

    public String getUpdateCloudImageCaptionURL() {
        return UPDATE_CLOUD_IMAGE_CAPTION_URL;
    }

    public String getClearMyFavouriteURL() {
        return CLEAR_MY_FAVOURITE_URL;
    }

    public String getCloudGetImageByDocIdURL() {
        return GET_CLOUD_IMAGE_BY_DOC_ID_URL;
    }

    public String getGetCloudThumbnailImageByDocIdURL() {
        return GET_CLOUD_THUMBNAIL_IMAGE_BY_DOC_ID_URL;
    }

    public String getGetFrontPageImageUrl() {
        return GET_FRONT_PAGE_IMAGE_URL;
    }

    public String getGetCategoryWithNumURL() {
        return GET_CATEGORY_WITH_NUM_URL;
    }

    /**
     * This returns deviceId. setCaldelia reads it through this name.
     */
    public String getWiserDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String s) {
        deviceId = s;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String s) {
        groupId = s;
    }

    /**
     * This returns userId. setCaldelia reads it through this name.
     */
    public String getUserId_2() {
        return userId;
    }

    public void setUserId(String s) {
        userId = s;
    }

    public String getMobileToken() {
        return mobileToken;
    }

    public void setMobileToken(String s) {
        mobileToken = s;
    }

    // setting
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String s) {
        language = s;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String s) {
        fontSize = s;
    }

    public Boolean getQuietMode() {
        return quietMode;
    }

    public void setQuietMode(Boolean b) {
        quietMode = b;
    }

    public Boolean getShowImages() {
        return showImages;
    }

    public void setShowImages(Boolean b) {
        showImages = b;
    }

    public Boolean getShowExcerpt() {
        return showExcerpt;
    }

    public void setShowExcerpt(Boolean b) {
        showExcerpt = b;
    }

    public Boolean getHighlightKeywords() {
        return highlightKeywords;
    }

    public void setHighlightKeywords(Boolean s) {
        highlightKeywords = s;
    }

    public Boolean getGroupArticles() {
        return grouparticles;
    }

    public void setGroupArticles(Boolean b) {
        grouparticles = b;
    }

    public Boolean getIsLoading() {
        return isLoading;
    }

    public void setIsLoading(Boolean b) {
        isLoading = b;
    }

    public Boolean getCloudEnable() {
        return cloudEnable;
    }

    public void setCloudEnable(Boolean s) {
        cloudEnable = s;
    }

    public String getColorTone() {
        return colorTone;
    }

    public void setColorTone(String s) {
        colorTone = s;
    }

    public List<String> getColorTones() {
        return colorTones;
    }

    public void setColorTones(List<String> s) {
        colorTones = s;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String s) {
        mediaType = s;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String s) {
        sortOrder = s;
    }

    public String getMClipSortOrder() {
        return mClipsortOrder;
    }

    public void setMClipSortOrder(String s) {
        mClipsortOrder = s;
    }

    public String getSavedHighlightEnable() {
        return savedHighlightEnable;
    }

    public void setSavedHighlightEnable(String s) {
        savedHighlightEnable = s;
    }


    public String getCatPath() {
        return catPath;
    }

    public void setCatPath(String s) {
        catPath = s;
    }

    public String getFolderType() {
        return folderType;
    }

    public void setFolderType(String s) {
        folderType = s;
    }

    public Highlight getHighlight() {
        return highlight;
    }

    /**
     * Stores h and then clears its saved-highlight id on the object itself, which is also the
     * caller's object. h must not be null, or the second statement throws a NullPointerException.
     */
    public void setHighlight(Highlight h) {
        highlight = h;
        highlight.setSavedHighlightId("");
    }

    public Highlight getMClipDateModeHighlight() {
        return mClipDateModeHighlight;
    }

    /**
     * Same as setHighlight: it stores h and clears its saved-highlight id, so h must be non-null.
     */
    public void setMClipDateModeHighlight(Highlight h) {
        mClipDateModeHighlight = h;
        mClipDateModeHighlight.setSavedHighlightId("");
    }

    public Highlight getMClipHighlight() {
        return mClipHighlight;
    }

    /**
     * Same pattern again: it stores h and clears its saved-highlight id, so h must be non-null.
     */
    public void setMClipHighlight(Highlight h) {
        mClipHighlight = h;
        mClipHighlight.setSavedHighlightId("");
    }

    public Highlight getCurrentHighlight() {
        return currentHighlight;
    }

    /**
     * Unlike the three setters above, this one keeps h's saved-highlight id and accepts null.
     */
    public void setCurrentHighlight(Highlight h) {
        currentHighlight = h;
    }

    public Highlight getFilterHighlight() {
        return filterHighlight;
    }

    public void setFilterHighlight(Highlight h) {
        filterHighlight = h;
    }

    public List<Highlight> getHighlights() {
        return highlights;
    }

    public void setHighlights(List<Highlight> h) {
        highlights = h;
    }

    public List<Highlight> getCurrentHighlights() {
        return currentHighlights;
    }

    public void setCurrentHighlights(List<Highlight> h) {
        currentHighlights = h;
    }

    /**
     * Returns the live stack. Pushes and pops by callers change the state that every later reader
     * sees.
     */
    public Stack<Highlight> getDashboardHighlights() {
        return dashboardHighlights;
    }

    public void setDashboardHighlights(Stack<Highlight> h) {
        dashboardHighlights = h;
    }

    public List<DateRangPeriod> getDateRangePeriods() {
        return dateRangePeriods;
    }

    public void setDateRangePeriods(List<DateRangPeriod> s) {
        dateRangePeriods = s;
    }

    public Region getRegions() {
        return regions;
    }

    public void setRegions(Region r) {
        regions = r;
    }

    public List<PubType> getPubTypes() {
        return pubTypes;
    }

    public void setPubTypes(List<PubType> s) {
        pubTypes = s;
    }

    public List<Media> getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(List<Media> s) {
        mediaTypes = s;
    }

    public List<Map<String, String>> getSortOrders() {
        return sortOrders;
    }

    public void setSortOrders(List<Map<String, String>> s) {
        sortOrders = s;
    }

    public List<Map<String, String>> getSelectOptions() {
        return selectOptions;
    }

    public void setSelectOptions(List<Map<String, String>> s) {
        selectOptions = s;
    }

    public List<Map<String, String>> getDeleteOptions() {
        return deleteOptions;
    }

    public void setDeleteOptions(List<Map<String, String>> d) {
        deleteOptions = d;
    }

    public List<String> getFeatureList() {
        return featureLists;
    }

    public void setFeatureList(List<String> f) {
        featureLists = f;
    }

    public List<String> getEditFeatureLists() {
        return editFeatureLists;
    }

    public void setEditFeatureLists(List<String> e) {
        editFeatureLists = e;
    }

    public List<String> getListingFeatureLists() {
        return listingFeatureLists;
    }

    public void setListingFeatureLists(List<String> l) {
        listingFeatureLists = l;
    }

    public DocumentList getFavouriteDocumentList() {
        return favouriteDocumentList;
    }

    public void setFavouriteDocumentList(DocumentList f) {
        favouriteDocumentList = f;
    }

    public DocumentList getDeletedArticlesDocumentList() {
        return DeletedArticlesDocumentList;
    }

    public void setDeletedArticlesDocumentList(DocumentList d) {
        DeletedArticlesDocumentList = d;
    }

    public String[] getLanguageAbbArray() {
        return languageAbbArray;
    }

    public String[] getLanguageArray() {
        return languageArray;
    }

    public String[] getFontSizeAbbArray() {
        return fontSizeAbbArray;
    }

    public int[] getColorArray() {
        return colorArray;
    }

    public HashMap<String, Integer> getSentimentColorArray() {
        return sentimentColorArray;
    }

    public Boolean getIsSetLanguage() {
        return isSetLanguage;
    }

    public void setIsSetLanguage(Boolean b) {
        isSetLanguage = b;
    }

    public Boolean getIsLandingPage() {
        return isLandingPage;
    }

    public void setIsLandingPage(Boolean b) {
        isLandingPage = b;
    }

    public Boolean getIsEdit() {
        return isEdit;
    }

    public void setIsEdit(Boolean b) {
        isEdit = b;
    }

    public Boolean getIsConnect() {
        return isConnect;
    }

    /**
     * Takes a primitive boolean, which is autoboxed into the Boolean field, so this setter can
     * never store null.
     */
    public void setIsConnect(boolean b) {
        isConnect = b;
    }

    public Boolean getIsReady() {
        return isReady;
    }

    public void setIsReady(boolean b) {
        isReady = b;
    }

    public Boolean getIsTabhost() {
        return isTabhost;
    }

    public void setIsTabhost(boolean b) {
        isTabhost = b;
    }

    public Boolean getIsSearch() {
        return isSearch;
    }

    public void setIsSearch(boolean b) {
        isSearch = b;
    }

    /**
     * Returns null until setFrontPageEnable is called, because onCreate leaves this field unset.
     */
    public Boolean getFrontPageEnable() {
        return this.frontPageEnable;
    }

    public void setFrontPageEnable(Boolean frontPageEnable) {
        this.frontPageEnable = frontPageEnable;
    }

    public String getGetDashboardChartsURL() {
        return GET_DASHBOARD_CHARTS_URL;
    }

    public String getGetServerTimeURL() {
        return GET_SERVER_TIME_URL;
    }

    public String getWriteClickLogURL() {
        return WRITE_CLICK_LOG_URL;
    }

    public String getGetMaintenanceURL() {
        return GET_MAINTENANCE_URL;
    }

    public String getGetAnnouncementURL() {
        return GET_ANNOUNCEMENT_URL;
    }

    public Boolean getSettingShareWhatsappDisable() {
        return this.settingShareWhatsappDisable;
    }

    public void setSettingShareWhatsappDisable(Boolean settingShareWhatsappDisable) {
        this.settingShareWhatsappDisable = settingShareWhatsappDisable;
    }

    public Boolean getSettingShareSMSDisable() {
        return this.settingShareSMSDisable;
    }

    public void setSettingShareSMSDisable(Boolean settingShareSMSDisable) {
        this.settingShareSMSDisable = settingShareSMSDisable;
    }

    // SNS
    public String getIsSocialLiteEnableURL() {
        return GET_SNS_LITE_IS_SOCIAL_LITE_ENABLE_URL;
    }

    public String getGetSNSLiteCampaignListURL() {
        return GET_SNS_LITE_CAMPAIGN_LIST_URL;
    }

    public String getGetSNSLiteMediaPostCountURL() {
        return GET_SNS_LITE_MEDIA_POST_COUNT_URL;
    }

    public String getGetSNSLitePostListingURL() {
        return GET_SNS_LITE_POST_LIST_URL;
    }

    public String getSendSNSLiteEmail() {
        return SEND_SNS_LITE_EMAIL_URL;
    }

    public String getGetSNSLiteChartDataURL() {
        return GET_SNS_LITE_CHART_DATA_URL;
    }

    public String getGetSNSLiteCampaignURL() {
        return GET_SNS_LITE_CAMPAIGN_URL;
    }

    /**
     * Returns the live map created at field declaration. Callers add and look up campaigns in it
     * directly, and it is never replaced.
     */
    public HashMap<String, SNSLiteCampaign> getSNSLiteCampaigns() {
        return SNSLiteCampaigns;
    }

    public SNSLiteCampaign getCurrentCampaign() {
        return currentCampaign;
    }

    /**
     * Returns this so a call can be chained with another setter.
     */
    public Caldelia setCurrentCampaign(SNSLiteCampaign currentCampaign) {
        this.currentCampaign = currentCampaign;
        return this;
    }

    public SNSLiteFilter getCurrentSNSLiteFilter() {
        return this.currentSNSLiteFilter;
    }

    /**
     * Replaces the filter created at declaration and returns this for chaining. Passing null makes
     * getCurrentSNSLiteFilter return null afterwards.
     */
    public Caldelia setCurrentSNSLiteFilter(SNSLiteFilter f) {
        this.currentSNSLiteFilter = f;
        return this;
    }
}
