/*
 * Shows the list of articles grouped under one parent document. Pages come from a
 * similar-documents web service, and edit mode lets the user select articles by id. onCreate
 * builds a ten-slot parameter array and starts a GetSimilarDocumentsTask. That task POSTs the
 * parameters as JSON off the main thread, then in onPostExecute parses the reply into the shared
 * DocumentList that the FolderListViewAdapter renders. Scrolling to the end of a full page calls
 * loadMore, which advances startIdx and runs a fresh task. onDestroy writes the shown total back
 * to the parent document and refreshes the parent tab's adapter.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.widgets.FolderListViewAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;
import com.caldelia.wisenewsapp.widgets.XListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupedArticlesFragment extends Fragment implements View.OnTouchListener, XListView.IXListViewListener
{
	/**
	 * Number of articles asked for per request; the scroll test and loadMore both use it to decide
	 * when a page was full and where the next one starts.
	 */
	private final int PAGE_SIZE = 20;

	private Caldelia caldelia;
	/**
	 * Set to the newest instance in onCreate so that other code can reach this fragment
	 * statically; it holds only the last fragment created.
	 */
	public static GroupedArticlesFragment instance;
	private Utilities utilities;
	/**
	 * Positional request arguments whose order must match the indices that doInBackground reads:
	 * URL, language, media type, sort order, page size, docId, start index, excerpt flag, cluster
	 * flag, mobile token.
	 */
	private String params[];

	private ImageButton back, edit;
	private TextView total, noArticles;
	private LinearLayout fakeEdit;
	private ProgressBar progressBar;
	private XListView listView;

	private Document document;
	private DocumentList documentList;
	/**
	 * Ids of the articles selected in edit mode, kept in step with each Document's selected flag
	 * and handed to FolderEditPopFragment, which reads and changes the same list.
	 */
	private List<String> docIds;
	private FolderListViewAdapter adapter;
	private GetSimilarDocumentsTask getSimilarDocumentsTask;

	private Boolean showExcerpt, groupArticles;
	/**
	 * Becomes true only after a successful reply has put a number into the total label, so
	 * onDestroy never parses label text that was not set from the server.
	 */
	private boolean totalLoaded;
	/**
	 * Request values kept as strings because they travel through the String varargs of the
	 * AsyncTask; startIdx is 1-based and is advanced by loadMore.
	 */
	private String folderId, mediaType, docId, language, sortOrder, pageSize, startIdx, excerptEnable, clusterType, mobileToken;

	/**
	 * Used when the system recreates the fragment; the fields then come from the saved Bundle in
	 * onCreate instead of the constructor.
	 */
	public GroupedArticlesFragment() {}

	/**
	 * document must be non-null because its docId is read at once; that docId is the key for which
	 * similar articles are requested.
	 */
	public GroupedArticlesFragment(String mediaType, Document document, String folderId)
	{
		this.mediaType = mediaType;
		this.document = document;
		this.docId = document.getDocId();
		this.folderId = folderId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		caldelia = (Caldelia) getActivity().getApplication();
		utilities = new Utilities(getActivity());

		if (savedInstanceState != null)
		{
			// Restores the values that onSaveInstanceState wrote, under the same keys, so a
			// recreated fragment asks for the same document and folder.
			caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
			mediaType = savedInstanceState.getString("mediaType");
			document = (Document) savedInstanceState.getSerializable("document");
			docId = savedInstanceState.getString("docId");
			folderId = savedInstanceState.getString("folderId");
		}

		instance = this;
		docIds = new ArrayList<String>();
		// The list starts empty and is filled only by onPostExecute; the adapter below wraps this
		// same instance, so appending to it and calling notifyDataSetChanged is enough to refresh
		// the view.
		documentList = new DocumentList(folderId);
		getSimilarDocumentsTask = new GetSimilarDocumentsTask();
		showExcerpt = caldelia.getShowExcerpt();
		groupArticles = caldelia.getGroupArticles();
		adapter = new FolderListViewAdapter(getActivity(), mediaType, documentList);

		language = caldelia.getLanguage();
		sortOrder = caldelia.getSortOrder();
		pageSize = String.valueOf(PAGE_SIZE);
		// The first request starts at index 1; loadMore adds PAGE_SIZE to it for each later page.
		startIdx = "1";
		// Boolean settings are sent as "1" or "0" strings, the form the request body uses.
		excerptEnable = showExcerpt ? "1" : "0";
		clusterType = groupArticles ? "1" : "0";
		mobileToken = caldelia.getMobileToken();

		params = new String[10];
		params[0] = caldelia.getGetSimilarDocumentsURL();
		params[1] = language;
		params[2] = mediaType;
		params[3] = sortOrder;
		params[4] = pageSize;
		params[5] = docId;
		params[6] = startIdx;
		params[7] = excerptEnable;
		params[8] = clusterType;
		params[9] = mobileToken;

		// Starts the first page before any view exists; the result is applied later on the UI
		// thread in onPostExecute.
		getSimilarDocumentsTask.execute(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.group_articles, container, false);

		back = (ImageButton) view.findViewById(R.id.bar_left);
		total = (TextView) view.findViewById(R.id.total);
		edit = (ImageButton) view.findViewById(R.id.bar_right);
		noArticles = (TextView) view.findViewById(R.id.no_articles);
		fakeEdit = (LinearLayout) view.findViewById(R.id.fake_edit);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		listView = (XListView) view.findViewById(R.id.group_articles_listview);
		// The three false flags are passed to XListView's own setAdapter overload, whose meaning
		// is defined by that widget.
		listView.setAdapter(adapter, false, false, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The shared onTouch dims the button while pressed; the click listener does the real
		// action.
		back.setOnTouchListener(this);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		edit.setOnTouchListener(this);
		edit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Puts the app-wide state into edit mode, which changes what a list tap does
				// below, then shows the edit pop-up fragment, which gets the adapter, the list and
				// the selection ids to work on.
				caldelia.setIsEdit(true);
				fakeEdit.setVisibility(View.VISIBLE);

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.grouped_articles_edit_pop_fragment_container, new FolderEditPopFragment(fakeEdit, null, null, adapter, null, documentList, docIds, ""));
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (adapter.getCount() > 0)
				{
					// In edit mode a tap toggles selection; FolderEditPopFragment.instance must
					// already exist here, since its title and buttons are refreshed after every
					// toggle.
					if (caldelia.getIsEdit())
					{
						Document document = documentList.getDocuments().get(position);
						document.setIsSelected(!document.getIsSelected());

						if (document.getIsSelected())
						{
							// Adding and removing by docId keeps docIds in step with the selected
							// flag, so each selected article appears once.
							docIds.add(document.getDocId());
						}
						else
						{
							docIds.remove(document.getDocId());
						}

						adapter.notifyDataSetChanged();
						FolderEditPopFragment.instance.updateTitle();
						FolderEditPopFragment.instance.updateActionButtons();
					}
					else
					{
						// The list is disabled before the detail screen opens so that a second tap
						// cannot add another detail fragment; the list view itself is passed along
						// to that fragment.
						listView.setEnabled(false);

						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
						// Hides the fragment tagged group_articles rather than replacing it, so
						// popping the back stack shows the list again with its scroll position.
						ft.hide(getActivity().getSupportFragmentManager().findFragmentByTag("group_articles"));
						ft.add(R.id.fragment_container, new FolderDetailFragment(getString(R.string.group_articles), adapter, documentList, position, listView), "folder_detail");
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			}
		});

		// Worked case: on the first page startIdx is 1, so the expected count is 1 + 19 = 20
		// articles, not counting section headers; after one loadMore it is 21 + 19 = 40. A shorter
		// page fails the test and stops further loading.
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Fetch the next page once the end of the list is reached and the last page came back full
				if ((firstVisibleItem + visibleItemCount == totalItemCount - 1) && (documentList.getDocuments().size() - adapter.getSectionHeaderCount() == Integer.valueOf(startIdx) + (PAGE_SIZE - 1)))
				{
					loadMore();
				}
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The cancel happens before the count is written back. That way a page still in
		// flight cannot modify the list after the parent has been notified.
		getSimilarDocumentsTask.cancel(true);

		// Runs only when a parent document is known; FolderFragment.instance and the fragment of
		// its current tab must exist, because both are dereferenced without checks.
		if (document != null)
		{
			// This stores the number of similar documents shown in the total label back onto the
			// parent document, then refreshes the parent tab's list so it shows the new count.
			if (totalLoaded)
			{
				// The label can be lowered by updateTotal after deletions, so the parent's similar
				// count reflects what is left.
				document.setSimilarCount(Integer.valueOf(total.getText().toString()));
			}

			FragmentTabHost tabHost = FolderFragment.instance.getTabHost();
			FolderListsFragment folderListsFragment = (FolderListsFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());

			if (folderListsFragment.getAdapter() != null)
			{
				folderListsFragment.getAdapter().notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys must match those read back in onCreate.
		outState.putSerializable("caldelia", caldelia);
		outState.putString("mediaType", mediaType);
		outState.putSerializable("document", document);
		outState.putString("docId", docId);
		outState.putString("folderId", folderId);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Any action other than ACTION_DOWN, including moves, restores full opacity. Returning
			// false leaves the event unconsumed, so the click listeners still fire.
			v.setAlpha((float) 0.2);
		}
		else
		{
			v.setAlpha((float) 1.0);
		}

		return false;
	}

	private void loadMore()
	{
		language = caldelia.getLanguage();
		sortOrder = caldelia.getSortOrder();
		pageSize = String.valueOf(PAGE_SIZE);
		// Moves the window forward by one page, e.g. 1 to 21 to 41; the other values are read
		// again so that changed settings or tokens apply to the new page.
		startIdx = String.valueOf(Integer.valueOf(startIdx) + PAGE_SIZE);
		excerptEnable = showExcerpt ? "1" : "0";
		clusterType = groupArticles ? "1" : "0";
		mobileToken = caldelia.getMobileToken();

		params = new String[10];
		params[0] = caldelia.getGetSimilarDocumentsURL();
		params[1] = language;
		params[2] = mediaType;
		params[3] = sortOrder;
		params[4] = pageSize;
		params[5] = docId;
		params[6] = startIdx;
		params[7] = excerptEnable;
		params[8] = clusterType;
		params[9] = mobileToken;

		// A new task is needed for each page because an AsyncTask instance can run only once; the
		// field keeps the latest one so onDestroy cancels it.
		getSimilarDocumentsTask = new GetSimilarDocumentsTask();
		getSimilarDocumentsTask.execute(params);
	}

	@Override
	public void onLoadMore()
	{

	}

	@Override
	public void onRefresh()
	{

	}

	/**
	 * Subtracts the number of removed articles from the shown total and clamps at zero, e.g. a
	 * total of 5 with 7 removed shows "0". The label must already hold a number, or
	 * Integer.valueOf throws.
	 */
	public void updateTotal(int count)
	{
		int value = Integer.valueOf(total.getText().toString()) - count;
		total.setText(value > 0 ? String.valueOf(value) : "0");
	}

	/**
	 * Only shows the empty message; it never hides it again.
	 */
	public void updateNoArticles()
	{
		if (adapter.getCount() == 0)
		{
			noArticles.setVisibility(View.VISIBLE);
		}
	}

	public FolderListViewAdapter getAdapter()
	{
		return adapter;
	}

	/**
	 * Runs on a background thread, so doInBackground touches no views; onPostExecute runs on the
	 * UI thread and fills the shared DocumentList.
	 */
	class GetSimilarDocumentsTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String getSimilarDocumentsURL = params[0];
			String language = params[1];
			String mediaType = params[2];
			String sortOrder = params[3];
			String pageSize = params[4];
			String docId = params[5];
			String startIdx = params[6];
			String excerptEnable = params[7];
			String clusterType = params[8];
			String mobileToken = params[9];

			// A failure to put a value only prints a stack trace; the request is still sent with
			// whatever fields were added.
			JSONObject jsonObject = new JSONObject();

			try
			{
				jsonObject.put("language", language);
				jsonObject.put("mediaType", mediaType);
				jsonObject.put("sortOrder", sortOrder);
				jsonObject.put("pageSize", pageSize);
				jsonObject.put("docId", docId);
				jsonObject.put("startIdx", startIdx);
				jsonObject.put("excerptEnable", excerptEnable);
				jsonObject.put("clusterType", clusterType);
				jsonObject.put("mobileToken", mobileToken);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			StringBuilder stringBuilder = new StringBuilder();
			DefaultHttpClient httpClient = new DefaultHttpClient();

			try
			{
				HttpPost httpPost = new HttpPost(getSimilarDocumentsURL);
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

				HttpResponse response = httpClient.execute(httpPost);

				// Only a 200 reply has its body read; any other status or exception returns an
				// empty string, which makes the JSON parse in onPostExecute throw and land in its
				// catch.
				if (response.getStatusLine().getStatusCode() == 200)
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line;

					while ((line = reader.readLine()) != null)
					{
						stringBuilder.append(line);
					}

					reader.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Shuts the client's connection manager down whether the request worked or failed,
				// since each call creates a new client.
				httpClient.getConnectionManager().shutdown();
			}

			return stringBuilder.toString();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			try
			{
				JSONObject jsonObject = new JSONObject(result);
				String returnCode = jsonObject.getString("returnCode");
				
				// Only this return code takes the parsing path; any other code is printed and
				// passed to Utilities.handleReturnCode.
				if (returnCode.equals("50000"))
				{
					// Each array defaults to empty, so a missing or null field makes its loop
					// below run zero times.
					JSONArray documents = new JSONArray();
					// This local docIds is the server's full id list and hides the fragment's
					// selection field of the same name within this method.
					JSONArray docIds = new JSONArray();
					JSONArray featureLists = new JSONArray();
					JSONArray editFeatureLists = new JSONArray();
					JSONArray listingFeatureLists = new JSONArray();

					if (!jsonObject.isNull("documents"))
					{
						documents = jsonObject.getJSONArray("documents");
					}
					
					if (!jsonObject.isNull("docIds"))
					{
						docIds = jsonObject.getJSONArray("docIds");
					}
					
					if (!jsonObject.isNull("featureLists"))
					{
						featureLists = jsonObject.getJSONArray("featureLists");
					}
					
					if (!jsonObject.isNull("editFeatureLists"))
					{
						editFeatureLists = jsonObject.getJSONArray("editFeatureLists");
					}
					
					if (!jsonObject.isNull("listingFeatureLists"))
					{
						listingFeatureLists = jsonObject.getJSONArray("listingFeatureLists");
					}

					for (int i = 0; i < documents.length(); i++)
					{
						JSONObject json = documents.getJSONObject(i);
						Document document = new Document();
						// The page value is the 1-based position within this reply only, so it
						// starts again at 1 for every loaded page.
						document.setPage(String.valueOf(i + 1));

						if (!json.isNull("headline"))
						{
							document.setHeadline(json.getString("headline"));
						}
						
						if (!json.isNull("source"))
						{
							document.setSource(json.getString("source"));
						}
						
						if (!json.isNull("author"))
						{
							document.setAuthor(json.getString("author"));
						}
						
						if (!json.isNull("excerpt"))
						{
							document.setExcerpt(json.getString("excerpt"));
						}
						
						if (!json.isNull("category"))
						{
							document.setCategory(json.getString("category"));
						}
						
						if (!json.isNull("typeId"))
						{
							document.setTypeId(json.getString("typeId"));
						}
						
						if (!json.isNull("docId"))
						{
							document.setDocId(json.getString("docId"));
						}
						
						if (!json.isNull("intDocId"))
						{
							document.setIntDocId(json.getString("intDocId"));
						}
						
						// tone and mustRead fall back to "0" when absent; the other fields stay at
						// whatever Document sets by default.
						document.setTone(json.isNull("tone") ? "0" : json.getString("tone"));
						document.setMustRead(json.isNull("mustRead") ? "0" : json.getString("mustRead"));
						
						if (!json.isNull("section"))
						{
							document.setSection(json.getString("section"));
						}
						
						if (!json.isNull("trackingDate"))
						{
							document.setTrackingDate(json.getString("trackingDate"));
						}
						
						if (!json.isNull("similarCount"))
						{
							document.setSimilarCount(json.getInt("similarCount"));
						}
						
						if (!json.isNull("scope"))
						{
							document.setScope(json.getString("scope"));
						}
						
						if (!json.isNull("imageCount"))
						{
							document.setImageCount(json.getInt("imageCount"));
						}
						
						if (!json.isNull("metaData"))
						{
							document.setMetaData(json.getString("metaData"));
						}
						
						if (!json.isNull("columnName"))
						{
							document.setColumnName(json.getString("columnName"));
						}
						
						if (!json.isNull("translatedHeadline"))
						{
							document.setTranslatedHeadline(json.getString("translatedHeadline"));
						}

						if (!json.isNull("translatedContent"))
						{
							document.setTranslatedContent(json.getString("translatedContent"));
						}
						
						if (!json.isNull("remarks"))
						{
							document.setRemarks(json.getString("remarks"));
						}
						
						if (!json.isNull("insertDateTime"))
						{
							document.setInsertDateTime(json.getString("insertDateTime"));
						}
						
						if (!json.isNull("circulation"))
						{
							document.setCirculation(json.getInt("circulation"));
						}
						
						if (!json.isNull("adValue"))
						{
							document.setAdValue(json.getString("adValue"));
						}
						
						if (!json.isNull("imageSize"))
						{
							document.setImageSize(json.getString("imageSize"));
						}
						
						if (!json.isNull("pageNo"))
						{
							document.setPageNo(json.getString("pageNo"));
						}
						
						if (!json.isNull("isWebDisplay"))
						{
							document.setIsWebDisplay(json.getInt("isWebDisplay"));
						}
						
						if (!json.isNull("shareContent"))
						{
							document.setShareContent(json.getString("shareContent"));
						}
						
						if (!json.isNull("markAsRead"))
						{
							document.setMarkAsRead(json.getInt("markAsRead"));
						}
						
						if (!json.isNull("allowImageDownload"))
						{
							document.setAllowImageDownload(json.getInt("allowImageDownload"));
						}

						if (!json.isNull("displayType"))
						{
							document.setDisplayType(json.getString("displayType"));
						}

						if (!json.isNull("shareUrl"))
						{
							document.setUrl(json.getString("shareUrl"));
						}
						
						if (!json.isNull("cloudImageCount"))
						{
							document.setCloudImageCount(json.getInt("cloudImageCount"));
						}

						if (!json.isNull("cloudImageSize"))
						{
							document.setCloudImageSize(json.getString("cloudImageSize"));
						}

						if (!json.isNull("cloudSource"))
						{
							document.setCloudSource(json.getString("cloudSource"));
						}

						if (!json.isNull("cloudDisclaimer"))
						{
							document.setCloudDisclaimer(json.getString("cloudDisclaimer"));
						}

						List<String> favouriteDocumentList = caldelia.getFavouriteDocumentList().getDocIds();

						// A document counts as a favourite when its docId contains any favourite
						// id as a substring, not only when the two are equal.
						for (String docId : favouriteDocumentList)
						{
							if (document.getDocId() != null && document.getDocId().contains(docId))
							{
								document.setIsFavourite(true);
								break;
							}
						}

						// The thumbnail always uses image number 1. The docId is URL-encoded and
						// mobileToken is the fragment's current field, giving
						// base/encodedId/1?mobileToken=token.
						if (document.getImageCount() > 0)
						{
							String getThumbnailImageByDocIdURL = caldelia.getGetThumbnailImageByDocIdURL();
							String docId = URLEncoder.encode(document.getDocId(), "UTF-8");
							int imageNumber = 1;

							document.setImageUrl(getThumbnailImageByDocIdURL + "/" + docId + "/" + imageNumber + "?mobileToken=" + mobileToken);
						}

						List<String> imageUrls = new ArrayList<String>();

						// Builds one full-size URL per image, numbered from 1, e.g. imageCount 3
						// gives URLs ending /1, /2 and /3; a count of zero leaves the list empty.
						for (int j = 1; j <= document.getImageCount(); j++)
						{
							String getImageByDocIdURL = caldelia.getGetImageByDocIdURL();
							String docId = URLEncoder.encode(document.getDocId(), "UTF-8");
							int imageNumber = j;

							imageUrls.add(getImageByDocIdURL + "/" + docId + "/" + imageNumber + "?mobileToken=" + mobileToken);
						}

						document.setImageUrls(imageUrls);
						
						// has is used here instead of isNull, so a key present with a null value
						// reaches getJSONArray and throws, which ends parsing for the rest of the
						// reply.
						if (json.has("webThumbnailImageUrls"))
						{
							List<String> webThumbnailImageUrls = new ArrayList<String>();
							JSONArray webThumbnailImageUrlsJSONArray = json.getJSONArray("webThumbnailImageUrls");
							
							for (int j = 0; j < webThumbnailImageUrlsJSONArray.length(); j++)
							{
								webThumbnailImageUrls.add(webThumbnailImageUrlsJSONArray.getString(j));
							}
							
							document.setWebThumbnailImageUrls(webThumbnailImageUrls);
						}

						// Matching goes through Document.equals; when an equal document is already
						// listed only its docId is overwritten, otherwise the new one is appended
						// at the end.
						if (GroupedArticlesFragment.this.documentList.getDocuments().contains(document))
						{
							GroupedArticlesFragment.this.documentList.getDocuments().get(GroupedArticlesFragment.this.documentList.getDocuments().indexOf(document)).setDocId(document.getDocId());
						}
						else
						{
							GroupedArticlesFragment.this.documentList.getDocuments().add(document);
						}
					}

					// The full id list is taken only from the first reply that fills it; later
					// pages do not add to it.
					if (GroupedArticlesFragment.this.documentList.getDocIds().isEmpty())
					{
						for (int i = 0; i < docIds.length(); i++)
						{
							GroupedArticlesFragment.this.documentList.getDocIds().add(docIds.getString(i));
						}
					}

					// Feature lists are appended from every page, unlike docIds.
					for (int i = 0; i < featureLists.length(); i++)
					{
						GroupedArticlesFragment.this.documentList.getFeatureLists().add(featureLists.getString(i));
					}

					for (int i = 0; i < editFeatureLists.length(); i++)
					{
						GroupedArticlesFragment.this.documentList.getEditFeatureLists().add(editFeatureLists.getString(i));
					}

					for (int i = 0; i < listingFeatureLists.length(); i++)
					{
						GroupedArticlesFragment.this.documentList.getListingFeatureLists().add(listingFeatureLists.getString(i));
					}

					if (!jsonObject.isNull("total"))
					{
						GroupedArticlesFragment.this.documentList.setTotal(jsonObject.getString("total"));
					}
					
					adapter.notifyDataSetChanged();

					if (adapter.getCount() == 0)
					{
						noArticles.setVisibility(View.VISIBLE);
					}

					// Setting the label and then totalLoaded allows onDestroy to read the label
					// back as the parent's count.
					GroupedArticlesFragment.this.total.setText(documentList.getTotal());
					totalLoaded = true;
					// The edit button is shown only when the server's feature list contains
					// "edit".
					edit.setVisibility(GroupedArticlesFragment.this.documentList.getFeatureLists().contains("edit") ? View.VISIBLE : View.INVISIBLE);
				}
				else
				{
					System.out.println(returnCode);
					utilities.handleReturnCode(getActivity(), returnCode);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			// Reached after success, a non-success code or a caught parse or encoding error, so
			// the spinner always stops.
			progressBar.setVisibility(View.GONE);
		}
	}
}
