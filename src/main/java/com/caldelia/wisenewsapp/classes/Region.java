/*
 * Turns Base into a tree node that keeps a parent reference and a list of child regions. A new
 * region is its own parent and has no children.
 */
package com.caldelia.wisenewsapp.classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Region extends Base {
    Region parentRegion;
    List< Region > childRegions;

    public Region() {
        information = new HashMap<>();
        isChecked = false;

        // A region starts out as its own parent until one is assigned
        parentRegion = this;
        childRegions = new ArrayList<>();
    }

    public List< Region > getChildRegion() {
        return childRegions;
    }

    /**
     * Never null unless set to null; a loop walking up through parents must stop when a region's
     * parent is itself.
     */
    public Region getParentRegion() {
        return parentRegion;
    }

    public void setChildRegion(List< Region > childRegions) {
        this.childRegions = childRegions;
    }

    public void setParentRegion(Region parentRegion) {
        this.parentRegion = parentRegion;
    }
}
