/*
 * Holds one campaign: its id, name, localized names by key, creating user, delete and favourite
 * flags, and a list of media tabs. The JSON constructor copies the keys it finds. The no-argument
 * constructor starts both collections empty, and chained setters fill the rest. The class is
 * Serializable, and its HashMap and ArrayList fields serialize along with it.
 */
package com.caldelia.wisenewsapp.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSLiteCampaign implements Serializable {

    private String createUser;
    private boolean delete;
    private boolean isFavourite;
    private String id;
    private ArrayList<String> mediaTabList;
    private String name;
    private HashMap<String, String> nameLocalized;

    /**
     * Both collections are created before parsing, so they are non-null even when parsing stops
     * early; mediaTabList is never read from JSON and stays empty. A JSONException, such as a
     * non-boolean delete value, is caught and printed, which leaves earlier keys set and later
     * ones at their defaults.
     */
    public SNSLiteCampaign(JSONObject obj) {
        nameLocalized = new HashMap<>();
        mediaTabList = new ArrayList<>();
        try {
            if (obj.has("id")) {
                setId(obj.getString("id"));
            }
            if (obj.has("name")) {
                setName(obj.getString("name"));
            }
            if (obj.has("delete")) {
                setDelete(obj.getBoolean("delete"));
            }
            if (obj.has("nameLocalized")) {
                // getJSONObject throws when nameLocalized is not an object. A fresh map replaces
                // the field before the loop, and the loop writes through the field, so every entry
                // lands in that new map, e.g. {"en":"A","zh":"B"} gives two entries keyed en and
                // zh.
                JSONObject localObj = obj.getJSONObject("nameLocalized");
                Iterator<String> keys = localObj.keys();
                setNameLocalized(new HashMap<String, String>());
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = localObj.getString(key);
                    nameLocalized.put(key, value);
                }
            }
            if (obj.has("createUser")) {
                setCreateUser(obj.getString("createUser"));
            }
            if (obj.has("isFavourite")) {
                setFavourite(obj.getBoolean("isFavourite"));
            }
            if (obj.has("delete")) {
                setDelete(obj.getBoolean("delete"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SNSLiteCampaign() {
        nameLocalized = new HashMap<>();
        mediaTabList = new ArrayList<>();
    }

    public String getCreateUser() {
        return createUser;
    }

    public String getId() {
        return id;
    }

    public ArrayList<String> getMediaTabList() {
        return mediaTabList;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, String> getNameLocalized() {
        return nameLocalized;
    }

    public boolean isDelete() {
        return delete;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public SNSLiteCampaign setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    public SNSLiteCampaign setDelete(boolean delete) {
        this.delete = delete;
        return this;
    }

    /**
     * Sets the flag that isFavourite reads and returns this like the other setters.
     */
    public SNSLiteCampaign setFavourite(boolean favourite) {
        isFavourite = favourite;
        return this;
    }

    public SNSLiteCampaign setId(String id) {
        this.id = id;
        return this;
    }

    public SNSLiteCampaign setMediaTabList(ArrayList<String> mediaTabList) {
        this.mediaTabList = mediaTabList;
        return this;
    }

    public SNSLiteCampaign setName(String name) {
        this.name = name;
        return this;
    }

    public SNSLiteCampaign setNameLocalized(HashMap<String, String> nameLocalized) {
        this.nameLocalized = nameLocalized;
        return this;
    }
}
