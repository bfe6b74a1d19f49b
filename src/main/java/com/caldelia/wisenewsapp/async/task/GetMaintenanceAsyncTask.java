/*
 * Checks the maintenance endpoint by POSTing only the mobile token as JSON, then delivers the
 * parsed GetMaintenanceResponse to a GetMaintenanceCallback. The request runs synchronously in
 * doInBackground, and its Response goes to onPostExecute, or null if building or sending failed.
 * There a new thread reads and parses the body, then posts onSuccess or onFailure to the Handler
 * created with the task, unless the task has been cancelled by then.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetMaintenanceCallback;
import com.caldelia.wisenewsapp.async.response.GetMaintenanceResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMaintenanceAsyncTask extends AsyncTask<Void, Float, Response> {

	private final Caldelia caldelia;
	private final OkHttpClient client;
	private final GetMaintenanceCallback callback;
	private Handler mHandler;

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public GetMaintenanceAsyncTask(final Caldelia caldelia, final GetMaintenanceCallback callback) {
		this.caldelia = caldelia;
		this.callback = callback;
		this.client = new OkHttpClient();

		// Bound to the Looper of the constructing thread. Building the task on a thread without
		// one throws, and every callback is delivered on that thread.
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

			RequestBody body = RequestBody.create(JSON, obj.toString());

			Request request = new Request.Builder()
					.url(caldelia.getGetMaintenanceURL())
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

					// If doInBackground returned null, this dereference throws and the catch
					// reports the failure with code 0.
					if (response.isSuccessful()) {

						final GetMaintenanceResponse resObj = callback.parseJson(response.body().string());

						if (!isCancelled()) {
							mHandler.post(new Runnable() {
								public void run() {
									callback.onSuccess(response.code(), resObj);
								}
							});
						}

					} else {
						// Closing the whole response releases it before the status becomes an
						// exception. response.code() stays readable, so a 503 is reported as
						// onFailure(503, e).
						response.close();
						throw new Exception(response.message());
					}

				} catch (Exception e) {
					e.printStackTrace();

					if (!isCancelled()) {
						mHandler.post(new Runnable() {
							public void run() {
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
