/*
 * Builds a Base entry from an information map with the checked flag cleared; the no-argument form
 * supplies an empty HashMap.
 */
package com.caldelia.wisenewsapp.classes;

import java.util.HashMap;
import java.util.Map;

public class PubType extends Base {
    public PubType() {
        this.information = new HashMap<>();
        this.isChecked = false;
    }

    public PubType(Map<String, String> information) {
        this.information = information;
        this.isChecked = false;
    }
}
