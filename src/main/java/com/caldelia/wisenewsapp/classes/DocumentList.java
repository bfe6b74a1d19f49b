/*
 * Holds documents for one folder id, together with their ids, totals kept as strings, per-type
 * tracking counts and three lists of feature names. Both constructors give every list an empty,
 * non-null starting value. Each setter replaces the list reference itself, and each getter returns
 * the live list, so callers share and change the stored lists directly. The class implements
 * Serializable, and its PubTrackingCount entries are inner objects tied to their enclosing
 * DocumentList.
 */
package com.caldelia.wisenewsapp.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentList implements Serializable {

    private String folderId;
    private String total;
    private String unSortedTotal;
    private String updatedCount;
    private String readOnly;
    private List<String> featureLists;
    private List<String> editFeatureLists;
    private List<String> listingFeatureLists;
    private List<Document> documents;
    private List<String> docIds;
    private List<PubTrackingCount> trackingCounts;

    /**
     * Totals start at "0" and every list starts empty; folderId, readOnly and updatedCount stay
     * null until set.
     */
    public DocumentList() {
        this.total = "0";
        this.unSortedTotal = "0";
        this.documents = new ArrayList<>();

        this.docIds = new ArrayList<>();
        this.trackingCounts = new ArrayList<>();
        this.featureLists = new ArrayList<>();
        this.editFeatureLists = new ArrayList<>();
        this.listingFeatureLists = new ArrayList<>();
    }

    /**
     * Same defaults as the no-argument constructor, with the folder id filled in.
     */
    public DocumentList(String folderId) {
        this.total = "0";
        this.unSortedTotal = "0";
        this.documents = new ArrayList<>();
        this.folderId = folderId;
        this.docIds = new ArrayList<>();
        this.trackingCounts = new ArrayList<>();
        this.featureLists = new ArrayList<>();
        this.editFeatureLists = new ArrayList<>();
        this.listingFeatureLists = new ArrayList<>();
    }
    /**
     * The getter and setter are named UpdateCount but read and write the field updatedCount.
     */
    public String getUpdateCount() {
        return updatedCount;
    }

    public void setUpdateCount(String updatedCount) {
        this.updatedCount = updatedCount;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getUnSortedTotal() {
        return unSortedTotal;
    }

    public void setUnSortedTotal(String unSortedTotal) {
        this.unSortedTotal = unSortedTotal;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this object.
     */
    public List<Document> getDocuments() {
        return documents;
    }

    /**
     * Stores the caller's list reference; a null passed here replaces the empty default.
     */
    public void setDocuments(List<Document> documents) {
        this.documents = documents;
    }

    public List<String> getDocIds() {
        return docIds;
    }

    public void setDocIds(List<String> docIds) {
        this.docIds = docIds;
    }

    public List<PubTrackingCount> getTrackingCounts() {
        return trackingCounts;
    }

    public void setTrackingCounts(List<PubTrackingCount> trackingCounts) {
        this.trackingCounts = trackingCounts;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public List<String> getFeatureLists() {
        return featureLists;
    }

    public void setFeatureLists(List<String> featureLists) {
        this.featureLists = featureLists;
    }

    public List<String> getEditFeatureLists() {
        return editFeatureLists;
    }

    public void setEditFeatureLists(List<String> editFeatureLists) {
        this.editFeatureLists = editFeatureLists;
    }

    public List<String> getListingFeatureLists() {
        return listingFeatureLists;
    }

    public void setListingFeatureLists(List<String> listingFeatureLists) {
        this.listingFeatureLists = listingFeatureLists;
    }

    /**
     * A non-static inner class, so each instance holds a reference to an enclosing DocumentList,
     * can only be created through one, and serialising it also serialises that DocumentList.
     */
    public class PubTrackingCount implements Serializable {
        /**
         * A count kept as a string and paired with the type it belongs to; both start null.
         */
        private String count;
        private String type;

        public String getCount() {
            return count;
        }

        public String getType() {
            return type;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

}
