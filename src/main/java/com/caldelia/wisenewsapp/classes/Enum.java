/*
 * Groups two nested enums, SettingsLayout and FolderType, as fixed sets of constants.
 */
package com.caldelia.wisenewsapp.classes;

public class Enum {
    public enum SettingsLayout {
        TWOLINE,
        TWOLINE_SWITCH,
        ONELINE,
        ONELINE_SWITCH
    }

    public enum FolderType {
        FOLDER,
        DIY_FOLDER,
        M_CLIP,
        MORE
    }
}
