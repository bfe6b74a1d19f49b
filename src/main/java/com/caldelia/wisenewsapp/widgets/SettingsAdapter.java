/*
 * List adapter for settings screens, which draws every row in one of four layouts chosen by
 * SettingsLayout. The constructor used decides which arrays are filled, and getView reads the
 * arrays that the chosen layout needs. Switch rows get listeners that write the choice to the
 * app's SharedPreferences. On one-line switch rows the listener also mirrors the choice into
 * Caldelia. The two-line switch stores quiet mode and starts SetPushTokenTask, which posts the
 * device's push settings as JSON. A return code other than 50000 in the reply is handed to
 * Utilities.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Enum.SettingsLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Fixes which arrays must be set: TWOLINE needs leftSubscript, TWOLINE_SWITCH needs
	 * leftSubscript and rightSwitch, ONELINE needs rightText, ONELINE_SWITCH needs rightSwitch.
	 */
	private SettingsLayout layout;
	private String[] leftText;
	private String[] leftSubscript;
	private String[] rightText;
	/**
	 * Initial switch states by row; each element is unboxed by setChecked, so it must be non-null.
	 */
	private Boolean[] rightSwitch;
	private Boolean[] rightSwitchEnable;
	private Caldelia caldelia;
	private Utilities utilities;
	
	/**
	 * Each constructor assigns only the arrays it receives; the others stay null.
	 */
	public SettingsAdapter (Context context, SettingsLayout layout, String[] leftText, String[] rightText){
		caldelia = (Caldelia) context.getApplicationContext();
		utilities = new Utilities(context);
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;
		this.leftText = leftText;
		this.rightText = rightText;
	}
	
	public SettingsAdapter (Context context, SettingsLayout layout, String[] leftText, String[] leftSubscript, String[] rightText){
		caldelia = (Caldelia) context.getApplicationContext();
		utilities = new Utilities(context);
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;
		this.leftText = leftText;
		this.leftSubscript = leftSubscript;
		this.rightText = rightText;
	}
	
	public SettingsAdapter (Context context, SettingsLayout layout, String[] leftText, Boolean[] rightSwitch){
		caldelia = (Caldelia) context.getApplicationContext();
		utilities = new Utilities(context);
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;
		this.leftText = leftText;
		this.rightSwitch = rightSwitch;
	}
	
	public SettingsAdapter (Context context, SettingsLayout layout, String[] leftText, String[] leftSubscript, Boolean[] rightSwitch){
		caldelia = (Caldelia) context.getApplicationContext();
		utilities = new Utilities(context);
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;
		this.leftText = leftText;
		this.leftSubscript = leftSubscript;
		this.rightSwitch = rightSwitch;
	}
	
	@Override
	public int getCount() {
		// leftText sets the row count, so every other array the layout reads must be at least as
		// long.
		return leftText.length;
	}

	@Override
	public Object getItem(int position) {
		return rightText[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new holder is made on every call and stored only as the tag; views are looked up again
		// each time rather than read back from the tag.
		ViewHolderLeftTwoLineRightText viewHolderLeftTwoLineRightText = null;
		ViewHolderLeftTwoLineRightSwitch viewHolderLeftTwoLineRightSwitch = null;
		ViewHolderOneLineRightText viewHolderOneLineRightText = null;
		ViewHolderOneLineRightSwitch viewHolderOneLineRightSwitch = null;
		switch (layout) {
		case TWOLINE:
			viewHolderLeftTwoLineRightText = new ViewHolderLeftTwoLineRightText();
			// An adapter uses one layout for all rows, so a recycled view always has the structure
			// this case expects.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.left_two_line_right_title_list_item, parent, false);
			}
			viewHolderLeftTwoLineRightText.leftText = (TextView) convertView.findViewById(R.id.left_text);
			viewHolderLeftTwoLineRightText.leftSubscript = (TextView) convertView.findViewById(R.id.left_subscript);
			viewHolderLeftTwoLineRightText.rightText = (TextView) convertView.findViewById(R.id.right_text);
			viewHolderLeftTwoLineRightText.leftText.setText(leftText[position]);
			viewHolderLeftTwoLineRightText.leftSubscript.setText(leftSubscript[position]);
			// The right-hand text of two-line text rows is always cleared, whatever rightText
			// holds.
			viewHolderLeftTwoLineRightText.rightText.setText("");
			convertView.setTag(viewHolderLeftTwoLineRightText);
			break;
		case TWOLINE_SWITCH:
			viewHolderLeftTwoLineRightSwitch = new ViewHolderLeftTwoLineRightSwitch();
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.left_two_line_right_switch_list_item, parent, false);
			}
			viewHolderLeftTwoLineRightSwitch.leftText = (TextView) convertView.findViewById(R.id.left_text);
			viewHolderLeftTwoLineRightSwitch.leftSubscript = (TextView) convertView.findViewById(R.id.left_subscript);
			viewHolderLeftTwoLineRightSwitch.rightSwitch = (Switch) convertView.findViewById(R.id.right_switch);
			viewHolderLeftTwoLineRightSwitch.leftText.setText(leftText[position]);
			viewHolderLeftTwoLineRightSwitch.leftSubscript.setText(leftSubscript[position]);
			// Clearing the listener first keeps setChecked on a recycled view from firing the
			// previous row's listener, which would store a setting and send a request.
			viewHolderLeftTwoLineRightSwitch.rightSwitch.setOnCheckedChangeListener(null);
			viewHolderLeftTwoLineRightSwitch.rightSwitch.setChecked(rightSwitch[position]);
			viewHolderLeftTwoLineRightSwitch.rightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Commits quiet mode synchronously, then reads the saved push identifiers; any
					// missing key is sent as an empty string.
					SharedPreferences sharedPref = context.getSharedPreferences(caldelia.getXML(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("quiet_mode", isChecked);
					editor.commit();
					final String mobileToken = sharedPref.getString("mobileToken", "");
					// Argument order must match the indices read in doInBackground: URL, language,
					// group, user, device id, device type, client id, notify flag always "1",
					// quiet mode as "1" or "0", and mobile token.
					new SetPushTokenTask().execute(caldelia.getSetPushTokenURL(), sharedPref.getString("language", ""),
							sharedPref.getString("groupId", ""), sharedPref.getString("userId", ""),
							sharedPref.getString("device_id", ""), "getui",
							sharedPref.getString("client_id", ""), "1", (isChecked ? "1" : "0"), mobileToken);
				}
			});
			convertView.setTag(viewHolderLeftTwoLineRightSwitch);
			break;
		case ONELINE:
			viewHolderOneLineRightText = new ViewHolderOneLineRightText();
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.left_one_line_right_title_list_item, parent, false);
			}
			viewHolderOneLineRightText.leftText = (TextView) convertView.findViewById(R.id.left_text);
			viewHolderOneLineRightText.rightText = (TextView) convertView.findViewById(R.id.right_text);
			viewHolderOneLineRightText.leftText.setText(leftText[position]);
			viewHolderOneLineRightText.rightText.setText(rightText[position]);
			convertView.setTag(viewHolderOneLineRightText);
			break;
		case ONELINE_SWITCH:
			viewHolderOneLineRightSwitch = new ViewHolderOneLineRightSwitch();
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.left_one_line_right_swtich_list_item, parent, false);
			}
			viewHolderOneLineRightSwitch.leftText = (TextView) convertView.findViewById(R.id.left_text);
			viewHolderOneLineRightSwitch.rightSwitch = (Switch) convertView.findViewById(R.id.right_switch);
			viewHolderOneLineRightSwitch.leftText.setText(leftText[position]);
			// setChecked runs after the previous listener of a recycled view is cleared and before
			// the new listener is attached.
			viewHolderOneLineRightSwitch.rightSwitch.setOnCheckedChangeListener(null);
			viewHolderOneLineRightSwitch.rightSwitch.setChecked(rightSwitch[position]);
			viewHolderOneLineRightSwitch.rightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences sharedPref = context.getSharedPreferences(caldelia.getXML(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					// index: 0  show images
					// index: 1  show excerpt
					// index: 2  highlight keywords
					// index: 3  group similar articles
					switch(position) {
					case 0:
						editor.putBoolean("show_images", isChecked);
						// Each case updates both the stored preference and the in-memory Caldelia
						// setting, so the two stay in step.
						caldelia.setShowImages(isChecked);
						break;
					case 1:
						editor.putBoolean("show_excerpts", isChecked);
						caldelia.setShowExcerpt(isChecked);
						break;
					case 2:
						editor.putBoolean("highlight_keywords", isChecked);
						caldelia.setHighlightKeywords(isChecked);
						break;
					case 3:
						editor.putBoolean("group_articles", isChecked);
						caldelia.setGroupArticles(isChecked);
						break;
					default:
						break;
					}
					editor.commit();
				}
			});
			convertView.setTag(viewHolderOneLineRightSwitch);
			break;
		}
		return convertView;
	}	
	
	private class ViewHolderLeftTwoLineRightText {
		private TextView leftText;
		private TextView leftSubscript;
		private TextView rightText;
	}
	
	private class ViewHolderLeftTwoLineRightSwitch {
		private TextView leftText;
		private TextView leftSubscript;
		private Switch rightSwitch;
	}
	
	private class ViewHolderOneLineRightText {
		private TextView leftText;
		private TextView rightText;
	}
	
	private class ViewHolderOneLineRightSwitch {
		private TextView leftText;
		private Switch rightSwitch;
	}
	
	/**
	 * Runs the push-settings request off the main thread and handles the JSON reply on it.
	 */
	class SetPushTokenTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Exactly ten parameters are expected, in the order passed from the quiet-mode
			// listener.
			String setPushTokenUrl = params[0];
			String language = params[1];
			String groupId = params[2];
			String userId = params[3];
			String deviceId = params[4];
			String deviceType = params[5];
			String pushToken = params[6];
			String notifyEnable = params[7];
			String quietModeEnable = params[8];
			String mobileToken = params[9];
			
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("language", language);
				jsonObject.put("groupId", groupId);
				jsonObject.put("userId", userId);
				jsonObject.put("deviceId", deviceId);
				jsonObject.put("deviceType", deviceType);
				jsonObject.put("pushToken", pushToken);
				jsonObject.put("notifyEnable", notifyEnable);
				jsonObject.put("quietModeEnable", quietModeEnable);
				jsonObject.put("mobileToken", mobileToken);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			StringBuilder builder = new StringBuilder();
			HttpClient client = null;
			try {
				HttpPost setPushTokenPost = new HttpPost(setPushTokenUrl);
				setPushTokenPost.setHeader("Content-type", "application/json");
				setPushTokenPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
				client = new DefaultHttpClient();
				HttpResponse response = client.execute(setPushTokenPost);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only a 200 response has its body read; any other status or any exception leaves
				// the result empty.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							entity.getContent()));
					try {
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
					} finally {
						reader.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (client != null) {
					// Shutting down the connection manager releases the client's connections on
					// success and on failure alike.
					client.getConnectionManager().shutdown();
				}
			}
			return builder.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// An empty result or a reply without returnCode throws JSONException, which is
				// only logged.
				JSONObject jsonObject = new JSONObject(result);
				String returnCode = jsonObject.getString("returnCode");
				// Any code other than 50000 is printed and passed to handleReturnCode. The cast
				// means the adapter's context must be an Activity.
				if (!returnCode.equals("50000")) {
					System.out.println(returnCode);
					utilities.handleReturnCode((Activity)context, returnCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
