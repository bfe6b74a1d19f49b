/*
 * Requests the SNSLite campaign list for the current group by POSTing the mobile token and group
 * id from Caldelia as JSON, then reports the parsed GetSNSLiteCampaignListResponse to its
 * callback. The call is made synchronously in doInBackground, which yields null if the JSON step
 * or the call fails. onPostExecute hands the Response to a new thread that reads and parses the
 * body. That thread posts onSuccess or onFailure to the Handler captured in the constructor,
 * unless the task was cancelled.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLiteCampaignListCallback;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteCampaignListResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSNSLiteCampaignListTask extends AsyncTask<Void, Float, Response> {

	private final Caldelia caldelia;
	private final OkHttpClient client;
	private final GetSNSLiteCampaignListCallback callback;
	private Handler mHandler;

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public GetSNSLiteCampaignListTask(final Caldelia caldelia, final GetSNSLiteCampaignListCallback callback) {
		this.caldelia = caldelia;
		this.callback = callback;
		this.client = new OkHttpClient();

		// Captures the Looper of the constructing thread, so callbacks run on that thread;
		// construction throws on a thread that has no Looper.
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

			RequestBody body = RequestBody.create(JSON, obj.toString());

			Request request = new Request.Builder()
					.url(caldelia.getGetSNSLiteCampaignListURL())
					.post(body)
					.build();

			// Only the status and headers are received here. The body stays open for the thread
			// started in onPostExecute to read.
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

						final GetSNSLiteCampaignListResponse resObj = callback.parseJson(response.body().string());

						// Cancellation is checked only after parsing, so a task cancelled while
						// the body was being read still parses it but never calls onSuccess.
						if (!isCancelled()) {
							mHandler.post(new Runnable() {
								public void run() {
									callback.onSuccess(response.code(), resObj);
								}
							});
						}

					} else {
						// The status message becomes the exception text, and response.code() is
						// still readable in the catch; for example, a 401 gives onFailure(401, e).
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
}
