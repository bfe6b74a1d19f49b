/*
 * Represents one node of a category tree: its children sit in categoryItem, so a root holds the
 * whole subtree. Each node also carries display and selection state (level, expanded, leaf,
 * checked) and server values stored as strings. The class implements Serializable, so a node is
 * written together with the child list it holds. There are three constructors: a default that sets
 * every string and list to a non-null value, a leaf constructor taking name, counter flag, path
 * and count, and a shallow copy constructor.
 */
package com.caldelia.wisenewsapp.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable {

    /**
     * Depth in the tree; both building constructors start it at 1, and nothing here adjusts it for
     * children.
     */
    private int level;

    /**
     * Counts and flags are kept as strings; the constructors default the numeric-looking ones to
     * "0".
     */
    private String count;
    private String url;
    private String catPath;
    private String showCounter;
    private String pushEnable;
    private String deviceEnable;
    private String name;
    private String type;
    /**
     * Child nodes; a node from either building constructor starts with an empty, non-null list.
     */
    private List<Category> categoryItem;

    /**
     * Starts as an empty list in both building constructors; the setter replaces the list
     * reference itself.
     */
    private List<String> savedHighlightIds;

    private String highlightFolder;
    private String readOnly;

    /**
     * Boxed Booleans, so the getters return null only if a setter stored null; the constructors
     * set false, except that the leaf constructor sets isLeaf to true.
     */
    private Boolean isExpaneded;
    private Boolean isLeaf;
    private Boolean isChecked;

    public List<Category> getCategoryItem() {
        return categoryItem;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this node.
     */
    public void setCategoryItem(List<Category> categoryItem) {
        this.categoryItem = categoryItem;
    }

    public String getShowCounter() {
        return showCounter;
    }

    public String getPushEnable() {
        return pushEnable;
    }

    public String getDeviceEnable() {
        return deviceEnable;
    }

    public String getUrl() {
        return url;
    }

    public String getCatPath() {
        return catPath;
    }

    public String getCount() {
        return count;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public String getHighlightFolder() {
        return highlightFolder;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * getIsExpanded and setIsExpanded read and write the field spelled isExpaneded.
     */
    public Boolean getIsExpanded() {
        return isExpaneded;
    }

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public Boolean getIsChecked() {
        return isChecked;
    }

    public int getLevel() {
        return level;
    }

    public List<String> getSavedHighlightIds() {
        return savedHighlightIds;
    }

    public void setShowCounter(String showCounter) {
        this.showCounter = showCounter;
    }

    public void setPushEnable(String pushEnable) {
        this.pushEnable = pushEnable;
    }

    public void setDeviceEnable(String deviceEnable) {
        this.deviceEnable = deviceEnable;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public void setHighlightFolder(String highlightFolder) {
        this.highlightFolder = highlightFolder;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCatPath(String catPath) {
        this.catPath = catPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsExpanded(Boolean expaneded) {
        isExpaneded = expaneded;
    }

    public void setIsLeaf(Boolean leaf) {
        isLeaf = leaf;
    }

    public void setIsChecked(Boolean checked) {
        isChecked = checked;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSavedHighlightIds(List<String> savedHighlightIds) {
        this.savedHighlightIds = savedHighlightIds;
    }

    /**
     * Every reference field starts non-null, so callers can read strings and lists without null
     * checks unless a setter later stores null; the node is not marked as a leaf.
     */
    public Category() {
        this.count = "0";
        this.readOnly = "0";
        this.categoryItem = new ArrayList<>();
        this.showCounter = "0";
        this.pushEnable = "0";
        this.savedHighlightIds = new ArrayList<>();
        this.deviceEnable = "0";
        this.highlightFolder = "";
        this.name = "";
        this.catPath = "";
        this.level = 1;
        this.isExpaneded = false;
        this.isLeaf = false;
        this.isChecked = false;
        this.url = "";
        this.type = "";
    }

    /**
     * Builds a leaf (isLeaf true) at level 1 from the four given values; the other flags default
     * to "0", the other strings to empty and the lists to empty.
     */
    public Category(String name, String showCounter, String catPath, String count) {
        this.count = count;
        this.readOnly = "0";
        this.categoryItem = new ArrayList<>();
        this.showCounter = showCounter;
        this.pushEnable = "0";
        this.savedHighlightIds = new ArrayList<>();
        this.deviceEnable = "0";
        this.highlightFolder = "";
        this.name = name;
        this.catPath = catPath;
        this.level = 1;
        this.isExpaneded = false;
        this.isLeaf = true;
        this.isChecked = false;
        this.url = "";
        this.type = "";
    }

    /**
     * Shallow copy: categoryItem and savedHighlightIds are the same list objects, so changing them
     * in one node changes them in the other.
     */
    public Category(Category category) {
        this.count = category.getCount();
        this.readOnly = category.getReadOnly();
        this.categoryItem = category.getCategoryItem();
        this.showCounter = category.getShowCounter();
        this.pushEnable = category.getPushEnable();
        this.savedHighlightIds = category.getSavedHighlightIds();
        this.deviceEnable = category.getDeviceEnable();
        this.highlightFolder = category.getHighlightFolder();
        this.name = category.getName();
        this.catPath = category.getCatPath();
        // Primitive and string values copy independently, so reassigning a field in one node
        // leaves the other unchanged; only the two lists are shared.
        this.level = category.getLevel();
        this.isExpaneded = category.getIsExpanded();
        this.isLeaf = category.getIsLeaf();
        this.isChecked = category.getIsChecked();
        this.url = category.getUrl();
        this.type = category.getType();
    }
}
