/*
 * Shares one or more posts through a system chooser limited to selected apps. shareSNSLitePost
 * asks the package manager for activities that accept plain-text ACTION_SEND. It drops WhatsApp or
 * SMS entries when the settings disable them, and keeps only activities whose class name contains
 * one of the configured app strings. For each kept app it builds an intent whose body is HTML for
 * mail apps (getShareMailContent) or plain text otherwise (getOtherShareContent). Both body
 * builders share getFormattedDate. The first intent becomes the chooser target and the rest are
 * added as extra initial intents.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.Html;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.SNSLitePost;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SNSLiteShareHelper {
	private Activity activity;
	private Caldelia caldelia;
	
	public SNSLiteShareHelper(Activity activity, Caldelia caldelia) {
		this.activity = activity;
		this.caldelia = caldelia;
	}
	
	public void shareSNSLitePost(ArrayList<SNSLitePost> posts) {
		// share activity
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// get shareable applications
		List<ResolveInfo> shareActivityInfos = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
		// check whether shareable activities exists
		if (!shareActivityInfos.isEmpty()) {
			
			List<Intent> shareActivityIntents = new ArrayList<Intent>();
			for (ResolveInfo activityInfo : shareActivityInfos) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				ActivityInfo info = activityInfo.activityInfo;
				// skip apps whose sharing is disabled in the settings
				if ((info.name.contains("com.whatsapp") && caldelia.getSettingShareWhatsappDisable()) || (info.name.contains("mms") && caldelia.getSettingShareSMSDisable())) {
					continue;
				}
				String[] appAvailable = caldelia.getAppUri();
				// One post uses the general app list; zero or several posts use the email app list
				// instead.
				if (posts.size() != 1) {
					appAvailable = caldelia.getAppEmailUri();
				}
				for (String appString : appAvailable) {
					// The first app string that the class name contains wins, and the break at the
					// end makes sure each activity adds at most one intent.
					if (info.name.contains(appString)) {
						intent.setClassName(info.packageName, info.name);
						intent.setPackage(info.packageName);
						// Mail apps get an HTML body built from Html.fromHtml; every other matched
						// app gets plain text.
						if (info.name.contains("mail") || info.name.contains("com.google.android.gm")) {
							StringBuilder shareString = new StringBuilder();
							// With several posts the body opens with the total count, and each
							// post is prefixed by its 1-based number from indexOf, so a post equal
							// to an earlier one repeats that earlier number.
							if (posts.size() > 1) {
								shareString.append(activity.getString(R.string.total_number_of_document) + posts.size() + "<br><br>");
							}
							for (SNSLitePost post : posts) {
								if (posts.size() > 1) {
									shareString.append((posts.indexOf(post) + 1) + ". <br>");
								}
								shareString.append(getShareMailContent(post));
							}
							shareString.append("<br>" + activity.getString(R.string.disclaimer));
							
							intent.setType("text/html");
							intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareString.toString()));
							// A single titled post uses its title, with markup removed, as the
							// subject; any other case uses the generic share subject string.
							if (posts.size() == 1 && posts.get(0).getTitle() != null) {
								intent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(posts.get(0).getTitle()).toString());
							} else {
								intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject));
							}
						} else {
							StringBuilder shareString = new StringBuilder();
							for (SNSLitePost post : posts) {
								shareString.append(getOtherShareContent(post));
								// Every post, including the last, is followed by a blank line when
								// more than one post is shared.
								if (posts.size() > 1) {
									shareString.append("\n\n");
								}
							}
							intent.putExtra(Intent.EXTRA_TEXT, shareString.toString());
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						CharSequence contentTitle = activityInfo.loadLabel(activity.getPackageManager());
						// LabeledIntent carries the app's own label and icon, so the chooser shows
						// each entry under that app's name.
						shareActivityIntents.add(new LabeledIntent(intent, info.packageName, contentTitle, activityInfo.icon));
						break;
					}
				}
			}
			try {
				// start activity
				Intent chooser = Intent.createChooser(shareActivityIntents.remove(0), activity.getString(R.string.share_by));
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareActivityIntents.toArray(new Parcelable[]{}));
				activity.startActivity(chooser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds one post's HTML block: optional author line, date and source on one line, then
	 * optional headline, URL and trimmed content with bold tags removed.
	 */
	private String getShareMailContent(SNSLitePost sp) {
		StringBuilder shareString = new StringBuilder();
		if (sp.getAuthor() != null && !sp.getAuthor().isEmpty()) {
			shareString.append(activity.getString(R.string.author) + ": " + sp.getAuthor() + "<br>");
		}
		shareString.append(activity.getString(R.string.date) + ": " + getFormattedDate(sp.getPreciseTime()) + "   ");
		// Known media append a source label and line break; ALL appends only a break, and any
		// other value appends nothing, so the headline follows the date on the same line.
		switch (sp.getMedia()) {
		case WECHAT:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.wechat) + "<br>");
			break;
		case BLOG:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.blog) + "<br>");
			break;
		case FORUM:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.forum) + "<br>");
			break;
		case FACEBOOK:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.facebook) + "<br>");
			break;
		case SINA_WEIBO:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.weibo) + "<br>");
			break;
		case INSTAGRAM:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.instagram) + "<br>");
			break;
		case ALL:
			shareString.append("<br>");
			break;
		default:
			break;
		} 
		if (sp.getTitle() != null && !sp.getTitle().isEmpty()) {
			shareString.append(activity.getString(R.string.headline) + ": " + Html.fromHtml(sp.getTitle()).toString() + "<br>");
		}
		if (sp.getUrl() != null && !sp.getUrl().isEmpty()) {
			shareString.append(activity.getString(R.string.external_URL) + ": " + sp.getUrl() + "<br>");
		}
		if (sp.getContent() != null && !sp.getContent().isEmpty()) {
			shareString.append(sp.getContent().trim().replaceAll("<b>", "").replaceAll("</b>", "") + "<br><br>");
		}
		return shareString.toString();
	}
	
	/**
	 * Same layout as the mail version but with newline separators and no post content.
	 */
	private String getOtherShareContent(SNSLitePost sp) {
		StringBuilder shareString = new StringBuilder();
		if (sp.getAuthor() != null && !sp.getAuthor().isEmpty()) {
			shareString.append(activity.getString(R.string.author) + ": " + sp.getAuthor() + "\n");
		}
		shareString.append(activity.getString(R.string.date) + ": " + getFormattedDate(sp.getPreciseTime()) + "   ");
		switch (sp.getMedia()) {
		case WECHAT:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.wechat) + "\n");
			break;
		case BLOG:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.blog) + "\n");
			break;
		case FORUM:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.forum) + "\n");
			break;
		case FACEBOOK:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.facebook) + "\n");
			break;
		case SINA_WEIBO:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.weibo) + "\n");
			break;
		case INSTAGRAM:
			shareString.append(activity.getString(R.string.source) + ": " + activity.getString(R.string.instagram) + "\n");
			break;
		case ALL:
			shareString.append("\n");
			break;
		default:
			break;
		} 
		if (sp.getTitle() != null && !sp.getTitle().isEmpty()) {
			shareString.append(activity.getString(R.string.headline) + ": " + Html.fromHtml(sp.getTitle()).toString() + "\n");
		}
		if (sp.getUrl() != null && !sp.getUrl().isEmpty()) {
			shareString.append(activity.getString(R.string.external_URL) + ": " + sp.getUrl() + "\n");
		}
		return shareString.toString();
	}
	
	/**
	 * Keeps only the leading yyyy-MM-dd part of the time string, because parse ignores text after
	 * the date. An unparsable string is logged and yields an empty date.
	 */
	private String getFormattedDate(String preciseTime) {
		SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat toDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String toDate = "";
		try {
			toDate = toDateFormat.format(fromDateFormat.parse(preciseTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return toDate;
	}
}
