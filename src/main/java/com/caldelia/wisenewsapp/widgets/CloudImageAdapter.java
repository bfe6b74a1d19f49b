/*
 * Pages through a document's images in a ViewPager, one zoomable PhotoView per page, loaded with
 * Picasso. With a network available, uploaded images load from their URL and the others from the
 * local file path held in the same url field. Offline, each page loads a numbered PNG from a
 * per-document folder in app storage. Every load goes through one shared transformation that
 * shrinks large bitmaps to fit 768x1280 while keeping their aspect ratio. Tapping a photo toggles
 * the host activity's action bar and caption together, so the context must be a
 * ViewCloudImageActivity.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.ViewCloudImageActivity;
import com.caldelia.wisenewsapp.classes.CustomImage;
import com.caldelia.wisenewsapp.imageview.PhotoView;
import com.caldelia.wisenewsapp.imageview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;

public class CloudImageAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private String docId;
    private ArrayList<CustomImage> customImages;
    public ArrayList<Bitmap> originalImages;
    /**
     * Created once and reused for every page, so each load carries the same transformation key.
     */
    private Transformation transformation;

    public CloudImageAdapter(Context context, String docId,  ArrayList<CustomImage> customImages) {
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.docId = docId;
        this.customImages = customImages;

        this.transformation = new Transformation() {
            private int maxWidth = 768;
            private int maxHeight = 1280;
            @Override public Bitmap transform(Bitmap source) {
                // Bitmaps within 768x1280 pass through unchanged. Otherwise the side that
                // overflows the target ratio is clamped: a 2000x1000 source is wider than
                // 768/1280, so width becomes 768 and height 768*1000/2000 = 384, while 1000x2000
                // becomes 640x1280.
                if (source.getHeight() > maxHeight || source.getWidth() > maxWidth) {
                    int targetWidth = maxWidth;
                    int targetHeight = maxHeight;
                    if ((double) source.getWidth() / (double) source.getHeight() > (double) maxWidth / (double) maxHeight) {
                        targetHeight = (int) (maxWidth * ((double) source.getHeight() / (double) source.getWidth()));

                    } else {
                        targetWidth = (int) (maxHeight * ((double) source.getWidth() / (double) source.getHeight()));

                    }
                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                    // Picasso expects a transformation that returns a new bitmap to recycle its
                    // input.
                    if (result != source) {
                        // Same bitmap is returned if sizes are the same
                        source.recycle();
                    }
                    return result;
                } else {
                    return source;
                }
            }
            // Picasso includes this key in its cache key, so it must change whenever the size
            // bounds change.
            @Override public String key() {
                return maxWidth + "x" + maxHeight;
            }
        };
    }

    @Override
    public int getCount() {
        return customImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the inflated view itself, which instantiateItem returns.
        return view==((View) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position){
        // Holds either a remote URL or a local file path, depending on the upload flag.
        String url = customImages.get(position).getUrl();

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Queried for each page, so every page picks its image source from connectivity at the
        // moment it is created; the result is null when no network is active.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        View itemView = layoutInflater.inflate(R.layout.view_cloud_image_item, container, false);

        final PhotoView imageView = (PhotoView) itemView.findViewById(R.id.photo);

        // The tap listener toggles this action bar along with the activity's caption, keeping the
        // two in step.
        final ActionBar actionBar = ((ViewCloudImageActivity)context).getSupportActionBar();
        ((ViewCloudImageActivity)context).getWindow().getDecorView();
        imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Toggle full screen
                if (actionBar.isShowing()) {
                    actionBar.hide();
                    ((ViewCloudImageActivity)context).hideCaption();
                } else {
                    actionBar.show();
                    ((ViewCloudImageActivity)context).showCaption();
                }
            }
        });

        ((ViewPager)container).addView(itemView, 0);

        try {
            // Online: uploaded images come from the URL, and the others from a file at the url
            // path.
            if (networkInfo != null && networkInfo.isAvailable()) {
                if (customImages.get(position).getIsUploaded()) {
                    Picasso.get()
                            .load(url)
                            .transform(transformation)
                            .into(imageView);
                } else {
                    File file = new File(url);
                    Picasso.get()
                            .load(file)
                            .transform(transformation)
                            .into(imageView);
                }
            } else {
                // Offline fallback: page n reads file n+1 as PNG, so page 0 reads "1.png", from
                // the docId folder in the app's private "caldelia" directory.
                File caldeliaDir = context.getDir("caldelia", Context.MODE_PRIVATE);
                File fileDir = new File(caldeliaDir, docId);
                File file = new File(fileDir, (position + 1) + ".png");
                Picasso.get()
                        .load(file)
                        .transform(transformation)
                        .into(imageView);
            }
        } catch (Exception e) {
            // Load errors are only printed; the page view is still returned.
            e.printStackTrace();
        }

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned as the page key.
        container.removeView((View)object);
    }
}
