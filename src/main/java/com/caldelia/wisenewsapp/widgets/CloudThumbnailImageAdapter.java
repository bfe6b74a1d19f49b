/*
 * Shows image thumbnails, each a full-width ImageView 100dp high. Uploaded images load from their
 * URL with a downloading placeholder; images not yet uploaded show a fixed uploading drawable.
 * updateImages replaces the contents of the list given to the constructor, and updateImage marks
 * one entry uploaded; each then refreshes the view.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.classes.CustomImage;

import java.util.ArrayList;

public class CloudThumbnailImageAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CustomImage> customImageArray;

    public CloudThumbnailImageAdapter(Context context, ArrayList<CustomImage> customImageArray) {
        this.context = context;
        this.customImageArray = customImageArray;
    }

    @Override
    public int getCount() {
        return customImageArray.size();
    }

    @Override
    public Object getItem(int position) {
        return customImageArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    new Utilities(context).dp2px(context, 100.0F)));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            imageView = (ImageView) convertView;
        }

        // The upload flag is checked at every bind, so a flag set by updateImage shows at the next
        // refresh.
        if (customImageArray.get(position).getIsUploaded()) {
            Picasso.get().load(customImageArray.get(position).getUrl())
                    .placeholder(R.drawable.downloading).into(imageView);
        } else {
            Picasso.get().load(R.drawable.uploading).into(imageView);
        }
        return imageView;
    }

    public void updateImages(ArrayList<CustomImage> customImages) {
        // Clears and refills the list given to the constructor, so the caller's list changes too;
        // passing that same list would empty it before the copy.
        customImageArray.clear();
        customImageArray.addAll(customImages);
        notifyDataSetChanged();
    }

    public void updateImage(int pos) {
        // pos must be a valid index; once the list redraws, that image switches from the uploading
        // drawable to its URL.
        customImageArray.get(pos).setIsUploaded(true);
        notifyDataSetChanged();
    }
}
