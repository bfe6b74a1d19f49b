/*
 * Pairs the image view being dragged with the object it carries.
 */
package com.caldelia.wisenewsapp.classes;

import android.widget.ImageView;

public class ItemInfo
{
    public ImageView dragImgView; //拖拽view
    public Object obj; //拖拽数据
}
