/*
 * Fetches one page of SNSLite posts. It POSTs the mobile token, the group id, and the media type,
 * campaign, time range, time sign and page number from a GetSNSLitePostListRequest as JSON to the
 * post listing URL. doInBackground runs the call synchronously and returns the Response, or null
 * if the JSON step or the network fails. onPostExecute starts a thread that reads and parses the
 * body and records whether the page came back empty in isLoadCompleted. That thread then posts
 * onSuccess or onFailure to the Handler from the constructor, unless the task was cancelled.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLitePostListCallback;
import com.caldelia.wisenewsapp.async.request.GetSNSLitePostListRequest;
import com.caldelia.wisenewsapp.async.response.GetSNSLitePostListResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSNSLitePostListTask extends AsyncTask<Void, Float, Response> {

    private final Caldelia caldelia;
    private final OkHttpClient client;
    private final GetSNSLitePostListRequest request;
    private final GetSNSLitePostListCallback callback;
    private Handler mHandler;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Becomes true once a successful page comes back with an empty post list. It stays false when
	 * the parsed response or its posts are null, or when the request fails.
	 */
	private boolean isLoadCompleted = false;

    public GetSNSLitePostListTask(final Caldelia caldelia, final GetSNSLitePostListRequest request, final GetSNSLitePostListCallback callback) {
        this.caldelia = caldelia;
        this.request = request;
        this.callback = callback;
        this.client = new OkHttpClient();

        // Binds to the Looper of the constructing thread, where callbacks run; construction throws
        // on a thread without a Looper.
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
            obj.put("mediaType", request.getMediaType());
            obj.put("campaignId", request.getCampaignId());
            obj.put("startTime", request.getStartTime());
            obj.put("endTime", request.getEndTime());
            obj.put("timeSign", request.getTimeSign());
            // pageNum picks the single page this task fetches. Each page needs a new task, because
            // an AsyncTask instance can be executed only once.
            obj.put("pageNum", request.getPageNum());

            RequestBody body = RequestBody.create(JSON, obj.toString());

            Request newRequest = new Request.Builder()
                    .url(caldelia.getGetSNSLitePostListingURL())
                    .post(body)
                    .build();

            // Blocks until the status and headers arrive. The body is read later, on the thread
            // started in onPostExecute.
            return client.newCall(newRequest).execute();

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

                        final GetSNSLitePostListResponse resObj = callback.parseJson(response.body().string());

						// These null checks guard only the flag; a null resObj is still passed to
						// onSuccess unchanged.
						if (resObj != null && resObj.getPosts() != null) {
							// Written on the worker thread before onSuccess is posted, so calling
							// isLoadCompleted() inside onSuccess reflects this page; for example,
							// an empty page 4 makes it true. It is set even if the task has been
							// cancelled.
							isLoadCompleted = resObj.getPosts().isEmpty();
						}

                        if (!isCancelled()) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    callback.onSuccess(response.code(), resObj);
                                }
                            });
                        }

                    } else {
                        // Closes the whole response before turning the status into an exception.
                        // The code stays readable, so a 500 becomes onFailure(500, e).
                        response.close();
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

	/**
	 * Returns false until a successful response with an empty post list has been parsed, so
	 * reading it before the callback fires gives false.
	 */
	public boolean isLoadCompleted() {
		return isLoadCompleted;
	}
}
