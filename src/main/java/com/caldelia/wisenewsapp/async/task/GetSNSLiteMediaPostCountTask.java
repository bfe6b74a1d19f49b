/*
 * Counts SNSLite media posts for a campaign over a time range. It POSTs the mobile token, the
 * group id, and the campaign, start time, end time and time sign taken from a
 * GetSNSLiteMediaPostCountRequest as JSON. doInBackground performs the call synchronously and
 * returns the Response, or null when the JSON step or the network fails. onPostExecute starts a
 * thread that reads the body and parses it through the callback. That thread posts onSuccess or
 * onFailure to the Handler bound at construction, unless the task has been cancelled.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLiteMediaPostCountCallback;
import com.caldelia.wisenewsapp.async.request.GetSNSLiteMediaPostCountRequest;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteMediaPostCountResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSNSLiteMediaPostCountTask extends AsyncTask<Void, Float, Response> {

	private final Caldelia caldelia;
	private final OkHttpClient client;
	/**
	 * Read only when doInBackground builds the JSON body.
	 */
	private final GetSNSLiteMediaPostCountRequest request;
	private final GetSNSLiteMediaPostCountCallback callback;
	private Handler mHandler;

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public GetSNSLiteMediaPostCountTask(final Caldelia caldelia, final GetSNSLiteMediaPostCountRequest request, final GetSNSLiteMediaPostCountCallback callback) {
		this.caldelia = caldelia;
		this.request = request;
		this.callback = callback;
		this.client = new OkHttpClient();

		// Uses the Looper of the constructing thread, so callbacks run there and construction
		// throws on a thread without one.
		mHandler = new Handler();
	}

	@Override
	protected Response doInBackground(Void... params) {

		JSONObject obj = new JSONObject();
		try {
			obj.put("mobileToken", caldelia.getMobileToken());
			obj.put("groupId", caldelia.getGroupId());
			obj.put("campaignId", request.getCampaignId());
			// startTime, endTime and timeSign are passed through exactly as the getters return
			// them; nothing here checks their order or format.
			obj.put("startTime", request.getStartTime());
			obj.put("endTime", request.getEndTime());
			obj.put("timeSign", request.getTimeSign());

			RequestBody body = RequestBody.create(JSON, obj.toString());

			Request newRequest = new Request.Builder()
					.url(caldelia.getGetSNSLiteMediaPostCountURL())
					.post(body)
					.build();

			// Blocks until the status and headers are in. The body is read later, on the thread
			// started by onPostExecute.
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

						// Parsing runs before the cancellation check. A parse exception is caught
						// below and reported with the success code, for example onFailure(200, e).
						final GetSNSLiteMediaPostCountResponse resObj = callback.parseJson(response.body().string());

						if (!isCancelled()) {
							mHandler.post(new Runnable() {
								public void run() {
									callback.onSuccess(response.code(), resObj);
								}
							});
						}

					} else {
						// Closes the whole response before throwing. response.code() is still
						// readable, so a 403 becomes onFailure(403, e).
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

		// A fresh thread is started for each response and is neither joined nor tracked.
		// Cancelling the task skips only the posted callback, not the read and parse.
		Thread thread = new Thread(runnable);
		thread.start();
		
	}
}
