/*
 * Holds the settings of a highlight: language, keyword, folder, author, a yyyyMMdd date range with
 * a period label, sets of region types, pub types and pub ids, a list of pub name maps, plus
 * counters and server time. An instance is built with defaults, parsed from a JSONObject, or
 * copied from another Highlight through the copy constructor or cloneHighlight. The constructors
 * fill the sets with TreeSets, so members stay sorted and unique. Equality rests on
 * savedHighlightId alone.
 */
package com.caldelia.wisenewsapp.classes;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Highlight implements Serializable {
    private String language;
    private String folderId;
    private String author;
    /**
     * The default constructors store dates as eight-digit yyyyMMdd strings: year, then month, then
     * day.
     */
    private String fromDate;
    private String toDate;
    private String savedHighlightId;
    private String savedHighlightName;
    private String dateRangePeriod;
    private String keyword;
    private String serverTime;
    /**
     * The constructors fill these with TreeSets, so members come back in natural string order with
     * duplicates dropped.
     */
    private Set<String> regionTypeSet;
    private Set<String> pubTypeSet;
    private Set<String> pubIdSet;
    /**
     * Each map holds the key/value pairs of one pubNames JSON object, kept in key order by a
     * TreeMap.
     */
    private List<Map<String, String>> pubNameList;
    private int showCounter;
    private int articleCount;
    private int newArticleCount;

    /**
     * Starts with period today, language en-zh, an empty author, id and keyword, and both dates on
     * the current local day. folderId, savedHighlightName and serverTime stay null, and the
     * counters stay 0.
     */
    public Highlight() {
        super();
        language = "en-zh";
        dateRangePeriod = "today";
        author = "";
        savedHighlightId = "";
        keyword = "";

        // The formatter uses the default locale and time zone, so the date is the device's local
        // day. Each format call reads the clock on its own, so a call that straddles midnight
        // yields two consecutive days.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        fromDate = sdf.format(new Date());
        toDate = sdf.format(new Date());

        regionTypeSet = new TreeSet<>();
        pubTypeSet = new TreeSet<>();
        pubIdSet = new TreeSet<>();
        pubNameList = new ArrayList<>();
    }

    /**
     * Uses the same defaults as the no-argument constructor but stores the given savedHighlightId,
     * so a non-null id lets the instance match others under equals.
     */
    public Highlight(String savedHighlightId) {
        dateRangePeriod = "today";
        author = "";

        this.savedHighlightId = savedHighlightId;
        language = "en-zh";
        keyword = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        fromDate = sdf.format(new Date());
        toDate = sdf.format(new Date());

        regionTypeSet = new TreeSet<>();
        pubTypeSet = new TreeSet<>();
        pubIdSet = new TreeSet<>();
        pubNameList = new ArrayList<>();
    }

    /**
     * Reads each known key only when it is present and not JSON null. A skipped key leaves its
     * field at the Java default, so strings and collections are null and counters 0, not the
     * defaults of the other constructors. getInt and getJSONArray throw JSONException on a value
     * of the wrong type, and the exception reaches the caller.
     */
    public Highlight(JSONObject param) throws JSONException {
        super();

        if (!param.isNull("language")) {
            language = param.getString("language");
        }
        if (!param.isNull("keyword")) {
            keyword = param.getString("keyword");
        }
        if (!param.isNull("folderId")) {
            folderId = param.getString("folderId");
        }
        if (!param.isNull("author")) {
            author = param.getString("author");
        }
        if (!param.isNull("fromDate")) {
            fromDate = param.getString("fromDate");
        }
        if (!param.isNull("toDate")) {
           toDate = param.getString("toDate");
        }
        if (!param.isNull("savedHighlightId")) {
            savedHighlightId = param.getString("savedHighlightId");
        }
        if (!param.isNull("showCounter")) {
            showCounter = param.getInt("showCounter");
        }
        if (!param.isNull("savedHighlightName")) {
            savedHighlightName = param.getString("savedHighlightName");
        }
        if (!param.isNull("dateRangePeriod")) {
            dateRangePeriod = param.getString("dateRangePeriod");
        }
        if (!param.isNull("articleCount")) {
            articleCount = param.getInt("articleCount");
        }
        // Array items go into a fresh TreeSet, so duplicates collapse and order is sorted, e.g.
        // ["b","a","b"] becomes {a, b}.
        if (!param.isNull("regionTypes")) {
            JSONArray regionTypeArray = param.getJSONArray("regionTypes");
            Set<String> regionTypes = new TreeSet<String>();
            for (int i = 0; i < regionTypeArray.length(); i++) {
                regionTypes.add(regionTypeArray.getString(i));
            }
            regionTypeSet = regionTypes;
        }
        if (!param.isNull("pubTypes")) {
            JSONArray pubTypeArray = param.getJSONArray("pubTypes");
            Set<String> pubTypes = new TreeSet<String>();
            for (int i = 0; i < pubTypeArray.length(); i++) {
                pubTypes.add(pubTypeArray.getString(i));
            }
            pubTypeSet = pubTypes;
        }
        if (!param.isNull("pubIds")) {
            JSONArray pubIdsArray = param.getJSONArray("pubIds");
            Set<String> pubIds = new TreeSet<String>();
            for (int i = 0; i < pubIdsArray.length(); i++) {
                pubIds.add(pubIdsArray.getString(i));
            }
            pubIdSet = pubIds;
        }
        // Each element must be a JSON object. All of its keys are copied with getString into a
        // TreeMap, so {"b":"x","a":"y"} becomes {a=y, b=x}.
        if (!param.isNull("pubNames")) {
            JSONArray pubNameArray = param.getJSONArray("pubNames");
            List<Map<String, String>> pubNames = new ArrayList<Map<String, String>>();
            for (int i=0 ; i < pubNameArray.length() ; i++) {
                Map<String, String> pubName = new TreeMap<String, String>();
                JSONObject pubNameJSON = pubNameArray.getJSONObject(i);
                Iterator<String> keys = pubNameArray.getJSONObject(i).keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    pubName.put(key, pubNameJSON.getString(key));
                }
                pubNames.add(pubName);
            }
            pubNameList = pubNames;
        }
    }

    /**
     * Copies every field, including savedHighlightId and savedHighlightName, so the copy equals
     * the source. The three sets and the list are new containers, so adding or removing members
     * leaves the source alone, but the maps inside pubNameList are shared with it. The source's
     * collections must be non-null, since the TreeSet and ArrayList copy constructors throw
     * NullPointerException on null.
     */
    public Highlight(Highlight highlight) {
        super();

        language = highlight.getLanguage();
        keyword = highlight.getKeyword();
        folderId = highlight.getFolderId();
        author = highlight.getAuthor();
        fromDate = highlight.getFromDate();
        toDate = highlight.getToDate();
        savedHighlightId = highlight.getSavedHighlightId();
        showCounter = highlight.getShowCounter();
        savedHighlightName = highlight.getSavedHighlightName();
        dateRangePeriod = highlight.getDateRangePeriod();
        articleCount = highlight.getArticleCount();
        newArticleCount = highlight.getNewArticleCount();
        serverTime = highlight.getServerTime();
        regionTypeSet = new TreeSet<String>(highlight.getRegionTypeSet());
        pubTypeSet = new TreeSet<String>(highlight.getPubTypeSet());
        pubIdSet = new TreeSet<String>(highlight.getPubIdSet());
        pubNameList = new ArrayList<Map<String, String>>(highlight.getPubNameList());
    }

    /**
     * Overwrites this instance with the source's settings and returns this for chaining. It leaves
     * savedHighlightId and savedHighlightName untouched, so the result keeps its own identity
     * under equals. Collections are copied as in the copy constructor, with the pub name maps
     * shared.
     */
    public Highlight cloneHighlight(Highlight source) {
        language = source.getLanguage();
        keyword = source.getKeyword();
        folderId = source.getFolderId();
        author = source.getAuthor();
        fromDate = source.getFromDate();
        toDate = source.getToDate();
        showCounter = source.getShowCounter();
        dateRangePeriod = source.getDateRangePeriod();
        articleCount = source.getArticleCount();
        newArticleCount = source.getNewArticleCount();
        serverTime = source.getServerTime();
        regionTypeSet = new TreeSet<String>(source.getRegionTypeSet());
        pubTypeSet = new TreeSet<String>(source.getPubTypeSet());
        pubIdSet = new TreeSet<String>(source.getPubIdSet());
        pubNameList = new ArrayList<Map<String, String>>(source.getPubNameList());

        return this;
    }

    /**
     * Two highlights are equal only when both savedHighlightIds are non-null and equal as strings;
     * a null id on either side gives false. An instance parsed from JSON without savedHighlightId
     * therefore equals nothing, not even itself. obj is expected to be a Highlight, since it is
     * cast directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (savedHighlightId != null) {
            Highlight lightHighlight = (Highlight) obj;
            if (lightHighlight.getSavedHighlightId() != null) {
                return savedHighlightId.equals(lightHighlight.getSavedHighlightId());
            }
        }
        return false;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getSavedHighlightId() {
        return savedHighlightId;
    }

    public void setSavedHighlightId(String savedHighlightId) {
        this.savedHighlightId = savedHighlightId;
    }

    public int getShowCounter() {
        return showCounter;
    }

    public void setShowCounter(int showCounter) {
        this.showCounter = showCounter;
    }

    public String getSavedHighlightName() {
        return savedHighlightName;
    }

    public void setSavedHighlightName(String savedHighlightName) {
        this.savedHighlightName = savedHighlightName;
    }

    public String getDateRangePeriod() {
        return dateRangePeriod;
    }

    public void setDateRangePeriod(String dateRangePeriod) {
        this.dateRangePeriod = dateRangePeriod;
    }

    public int getArticleCount() {
        return articleCount;
    }

    public void setArticleCount(int articleCount) {
        this.articleCount = articleCount;
    }

    public Set<String> getRegionTypeSet() {
        return regionTypeSet;
    }

    /**
     * Stores the given set itself, not a copy, so later changes the caller makes show through
     * here. The set's own ordering and duplicate rules apply until a copy path wraps it in a
     * TreeSet.
     */
    public void setRegionTypeSet(Set<String> regionTypeSet) {
        this.regionTypeSet = regionTypeSet;
    }

    public Set<String> getPubTypeSet() {
        return pubTypeSet;
    }

    public void setPubTypeSet(Set<String> pubTypeSet) {
        this.pubTypeSet = pubTypeSet;
    }

    public Set<String> getPubIdSet() {
        return pubIdSet;
    }

    public void setPubIdSet(Set<String> pubIdSet) {
        this.pubIdSet = pubIdSet;
    }

    public List<Map<String, String>> getPubNameList() {
        return pubNameList;
    }

    /**
     * Stores the caller's list itself, so both sides see the same entries.
     */
    public void setPubNameList(List<Map<String, String>> pubNameList) {
        this.pubNameList = pubNameList;
    }

    public int getNewArticleCount() {
        return newArticleCount;
    }

    /**
     * Only the copy constructor and cloneHighlight carry this value over; the JSON constructor
     * never sets it.
     */
    public void setNewArticleCount(int newArticleCount) {
        this.newArticleCount = newArticleCount;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }
}
