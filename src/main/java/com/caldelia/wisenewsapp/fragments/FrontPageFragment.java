/*
 * Shows one front-page image per category for a selected date, loaded with Picasso from a URL
 * built from the app's base front-page URL, the date string, the current category's path and the
 * mobile token. Swipes on the failure area or on the unzoomed PhotoView move mPosition through the
 * category list, then refresh the title and reload the image. Tapping the title opens or closes a
 * pop-up fragment through the back stack. That pop-up reaches this fragment through the static
 * instance to change the date, reload, or call downloadImage, which fetches the same URL as a
 * bitmap and saves it to the gallery on a background thread. Category list, position, date and
 * pop-up state are kept in the saved Bundle across recreation.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Category;
import com.caldelia.wisenewsapp.imageview.PhotoView;
import com.caldelia.wisenewsapp.imageview.PhotoViewAttacher;
import com.caldelia.wisenewsapp.listeners.OnSwipeTouchListener;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FrontPageFragment extends Fragment implements View.OnTouchListener, PhotoViewAttacher.OnSwipeListener {

	/**
	 * Set in onCreate, so it points at the most recently created instance;
	 * FrontPageTitlePopFragment calls this fragment only through this reference.
	 */
	public static FrontPageFragment instance;

	private ImageButton listing;
	private ImageButton filter;
	private TextView title;
	/**
	 * Date segment of the image URL, in DATE_FORMAT as eight digits: year, month, day; it starts
	 * as today in Hong Kong time and is replaced through setDate.
	 */
	private String date;
	/**
	 * True while the title pop-up is open; the title then shows the up arrow, otherwise the down
	 * arrow.
	 */
	private Boolean isTitleDown;
	public static String DATE_FORMAT = "yyyyMMdd";

	private Caldelia caldelia;
	private Utilities utilities;

	private List<Category> mFrontPageCategories;
	/**
	 * Index into mFrontPageCategories of the category shown; both swipe paths keep it between 0
	 * and size - 1.
	 */
	private int mPosition;

	private PhotoView imageView;
	private RelativeLayout relativeLayout;
	/**
	 * Becomes true only in Picasso's success callback; downloadImage shows the failure toast
	 * instead of downloading while it is false.
	 */
	private Boolean isImageLoaded;
	private TextView failMessage;
	private RelativeLayout failMessageContainer;
	private ProgressBar progressBar;


	private String mobileToken;
	private String catPath;
	private Target downloadTarget;
	private String name;
	private Context context;





	public FrontPageFragment() {}

	/**
	 * Takes catPath and name from the category at position, so a position outside the list throws
	 * here. A restored fragment is built with the empty constructor and gets the list and position
	 * from the Bundle in onCreate instead.
	 */
	public FrontPageFragment(List<Category> frontPageCategories, int position) {
		mFrontPageCategories = frontPageCategories;
		mPosition = position;

		Category category = frontPageCategories.get(mPosition);
		catPath = category.getCatPath();
		name = category.getName();


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// isTitleDown is read back here from the value onSaveInstanceState stores.
		if (savedInstanceState != null) {
			caldelia = (Caldelia) savedInstanceState.getSerializable("caldelia");
			date = (String) savedInstanceState.getSerializable("date");
			isTitleDown = savedInstanceState.getBoolean("isTitleDown");
			mFrontPageCategories = (List<Category>) savedInstanceState.getSerializable("categories");
			mPosition = savedInstanceState.getInt("position");
		} else {
			// On first creation the application object supplies caldelia, the date starts as
			// today, and the pop-up starts closed.
			caldelia = (Caldelia) getActivity().getApplication();
			date = getCurrentDateString();
			isTitleDown = false;

		}
		utilities = new Utilities(getActivity());
		// The application context outlives this fragment, so the Picasso and save callbacks can
		// still show toasts and reach the content resolver after the fragment detaches.
		context = getActivity().getApplicationContext();





		// Set after the fields above so callers through the static reference see a ready date and
		// caldelia.
		instance = this;






	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frontpage, container, false);

		listing = (ImageButton) view.findViewById(R.id.bar_left);
		title = (TextView) view.findViewById(R.id.title);
		filter = (ImageButton) view.findViewById(R.id.bar_right);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		relativeLayout = (RelativeLayout) view.findViewById(R.id.image_view);
		failMessage = (TextView) view.findViewById(R.id.fail_message);
		failMessageContainer = (RelativeLayout) view.findViewById(R.id.fail_message_container);


		// Failure-area swipes repeat onSwipeLeft and onSwipeRight below without the zoom check, so
		// the user can still change category when no image is shown. A left swipe goes to the next
		// category and a right swipe to the previous one; at either end of the list nothing
		// changes.
		failMessageContainer.setOnTouchListener(new OnSwipeTouchListener(
				getActivity()) {
			public void onSwipeLeft() {
				if (mPosition < mFrontPageCategories.size() - 1) {
					mPosition++;
					updateTitle();
					loadImage();
				}
			}
			public void onSwipeRight() {
				if (mPosition >= 1) {
					mPosition--;
					updateTitle();
					loadImage();
				}
			}
		});

		// The PhotoView is created in code rather than inflated; loadImage puts it into
		// relativeLayout only after a successful load and removes it before each new load.
		imageView = new PhotoView(getActivity());
		imageView.setOnSwipeListener(this);

		mobileToken = caldelia.getMobileToken();


		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// updateTitle always sets the down arrow, so the up arrow is applied afterward when the
		// restored state has the pop-up open.
		updateTitle();
		if (isTitleDown) {
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_up);
		}

		listing.setOnTouchListener(this);
		listing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With the pop-up closed, back pops every back stack entry, one per loop pass;
				// with it open, only the pop-up is closed.
				if(!isTitleDown){
					Log.i("wiser","back");
					int i = getActivity().getSupportFragmentManager().getBackStackEntryCount();
					while(i != 0) {
						getActivity().getSupportFragmentManager().popBackStack();
						i--;
					}

				}
				else{
					updatePopTitle();
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the fragment requests the image for the current
		// date and category again.
		loadImage();
	}

	/**
	 * Saves caldelia, date, the pop-up flag, the category list and the position, so a restored
	 * fragment built by the empty constructor shows the same front page.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("caldelia", caldelia);
		outState.putSerializable("date", date);
		outState.putBoolean("isTitleDown", isTitleDown);
		outState.putSerializable("categories", (Serializable) mFrontPageCategories);
		outState.putInt("position", mPosition);
	}
	 @Override
	 public boolean onTouch(View v, MotionEvent event) {
		 // Any action other than down, including move, restores full alpha. Returning false leaves
		 // the event to the click listener.
		 switch (event.getAction()) {
		 	case MotionEvent.ACTION_DOWN:
		 	{ v.setAlpha((float) 0.2);  break; }
			 case MotionEvent.ACTION_UP: default: { v.setAlpha((float) 1.0);  break; }
		 }
		 return false;
	 }
	 
	 public void updatePopTitle() {
			Log.i("FrontPageFragment","updatePopTitle " + isTitleDown);
			// The transaction is begun in both branches but committed only when opening. Closing
			// pops the entry that opening added, which removes the pop-up. Opening replaces the
			// contents of title_pop_fragment_container and adds the change to the back stack, so
			// either back or a second call removes it again.
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			if (isTitleDown){
				isTitleDown = false;
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_down);
				getActivity().getSupportFragmentManager().popBackStack();
			}
			else{
				isTitleDown = true;
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_up);
				fragmentTransaction.replace(R.id.title_pop_fragment_container, new FrontPageTitlePopFragment(), "folder_title_pop");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}

	public void loadImage() {
		// Clears the previous image and failure message before the request; the Picasso callbacks
		// then end the progress state one way or the other.
		relativeLayout.removeAllViews();
		progressBar.setVisibility(View.VISIBLE);
		failMessage.setVisibility(View.GONE);
		isImageLoaded = false;
		final String imgPath = getImageUrl();

		Picasso.get().load(imgPath).into(imageView, new Callback() {
			@Override public void onSuccess() {
				progressBar.setVisibility(View.GONE);
				relativeLayout.addView(imageView);
				isImageLoaded = true;
			}
			@Override public void onError(Exception e) {
				progressBar.setVisibility(View.GONE);
				failMessage.setVisibility(View.VISIBLE);
				isImageLoaded = false;
			}
		});
	}

	public void updateTitle() {
		// Always resets the arrow to down and registers the title click again.
		title.setText(mFrontPageCategories.get(mPosition).getName());
		title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_down);
		title.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				updatePopTitle();
			}
		});
	}

	public void downloadImage() {

		if (isImageLoaded){

			final String imgPath = getImageUrl();
			Log.i("FrontPageFragment", imgPath);
			new Utilities().creatToast(getActivity(), getString(R.string.start_download), Toast.LENGTH_SHORT);


				// Saving runs on a new thread so that JPEG compression and file writes stay off
				// the main thread. The finished toast shows as soon as the thread starts, before
				// the save ends.
				downloadTarget = new Target() {
					@Override
					public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

						// Save this downloaded bitmap to storage
						new Thread(new Runnable() {
							@Override
							public void run() {
								saveImage(bitmap, 0);
							}
						}).start();

					new Utilities().creatToast(context, context.getString(R.string.finished_download), Toast.LENGTH_SHORT);
				}
				@Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
					new Utilities().creatToast(context, context.getString(R.string.failed_download), Toast.LENGTH_SHORT);
				}
				@Override public void onPrepareLoad(Drawable placeHolderDrawable) {}

			};

			// Loads the same URL that loadImage showed, so Picasso may answer it from its cache.
			Picasso.get().load(imgPath).into(downloadTarget);


		}
		else{
			new Utilities().creatToast(getActivity(), getString(R.string.failed_download), Toast.LENGTH_SHORT);
		}
	}

	public String getCurrentDateString() {
		Date currentDate = Calendar.getInstance().getTime();
		SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_FORMAT);
		// The day is taken in Hong Kong time, not the device zone. For example, 23:30 UTC is
		// already 07:30 on the next day at UTC+8, so that next day is used.
		sdfDate.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
		Log.i("FrontPageFragment", sdfDate.format(currentDate));
		return sdfDate.format(currentDate);
	}
	
	public String getDate() {
		return date;
	}
	
	public Boolean getIsTitleDown() {
		return isTitleDown;
	}
	
	public void setDate(String date) {
		this.date = date;
	}

	public String getImageUrl() {
		// Example: base B, date D, category path P and token T give "B/D/P?mobileToken=T".
		return caldelia.getGetFrontPageImageUrl() + "/"
				+ getDate() + "/"
				+ mFrontPageCategories.get(mPosition).getCatPath()
				 + "?mobileToken=" + mobileToken;
	}

	@Override public void onSwipeLeft() {
		// Swipes count only at scale 1, so a drag on a zoomed image pans it instead of changing
		// category.
		if (imageView.getScale() == 1 && mPosition < mFrontPageCategories.size() - 1) {
			mPosition++;
			updateTitle();
			loadImage();
		}
	}
	@Override public void onSwipeRight() {
		if (imageView.getScale() == 1 && mPosition >= 1) {
			mPosition--;
			updateTitle();
			loadImage();
		}
	}
	@Override public void onSwipeTop() { }
	@Override public void onSwipeBottom() { }

	/**
	 * The i argument is appended to the timestamp in the file name, e.g. timestamp 1700000000000
	 * and i 0 give Caldelia_17000000000000.jpg.
	 */
	private void saveImage(Bitmap finalBitmap, int i) {

		Calendar calendar = Calendar.getInstance(Locale.getDefault());

		long timestamp = calendar.getTimeInMillis();
		// Quality-100 JPEG in a CALDELIA folder on external storage, created with mkdirs when
		// missing.
		String fileName = "Caldelia_" + timestamp + String.valueOf(i) + ".jpg";
		// Writes a JPEG at quality 100 into a CALDELIA folder on external storage first; the size
		// recorded below comes from that file.
		File file = Environment.getExternalStorageDirectory();
		File storagePath = new File(file.getAbsoluteFile()+"/CALDELIA");


		if (!storagePath.exists()) {
			storagePath.mkdirs();
		}



		String imageFilePath = storagePath.getAbsolutePath()+"/"+fileName;


			try{
				FileOutputStream out = new FileOutputStream(imageFilePath);
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);


				out.flush();
				out.close();
			} catch (Exception e) {
				// A write failure is only printed, and the method goes on. File.length gives 0 for
				// a file that does not exist, and that 0 is then recorded as the size.
				e.printStackTrace();
			}


		long fileSize = new File(imageFilePath).length();


		// Six is the initial capacity for the six columns below; the Q branch adds a seventh.
		ContentValues image = new ContentValues(6);
		image.put(MediaStore.Images.ImageColumns.TITLE, fileName);
		image.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
		image.put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp);
		image.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		image.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		image.put(MediaStore.Images.ImageColumns.SIZE, fileSize);

		// From Android Q the image is inserted through MediaStore under DCIM and written again
		// through the returned URI; older versions set the file path column and insert the values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			image.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

			// The MediaStore row is inserted first, and the bitmap is then compressed again into
			// the stream opened on the returned URI.
			Uri imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

			OutputStream outputStream;
			try {
				outputStream = context.getContentResolver().openOutputStream(imageUri);
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				// This runs on the save thread, so the RuntimeException ends that thread rather
				// than reaching the caller.
				throw new RuntimeException(e);
			}
		}else{
			image.put(MediaStore.Images.ImageColumns.DATA, imageFilePath);
			context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		}
	}



}
