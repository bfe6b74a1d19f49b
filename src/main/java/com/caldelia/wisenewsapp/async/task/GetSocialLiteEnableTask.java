/*
 * Sends a JSON body holding the mobile token and group id to the URL supplied by Caldelia, then
 * delivers the parsed result or the error to IsSocialLiteEnableCallback. doInBackground makes the
 * blocking OkHttp call and returns the Response, or null if building or sending failed.
 * onPostExecute starts a new thread that checks the status and reads the body off the thread that
 * runs onPostExecute. Results go back through mHandler, so onSuccess and onFailure run on the
 * thread that built the task. Once the task is cancelled, neither callback is posted.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.IsSocialLiteEnableCallback;
import com.caldelia.wisenewsapp.async.response.IsSocialLiteEnableResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSocialLiteEnableTask extends AsyncTask<Void, Float, Response> {

    /**
     * Content type for the POST body; the request below serialises a JSONObject with toString.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;

    private Handler mHandler;
    private final Caldelia caldelia;
    private final IsSocialLiteEnableCallback callback;

    public GetSocialLiteEnableTask(Caldelia caldelia, IsSocialLiteEnableCallback callback) {
        this.caldelia = caldelia;
        this.callback = callback;
        client = new OkHttpClient();
        // Handler() with no arguments binds to the Looper of the constructing thread, so the task
        // must be created on a thread that has one, and callbacks then run there.
        mHandler = new Handler();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(Void... voids) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body becomes {"mobileToken": ..., "groupId": ...}, built from the values
            // Caldelia returns at the time the task runs.
            jsonObject.put("mobileToken", caldelia.getMobileToken());
            jsonObject.put("groupId", caldelia.getGroupId());

            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(caldelia.getIsSocialLiteEnableURL())
                    .post(body)
                    .build();
            // execute blocks until headers arrive; the body is left unread here and consumed later
            // on the worker thread started in onPostExecute.
            return client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException je) {
            je.printStackTrace();
        }
        // Null here means the request could not be built or sent; onPostExecute then throws on
        // response.isSuccessful() and the failure branch reports onFailure with code 0.
        return null;
    }

    @Override
    protected void onPostExecute(final Response response) {
        super.onPostExecute(response);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {

                    // A non-2xx status is turned into an exception carrying the status message, so
                    // it shares the failure path with parse errors; a null response throws
                    // NullPointerException here and lands there too.
                    if (!response.isSuccessful())
                        throw new Exception(response.message());

                    // string() reads the whole body and closes it, so this path needs no explicit
                    // close.
                    final IsSocialLiteEnableResponse resObj = callback.parseJson(response.body().string());
                    // Cancellation is checked on the worker thread before posting; the posted
                    // runnable does not check it again.
                    if (!isCancelled()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(response.code(), resObj);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Releases the connection when the status check or parsing failed; response is
                    // null only when the request itself never completed.
                    if (response != null)
                        response.close();
                    if (!isCancelled()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With a null response no code exists to report, so 0 is passed.
                                if (callback != null)
                                    callback.onFailure(response != null ? response.code() : 0, e);
                            }
                        });
                    }
                }
            }
        };
        // Each call to onPostExecute starts its own plain thread rather than reusing an executor.
        new Thread(run).start();
    }
}
