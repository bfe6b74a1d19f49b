/*
 * Fetches announcements by POSTing the mobile token and language as JSON to the announcement URL
 * from Caldelia, then hands the parsed GetAnnouncementResponse to a GetAnnouncementCallback.
 * doInBackground runs the request synchronously on the AsyncTask worker and passes the Response to
 * onPostExecute, or null if building the JSON or sending fails. onPostExecute starts a plain
 * thread that reads and parses the body. That thread then posts onSuccess or onFailure through the
 * Handler made in the constructor, and skips the post if the task was cancelled.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetAnnouncementCallback;
import com.caldelia.wisenewsapp.async.response.GetAnnouncementResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAnnouncementAsyncTask extends AsyncTask<Void, Float, Response> {

	private final Caldelia caldelia;
	private final OkHttpClient client;
	private final GetAnnouncementCallback callback;
	private Handler mHandler;

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public GetAnnouncementAsyncTask(final Caldelia caldelia, final GetAnnouncementCallback callback) {
		this.caldelia = caldelia;
		this.callback = callback;
		this.client = new OkHttpClient();

		// The no-argument Handler binds to the Looper of the thread running this constructor. The
		// task must therefore be built on a thread that has a Looper, and every callback runs on
		// that thread.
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
			obj.put("language", caldelia.getLanguage());

			RequestBody body = RequestBody.create(JSON, obj.toString());

			Request request = new Request.Builder()
					.url(caldelia.getGetAnnouncementURL())
					.post(body)
					.build();

			// execute() blocks until the status and headers arrive. A transport failure throws
			// IOException, which falls through to return null.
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

						// string() reads the rest of the body from the network and closes it,
						// which is why this runs on its own thread rather than in onPostExecute on
						// the main thread.
						final GetAnnouncementResponse resObj = callback.parseJson(response.body().string());

						if (!isCancelled()) {
							mHandler.post(new Runnable() {
								public void run() {
									callback.onSuccess(response.code(), resObj);
								}
							});
						}

					} else {
						response.body().close();
						// Non-2xx statuses become an exception that carries the status message, so
						// they reach onFailure with the real code; for example, a 500 gives
						// onFailure(500, e).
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
