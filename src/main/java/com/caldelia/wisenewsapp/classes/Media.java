/*
 * Builds an entry from the given information map, stored as is, starting unchecked.
 */
package com.caldelia.wisenewsapp.classes;

import java.util.Map;

public class Media extends Base {
    public Media(Map<String, String> information) {
        this.information = information;
        this.isChecked = false;
    }
}
