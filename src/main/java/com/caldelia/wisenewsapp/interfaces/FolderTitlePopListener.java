/*
 * Single-method callback that an implementer uses to close a title pop.
 */
package com.caldelia.wisenewsapp.interfaces;

public interface FolderTitlePopListener {

    void closeTitlePop();
}
