/*
 * Runs a subscription prompt in two steps. showSubscribeAlert asks the user, and on yes starts a
 * SendSNSLiteEmailTask and shows a confirmation dialog at once, without waiting for the result.
 * The task's callbacks record the outcome under one boolean key in the app's SharedPreferences
 * file: it is set on a successful response and removed on a failed response or an error. Failed
 * return codes are passed to Utilities.handleReturnCode.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.SendSNSLiteEmailCallback;
import com.caldelia.wisenewsapp.async.response.SendSNSLiteEmailResponse;
import com.caldelia.wisenewsapp.async.task.SendSNSLiteEmailTask;

public class SNSAdvancedHelper {

	private Activity activity;
	private SharedPreferences settings;
	private final Utilities utilities;
	
	// for subscribe
	private SendSNSLiteEmailTask mSendSNSLiteEmailTask;
	/**
	 * A true value means the last request succeeded; the key is absent after a failure or if no
	 * request has been sent.
	 */
	private final String SP_subscribeMail = "SNSAdvancedHelper.subscribe.sent";
	
	
	public SNSAdvancedHelper(Activity activity){
		this.activity = activity;
		utilities = new Utilities(activity);
		// The preferences file name comes from Caldelia.getXML, so this flag shares the
		// application's settings file.
		settings = activity.getSharedPreferences(((Caldelia)activity.getApplication()).getXML(), Context.MODE_PRIVATE);
	}
	
	public void showSubscribeAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.sns_lite_subscribe_message));

		builder.setPositiveButton(activity.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Send request
				sendRequest();

				dialog.dismiss();
				// The confirmation appears right away, before the task reports success or failure.
				showConfirmedAlert();
			}
		});
		builder.setNegativeButton(activity.getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog esnsAlert = builder.show();

		// The message view is looked up only after builder.show(), then centred with 1.3× line
		// spacing.
		TextView textView = (TextView) esnsAlert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
		textView.setLineSpacing(0, 1.3f);

		esnsAlert.show();

	}

	//Send request
	private void sendRequest() {
		
		// Cancel previous request.
		if (mSendSNSLiteEmailTask != null)
			mSendSNSLiteEmailTask.cancel(true);

		// Only the latest task is held in the field; any earlier one was cancelled just before
		// this.
		mSendSNSLiteEmailTask = new SendSNSLiteEmailTask(
				(Caldelia) activity.getApplication(), new SendSNSLiteEmailCallback() {

					@Override
					public void onSuccess(int requestId, SendSNSLiteEmailResponse response) {
						super.onSuccess(requestId, response);
						try {
							if (response.isSuccess()) {
								// commit writes synchronously, so the flag is stored before the
								// callback returns.
								settings.edit().putBoolean(SP_subscribeMail, true).commit();
							} else {
								System.out.println(response.getReturnCode());
								utilities.handleReturnCode(activity, response.getReturnCode());
								// Removing the key rather than writing false makes a failed
								// attempt look the same as never having subscribed.
								settings.edit().remove(SP_subscribeMail).commit();
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(int requestId, Exception exception) {
						super.onFailure(requestId, exception);
						try {
							// A transport failure clears the flag the same way a failed response
							// does.
							settings.edit().remove(SP_subscribeMail).commit();
						} catch (Exception e) {
						}
					}

				});

		mSendSNSLiteEmailTask.execute();		
	}
	
	//after sent request alert
	public void showConfirmedAlert() {

		// Any exception while building or showing this dialog is ignored and nothing is shown.
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.sns_lite_sent_mail_confirm_message));

			builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		
			AlertDialog alert = builder.show();

			TextView textView = (TextView) alert.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
			textView.setLineSpacing(0, 1.3f);

			alert.show();

		} catch (Exception e) {
		}
	}
}
