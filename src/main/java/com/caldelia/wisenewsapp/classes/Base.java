/*
 * Serializable holder for a string-to-string information map and a checked flag, which start as an
 * empty map and false; Region extends it and uses both package-visible fields directly.
 */
package com.caldelia.wisenewsapp.classes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Base implements Serializable {
    Map< String, String > information;
    Boolean isChecked;

    public Base() {
        information = new HashMap<>();
        isChecked = false;
    }

    public Map< String, String > getInformation() {
        return information;
    }

    public Boolean getIsChecked() {
        return isChecked;
    }

    public void setInformation(Map< String, String > information) {
        this.information = information;
    }

    public void setIsChecked(Boolean isChecked) {
        this.isChecked = isChecked;
    }
}
