/*
 * Loads SNSLite chart data. It copies the campaign, time range, time sign, chart type and grouping
 * fields from a GetSNSLiteChartDataRequest into a JSON body alongside the mobile token and group
 * id, and POSTs that body to the chart data URL. The parsed GetSNSLiteChartDateResponse is
 * returned through a callback. The blocking call runs in doInBackground, which returns null on a
 * JSON or I/O error. onPostExecute hands body reading and parsing to a new thread, which posts
 * onSuccess or onFailure to the Handler created with the task unless the task has been cancelled.
 */
package com.caldelia.wisenewsapp.async.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLiteChartDataCallback;
import com.caldelia.wisenewsapp.async.request.GetSNSLiteChartDataRequest;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteChartDateResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSNSLiteChartDataTask extends AsyncTask<Void, Float, Response> {

	private final Caldelia caldelia;
	private final OkHttpClient client;
	/**
	 * Its getters are read only in doInBackground, so any values set on this object before the
	 * task runs are the ones sent.
	 */
	private final GetSNSLiteChartDataRequest request;
	private final GetSNSLiteChartDataCallback callback;
	private Handler mHandler;

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public GetSNSLiteChartDataTask(final Caldelia caldelia, final GetSNSLiteChartDataRequest request, final GetSNSLiteChartDataCallback callback) {
		this.caldelia = caldelia;
		this.request = request;
		this.callback = callback;
		this.client = new OkHttpClient();

		// Binds to the Looper of the constructing thread. Callbacks are delivered there, and a
		// thread without a Looper makes this throw.
		mHandler = new Handler();
	}

	@Override
	protected Response doInBackground(Void... params) {

		JSONObject obj = new JSONObject();
		try {
			obj.put("mobileToken", caldelia.getMobileToken());
			obj.put("groupId", caldelia.getGroupId());
			// Each getter is read once, on the background thread. Any getter that returns null
			// leaves its key out of the JSON object.
			obj.put("campaignId", request.getCampaignId());
			obj.put("startTime", request.getStartTime());
			obj.put("endTime", request.getEndTime());
			obj.put("timeSign", request.getTimeSign());
			obj.put("chartTypeId", request.getChartTypeId());
			obj.put("inNoOfType", request.getInNoOfType());
			obj.put("groupByType", request.getGroupByType());

			RequestBody body = RequestBody.create(JSON, obj.toString());

			// Named newRequest because the field request already holds the caller's parameters.
			Request newRequest = new Request.Builder()
					.url(caldelia.getGetSNSLiteChartDataURL())
					.post(body)
					.build();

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

					// A null response from doInBackground throws at this call and is handled by
					// the catch below.
					if (response.isSuccessful()) {

						final GetSNSLiteChartDateResponse resObj = callback.parseJson(response.body().string());

						if (!isCancelled()) {
							mHandler.post(new Runnable() {
								public void run() {
									callback.onSuccess(response.code(), resObj);
								}
							});
						}

					} else {
						// Non-success statuses become an exception carrying the status message;
						// for example, a 500 reaches onFailure(500, e).
						response.body().close();
						throw new Exception(response.message());
					}

				} catch (Exception e) {
					e.printStackTrace();

					if (!isCancelled()) {
						mHandler.post(new Runnable() {
							public void run() {
								// Without a response there is no status code, so 0 is reported.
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
