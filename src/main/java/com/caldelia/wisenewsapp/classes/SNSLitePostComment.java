/*
 * Holds one comment as six string fields, filled either by the generated LoganSquare mapper or
 * from an org.json JSONObject. Every field starts as null and stays null unless its key is
 * present. Setters return this, so calls can be chained. The class is Serializable, so it can be
 * passed whole wherever Java serialization is used.
 */
package com.caldelia.wisenewsapp.classes;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@JsonObject
public class SNSLitePostComment implements Serializable {

    /**
     * Each annotated field name is also the JSON key that the mapper reads and writes.
     */
    @JsonField
    private String authorImageUrl;
    @JsonField
    private String authorName;
    @JsonField
    private String content;
    @JsonField
    private String docId;
    @JsonField
    private String sinceId;
    @JsonField
    private String time;


    /**
     * The mapper's parse creates an empty instance with this constructor before filling it.
     */
    public SNSLitePostComment()
    {

    }

    /**
     * Keys are read one after another; a JSONException is swallowed, so fields set before it keep
     * their values and later ones stay null.
     */
    public SNSLitePostComment(JSONObject data)
    {
        try
        {
            // The has check leaves the field null when the key is absent instead of throwing.
            if (data.has("content"))
                setContent(data.getString("content"));
            if (data.has("time"))
                setTime(data.getString("time"));
            if (data.has("docId"))
                setDocId(data.getString("docId"));
            if (data.has("sinceId"))
                setSinceId(data.getString("sinceId"));
            if (data.has("authorImageUrl"))
                setAuthorImageUrl(data.getString("authorImageUrl"));
            if (data.has("authorName"))
                setAuthorName(data.getString("authorName"));
        }
        catch (JSONException e)
        {

        }
    }

    public String getAuthorImageUrl() {
        return authorImageUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getContent() {
        return content;
    }

    public String getDocId() {
        return docId;
    }

    public String getSinceId() {
        return sinceId;
    }

    public String getTime() {
        return time;

    }

    public SNSLitePostComment setAuthorImageUrl(String authorImageUrl)
    {
        this.authorImageUrl = authorImageUrl;
        return this;

    }

    public SNSLitePostComment setAuthorName(String authorName)
    {
        this.authorName = authorName;
        return this;
    }

    public SNSLitePostComment setContent(String content)
    {
        this.content = content;
        return this;

    }

    public SNSLitePostComment setDocId(String docId)
    {
        this.docId = docId;
        return this;

    }

    public SNSLitePostComment setSinceId(String sinceId)
    {
        this.sinceId = sinceId;
        return this;
    }

    public SNSLitePostComment setTime(String time)
    {
        this.time = time;
        return this;
    }
}
