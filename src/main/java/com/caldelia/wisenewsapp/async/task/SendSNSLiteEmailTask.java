/*
 * Posts an empty JSON object to the send-email URL from Caldelia, with the mobile token passed in
 * the query string, and reports the parsed SendSNSLiteEmailResponse or the error through
 * SendSNSLiteEmailCallback. The blocking call runs in doInBackground. onPostExecute then starts a
 * new thread that checks the status and parses the body. Results are posted through mHandler to
 * the thread that built the task, and are skipped once the task is cancelled.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.SendSNSLiteEmailCallback;
import com.caldelia.wisenewsapp.async.response.SendSNSLiteEmailResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SendSNSLiteEmailTask extends AsyncTask<Void, Float, Response> {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;

    private Handler mHandler;
    private final Caldelia caldelia;
    private final SendSNSLiteEmailCallback callback;

    public SendSNSLiteEmailTask(Caldelia caldelia, SendSNSLiteEmailCallback callback) {
        this.caldelia = caldelia;
        this.callback = callback;
        client = new OkHttpClient();
        // Binds to the constructing thread's Looper, so the task must be created on a thread that
        // has one.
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
            // The body is always {}; the only input is the token, appended so that a base X and
            // token T give X/?mobileToken=T.
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(caldelia.getSendSNSLiteEmail() + "/?mobileToken=" + caldelia.getMobileToken())
                    .post(body)
                    .build();
            // Blocks until the response headers arrive; the body is read afterwards, in
            // onPostExecute's worker thread.
            return client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null result on IOException leads to a NullPointerException in onPostExecute, caught
        // there and reported to onFailure with code 0.
        return null;
    }

    @Override
    protected void onPostExecute(final Response response) {
        super.onPostExecute(response);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {

                    // On a non-2xx status the body is closed before throwing, because the catch
                    // branch below does not close the response.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new Exception(response.message());
                    }

                    // string() reads the full body and closes it, so the success path releases the
                    // connection without an explicit close.
                    final SendSNSLiteEmailResponse resObj = callback.parseJson(response.body().string());
                    // Checked before posting only; a cancel that happens after this check still
                    // lets onSuccess run.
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
                    // Parse errors, non-2xx statuses and a null response all reach this branch and
                    // are reported the same way.
                    if (!isCancelled()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null response, from a failed request, is reported with code 0.
                                if (callback != null)
                                    callback.onFailure(response != null ? response.code() : 0, e);
                            }
                        });
                    }
                }
            }
        };
        // A fresh thread per call keeps body reading and parsing off the thread that runs
        // onPostExecute.
        new Thread(run).start();
    }
}
