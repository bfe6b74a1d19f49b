/*
 * Fills the pages of a ViewPager with a document's images, one page per URL the Document lists.
 * instantiateItem creates each page and loads it with Picasso, from the network when a connection
 * is available and otherwise from a numbered file in a per-document folder under the app's private
 * "caldelia" directory. destroyItem removes the page again. The isTouch flag picks the page type: a
 * zoomable PhotoView with a size-capping transformation, or a plain ImageView with a top-left crop
 * whose target ratio comes from the screen size.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.imageview.PhotoView;

import java.io.File;
import java.util.List;

public class PhotoAdapter extends PagerAdapter {

	private List<String> lists;
	private Context context;
	private Document document;
	/**
	 * Set once at construction; it decides both the view type and the transformation for every
	 * page.
	 */
	private Boolean isTouch;

	private Transformation transformation;
	private Transformation transformationTopLeft;
	private Transformation transformationTopLeftLarge;

	public PhotoAdapter(Context context, Document document, Boolean isTouch) {
		this.context = context;
		this.document = document;
		this.lists = document.getImageUrls();
		this.isTouch = isTouch;

		transformation = new Transformation() {
			private int maxWidth = 768;
			private int maxHeight = 1280;


			//resize bitmap
			@Override
			public Bitmap transform(Bitmap source) {
				// Bitmaps within 768×1280 pass through as they are. Larger ones are scaled so the
				// side furthest over its cap hits that cap with the aspect ratio kept; a 1536×1000
				// image becomes 768×500.
				if (source.getHeight() <= maxHeight && source.getWidth() <= maxWidth)
					return source;

				int outWidth, outHeight;
				if ((double) source.getWidth() / maxWidth > (double) source.getHeight() / maxHeight) {
					outWidth = maxWidth;
					outHeight = (int) (outWidth * ((double) source.getHeight() / (double) source.getWidth()));
				} else {
					outHeight = maxHeight;
					outWidth = (int) (outHeight * ((double) source.getWidth() / (double) source.getHeight()));
				}

				Bitmap result = Bitmap.createScaledBitmap( source, outWidth, outHeight, false);

				// The same bitmap must not be recycled because it is returned; a new one replaces
				// the input, so the input is recycled.
				if (result != source) { 
					source.recycle();
				}

				return result;
			}

			@Override
			public String key() {
				return maxWidth + "x" + maxHeight;
			}

		};


		transformationTopLeft = new Transformation() {
			private double maxWidth;
			private double maxHeight;

			//crop bitmap from the top-left corner to the target aspect ratio
			@Override
			public Bitmap transform(Bitmap source) {
				// The cast requires the context to be an Activity, since the screen metrics are
				// read through its window manager.
				DisplayMetrics metrics = new DisplayMetrics();

				((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// The target frame is 250dp tall (converted with the display density) and as wide
				// as the screen, so ratio is height over width.
				maxHeight =  250.0 * metrics.density;
				maxWidth = metrics.widthPixels;

				int outWidth, outHeight;
				double w = 1, h = 1, ratio = maxHeight/maxWidth;
				// Grows a box of the target ratio one pixel at a time along the source's longer
				// side, and stops once the box reaches either source edge. With ratio 0.5 and a
				// 400×300 source, h climbs to 200 while w = 2h reaches 400.
				while (w < source.getWidth() && h < source.getHeight())
				{
					if (source.getHeight() > source.getWidth())
					{
						w = w + 1;
						h = w * ratio;
					}
					else
					{
						h = h + 1;
						w = h / ratio;
					}
				}
				// Stepping back one unit keeps the box inside the source, because the loop exits
				// on the first size that touches an edge. In the example this gives 398×199.
				if (source.getHeight() > source.getWidth())
				{
					w = w - 1;
					h = w * ratio;
				}
				else
				{
					h = h - 1;
					w = h / ratio;
				}

				outWidth = (int) w;
				outHeight = (int) h;

				// The crop starts at 0,0, so the top-left part of the image is kept.
				Bitmap result = Bitmap.createBitmap(source, 0, 0, outWidth, outHeight, null, false);

				if (result != source) { 
					source.recycle();
				}

				return result;
			}

			@Override
			public String key() {
				return "topLeft" + maxWidth + "x" + maxHeight;
			}

		};


		transformationTopLeftLarge = new Transformation() {
			private double maxWidth;
			private double maxHeight;

			//crop bitmap from the top-left corner to the target aspect ratio
			@Override
			public Bitmap transform(Bitmap source) {
				DisplayMetrics metrics = new DisplayMetrics();

				((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// The crop works the same way, but the target height is three fifths of the screen
				// height, which gives a taller frame.
				maxHeight =  (double)metrics.heightPixels/5*3;
				maxWidth = metrics.widthPixels;

				int outWidth, outHeight;
				double w = 1, h = 1, ratio = maxHeight/maxWidth;
				while (w < source.getWidth() && h < source.getHeight())
				{
					if (source.getHeight() > source.getWidth())
					{
						w = w + 1;
						h = w * ratio;
					}
					else
					{
						h = h + 1;
						w = h / ratio;
					}
				}
				if (source.getHeight() > source.getWidth())
				{
					w = w - 1;
					h = w * ratio;
				}
				else
				{
					h = h - 1;
					w = h / ratio;
				}

				outWidth = (int) w;
				outHeight = (int) h;

				Bitmap result = Bitmap.createBitmap(source, 0, 0, outWidth, outHeight, null, false);

				if (result != source) { 
					source.recycle();
				}

				return result;
			}

			@Override
			public String key() {
				return maxWidth + "x" + maxHeight;
			}

		};


	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its view, so the match is by identity.
		return view == (View) object;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String url = lists.get(position);

		// Connectivity is checked for each page, so pages created at different times can come from
		// different sources.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// Touch pages always use the size-capping transformation, whether online or offline.
		if (isTouch) {
			PhotoView photoView = new PhotoView(context);
			((ViewPager) container).addView(photoView, 0);
			try {
				if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {

					Picasso.get().load(url).transform(transformation)
					.into(photoView);


				} else {
					// Offline images are read from the docId folder as the 1-based position plus
					// ".png"; position 0 reads 1.png.
					File mediaStorageDir = new File(context.getDir("caldelia", Context.MODE_PRIVATE),
							document.getDocId());

					File img = new File(mediaStorageDir, (position + 1) + ".png");

					Picasso.get().load(img).transform(transformation)
					.into(photoView);
				}
			} catch (Exception e) {
				// On an exception the stack trace is printed and the empty view, already added to
				// the pager, is still returned.
				e.printStackTrace();
			}

			return photoView;
		} else {

			ImageView imageView = new ImageView(context);
			((ViewPager) container).addView(imageView, 0);

			try {

				if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {

					// Only online image-only documents use the large crop; offline pages always
					// use the smaller crop.
					if(document.getDisplayType().equals("imageOnly")) {

						Picasso.get().load(url).transform(transformationTopLeftLarge)
						.into(imageView);

					}
					else {

						Picasso.get().load(url).transform(transformationTopLeft)
						.into(imageView);
					}


				} else {
					File mediaStorageDir = new File(context.getDir("caldelia", Context.MODE_PRIVATE),
							document.getDocId());

					File img = new File(mediaStorageDir, (position + 1) + ".png");

					Picasso.get().load(img).transform(transformationTopLeft)
					.into(imageView);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}


			return imageView;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
