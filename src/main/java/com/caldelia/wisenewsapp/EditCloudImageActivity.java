package com.caldelia.wisenewsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.caldelia.wisenewsapp.classes.CustomImage;
import com.caldelia.wisenewsapp.classes.DownloadEvent;
import com.caldelia.wisenewsapp.widgets.EditCloudImageAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import de.greenrobot.event.EventBus;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Edits a document's cloud images. Save returns the final list at once; the removals, caption
 * changes and uploads then run one after another, and each upload reports a DownloadEvent.
 */
public class EditCloudImageActivity extends Activity {

    private Caldelia caldelia;
    private String docId;
    private ArrayList<CustomImage> customImages;
    private HashMap<String, String> originalCaptions = new HashMap<String, String>();
    private EditCloudImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_cloud_image);
        caldelia = (Caldelia) getApplication();
        docId = getIntent().getStringExtra("docId");
        customImages = getIntent().getParcelableArrayListExtra("customImages");
        adapter = new EditCloudImageAdapter(this, customImages);
        // The waiting list holds copies; the matching items of customImages are queued instead, so
        // a crop or a delete in the adapter applies to the queue as well.
        for (CustomImage waiting : getIntent().<CustomImage>getParcelableArrayListExtra("waitingUpload")) {
            for (CustomImage customImage : customImages) {
                if (!customImage.getIsUploaded() && customImage.getUrl().equals(waiting.getUrl()) && !adapter.waitingUploadImages.contains(customImage)) {
                    adapter.waitingUploadImages.add(customImage);
                    break;
                }
            }
        }
        for (CustomImage customImage : customImages) {
            if (customImage.getIsUploaded()) {
                originalCaptions.put(customImage.getCustomImageId(), customImage.getCaption());
            }
        }
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            adapter.changeUrlForItem(data.getIntExtra("position", 0), data.getStringExtra("imageUrl"));
        }
    }

    private void save() {

        String token = caldelia.getMobileToken();
        try {
            if (!adapter.getRemoveCustomImageIds().isEmpty()) {
                JSONObject json = new JSONObject();
                json.put("docId", docId);
                json.put("customImageIds", new JSONArray(adapter.getRemoveCustomImageIds()));
                json.put("mobileToken", token);
                new PostJSONTask().execute(caldelia.getRemoveCloudImageURL(), json.toString());
            }
            for (CustomImage customImage : customImages) {
                String caption = customImage.getCaption() == null ? "" : customImage.getCaption();
                if (customImage.getIsUploaded() && !caption.equals(originalCaptions.get(customImage.getCustomImageId()))) {
                    JSONObject json = new JSONObject();
                    json.put("docId", docId);
                    json.put("customImageId", customImage.getCustomImageId());
                    json.put("caption", caption);
                    json.put("mobileToken", token);
                    new PostJSONTask().execute(caldelia.getUpdateCloudImageCaptionURL(), json.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // AsyncTask runs these one at a time in this order, so uploads are appended on the server
        // in the order of the returned list.
        for (CustomImage customImage : adapter.waitingUploadImages) {
            new UploadCloudFileTask(customImages.indexOf(customImage)).execute(caldelia.getUploadCloudFileURL(), token, docId,
                    customImage.getCaption() == null ? "" : customImage.getCaption(), customImage.getUrl());
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("customImages", customImages));
        finish();
    }

    /**
     * Posts a JSON body (params: URL, body) and answers {"returnCode": ...}.
     */
    class PostJSONTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            StringBuilder mStringBuilder = new StringBuilder();
            try {
                HttpPost mHttpPost = new HttpPost(params[0]);
                mHttpPost.setHeader("Content-type", "application/json");
                mHttpPost.setEntity(new StringEntity(params[1], "UTF-8"));
                DefaultHttpClient mHttpClient = new DefaultHttpClient();
                try {
                    HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
                    if (mHttpResponse.getStatusLine().getStatusCode() == 200) {
                        BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(mHttpResponse.getEntity().getContent()));
                        try {
                            String line;
                            while ((line = mBufferedReader.readLine()) != null) {
                                mStringBuilder.append(line);
                            }
                        } finally {
                            mBufferedReader.close();
                        }
                    } else if (mHttpResponse.getEntity() != null) {
                        mHttpResponse.getEntity().consumeContent();
                    }
                } finally {
                    mHttpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mStringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            try {
                String returnCode = new JSONObject(result).getString("returnCode");
                if (!returnCode.equals("50000")) {
                    new Utilities(EditCloudImageActivity.this).handleReturnCode(EditCloudImageActivity.this, returnCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Multipart POST of mobileToken, docId, caption and file (params: URL, token, docId, caption,
     * path); the reply carries the new customImageId.
     */
    class UploadCloudFileTask extends AsyncTask<String, Integer, String> {

        private int index;

        UploadCloudFileTask(int index) {

            this.index = index;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                File file = new File(params[4]);
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("mobileToken", params[1])
                        .addFormDataPart("docId", params[2])
                        .addFormDataPart("caption", params[3])
                        .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                        .build();
                Response response = new OkHttpClient().newCall(new Request.Builder().url(params[0]).post(body).build()).execute();
                try {
                    if (response.code() == 200) {
                        return response.body().string();
                    }
                } finally {
                    response.body().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            String customImageId = "";
            boolean success = false;
            try {
                JSONObject json = new JSONObject(result);
                String returnCode = json.getString("returnCode");
                if (returnCode.equals("50000")) {
                    customImageId = json.getString("customImageId");
                    success = true;
                } else {
                    new Utilities(EditCloudImageActivity.this).handleReturnCode(EditCloudImageActivity.this, returnCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getDefault().post(new DownloadEvent(docId, index, customImageId, success));
        }
    }
}
