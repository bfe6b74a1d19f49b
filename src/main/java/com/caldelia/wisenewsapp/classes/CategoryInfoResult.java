/*
 * Sorts categories into six separately held lists: one general list and five named by suffix. Each
 * list starts as an empty ArrayList, so its getter returns a non-null list until a setter passes
 * null. The class also declares MenuItem, a Category subtype that keeps its own type and url.
 */
package com.caldelia.wisenewsapp.classes;

import java.util.ArrayList;
import java.util.List;

public class CategoryInfoResult {

    private List< Category > category;
    private List< Category > category_FRONTPAGE;
    private List< Category > category_DIYPD;
    private List< Category > category_MCLIPFD;
    private List< Category > category_DELETED;
    private List< Category > category_MYFAV;

    public CategoryInfoResult() {
        category = new ArrayList<>();
        category_FRONTPAGE = new ArrayList<>();
        category_DIYPD = new ArrayList<>();
        category_MCLIPFD = new ArrayList<>();
        category_DELETED = new ArrayList<>();
        category_MYFAV = new ArrayList<>();
    }

    /**
     * Getters return the stored list itself, so adding to the result changes this object's
     * contents.
     */
    public List< Category > getCategory() {
        return category;
    }

    public List< Category > getCategory_DELETED() {
        return category_DELETED;
    }

    public List< Category > getCategory_DIYPD() {
        return category_DIYPD;
    }

    public List< Category > getCategory_FRONTPAGE() {
        return category_FRONTPAGE;
    }

    public List< Category > getCategory_MCLIPFD() {
        return category_MCLIPFD;
    }

    public List< Category > getCategory_MYFAV() {
        return category_MYFAV;
    }

    /**
     * Setters store the given list by reference, so later changes made by the caller show up here
     * too.
     */
    public void setCategory(List< Category > category) {
        this.category = category;
    }

    public void setCategory_DELETED(List< Category > category_DELETED) {
        this.category_DELETED = category_DELETED;
    }

    public void setCategory_DIYPD(List< Category > category_DIYPD) {
        this.category_DIYPD = category_DIYPD;
    }

    public void setCategory_FRONTPAGE(List< Category > category_FRONTPAGE) {
        this.category_FRONTPAGE = category_FRONTPAGE;
    }

    public void setCategory_MCLIPFD(List< Category > category_MCLIPFD) {
        this.category_MCLIPFD = category_MCLIPFD;
    }

    public void setCategory_MYFAV(List< Category > category_MYFAV) {
        this.category_MYFAV = category_MYFAV;
    }

    /**
     * Non-static inner class: each MenuItem holds a reference to a CategoryInfoResult, and code
     * outside creates one as result.new MenuItem().
     */
    public class MenuItem extends Category {

        /**
         * These fields back the overridden accessors below, so a MenuItem reads and writes its own
         * type and url instead of going through Category's accessors.
         */
        private String type;
        private String url;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void setType(String type) {
            this.type = type;
        }

        @Override
        public void setUrl(String url) {
            this.url = url;
        }
    }
}
