/*
 * Fetches one SNSLite campaign by POSTing the mobile token, the group id and the campaign id given
 * at construction as JSON, then passes the parsed GetSNSLiteCampaignResponse to its callback.
 * doInBackground sends the request synchronously and returns the Response, or null when the JSON
 * or network step fails. onPostExecute runs on the main thread and starts a worker thread that
 * reads and parses the body. That worker posts the outcome back through the Handler made in the
 * constructor, and drops it if the task has been cancelled.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLiteCampaignCallback;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteCampaignResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSNSLiteCampaignTask extends AsyncTask<Void, Float, Response> {

    private final Caldelia caldelia;
    private final OkHttpClient client;
    /**
     * Sent unchanged as the campaignId field of the request this instance makes.
     */
    private final String campaignId;
    private final GetSNSLiteCampaignCallback callback;
    private Handler mHandler;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public GetSNSLiteCampaignTask(final Caldelia caldelia, final String campaignId, final GetSNSLiteCampaignCallback callback) {
        this.caldelia = caldelia;
        this.campaignId = campaignId;
        this.callback = callback;
        this.client = new OkHttpClient();

        // Uses the Looper of the thread running this constructor, so success and failure callbacks
        // run on that thread; a thread without a Looper makes this throw.
        mHandler = new Handler();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(Void... params) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("mobileToken", caldelia.getMobileToken());
            obj.put("groupId", caldelia.getGroupId());
            // Android's JSONObject.put removes the key when the value is null, so a null
            // campaignId leaves campaignId out of the body instead of sending a null value.
            obj.put("campaignId", campaignId);

            RequestBody body = RequestBody.create(JSON, obj.toString());

            Request request = new Request.Builder()
                    .url(caldelia.getGetSNSLiteCampaignURL())
                    .post(body)
                    .build();

            return client.newCall(request).execute();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Response response) {
        super.onPostExecute(response);

        Runnable runnable = new Runnable() {
            public void run() {

                try {

                    if (response.isSuccessful()) {

                        // Parsing happens inside the try before the cancellation check. If
                        // parseJson throws, the failure is reported with the HTTP success code,
                        // for example onFailure(200, e).
                        final GetSNSLiteCampaignResponse resObj = callback.parseJson(response.body().string());

                        if (!isCancelled()) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    callback.onSuccess(response.code(), resObj);
                                }
                            });
                        }

                    } else {
                        // Only the body is closed before throwing. The status code stays available
                        // for the failure report, so a 404 becomes onFailure(404, e).
                        response.body().close();
                        throw new Exception(response.message());
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    if (!isCancelled()) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                // A null response, from a failed request, is reported with code 0.
                                if (callback != null) {
                                    callback.onFailure(response != null ? response.code() : 0, e);
                                }
                            }
                        });
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();

    }
}
