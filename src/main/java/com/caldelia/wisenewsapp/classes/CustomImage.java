/*
 * Holds one image's URL, id, caption and upload flag. It can be passed between Android components
 * as a Parcelable or written through Java serialisation. Parcel writes and reads follow one fixed
 * field order.
 */
package com.caldelia.wisenewsapp.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CustomImage implements Parcelable, Serializable {
    private String url;
    private String customImageId;
    private String caption;
    private Boolean isUploaded;

    /**
     * Leaves every field null, including isUploaded.
     */
    public CustomImage() {}

    public CustomImage(String url, String customImageId, String caption, Boolean isUploaded) {
        this.url = url;
        this.customImageId = customImageId;
        this.caption = caption;
        this.isUploaded = isUploaded;
    }

    // parcelability
    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them; adding a field
        // means changing both in step.
        dest.writeString(this.url);
        dest.writeString(this.customImageId);
        dest.writeString(this.caption);
        // The flag goes as one byte, 1 for true; a null isUploaded is written as false.
        dest.writeByte(Boolean.TRUE.equals(this.isUploaded) ? (byte) 1 : (byte) 0);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<CustomImage> CREATOR = new Parcelable.Creator<CustomImage>() {
        @Override
        public CustomImage createFromParcel(Parcel source) {return new CustomImage(source);}

        @Override
        public CustomImage[] newArray(int size) {return new CustomImage[size];}
    };

    private CustomImage(Parcel in) {
        this.url = in.readString();
        this.customImageId = in.readString();
        this.caption = in.readString();
        // Any nonzero byte reads as true, so a flag that was null before parcelling comes back as
        // false, not null.
        this.isUploaded = in.readByte() != 0;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCustomImageId(String customImageId) {
        this.customImageId = customImageId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setIsUploaded(Boolean value) {
        this.isUploaded = value;
    }

    public String getUrl() {
        return url;
    }

    public String getCustomImageId() {
        return customImageId;
    }

    public String getCaption() {
        return caption;
    }

    public Boolean getIsUploaded() {
        return isUploaded;
    }
}
