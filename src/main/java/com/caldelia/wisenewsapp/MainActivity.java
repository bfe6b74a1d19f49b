/*
 * Runs the app's main screen. It restores or resets the shared Caldelia application state, and it
 * routes the launch intent and later intents to the folders fragment, a push-message dialog or an
 * offline dialog. It also starts three background requests that fill caldelia with folder feature
 * lists and filter options. Back presses walk the fragment back stack, closing open pop-ups in the
 * folder or front page fragments first and asking for a second press before exit. Results from a
 * photo picker and from EditCloudImageActivity go to the detail page found through
 * FolderDetailFragment.instance, and setMyFavourites needs onResume to have loaded settings.
 */
package com.caldelia.wisenewsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.igexin.sdk.PushManager;
import com.caldelia.wisenewsapp.classes.CustomImage;
import com.caldelia.wisenewsapp.classes.DateRangPeriod;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.Media;
import com.caldelia.wisenewsapp.classes.PubType;
import com.caldelia.wisenewsapp.classes.Region;
import com.caldelia.wisenewsapp.fragments.AllFoldersFragment;
import com.caldelia.wisenewsapp.fragments.DocumentDetailFragment;
import com.caldelia.wisenewsapp.fragments.FolderDetailFragment;
import com.caldelia.wisenewsapp.fragments.FolderFragment;
import com.caldelia.wisenewsapp.fragments.FrontPageFragment;
import com.caldelia.wisenewsapp.fragments.MyFavouritesFragment;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the fragment stack and loads the per-user filter and folder feature data into the shared
 * Caldelia application object at startup.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 makes
	 * the first press always warn, since the current time is far more than 2000 ms past it.
	 */
	private long exitTime = 0;

	/**
	 * Shared application object that every task and handler here reads from and writes into.
	 */
	private Caldelia caldelia;

	private Utilities utilities;

	/**
	 * Assigned only in onResume, so it stays null until the first resume, and setMyFavourites
	 * depends on it being set.
	 */
	private SharedPreferences settings; // for my favourites

	/**
	 * Argument array for the background tasks: url, folder type and mobile token. A new array is
	 * built before each execute because the task keeps the array it was given, and refilling one
	 * shared array could change the arguments of a task that has not yet run.
	 */
	private String[] params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		caldelia = (Caldelia) getApplication();
		utilities = new Utilities(this);

		// When a saved state exists, the copy serialized in onSaveInstanceState is loaded back
		// into the application object. Otherwise every filter list and flag is reset to empty
		// defaults, so the tasks and fragments never start from null lists.
		if (savedInstanceState != null) {
			caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
		} else {
			caldelia.setIsSetLanguage(false);
			caldelia.setIsLandingPage(true);
			caldelia.setIsEdit(false);
			caldelia.setDateRangePeriods(new ArrayList<DateRangPeriod>());
			caldelia.setPubTypes(new ArrayList<PubType>());
			caldelia.setRegions(new Region());
			caldelia.setMediaTypes(new ArrayList<Media>());
			caldelia.setSortOrders(new ArrayList<Map<String, String>>());
			caldelia.setSelectOptions(new ArrayList<Map<String, String>>());
			caldelia.setCatPath("");
		}

		// Routes the launch intent through the same code as later intents, so push and offline
		// extras are handled whether the app was started fresh or brought forward.
		onNewIntent(getIntent());

		// The folder id given here is the folderType that GetFeaturesTask sends, and its
		// onPostExecute matches the same text to choose which list receives the features.
		caldelia.setFavouriteDocumentList(new DocumentList("myfavourite-folder"));
		params = new String[3];
		params[0] = caldelia.getGetFeaturesURL();
		params[1] = caldelia.getFavouriteDocumentList().getFolderId();
		params[2] = caldelia.getMobileToken();
		// Three requests run in parallel. Their results can land in any order, and each writes
		// only its own part of caldelia.
		new GetFeaturesTask().execute(params);

		caldelia.setDeletedArticlesDocumentList(new DocumentList("deletedarticles-folder"));
		params = new String[3];
		params[0] = caldelia.getGetFeaturesURL();
		params[1] = caldelia.getDeletedArticlesDocumentList().getFolderId();
		params[2] = caldelia.getMobileToken();
		new GetFeaturesTask().execute(params);

		// Filters are not tied to a folder, so an empty folder type is sent.
		params = new String[3];
		params[0] = caldelia.getGetAllFiltersURL();
		params[1] = "";
		params[2] = caldelia.getMobileToken();
		new GetAllFiltersTask().execute(params);

		// 初始化个推
		PushManager.getInstance().initialize(this.getApplicationContext());
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// Extras choose one of three routes: a push payload under "data", a connectivity flag
		// under "is_connected", or neither, which is a plain launch.
		Bundle data = intent.getExtras();
		// Declared final so the dialog's click listener can capture the push extras.
		final Bundle bundle;

		if (data != null && data.containsKey("data")) { // 从推送启动app显示
			// With "uri" true the folders fragment opens at once with the push extras as its
			// arguments; otherwise a dialog asks the user first.
			if (data.getBoolean("uri")) { // 拉起至指定页面
				// A re-created activity hands its launch intent in again, and the folders fragment
				// that intent added has been restored with the others.
				if (intent != getIntent() || getSupportFragmentManager().findFragmentByTag("all_folders") == null) {
					AllFoldersFragment allFoldersFragment = new AllFoldersFragment();
					allFoldersFragment.setArguments(data);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(R.id.fragment_container, allFoldersFragment, "all_folders");
					transaction.commit();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				bundle = data;
				builder.setTitle(data.getString("title"));
				builder.setMessage(data.getString("msg"));
				// View adds a folders fragment carrying the push extras, whether or not one is
				// already attached.
				builder.setPositiveButton(getString(R.string.view), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AllFoldersFragment allFoldersFragment = new AllFoldersFragment();
						allFoldersFragment.setArguments(bundle);
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.add(R.id.fragment_container, allFoldersFragment, "all_folders");
						transaction.commit();
					}
				});
				// Dismiss only makes sure a folders fragment exists, and that fragment gets no
				// push extras.
				builder.setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Fragment allFoldersFragment = getSupportFragmentManager().findFragmentByTag("all_folders");
						if (allFoldersFragment == null || !allFoldersFragment.isAdded()) {
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.add(R.id.fragment_container, new AllFoldersFragment(), "all_folders");
							transaction.commit();
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		} else if (data != null && data.containsKey("is_connected")) {
			// Only the offline case shows anything; an is_connected value of true passes through
			// with no action.
			if (!data.getBoolean("is_connected")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.off_line));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Switches to favourites only when the folders fragment exists and
						// favourites is not already visible, so repeated offline notices do not
						// stack copies of it.
						if (getSupportFragmentManager().findFragmentByTag("all_folders") != null
								&& (getSupportFragmentManager().findFragmentByTag("my_favourites") == null || !getSupportFragmentManager().findFragmentByTag("my_favourites").isVisible())) {
							// Each popBackStack call queues the removal of one entry, so popping
							// as many times as there are entries clears the whole stack before
							// favourites is pushed.
							int size = getSupportFragmentManager().getBackStackEntryCount();
							while (size > 0) {
								getSupportFragmentManager().popBackStack();
								size--;
							}
							// Favourites are rebuilt from stored preferences because no network is
							// available. The settings field must already have been set by
							// onResume.
							caldelia.setCatPath("my_favourites");
							setMyFavourites();
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
							// The folders fragment is hidden rather than removed, and the
							// transaction is on the back stack, so back shows it again.
							transaction.hide(getSupportFragmentManager().findFragmentByTag("all_folders"));
							transaction.add(R.id.fragment_container, new MyFavouritesFragment(caldelia.getFavouriteDocumentList()), "my_favourites");
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		} else {
			// Ordinary launch or re-launch. The folders fragment is added only when it is not
			// already attached, so repeated intents do not duplicate it, nor a re-created activity.
			Fragment allFoldersFragment = getSupportFragmentManager().findFragmentByTag("all_folders");
			// && binds tighter than ||, so this adds the fragment when none exists, or when a new
			// intent arrives and the existing one is detached. Example: a re-created activity
			// passes getIntent() again with the fragment restored, so neither part holds and
			// nothing is added.
			if (allFoldersFragment == null || intent != getIntent() && !allFoldersFragment.isAdded()) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.fragment_container, new AllFoldersFragment(), "all_folders");
				transaction.commit();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The whole application object is serialized so onCreate can restore filters, flags and
		// lists after the activity is re-created.
		outState.putSerializable("caldelia", caldelia);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Points the field at the application object again; onCreate has already copied the saved
		// state into it.
		caldelia = (Caldelia) getApplication();

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Display options are reloaded on every resume, so changes saved elsewhere apply when the
		// user returns. Each key has a default that is used when it was never saved.
		settings = getSharedPreferences(caldelia.getXML(), MODE_PRIVATE);
		caldelia.setQuietMode(settings.getBoolean("quiet_mode", false));
		caldelia.setShowImages(settings.getBoolean("show_images", true));
		caldelia.setShowExcerpt(settings.getBoolean("show_excerpts", true));
		caldelia.setHighlightKeywords(settings.getBoolean("highlight_keywords", true));
		caldelia.setGroupArticles(settings.getBoolean("group_articles", true));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled, and only while a folder detail page exists;
		// cancelled results are dropped.
		if (resultCode == Activity.RESULT_OK && FolderDetailFragment.instance != null) {
			// This reads the detail page that is currently on screen from the static
			// FolderDetailFragment.instance. It runs only when that instance exists.
			DocumentDetailFragment documentDetailFragment = (DocumentDetailFragment) FolderDetailFragment.instance.getFragmentPagerAdapter().getmFragments()
					.get(FolderDetailFragment.instance.getViewPager().getCurrentItem());
			// Request code 2 is the one this method uses when it starts EditCloudImageActivity, so
			// this branch takes that screen's returned image list. Any other code that comes with
			// data is treated as a photo-picker result.
			if (requestCode == 2) { // 返回云编辑页
				documentDetailFragment.updateCloudImages(data.getParcelableArrayListExtra("customImages"));
			} else if (data != null && FolderDetailFragment.instance != null) { // 选择图片返回
				ArrayList<String> selectPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
				// customImages starts as a copy of the document's existing images and gets the new
				// picks appended, while waitingUploadImages holds only the new picks. Example: 2
				// existing images and 3 selected photos give lists of 5 and 3.
				List<CustomImage> customImages = new ArrayList<CustomImage>();
				customImages.addAll(documentDetailFragment.getDocument().getCustomImages());
				List<CustomImage> waitingUploadImages = new ArrayList<CustomImage>();
				if (selectPhotos != null) {
					for (int i = 0; i < selectPhotos.size(); i++) {
						// Each pick is wrapped with its selected path as the first argument and
						// the remaining fields empty or false.
						CustomImage customImage = new CustomImage(selectPhotos.get(i), "", "", false);
						customImages.add(customImage);
						waitingUploadImages.add(customImage);
					}
				}
				Intent intent = new Intent(this, EditCloudImageActivity.class);
				intent.putExtra("docId", documentDetailFragment.getDocument().getDocId());
				// The casts hold because both lists were created as ArrayList above.
				intent.putParcelableArrayListExtra("customImages", (ArrayList<CustomImage>) customImages);
				intent.putParcelableArrayListExtra("waitingUpload", (ArrayList<CustomImage>) waitingUploadImages);
				// Started with request code 2, so its result comes back to the first branch above,
				// and the edit screen can be reopened in a loop.
				startActivityForResult(intent, 2);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The delete key is consumed and does nothing in this activity.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("wiser", "back clicked");
			// An empty back stack means the root screen. A first press shows the exit toast, and a
			// second press within 2000 ms finishes the activity. Example: presses at 10,000 and
			// 11,500 ms differ by 1,500, so the second one exits, while a second press at 12,500
			// ms would only show the toast again.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) { // 如果回退栈里面已经没有fragment了
				Log.i("wiser", "1");
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					utilities.creatToast(this, getString(R.string.exit), Toast.LENGTH_SHORT);
					exitTime = System.currentTimeMillis();
				} else {
					finish();
				}
				return true;
			} else if (getSupportFragmentManager().findFragmentByTag("folder_reorder") != null) { // 我的文件夹正在排序
				Log.i("wiser", "2");
				return true; // 屏蔽按键
			} else {
				// An open title or filter pop-up in the folder fragment is closed first; only when
				// neither is open does back pop the stack.
				if (FolderFragment.instance != null) { // 如果退回栈里面还有fragment
					Log.i("wiser", "3");
					if (FolderFragment.instance.getIsTitleDown()) {
						FolderFragment.instance.updatePopTitle();
					} else if (FolderFragment.instance.getIsFilterDown()) {
						FolderFragment.instance.updatePopFilter();
					} else {
						getSupportFragmentManager().popBackStack();
					}
				} else if (FrontPageFragment.instance != null) {
					Log.i("wiser", "4");
					if (FrontPageFragment.instance.getIsTitleDown()) {
						FrontPageFragment.instance.updatePopTitle();
					} else {
						Log.i("wiser", "popBackStack");
						getSupportFragmentManager().popBackStack();
					}
				} else {
					Log.i("wiser", "5");
					getSupportFragmentManager().popBackStack();
				}
			}
			// Every back path returns true, so the default activity handling never runs for the
			// back key.
			return true;
		}
		// Keys other than back and delete get the default activity handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the region tree depth-first. Each JSON object becomes a Region whose information map
	 * holds every key, with parentRegion as its parent, and it is appended to the region list. A
	 * non-empty childParameterObject array then recurses with that new Region's own child list.
	 */
	private void updateRegion(Region parentRegion, List<Region> region, JSONArray childParameterArray) {

		for (int j = 0; j < childParameterArray.length(); j++) {
			Region childRegion = new Region();
			try {
				JSONObject childParameter = childParameterArray.getJSONObject(j);
				Iterator<String> iterator = childParameter.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// getString returns any non-null value as text, so numbers and nested values
					// are stored in their text form.
					String value = childParameter.getString(key);
					childRegion.getInformation().put(key, value);
				}

				childRegion.setParentRegion(parentRegion);
				region.add(childRegion);

				// getJSONArray throws when childParameterObject is missing. The catch then skips
				// that entry's children, but the region, already added, stays in the list.
				JSONArray childParameterArray2 = childParameter.getJSONArray("childParameterObject");
				if (childParameterArray2.length() > 0) {
					// When the list started empty, region.get(j) is the Region just added, so the
					// recursion attaches the next level under it.
					updateRegion(region.get(j), region.get(j).getChildRegion(), childParameterArray2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void setMyFavourites() { // 获取已经加入我的收藏的文章

		// Both lists are cleared first, so calling this again rebuilds favourites instead of
		// appending duplicates.
		caldelia.getFavouriteDocumentList().getDocuments().clear();
		caldelia.getFavouriteDocumentList().getDocIds().clear();

		// Each stored favourite is one JSON string in the set; an absent key gives an empty set
		// and no documents.
		Set<String> documents = settings.getStringSet("my_favourites", new TreeSet<String>());
		Iterator<String> iterator = documents.iterator();
		while (iterator.hasNext()) {
			Document document = new Document();
			String json = iterator.next();
			try {
				JSONObject favouriteJsonObject = new JSONObject(json);

				// Empty defaults let the keyword loop and the multi-language lookups below run
				// unchanged when a key is absent.
				JSONArray matchedKeywordsArray = new JSONArray();

				JSONObject headlineJsonObject = new JSONObject();
				JSONObject sectionJsonObject = new JSONObject();
				JSONObject authorJsonObject = new JSONObject();
				JSONObject sourceJsonObject = new JSONObject();
				JSONObject excerptJsonObject = new JSONObject();
				JSONObject contentJsonObject = new JSONObject();
				JSONObject columnNameJsonObject = new JSONObject();

				// isNull is true for missing keys and for JSON null, so only present values are
				// copied into the document.
				if (!favouriteJsonObject.isNull("headline")) {
					document.setHeadline(favouriteJsonObject.getString("headline"));
				}
				if (!favouriteJsonObject.isNull("source")) {
					document.setSource(favouriteJsonObject.getString("source"));
				}
				if (!favouriteJsonObject.isNull("author")) {
					document.setAuthor(favouriteJsonObject.getString("author"));
				}
				if (!favouriteJsonObject.isNull("excerpt")) {
					document.setExcerpt(favouriteJsonObject.getString("excerpt"));
				}
				if (!favouriteJsonObject.isNull("category")) {
					document.setCategory(favouriteJsonObject.getString("category"));
				}
				if (!favouriteJsonObject.isNull("typeId")) {
					document.setTypeId(favouriteJsonObject.getString("typeId"));
				}
				if (!favouriteJsonObject.isNull("docId")) {
					document.setDocId(favouriteJsonObject.getString("docId"));
				}
				if (!favouriteJsonObject.isNull("intDocId")) {
					document.setIntDocId(favouriteJsonObject.getString("intDocId"));
				}
				if (!favouriteJsonObject.isNull("tone")) {
					document.setTone(favouriteJsonObject.getString("tone"));
				}
				if (!favouriteJsonObject.isNull("mustRead")) {
					document.setMustRead(favouriteJsonObject.getString("mustRead"));
				}
				if (!favouriteJsonObject.isNull("section")) {
					document.setSection(favouriteJsonObject.getString("section"));
				}
				if (!favouriteJsonObject.isNull("trackingDate")) {
					document.setTrackingDate(favouriteJsonObject.getString("trackingDate"));
				}
				if (!favouriteJsonObject.isNull("similarCount")) {
					document.setSimilarCount(favouriteJsonObject.getInt("similarCount"));
				}
				if (!favouriteJsonObject.isNull("scope")) {
					document.setScope(favouriteJsonObject.getString("scope"));
				}
				if (!favouriteJsonObject.isNull("imageCount")) {
					document.setImageCount(favouriteJsonObject.getInt("imageCount"));
				}
				if (!favouriteJsonObject.isNull("metaData")) {
					document.setMetaData(favouriteJsonObject.getString("metaData"));
				}
				if (!favouriteJsonObject.isNull("columnName")) {
					document.setColumnName(favouriteJsonObject.getString("columnName"));
				}
				if (!favouriteJsonObject.isNull("translatedHeadline")) {
					document.setTranslatedHeadline(favouriteJsonObject.getString("translatedHeadline"));
				}
				if (!favouriteJsonObject.isNull("translatedContent")) {
					document.setTranslatedContent(favouriteJsonObject.getString("translatedContent"));
				}
				if (!favouriteJsonObject.isNull("remarks")) {
					document.setRemarks(favouriteJsonObject.getString("remarks"));
				}
				if (!favouriteJsonObject.isNull("insertDateTime")) {
					document.setInsertDateTime(favouriteJsonObject.getString("insertDateTime"));
				}
				if (!favouriteJsonObject.isNull("circulation")) {
					document.setCirculation(favouriteJsonObject.getInt("circulation"));
				}
				if (!favouriteJsonObject.isNull("adValue")) {
					document.setAdValue(favouriteJsonObject.getString("adValue"));
				}
				if (!favouriteJsonObject.isNull("imageSize")) {
					document.setImageSize(favouriteJsonObject.getString("imageSize"));
				}
				if (!favouriteJsonObject.isNull("pageNo")) {
					document.setPageNo(favouriteJsonObject.getString("pageNo"));
				}
				if (!favouriteJsonObject.isNull("isWebDisplay")) {
					document.setIsWebDisplay(favouriteJsonObject.getInt("isWebDisplay"));
				}
				if (!favouriteJsonObject.isNull("shareContent")) {
					document.setShareContent(favouriteJsonObject.getString("shareContent"));
				}
				if (!favouriteJsonObject.isNull("markAsRead")) {
					document.setMarkAsRead(favouriteJsonObject.getInt("markAsRead"));
				}
				if (!favouriteJsonObject.isNull("allowImageDownload")) {
					document.setAllowImageDownload((favouriteJsonObject.getInt("allowImageDownload")));
				}
				if (!favouriteJsonObject.isNull("displayType")) {
					document.setDisplayType(favouriteJsonObject.getString("displayType"));
				}
				if (!favouriteJsonObject.isNull("url")) {
					document.setWebUrl(favouriteJsonObject.getString("url"));
				}
				if (!favouriteJsonObject.isNull("webHeadline")) {
					document.setWebHeadline(favouriteJsonObject.getString("webHeadline"));
				}
				if (!favouriteJsonObject.isNull("webDate")) {
					document.setWebDate(favouriteJsonObject.getString("webDate"));
				}
				if (!favouriteJsonObject.isNull("matchedKeywords")) {
					matchedKeywordsArray = favouriteJsonObject.getJSONArray("matchedKeywords");
				}
				// content and imageCount are read without a check. If either is missing, the
				// JSONException skips this whole favourite, and it is left out of both lists.
				document.setContent(favouriteJsonObject.getString("content"));
				document.setImageCount(favouriteJsonObject.getInt("imageCount"));

				List<String> matchedKeywords = new ArrayList<String>();
				for (int i = 0; i < matchedKeywordsArray.length(); i++) {
					matchedKeywords.add(matchedKeywordsArray.getString(i));
				}
				document.setMatchedKeywords(matchedKeywords);

				if (!favouriteJsonObject.isNull("headlineMultiLang")) {
					headlineJsonObject = favouriteJsonObject.getJSONObject("headlineMultiLang");
				}
				if (!favouriteJsonObject.isNull("sectionMultiLang")) {
					sectionJsonObject = favouriteJsonObject.getJSONObject("sectionMultiLang");
				}
				if (!favouriteJsonObject.isNull("authorMultiLang")) {
					authorJsonObject = favouriteJsonObject.getJSONObject("authorMultiLang");
				}
				if (!favouriteJsonObject.isNull("sourceMultiLang")) {
					sourceJsonObject = favouriteJsonObject.getJSONObject("sourceMultiLang");
				}
				if (!favouriteJsonObject.isNull("excerptMultiLang")) {
					excerptJsonObject = favouriteJsonObject.getJSONObject("excerptMultiLang");
				}
				if (!favouriteJsonObject.isNull("contentMultiLang")) {
					contentJsonObject = favouriteJsonObject.getJSONObject("contentMultiLang");
				}
				if (!favouriteJsonObject.isNull("columnNameMultiLang")) {
					columnNameJsonObject = favouriteJsonObject.getJSONObject("columnNameMultiLang");
				}

				// The multi-language objects then override the plain headline, section, author,
				// source, excerpt, content and column name with the value under the key from
				// getMyFavouritesValue. If one of these objects lacks that key, the plain value is
				// kept.
				if (!headlineJsonObject.isNull(utilities.getMyFavouritesValue()))
					document.setHeadline(headlineJsonObject.getString(utilities.getMyFavouritesValue()));
				if (!sectionJsonObject.isNull(utilities.getMyFavouritesValue()))
					document.setSection(sectionJsonObject.getString(utilities.getMyFavouritesValue()));
				if (!authorJsonObject.isNull(utilities.getMyFavouritesValue()))
					document.setAuthor(authorJsonObject.getString(utilities.getMyFavouritesValue()));
				if (!sourceJsonObject.isNull(utilities.getMyFavouritesValue()))
					document.setSource(sourceJsonObject.getString(utilities.getMyFavouritesValue()));
				if (!excerptJsonObject.isNull(utilities.getMyFavouritesValue()))
					document.setExcerpt(excerptJsonObject.getString(utilities.getMyFavouritesValue()));
				if (!contentJsonObject.isNull(utilities.getMyFavouritesValue()))
					document.setContent(contentJsonObject.getString(utilities.getMyFavouritesValue()));
				if (!columnNameJsonObject.isNull(utilities.getMyFavouritesValue()))
					document.setColumnName(columnNameJsonObject.getString(utilities.getMyFavouritesValue()));

				// Every document rebuilt here came from the favourites store, so each one is
				// flagged as a favourite.
				document.setIsFavourite(true);

				// Image URLs are built from the UTF-8 URL-encoded docId, a 1-based image index and
				// the mobile token. Example: imageCount 3 gives a thumbnail URL for image 1 and
				// full image URLs for 1, 2 and 3; with imageCount 0 there is no thumbnail and the
				// list is empty.
				if (document.getImageCount() > 0) {
					document.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + 1 + "?mobileToken=" + caldelia.getMobileToken());
				}

				List<String> imageUrls = new ArrayList<String>();
				for (int i = 1; i <= document.getImageCount(); i++) {
					String imageUrl = caldelia.getGetImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + i + "?mobileToken=" + caldelia.getMobileToken();
					imageUrls.add(imageUrl);
				}
				document.setImageUrls(imageUrls);

				// Web thumbnails are stored as ready URLs and are copied as they are.
				if (favouriteJsonObject.has("webThumbnailImageUrls")) {
					List<String> webImageUrls = new ArrayList<String>();
					JSONArray webImageUrlArray = favouriteJsonObject.getJSONArray("webThumbnailImageUrls");
					for (int i = 0; i < webImageUrlArray.length(); i++) {
						webImageUrls.add(webImageUrlArray.getString(i));
					}
					document.setWebThumbnailImageUrls(webImageUrls);
				}

				// The document and its id are added together only after parsing succeeds, so both
				// lists stay the same length.
				caldelia.getFavouriteDocumentList().getDocuments().add(document);
				caldelia.getFavouriteDocumentList().getDocIds().add(document.getDocId());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Total is recomputed after each stored entry, so after the loop it equals the number
			// of documents parsed.
			caldelia.getFavouriteDocumentList().setTotal(String.valueOf(caldelia.getFavouriteDocumentList().getDocuments().size()));
		}
	}

	/**
	 * Posts the folder type and mobile token to the features URL. On success it appends the
	 * returned feature, edit-feature and listing-feature names to the favourites or
	 * deleted-articles list that folderType selects.
	 */
	class GetFeaturesTask extends AsyncTask<String, Integer, String> {

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs those in that order, so
		 * it is set before it is read.
		 */
		private String folderType;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = params[0];
			folderType = params[1];
			String mobileToken = params[2];

			JSONObject getFeaturesJsonObject = new JSONObject();
			try {
				getFeaturesJsonObject.put("folderType", folderType);
				getFeaturesJsonObject.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The body stays empty when the status is not 200 or the request throws, and
			// onPostExecute then fails to parse it and only logs.
			StringBuilder response = new StringBuilder();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setEntity(new StringEntity(getFeaturesJsonObject.toString(), "UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// readLine drops line breaks, so the body is rebuilt as a single line.
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					String str;
					while ((str = reader.readLine()) != null) {
						response.append(str);
					}
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Shutting down in finally releases the client's connections after success and
				// failure alike.
				httpClient.getConnectionManager().shutdown();
			}
			return response.toString();
		}

		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);

			try {
				// Parsing an empty body throws JSONException, which is caught below, so a failed
				// request changes nothing.
				JSONObject responseJsonObject = new JSONObject(json);
				String returnCode = responseJsonObject.getString("returnCode");
				// Only returnCode "50000" fills the lists; any other code is passed to
				// handleReturnCode.
				if (returnCode.equals("50000")) {
					JSONArray featureListsArray = new JSONArray();
					JSONArray editFeatureListsArray = new JSONArray();
					JSONArray listingFeatureListsArray = new JSONArray();

					if (!responseJsonObject.isNull("featureLists")) {
						featureListsArray = responseJsonObject.getJSONArray("featureLists");
					}
					if (!responseJsonObject.isNull("editFeatureLists")) {
						editFeatureListsArray = responseJsonObject.getJSONArray("editFeatureLists");
					}
					if (!responseJsonObject.isNull("listingFeatureLists")) {
						listingFeatureListsArray = responseJsonObject.getJSONArray("listingFeatureLists");
					}

					// A folderType other than the two names used in onCreate matches neither
					// branch, and the response is ignored.
					if (folderType.equals("myfavourite-folder")) {
						for (int i = 0; i < featureListsArray.length(); i++) {
							caldelia.getFavouriteDocumentList().getFeatureLists().add(featureListsArray.getString(i));
						}
						for (int i = 0; i < editFeatureListsArray.length(); i++) {
							caldelia.getFavouriteDocumentList().getEditFeatureLists().add(editFeatureListsArray.getString(i));
						}
						for (int i = 0; i < listingFeatureListsArray.length(); i++) {
							caldelia.getFavouriteDocumentList().getListingFeatureLists().add(listingFeatureListsArray.getString(i));
						}
					} else if (folderType.equals("deletedarticles-folder")) {
						for (int i = 0; i < featureListsArray.length(); i++) {
							caldelia.getDeletedArticlesDocumentList().getFeatureLists().add(featureListsArray.getString(i));
						}
						for (int i = 0; i < editFeatureListsArray.length(); i++) {
							caldelia.getDeletedArticlesDocumentList().getEditFeatureLists().add(editFeatureListsArray.getString(i));
						}
						for (int i = 0; i < listingFeatureListsArray.length(); i++) {
							caldelia.getDeletedArticlesDocumentList().getListingFeatureLists().add(listingFeatureListsArray.getString(i));
						}
					}

				} else {
					System.out.println(returnCode);
					utilities.handleReturnCode(MainActivity.this, returnCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Fetches every filter option set and replaces the matching lists in caldelia. Missing arrays
	 * are treated as empty.
	 */
	class GetAllFiltersTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = params[0];
			String folderType = params[1];
			String mobileToken = params[2];

			// Same request shape as GetFeaturesTask, sent with an empty folderType.
			JSONObject searchParameterJsonObject = new JSONObject();
			try {
				searchParameterJsonObject.put("folderType", folderType);
				searchParameterJsonObject.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder response = new StringBuilder();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setEntity(new StringEntity(searchParameterJsonObject.toString(), "UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					String str;
					while ((str = reader.readLine()) != null) {
						response.append(str);
					}
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return response.toString();
		}

		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);

			try {
				JSONObject responseJsonObject = new JSONObject(json);

				String returnCode = responseJsonObject.getString("returnCode");
				// Only returnCode "50000" updates the filters; any other code is passed to
				// handleReturnCode.
				if (returnCode.equals("50000")) {
					JSONArray dateRangePeriodArray = new JSONArray();
					JSONArray pubTypeArray = new JSONArray();
					JSONArray regionArray = new JSONArray();
					JSONArray parameterOptionsArray = new JSONArray();
					JSONArray sortOrderArray = new JSONArray();
					JSONArray selectOptionArray = new JSONArray();

					if (!responseJsonObject.isNull("dateRangePeriod")) {
						dateRangePeriodArray = responseJsonObject.getJSONArray("dateRangePeriod");
					}
					if (!responseJsonObject.isNull("pubType")) {
						pubTypeArray = responseJsonObject.getJSONArray("pubType");
					}
					if (!responseJsonObject.isNull("region")) {
						regionArray = responseJsonObject.getJSONArray("region");
					}
					if (!responseJsonObject.isNull("mediaType")) {
						parameterOptionsArray = responseJsonObject.getJSONArray("mediaType");
					}
					if (!responseJsonObject.isNull("sortOrder")) {
						sortOrderArray = responseJsonObject.getJSONArray("sortOrder");
					}
					if (!responseJsonObject.isNull("selectOption")) {
						selectOptionArray = responseJsonObject.getJSONArray("selectOption");
					}

					// Date ranges, sort orders and select options are always replaced, even by
					// empty lists. Pub types, media types and regions change only when their
					// arrays are non-empty and keep their previous values otherwise.
					List<DateRangPeriod> dateRangePeriods = new ArrayList<DateRangPeriod>();
					for (int i = 0; i < dateRangePeriodArray.length(); i++) {
						JSONObject dateRangePeriodObject = dateRangePeriodArray.getJSONObject(i);
						Map<String, String> dateRangePeriod = new HashMap<String, String>();
						Iterator<String> iterator = dateRangePeriodObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = dateRangePeriodObject.getString(key);
							dateRangePeriod.put(key, value);
						}
						DateRangPeriod drp = new DateRangPeriod(dateRangePeriod);
						dateRangePeriods.add(drp);
					}
					caldelia.setDateRangePeriods(dateRangePeriods);

					if (pubTypeArray.length() > 0) {
						List<PubType> pubTypes = new ArrayList<PubType>();
						for (int i = 0; i < pubTypeArray.length(); i++) {
							JSONObject pubTypeObject = pubTypeArray.getJSONObject(i);
							Map<String, String> pubType = new HashMap<String, String>();
							Iterator<String> iterator = pubTypeObject.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								String value = pubTypeObject.getString(key);
								pubType.put(key, value);
							}
							PubType pt = new PubType(pubType);
							pubTypes.add(pt);
						}
						caldelia.setPubTypes(pubTypes);
					}

					// The first region object becomes the root and later ones become its children,
					// so entry i sits at child index i-1. Example: three entries give a root plus
					// children at indexes 0 and 1, and entry 2's sub-regions are built under child
					// 1. The root entry's own childParameterObject is not read.
					if (regionArray.length() > 0) {
						for (int i = 0; i < regionArray.length(); i++) {
							Region region = new Region();
							JSONObject regionObject = regionArray.getJSONObject(i);
							Iterator<String> regionIterator = regionObject.keys();
							while (regionIterator.hasNext()) {
								String key = regionIterator.next();
								String value = regionObject.getString(key);
								region.getInformation().put(key, value);
							}
							// For entry 0 the parent is the root it is about to replace; each
							// later entry gets the new root as its parent.
							region.setParentRegion(caldelia.getRegions());

							if (i == 0) {
								caldelia.setRegions(region);
							} else {
								caldelia.getRegions().getChildRegion().add(region);
								// getJSONArray throws if a non-root entry lacks
								// childParameterObject, and the outer catch then abandons the rest
								// of the filter update, including media types, sort orders and
								// select options.
								JSONArray childParameterArray = regionObject.getJSONArray("childParameterObject");
								if (childParameterArray.length() > 0) {
									updateRegion(caldelia.getRegions().getChildRegion().get(i - 1), caldelia.getRegions().getChildRegion().get(i - 1).getChildRegion(), childParameterArray);
								}
							}
						}
					}

					if (parameterOptionsArray.length() > 0) {
						List<Media> mediaTypes = new ArrayList<Media>();
						for (int i = 0; i < parameterOptionsArray.length(); i++) {
							JSONObject mediaType = parameterOptionsArray.getJSONObject(i);
							Map<String, String> type = new HashMap<String, String>();
							Iterator<String> iterator = mediaType.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								String value = mediaType.getString(key);
								type.put(key, value);
							}
							Media mt = new Media(type);
							mediaTypes.add(mt);
						}
						caldelia.setMediaTypes(mediaTypes);
					}

					// Sort orders and select options are kept as plain string maps rather than
					// wrapped in a type.
					List<Map<String, String>> sortOrders = new ArrayList<Map<String, String>>();
					for (int i = 0; i < sortOrderArray.length(); i++) {
						JSONObject sortOrderObject = sortOrderArray.getJSONObject(i);
						Map<String, String> sortOrder = new HashMap<String, String>();
						Iterator<String> iterator = sortOrderObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = sortOrderObject.getString(key);
							sortOrder.put(key, value);
						}
						sortOrders.add(sortOrder);
					}
					caldelia.setSortOrders(sortOrders);

					List<Map<String, String>> selectOptions = new ArrayList<Map<String, String>>();
					for (int i = 0; i < selectOptionArray.length(); i++) {
						JSONObject selectOptionObject = selectOptionArray.getJSONObject(i);
						Map<String, String> selectOption = new HashMap<String, String>();
						Iterator<String> iterator = selectOptionObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = selectOptionObject.getString(key);
							selectOption.put(key, value);
						}
						selectOptions.add(selectOption);
					}
					caldelia.setSelectOptions(selectOptions);

				} else {
					System.out.println(returnCode);
					utilities.handleReturnCode(MainActivity.this, returnCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

}
