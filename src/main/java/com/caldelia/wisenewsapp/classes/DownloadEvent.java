/*
 * Bundles the result of one download: a document id, an int position, a custom image id and a
 * success flag. They are set either all at once through the four-argument constructor or one at a
 * time through the setters.
 */
package com.caldelia.wisenewsapp.classes;

public class DownloadEvent {

    private String docId;
    private int position;
    private String customImageId;
    private boolean success;

    /**
     * Leaves docId and customImageId null, position 0 and success false.
     */
    public DownloadEvent(){

    }

    public DownloadEvent(String docId, int position, String customImageId, boolean success){
        this.docId = docId;
        this.position = position;
        this.customImageId = customImageId;
        this.success = success;
    }

    public String getCustomImageId() {
        return customImageId;
    }

    public String getDocId() {
        return docId;
    }

    public int getPosition() {
        return position;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setCustomImageId(String customImageId) {
        this.customImageId = customImageId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
