/*
 * Builds a Source holding either an empty information map (unchecked) or a copy of a given map
 * (checked).
 */
package com.caldelia.wisenewsapp.classes;

import java.util.HashMap;
import java.util.Map;

public class Source extends Base {

    public Source()
    {
        super();
        information = new HashMap<>();
        isChecked = false;
    }

    public Source(Map<String, String> map)
    {
        // Copying means later changes to the caller's map do not reach this object.
        information = new HashMap<>(map);
        isChecked = true;
    }
}
