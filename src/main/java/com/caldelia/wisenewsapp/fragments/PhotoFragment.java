/*
 * Shows a document's page images in a swipeable pager with a back button, a "page of total" title
 * and a download button that saves the current page or every page to shared storage. The document
 * and page count come from the constructor or, after recreation, from the saved state bundle.
 * onCreate prepares the state, onCreateView builds the views, and onActivityCreated wires the
 * listeners, so it relies on that lifecycle order. Downloads either go through Picasso into Target
 * callbacks kept in downloadTargets or read files from an app-private folder when offline. Either
 * way they end in one of the two saveImage overloads, which write into a CALDELIA folder and add a
 * media store record.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.widgets.HackyViewPager;
import com.caldelia.wisenewsapp.widgets.ListAdapter;
import com.caldelia.wisenewsapp.widgets.PhotoAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements OnTouchListener so one handler gives both the back and the download button the same
 * press feedback.
 */
public class PhotoFragment extends Fragment implements View.OnTouchListener {

    /**
     * Application context set in onCreate; toasts and the content resolver use it from callbacks
     * and background threads.
     */
    private Context context;
    /**
     * Application object that supplies the image URL base and the mobile token; it is saved and
     * restored with the instance state.
     */
    private Caldelia caldelia;
    private Document document;
    /**
     * index is the 1-based page shown in the title, and total is the page count used by the title
     * and by the all-images loop.
     */
    private int index,total;
    /**
     * The two download menu labels, in the order that onItemClick checks: current image first, all
     * images second.
     */
    private List<String> textString;
    /**
     * Image URLs indexed by the 0-based pager position; the current-image download uses them when
     * online.
     */
    private List<String> imageUrls;

    private ImageButton back, download;
    private TextView title;
    private HackyViewPager viewPager;
    private PhotoAdapter adapter;
    /**
     * Holds strong references to pending Picasso targets, because Picasso keeps a Target only
     * weakly and it could otherwise be collected before its callback runs.
     */
    private ArrayList<Target> downloadTargets = new ArrayList<>();

    /**
     * No-argument constructor used when the framework recreates the fragment; document and total
     * are then filled in from the bundle in onCreate.
     */
    public PhotoFragment() {}

    /**
     * Stores the document, its image URLs and the page count; these fields survive recreation only
     * through onSaveInstanceState.
     */
    public PhotoFragment(Document document,int total) {
        this.document = document;
        this.imageUrls = document.getImageUrls();
        this.total = total;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity, so threads that finish after the user
        // leaves can still use it.
        context = getActivity().getApplicationContext();
        caldelia = (Caldelia) getActivity().getApplication();

        // After recreation the no-argument constructor left document null, so the document, URLs
        // and total are read back, and the application's state is replaced with the saved copy.
        if(savedInstanceState != null){
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            document = (Document) savedInstanceState.getSerializable("document");
            imageUrls = document.getImageUrls();
            total = savedInstanceState.getInt("total");
        }

        // The title starts at page 1, matching the pager's first item.
        index = 1 ;
        textString = new ArrayList<>();
        textString.add(getString(R.string.current_image));
        textString.add(getString(R.string.all_images));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo, container, false);

        back = (ImageButton)view.findViewById(R.id.back);
        title = (TextView)view.findViewById(R.id.title);
        download = (ImageButton)view.findViewById(R.id.download);
        viewPager = (HackyViewPager)view.findViewById(R.id.photo_viewpager);

        int white = getResources().getColor(R.color.white);
        back.setColorFilter(white);
        download.setColorFilter(white);
        // With total 5 this shows "1 of 5".
        title.setText(index+" of "+total);

        /* viewPager */
        if(adapter == null){
            // The adapter gets the host activity and the document, and is built only while adapter
            // is still null.
            adapter = new PhotoAdapter(getActivity(),document,true);
            viewPager.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The touch listener only changes alpha and returns false, so the click listener below
        // still fires.
        back.setOnTouchListener(this);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        download.setOnTouchListener(this);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final LayoutInflater inflator = LayoutInflater.from(getActivity());
                View popupView = inflator.inflate(R.layout.listview, null ,false);

                // A focusable popup the size of the screen, so it takes touches and key events
                // until it is dismissed.
                final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);//(int width, int height, boolean focusable)

                final ListView listView = (ListView)popupView.findViewById(R.id.listview);
                Button cancel = (Button)popupView.findViewById(R.id.cancel);

                // Translucent grey backdrop that covers the screen behind the list.
                popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_grey)));
                View view2 = inflator.inflate(R.layout.folder_detail,null);
                popup.showAsDropDown(view2);

                TextView listviewHeader = (TextView) inflator.inflate(R.layout.listview_header, null ,false);
                listviewHeader.setText(getString(R.string.download_image));
                // The header takes list position 0, which moves the two labels to positions 1 and
                // 2, the values onItemClick tests.
                listView.addHeaderView(listviewHeader);

                ListAdapter listAdapter = new ListAdapter(getActivity(),textString);
                listView.setAdapter(listAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View item, int position, long id) {
                        // Connectivity is checked at each click to choose between a network load
                        // and the app-private files.
                        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

                        /*
                            save only the current image
                            save all images
                         */
                        if (position == 1){//current image
                            Utilities utilities = new Utilities();
                            utilities.creatToast(context,getString(R.string.start_download), Toast.LENGTH_SHORT);

                            // Picasso calls this target once for the current page; on success the
                            // bitmap is saved on a new thread with index 0, so the name ends in
                            // "0.jpg".
                            final Target target =  new Target(){
                                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
                                {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveImage(bitmap,0);
                                        }
                                    }).start();
                                    Utilities utilities = new Utilities();
                                    utilities.creatToast(context,context.getString(R.string.finished_download), Toast.LENGTH_SHORT);
                                    // Releases the held target now that it has delivered.
                                    downloadTargets.clear();
                                }

                                public void onBitmapFailed(Exception e, Drawable errorDrawable)
                                {
                                   Utilities utilities = new Utilities();
                                   utilities.creatToast(context,context.getString(R.string.failed_download), Toast.LENGTH_SHORT);
                                   downloadTargets.clear();
                                }

                                public void onPrepareLoad(Drawable placeHolderDrawable)
                                {}

                            };
                            // The reference is stored before loading starts, so the target stays
                            // reachable for the whole load.
                            downloadTargets.add(target);

                            if(networkInfo != null && networkInfo.isAvailable()) {
                                // The 0-based pager position picks the URL, so imageUrls needs an
                                // entry for every page.
                                String url = imageUrls.get(viewPager.getCurrentItem());
                                Picasso.get()
                                        .load(url)
                                        .into(target);
                            }
                            else{
                                // Offline, the image is read from the app-private "caldelia"
                                // directory under a folder named by the document id. The files
                                // there are 1-based, so page 0 maps to "1.png".
                                File folder = new File(getActivity().getDir("caldelia", Context.MODE_PRIVATE),document.getDocId());
                                final File image = new File(folder,viewPager.getCurrentItem()+1+".png");
                                // Offline, the cached file's bytes are copied directly rather than
                                // decoded, using the File overload of saveImage.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveImage(image,0);//TODO catch exception: download failed
                                    }
                                }).start();
                            }

                            // The popup closes right away; the load and the save carry on through
                            // the callbacks and the thread.
                            popup.dismiss();
                        }
                        else if (position == 2){//all image
                            Utilities utilities = new Utilities();
                            utilities.creatToast(context,getString(R.string.start_download), Toast.LENGTH_SHORT);
                            // A one-element array so the anonymous targets can share and decrement
                            // one counter, which a captured local alone would not allow. With
                            // total 3, three successful loads bring it to 0 and show the finished
                            // toast.
                            final int[] downloadCount = {total};
                            for(int i=0;i<total;i++){

                                try {
                                    // Builds base + "/" + encoded docId + "/" + 1-based page +
                                    // "?mobileToken=" + token. For docId "a b" and i 0 this gives
                                    // ".../a+b/1?mobileToken=...", since URLEncoder turns a space
                                    // into '+'.
                                    final String urlStr = caldelia.getGetImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + (i+1) + "?mobileToken="+ caldelia.getMobileToken();
                                    // A final copy of the loop variable for the callbacks; inside
                                    // the loop it hides the index field.
                                    final int index = i;
                                    Target target =  new Target(){
                                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
                                        {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The 0-based loop index becomes part of the saved
                                                    // file name.
                                                    saveImage(bitmap,index);
                                                }
                                            }).start();
                                            // Picasso calls Target callbacks on the main thread,
                                            // so the counter is updated from one thread.
                                            downloadCount[0]--;
                                            if(downloadCount[0] == 0){
                                                Utilities utilities = new Utilities();
                                                utilities.creatToast(context,context.getString(R.string.finished_download), Toast.LENGTH_SHORT);
                                                downloadTargets.clear();
                                            }
                                        }

                                        public void onBitmapFailed(Exception e, Drawable errorDrawable)
                                        {
                                            // Counts a failed page as done, shows one failure
                                            // toast per failed page and logs its 0-based index.
                                            downloadCount[0]--;
                                            Utilities utilities = new Utilities();
                                            utilities.creatToast(context,context.getString(R.string.failed_download), Toast.LENGTH_SHORT);
                                            Log.e("CALDELIA","download fail:" + index);
                                        }

                                        public void onPrepareLoad(Drawable placeHolderDrawable)
                                        {}

                                    };
                                    downloadTargets.add(target);

                                    if(networkInfo != null && networkInfo.isAvailable()) {
                                        Picasso.get().load(urlStr).into(target);
                                    }
                                    else{
                                        File folder = new File(context.getDir("caldelia", Context.MODE_PRIVATE),document.getDocId());
                                        // Offline files are numbered from 1, so loop index 0 reads
                                        // "1.png"; Picasso decodes the file into the same target.
                                        File imageFile = new File(folder,i+1+".png");
                                        Picasso.get().load(imageFile).into(target);
                                    }

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    // A page whose URL cannot be encoded is counted as done, so it
                                    // no longer holds the counter above zero.
                                    downloadCount[0]--;
                                }

                            }

                            popup.dismiss();
                        }

                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                    }
                });

            }
        });

        // Keeps the title in step with swipes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Turns the 0-based page into the 1-based number: page 2 of 5 shows "3 of 5".
                index = i+1;
                title.setText(index+" of "+total);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves what the no-argument constructor cannot supply; onCreate reads these keys back, so
        // the objects must be Serializable.
        outState.putSerializable("caldelia",caldelia);
        outState.putSerializable("document",document);
        outState.putInt("total",total);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Any action other than ACTION_DOWN restores full opacity, and a press dims to 0.2.
        // Returning false lets the click handling run.
        if (motionEvent.getAction()!= MotionEvent.ACTION_DOWN)// Not pressed
        {
            view.setAlpha(1f);
        }
        else
        {
            view.setAlpha(0.2f);
        }
        return false;
    }

    /**
     * API: GetImageByDocId
     */
    class GetImageByDocIdTask extends AsyncTask<String, Integer, InputStream> {

        @Override
        protected InputStream doInBackground(String... params) {
            String serverURL = params[0];
            String documentId = params[1];
            String pageIndex = params[2];
            String mobileToken = params[3];

            try {
                // If encoding fails, serverURL stays as the bare base URL.
                serverURL = serverURL + "/" + URLEncoder.encode(documentId, "UTF-8") + "/" + pageIndex + "?mobileToken=" + mobileToken;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                HttpGet httpGet = new HttpGet(serverURL);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet);

                //HTTP OK
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        InputStream inputStream = response.getEntity().getContent();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // pageIndex must be numeric for parseInt, and it goes into the file name;
                        // the save already runs off the main thread here.
                        saveImage(bitmap,Integer.parseInt(pageIndex));
                    }
                    catch(OutOfMemoryError e){
                        e.printStackTrace();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always returns null, so onPostExecute receives null.
            return null;
        }

        @Override
        protected void onPostExecute(InputStream result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Writes the bitmap as JPEG quality 100 to the CALDELIA folder in external storage, then builds
     * a media store record for it. This method is called from background threads.
     */
    private void saveImage(Bitmap bitmap, int index){
        // Capture time in milliseconds, used in both the file name and DATE_ADDED.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        long dateCaptured = calendar.getTimeInMillis();
        // The file name joins the capture time in milliseconds and the index with no separator.
        // For example, 1000 ms and index 3 give "Caldelia_10003.jpg". The index keeps the pages of
        // one batch apart when they share the same millisecond.
        String title = "Caldelia_"+dateCaptured+String.valueOf(index)+".jpg";
        File storage = Environment.getExternalStorageDirectory();
        // CALDELIA folder at the top of external storage; mkdirs also creates any missing parents.
        String storagePath = storage.getAbsoluteFile()+"/"+"CALDELIA";
        File mFolder = new File(storagePath);
        if(!mFolder.exists()){
            mFolder.mkdirs();
        }
        String mediaFile = mFolder.getAbsolutePath()+"/"+title;
        try {
            // A write failure is only logged; the record below is still built, and File.length
            // gives 0 if the file does not exist.
            FileOutputStream outputStream  = new FileOutputStream(mediaFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        long size = new File(mediaFile).length();
        // 6 is only an initial capacity; more entries than that are allowed.
        final ContentValues values = new ContentValues(6);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateCaptured);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.SIZE, size);

        // From Q on, the record goes under DCIM and the bitmap is compressed a second time into
        // the stream the resolver opens for the new entry; the CALDELIA file written above stays
        // in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                OutputStream out = context.getContentResolver().openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                // An I/O failure is rethrown unchecked, which ends the background thread that
                // called this.
                throw new RuntimeException(e);
            }
        }
        else {
            // Before Q, the DATA path points at the file already written.
            values.put(MediaStore.Images.Media.DATA, mediaFile);
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Copies a cached image file into the CALDELIA folder and registers it in the media store.
     * @param file cached image file
     */
    private void saveImage(File file,int index){
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        long dateCaptured = calendar.getTimeInMillis();
        String title = "Caldelia_"+dateCaptured+String.valueOf(index)+".jpg";
        File storage = Environment.getExternalStorageDirectory();
        String storagePath = storage.getAbsoluteFile()+"/"+"CALDELIA";
        File mFolder = new File(storagePath);
        if(!mFolder.exists()){
            mFolder.mkdirs();
        }
        String mediaFile = mFolder.getAbsolutePath()+"/"+title;
        try {
            InputStream inputStream = new FileInputStream(file);
            OutputStream outputStream = new FileOutputStream(mediaFile);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of file, and only the count it returns is written, so a short
            // last chunk is copied exactly.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        long size = new File(mediaFile).length();
        final ContentValues values = new ContentValues(6);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateCaptured);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        // Unlike the bitmap overload, DATA is set on every SDK level and no relative path is used.
        values.put(MediaStore.Images.Media.DATA, mediaFile);
        values.put(MediaStore.Images.Media.SIZE, size);

        // The application context, because this runs from a background thread started on click,
        // which may end after the user has left this screen.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
