/*
 * Shows the documents of one folder in a drag-sortable list where the user can reorder them,
 * select groups and move the selection to the top, then posts the new order to the server.
 * onCreate picks one of two loader tasks by the application's folder type ("mclip" or
 * "mclip-datemode" versus anything else). The loader fills the shared DocumentList, marks each
 * document sorted or unsorted, and installs a scroll listener that sets the title arrow through
 * getState. The adapter, the list view, the selection actions and the title pop-up all work on
 * that same DocumentList. Confirming copies the list order into docIdList and runs the matching
 * save task. On success that task stores the custom sort order, pops this fragment and refreshes
 * the current folder tab.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.widgets.DragListView;
import com.caldelia.wisenewsapp.widgets.FolderDragListViewAdapter;
import com.caldelia.wisenewsapp.widgets.SelectAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the touch listener for the bar and action buttons, dimming them while pressed. Each
 * AsyncTask instance can run only once, so the save tasks are rebuilt before each confirm.
 */
public class FolderReorderFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Progress dialog shown by whichever save task runs; onDestroy dismisses it if it is still
	 * showing.
	 */
	private ProgressDialog pd;

	/**
	 * All four tasks are created in onCreate even though only one loader runs, so onDestroy can
	 * cancel each one without a null check.
	 */
	private LoadCustomSortTask loadCustomSortTask;
	private SaveCustomSortTask saveCustomSortTask;
	private LoadCustomSortMClipTask loadCustomSortMClipTask;
	private SaveCustomSortMClipTask saveCustomSortMClipTask;

	private Caldelia caldelia;
	private Utilities utilities;
	private Highlight highlight;
	private DocumentList documentList;
	private FolderDragListViewAdapter adapter;

	private String mediaType, folderId;

	private ImageView back;
	private TextView title, confirm;
	/**
	 * Static handle set in onCreate; it points at the most recently created instance.
	 */
	public static FolderReorderFragment instance;
	private LinearLayout unSort;
	private ProgressBar progressBar;
	private DragListView listView;
	private TextView select, bringToTop;
	private TextView noArticles;
 
	/**
	 * Document ids in list order, rebuilt by updateDocIdList just before a save.
	 */
	private List<String> docIdList;

	private String language, sortOrder, pageSize, startIdx, mobileToken;
	private String dateRangePeriod, fromDate, toDate;
	private String excerptEnable, clusterType;
	private String listAll;
	/**
	 * Unsorted document count from the last load; a value of zero, or one equal to total, makes
	 * getState skip the jump logic.
	 */
	private int noOfUnSortedDoc;
	/**
	 * Last option picked in the select popup as a zero-based option index (item position minus one
	 * for the header); it is handed to SelectAdapter the next time the popup opens.
	 */
	private int index = 0;
	/**
	 * Total document count reported by the server, not the number of rows loaded into this page.
	 */
	private int total;
	/**
	 * Requested page size; only the first page (startIdx "1") is ever requested here.
	 */
	private final int PAGE_SIZE = 20;
	/**
	 * Latest value computed by the scroll listener; it stays null until the first onScroll, and
	 * until then title clicks do nothing.
	 */
	private State state;
	/**
	 * True while the title pop-up is closed; updateReorderTitlePop flips it, and the scroll
	 * listener picks the arrow drawable from it.
	 */
	private Boolean isDown;
	private Boolean is;

	/**
	 * Title action at the current scroll position: NONE offers nothing, TOP offers back to top,
	 * JUMP offers a jump to the unsorted articles.
	 */
	enum State {
		NONE, TOP, JUMP
	}

	public FolderReorderFragment() {

	}

	/**
	 * Used when the fragment is created in code. After recreation the no-arg constructor runs
	 * instead, and onCreate restores mediaType and folderId from the bundle.
	 */
	public FolderReorderFragment(String mediaType, String folderId) {
		this.mediaType = mediaType;
		this.folderId = folderId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		caldelia = (Caldelia) getActivity().getApplication();
		utilities = new Utilities(getActivity());

		// On recreation, restores the application state and the two arguments that
		// onSaveInstanceState stored. This must happen before they are used to build the
		// DocumentList and adapter.
		if (savedInstanceState != null) {
			caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
			mediaType = savedInstanceState.getString("mediaType");
			folderId = savedInstanceState.getString("folderId");
		}

		instance = this;
		// documentList is shared by the adapter, the loaders, the selection actions and the title
		// pop-up fragment, so it must exist before any of them.
		documentList = new DocumentList(folderId);
		adapter = new FolderDragListViewAdapter(getActivity(), mediaType, documentList);

		loadCustomSortTask = new LoadCustomSortTask();
		loadCustomSortMClipTask = new LoadCustomSortMClipTask();
		saveCustomSortTask = new SaveCustomSortTask();
		saveCustomSortMClipTask = new SaveCustomSortMClipTask();

		highlight = caldelia.getCurrentHighlight();
		language = highlight.getLanguage();
		// Fixed custom folder order; the save tasks write this same value as the new sort
		// preference.
		sortOrder = "ASC:custom-folder-doc";
		pageSize = String.valueOf(PAGE_SIZE);
		startIdx = "1";
		dateRangePeriod = highlight.getDateRangePeriod();
		fromDate = highlight.getFromDate();
		toDate = highlight.getToDate();
		excerptEnable = "1";
		clusterType = "1";
		listAll = "1";
		mobileToken = caldelia.getMobileToken();

		// Folders of type "mclip" or "mclip-datemode" load through the MClip endpoint with a sort
		// order and listing flags. Every other type, including a null type, uses the custom sort
		// endpoint with mediaType. The argument order here must match the params indices read in
		// each doInBackground.
		if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode")
				|| caldelia.getFolderType().equals("mclip"))) {
			loadCustomSortMClipTask.execute(caldelia.getGetAllDocumentsURL(), language, sortOrder, pageSize,
					folderId, startIdx, dateRangePeriod, fromDate, toDate, excerptEnable, clusterType, listAll,
					mobileToken);
		} else {
			loadCustomSortTask.execute(caldelia.getLoadCustomSortURL(), language, mediaType, pageSize, folderId,
					startIdx, dateRangePeriod, fromDate, toDate, mobileToken);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.folder_reorder, container, false);

		noArticles = (TextView) view.findViewById(R.id.no_articles);
		back = (ImageView) view.findViewById(R.id.bar_left);
		title = (TextView) view.findViewById(R.id.title);
		confirm = (TextView) view.findViewById(R.id.bar_right);
		unSort = (LinearLayout) view.findViewById(R.id.unsort);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		listView = (DragListView) view.findViewById(R.id.listview);
		select = (TextView) view.findViewById(R.id.select);
		bringToTop = (TextView) view.findViewById(R.id.bring_to_top);

		// The adapter is attached to the same DocumentList the loader fills, and the loader's
		// notifyDataSetChanged calls refresh the rows as documents are added.
		listView.setAdapter(adapter);

		// Sets the initial button states: select is always enabled, and bring-to-top only once
		// something is selected.
		updateActionButtons();

		// isDown starts true, so the first title click opens the pop-up rather than closing it.
		isDown = true;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Back asks for confirmation first, because popping the back stack discards the unsaved
		// order.
		back.setOnTouchListener(this);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.continue_without_saving));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Confirm posts the current order, and the save task closes this screen only when the
		// server answers with "50000".
		confirm.setOnTouchListener(this);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.confirm_to_proceed));
				builder.setMessage(getString(R.string.current_order_overwritten));
				builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						// The id snapshot must be taken before execute, because the task reads the
						// list passed in its params.
						updateDocIdList();
						if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode")
								|| caldelia.getFolderType().equals("mclip"))) {
							// A new task is created each time, since an AsyncTask that has already
							// run cannot be executed again.
							saveCustomSortMClipTask = new SaveCustomSortMClipTask();
							saveCustomSortMClipTask.execute(caldelia.getSaveCustomSortMClipURL(), folderId,
									dateRangePeriod, fromDate, toDate, docIdList, mobileToken);
						} else {
							saveCustomSortTask = new SaveCustomSortTask();
							saveCustomSortTask.execute(caldelia.getSaveCustomSortURL(), mediaType, folderId,
									dateRangePeriod, fromDate, toDate, docIdList, mobileToken);
						}

						dialog.dismiss();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Tapping a row toggles its selection, then refreshes the rows, the bring-to-top button
		// and the selected count in the title.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				List<Document> documents = documentList.getDocuments();
				documents.get(position).setIsSelected(!documents.get(position).getIsSelected());
				adapter.notifyDataSetChanged();
				updateActionButtons();
				updateTitle();
			}
		});

		// The title acts only in TOP or JUMP. TOP passes flag false with the back-to-top text,
		// JUMP passes flag true with the jump text, and NONE or a null state does nothing.
		title.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("incomplete-switch")
			@Override
			public void onClick(View v) {

				if (state != null) {
					switch (state) {
					case TOP:
						updateReorderTitlePop(false, getString(R.string.back_to_top));
						break;
					case JUMP:
						updateReorderTitlePop(true, getString(R.string.jump_to_unsorted_articles));
						break;
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The dialog is dismissed before the tasks are cancelled, so it does not outlive the
		// fragment.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}

		// cancel(true) also interrupts a running worker, and a cancelled AsyncTask skips
		// onPostExecute, so no UI work runs on the destroyed fragment. Cancelling a task that
		// never started only marks it cancelled.
		loadCustomSortTask.cancel(true);
		loadCustomSortMClipTask.cancel(true);
		saveCustomSortTask.cancel(true);
		saveCustomSortMClipTask.cancel(true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match the ones read back in onCreate.
		savedInstanceState.putSerializable("caldelia", caldelia);
		savedInstanceState.putString("mediaType", mediaType);
		savedInstanceState.putString("folderId", folderId);
	}

	/**
	 * Gives alpha feedback only: 0.2 while pressed, and 1 on release or cancel. Returning false
	 * lets the click listener still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(0.2f);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setAlpha(1f);
			break;
		}

		return false;
	}

	/**
	 * Counts selected documents in one linear pass; an empty list gives zero.
	 */
	private int getSelectedTotal(List<Document> documents) {

		int selectedTotal = 0;

		for (Document document : documents) {
			if (document.getIsSelected()) {
				selectedTotal++;
			}
		}

		return selectedTotal;
	}

	/**
	 * Shows the selected count in the title; for example, three selected documents give x_selected
	 * formatted with 3. Zero falls back to the plain reorder title.
	 */
	public void updateTitle() {

		int selectedTotal = getSelectedTotal(documentList.getDocuments());

		if (selectedTotal > 0) {
			title.setText(String.format(getString(R.string.x_selected), selectedTotal));
		} else {
			title.setText(R.string.reorder);
		}
	}

	/**
	 * Enables select always and bring-to-top only when at least one document is selected. Each
	 * boolean is stored in its view's tag, both listeners are cleared, and only enabled buttons
	 * get listeners back, so a disabled button does nothing on tap.
	 */
	public void updateActionButtons() {

		is = true;
		select.setTag(is);
		select.setTextColor(is ? getResources().getColor(R.color.light_blue)
				: getResources().getColor(R.color.light_grey));

		is = getSelectedTotal(documentList.getDocuments()) > 0;
		bringToTop.setTag(is);
		bringToTop.setTextColor(is ? getResources().getColor(R.color.light_blue)
				: getResources().getColor(R.color.light_grey));

		select.setOnTouchListener(null);
		select.setOnClickListener(null);
		bringToTop.setOnTouchListener(null);
		bringToTop.setOnClickListener(null);

		if ((boolean) select.getTag()) {

			select.setOnTouchListener(this);
			select.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Popup labels are read from each select option map under the key from
					// utilities.getValue(), while the click handler matches on the "value" key of
					// the same option. Both therefore rely on the same index order.
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < caldelia.getSelectOptions().size(); i++) {
						list.add((String) ((Map) caldelia.getSelectOptions().get(i)).get(utilities.getValue()));
					}

					LayoutInflater inflater = LayoutInflater.from(getActivity());
					View popup = inflater.inflate(R.layout.listview, null, false);
					// Builds a focusable full-screen popup with a translucent background. Its
					// anchor is a freshly inflated folder_detail view, not one that is on screen.
					final PopupWindow pw = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, true);

					final ListView listView = (ListView) popup.findViewById(R.id.listview);
					Button cancel = (Button) popup.findViewById(R.id.cancel);

					pw.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_grey)));
					pw.showAsDropDown(inflater.inflate(R.layout.folder_detail, null));

					TextView header = (TextView) inflater.inflate(R.layout.listview_header, null, false);
					header.setText(getString(R.string.select));
					// The header is added before setAdapter and occupies position 0, which is why
					// item positions are shifted by one below.
					listView.addHeaderView(header);
					listView.setAdapter(new SelectAdapter(getActivity(), list, index));

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Position 0 is the list header
							index = position - 1;
							// A header tap stores -1 in index and skips the selection change, but
							// the title, buttons and popup are still updated and dismissed.
							if (position > 0) {
								String value = (String) ((Map) caldelia.getSelectOptions().get(index)).get("value");
								// Each filter replaces the whole selection: "none" clears it,
								// "myfavourite" keeps favourites, "icon-MUSTREAD" keeps documents
								// whose mustRead is "1", and "10", "20" and "30" keep documents
								// with exactly that tone. Any other value leaves the selection as
								// it was.
								if (value.equals("none")) {
									for (Document document : documentList.getDocuments()) {
										document.setIsSelected(false);
									}
								} else if (value.equals("myfavourite")) {
									for (int i = 0; i < documentList.getDocuments().size(); i++) {
										Document document = documentList.getDocuments().get(i);
										if (document.getIsFavourite()) {
											document.setIsSelected(true);
										} else {
											document.setIsSelected(false);
										}
									}
								} else if (value.equals("icon-MUSTREAD")) {
									for (int i = 0; i < documentList.getDocuments().size(); i++) {
										Document document = documentList.getDocuments().get(i);
										if (document.getMustRead().equals("1")) {
											document.setIsSelected(true);
										} else {
											document.setIsSelected(false);
										}
									}
								} else if (value.equals("10")) {
									for (int i = 0; i < documentList.getDocuments().size(); i++) {
										Document document = documentList.getDocuments().get(i);
										if (document.getTone().equals("10")) {
											document.setIsSelected(true);
										} else {
											document.setIsSelected(false);
										}
									}
								} else if (value.equals("20")) {
									for (int i = 0; i < documentList.getDocuments().size(); i++) {
										Document document = documentList.getDocuments().get(i);
										if (document.getTone().equals("20")) {
											document.setIsSelected(true);
										} else {
											document.setIsSelected(false);
										}
									}
								} else if (value.equals("30")) {
									for (int i = 0; i < documentList.getDocuments().size(); i++) {
										Document document = documentList.getDocuments().get(i);
										if (document.getTone().equals("30")) {
											document.setIsSelected(true);
										} else {
											document.setIsSelected(false);
										}
									}
								}
							}

							// updateActionButtons re-binds the listeners, so bring-to-top becomes
							// usable as soon as a filter selects anything.
							updateTitle();
							updateActionButtons();
							adapter.notifyDataSetChanged();
							pw.dismiss();
						}
					});

					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							pw.dismiss();
						}
					});
				}
			});
		}

		if ((boolean) bringToTop.getTag()) {

			bringToTop.setOnTouchListener(this);
			bringToTop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Moves the selected documents to the front and keeps their relative order;
					// for example, [A, B*, C, D*] becomes [B, D, A, C]. Removal depends on
					// Document equality. Selection flags stay set, so pressing again leaves the
					// same block at the top.
					List<Document> temp = new ArrayList<Document>();
					for (int i = 0; i < documentList.getDocuments().size(); i++) {
						Document document = documentList.getDocuments().get(i);
						if (document.getIsSelected()) {
							temp.add(document);
						}
					}
					documentList.getDocuments().removeAll(temp);
					documentList.getDocuments().addAll(0, temp);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Rebuilds the id list from the current document order, so the first id is the document to
	 * sort first.
	 */
	private void updateDocIdList() {

		docIdList = new ArrayList<String>();
		for (Document document : documentList.getDocuments()) {
			docIdList.add(document.getDocId());
		}
	}

	// Decides which title action applies at the current scroll position
	private State getState(int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// For mclip folder types the result is always NONE, so their title never shows an arrow.
		State state = State.NONE;
		if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode")
				|| caldelia.getFolderType().equals("mclip"))) {
			return state;
		}

		// The jump logic applies only when the list overflows the screen and some, but not all,
		// documents are unsorted. Example: 8 of 40 rows visible, 10 unsorted of total 40, and a
		// sorted row after the first unsorted one gives TOP once scrolled and NONE at the top.
		// With no sorted row after the first unsorted one, the result is JUMP even at the top.
		if (visibleItemCount < totalItemCount && noOfUnSortedDoc != 0 && noOfUnSortedDoc != total) {
			if (SortedInUnsorted()) {
				if (firstVisibleItem != 0) {
					state = State.TOP;
				}
			} else {
				state = State.JUMP;
			}
		} else {
			// Otherwise only going back to the top is offered, and only once the first row is off
			// screen.
			if (firstVisibleItem != 0) {
				state = State.TOP;
			}
		}

		return state;
	}

	/**
	 * Returns true when a sorted document appears after the first unsorted one. For example, [S,
	 * U, S] gives true, while [S, S, U, U], an all-sorted list and an empty list give false.
	 */
	private Boolean SortedInUnsorted() {

		Boolean flag = false, sortedAfterUnsorted = false;
		for (Document document : documentList.getDocuments()) {
			if (flag) {
				if (!document.getIsUnSorted()) {
					sortedAfterUnsorted = true;
					break;
				}
			} else {
				if (document.getIsUnSorted()) {
					flag = true;
				}
			}
		}

		return sortedAfterUnsorted;
	}

	/**
	 * Toggles the title pop-up. When it is closed and both arguments are non-null, it opens
	 * FolderReorderTitlePopFragment on the shared list view and DocumentList, adds it to the back
	 * stack so back closes it, and sets the down arrow. Any other call marks it closed and sets
	 * the up arrow.
	 */
	public void updateReorderTitlePop(Boolean flag, String titleText) {

		if (isDown && flag != null && titleText != null) {
			isDown = false;
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_down);

			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.reorder_title_pop_fragment_container,
					new FolderReorderTitlePopFragment(flag, titleText, listView, documentList), "reorder_title_pop");
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			isDown = true;
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_triangle_up);
		}
	}

	/**
	 * Loads the first page of a non-mclip folder from the custom sort endpoint. It then builds the
	 * documents, the unsorted flags and the unsorted banner on the UI thread.
	 */
	class LoadCustomSortTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = params[0];
			String language = params[1];
			String mediaType = params[2];
			String pageSize = params[3];
			String folderId = params[4];
			String startIdx = params[5];
			String dateRangePeriod = params[6];
			String fromDate = params[7];
			String toDate = params[8];
			String mobileToken = params[9];

			// A JSONException from put is only printed, so the request is still sent with whatever
			// keys were set.
			JSONObject parameter = new JSONObject();
			try {
				parameter.put("language", language);
				parameter.put("mediaType", mediaType);
				parameter.put("pageSize", pageSize);
				parameter.put("folderId", folderId);
				parameter.put("startIdx", startIdx);
				parameter.put("dateRangePeriod", dateRangePeriod);
				parameter.put("fromDate", fromDate);
				parameter.put("toDate", toDate);
				parameter.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A non-200 status or a network error leaves result empty. onPostExecute then fails to
			// parse it, prints the JSONException and only hides the progress bar.
			StringBuilder result = new StringBuilder();
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-type", "application/json");
				post.setEntity(new StringEntity(parameter.toString(), "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject object = new JSONObject(result);
				String returnCode = object.getString("returnCode");

				// Only returnCode "50000" leads to parsing; any other code is passed to
				// utilities.handleReturnCode.
				if (returnCode.equals("50000")) {

					// Missing or null keys fall back to empty arrays and a zero sorted count, so
					// an empty answer ends with the no-articles text.
					JSONArray documents = new JSONArray();
					JSONArray docIds = new JSONArray();
					int noOfSortedDoc = 0;

					// total keeps its previous value when the key is missing or null.
					if (!object.isNull("total")) {
						total = object.getInt("total");
					}

					if (!object.isNull("noOfSortedDoc")) {
						noOfSortedDoc = object.getInt("noOfSortedDoc");
					}

					if (!object.isNull("documents")) {
						documents = object.getJSONArray("documents");
					}

					if (!object.isNull("docIds")) {
						docIds = object.getJSONArray("docIds");
					}

					for (int i = 0; i < documents.length(); i++) {
						Document document = new Document();
						JSONObject json = documents.getJSONObject(i);

						// Page holds the 1-based position of the document in this response.
						document.setPage(String.valueOf(i + 1));
						// Each optional field is copied only when it is present and non-null;
						// otherwise the Document keeps its own default.
						if (!json.isNull("headline")) {
							document.setHeadline(json.getString("headline"));
						}
						if (!json.isNull("source")) {
							document.setSource(json.getString("source"));
						}
						if (!json.isNull("author")) {
							document.setAuthor(json.getString("author"));
						}
						if (!json.isNull("excerpt")) {
							document.setExcerpt(json.getString("excerpt"));
						}
						if (!json.isNull("category")) {
							document.setCategory(json.getString("category"));
						}
						if (!json.isNull("typeId")) {
							document.setTypeId(json.getString("typeId"));
						}
						if (!json.isNull("docId")) {
							document.setDocId(json.getString("docId"));
						}
						if (!json.isNull("intDocId")) {
							document.setIntDocId(json.getString("intDocId"));
						}
						if (!json.isNull("tone")) {
							document.setTone(json.getString("tone"));
						}
						if (!json.isNull("mustRead")) {
							document.setMustRead(json.getString("mustRead"));
						}
						if (!json.isNull("section")) {
							document.setSection(json.getString("section"));
						}
						if (!json.isNull("trackingDate")) {
							document.setTrackingDate(json.getString("trackingDate"));
						}
						if (!json.isNull("similarCount")) {
							document.setSimilarCount(json.getInt("similarCount"));
						}
						if (!json.isNull("scope")) {
							document.setScope(json.getString("scope"));
						}
						if (!json.isNull("imageCount")) {
							document.setImageCount(json.getInt("imageCount"));
						}
						if (!json.isNull("metaData")) {
							document.setMetaData(json.getString("metaData"));
						}
						if (!json.isNull("columnName")) {
							document.setColumnName(json.getString("columnName"));
						}
						if (!json.isNull("translatedHeadline")) {
							document.setTranslatedHeadline(json.getString("translatedHeadline"));
						}
						if (!json.isNull("translatedContent")) {
							document.setTranslatedContent(json.getString("translatedContent"));
						}

						if (!json.isNull("remarks")) {
							document.setRemarks(json.getString("remarks"));
						}

						if (!json.isNull("insertDateTime")) {
							document.setInsertDateTime(json.getString("insertDateTime"));
						}

						if (!json.isNull("circulation")) {
							document.setCirculation(json.getInt("circulation"));
						}

						if (!json.isNull("adValue")) {
							document.setAdValue(json.getString("adValue"));
						}

						if (!json.isNull("imageSize")) {
							document.setImageSize(json.getString("imageSize"));
						}

						if (!json.isNull("pageNo")) {
							document.setPageNo(json.getString("pageNo"));
						}

						if (!json.isNull("isWebDisplay")) {
							document.setIsWebDisplay(json.getInt("isWebDisplay"));
						}

						if (!json.isNull("shareContent")) {
							document.setShareContent(json.getString("shareContent"));
						}

						if (!json.isNull("markAsRead")) {
							document.setMarkAsRead(json.getInt("markAsRead"));
						}

						if (!json.isNull("allowImageDownload")) {
							document.setAllowImageDownload(json.getInt("allowImageDownload"));
						}

						if (!json.isNull("displayType")) {
							document.setDisplayType(json.getString("displayType"));
						}

						// Marks the document as a favourite when its docId contains any favourite
						// id as a substring; the loop stops at the first match.
						for (String docId : caldelia.getFavouriteDocumentList().getDocIds()) {
							if (document.getDocId().contains(docId)) {
								document.setIsFavourite(true);
								break;
							}
						}

						// The thumbnail uses image 1, and the full image URLs run from 1 to
						// imageCount, each with the UTF-8 URL-encoded docId and the mobile token.
						// For example, imageCount 3 gives /1, /2 and /3. With imageCount 0 there
						// is no thumbnail and the list is empty.
						if (document.getImageCount() > 0) {
							document.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/"
									+ URLEncoder.encode(document.getDocId(), "UTF-8") + "/1?" + "mobileToken="
									+ mobileToken);
						}

						List<String> editPageImageUrls = new ArrayList<String>();
						for (int j = 1; j <= document.getImageCount(); j++) {
							editPageImageUrls.add(caldelia.getGetImageByDocIdURL() + "/"
									+ URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + j + "?" + "mobileToken="
									+ mobileToken);
						}
						document.setImageUrls(editPageImageUrls);

						// Checks with has rather than isNull, so the web thumbnails are read
						// whenever the key exists.
						if (json.has("webThumbnailImageUrls")) {
							
							List<String> webThumbnailImageUrls = new ArrayList<String>();
							JSONArray array = json.getJSONArray("webThumbnailImageUrls");
							
							for (int j = 0; j < array.length(); j++) {
								webThumbnailImageUrls.add(array.getString(j));
							}
							
							document.setWebThumbnailImageUrls(webThumbnailImageUrls);
						}

						// The first noOfSortedDoc rows are sorted and the rest unsorted. Example:
						// total 50 and noOfSortedDoc 30 give 20 unsorted, and rows 0 to 19 of this
						// 20-row page are all sorted. The value is recomputed on each pass with
						// the same result.
						noOfUnSortedDoc = total - noOfSortedDoc;
						if (i < noOfSortedDoc) {
							document.setIsUnSorted(false);
						} else {
							document.setIsUnSorted(true);
						}

						// If an equal document is already in the list, it keeps its place and only
						// takes the new docId; otherwise the document is appended in server order.
						if (!documentList.getDocuments().contains(document)) {
							documentList.getDocuments().add(document);
						} else {
							Document temp = documentList.getDocuments()
									.get(documentList.getDocuments().indexOf(document));
							temp.setDocId(document.getDocId());
						}
						adapter.notifyDataSetChanged();
					}

					// The server's full id list is copied only when the shared list has no ids
					// yet, so a later load does not duplicate them.
					if (documentList.getDocIds().isEmpty()) {
						for (int i = 0; i < docIds.length(); i++) {
							documentList.getDocIds().add(docIds.getString(i));
						}
					}

					// The count is checked after all rows are added; this code never hides the
					// no-articles text again.
					if (adapter.getCount() == 0) {
						noArticles.setVisibility(View.VISIBLE);
					}

					// The unsorted-count banner shows for 3000 ms and then becomes INVISIBLE, so
					// it keeps its layout space.
					unSort.setVisibility(View.VISIBLE);
					((TextView) unSort.findViewById(R.id.unsort_count))
							.setText(String.format(getString(R.string.x_unsorted), noOfUnSortedDoc));
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							unSort.setVisibility(View.INVISIBLE);
						}
					}, 3000);

					// The scroll listener is installed only after a successful load. Each scroll
					// recomputes state: NONE clears the arrow and resets isDown, while TOP and
					// JUMP show the down arrow when the pop-up is closed and the up arrow when it
					// is open.
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							state = getState(firstVisibleItem, visibleItemCount, totalItemCount);
							switch (state) {
							case NONE:
								title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								title.setTag(true);
								isDown = true;
								break;
							case TOP:
								if (isDown) {
									title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
											R.drawable.arrow_triangle_down);
								} else {
									title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
											R.drawable.arrow_triangle_up);
								}
								break;
							case JUMP:
								if (isDown) {
									title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
											R.drawable.arrow_triangle_down);
								} else {
									title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
											R.drawable.arrow_triangle_up);
								}
								break;
							}
						}
					});
				} else {
					System.out.println(returnCode);
					utilities.handleReturnCode(getActivity(), returnCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Runs after success, after a return-code error and after a caught parse exception.
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the new custom order for a non-mclip folder. On success it closes this screen and
	 * refreshes the current folder tab.
	 */
	class SaveCustomSortTask extends AsyncTask<Object, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shows a small modal spinner that an outside tap cannot dismiss; it is stored in pd
			// so onDestroy can reach it.
			pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
			pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Object... params) {

			String url = (String) params[0];
			String mediaType = (String) params[1];
			String folderId = (String) params[2];
			String dateRangePeriod = (String) params[3];
			String fromDate = (String) params[4];
			String toDate = (String) params[5];
			@SuppressWarnings("unchecked")
			List<String> docIdList = (List<String>) params[6];
			String mobileToken = (String) params[7];

			// The JSONArray is built from the ordered id list and sent under docIdList.
			JSONArray docId = new JSONArray(docIdList);

			JSONObject parameter = new JSONObject();
			try {
				parameter.put("mediaType", mediaType);
				parameter.put("folderId", folderId);
				parameter.put("dateRangePeriod", dateRangePeriod);
				parameter.put("fromDate", fromDate);
				parameter.put("toDate", toDate);
				parameter.put("docIdList", docId);
				parameter.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder result = new StringBuilder();
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-type", "application/json");
				post.setEntity(new StringEntity(parameter.toString(), "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject object = new JSONObject(result);
				String returnCode = object.getString("returnCode");
				if (returnCode.equals("50000")) {
					// On success the back stack is popped first. The stored "sorting" preference
					// and the application's sort order are then both set to the custom order, and
					// the current tab is refreshed.
					getActivity().getSupportFragmentManager().popBackStack();
					// Mode 0 is Context.MODE_PRIVATE, and commit writes the preference
					// synchronously.
					SharedPreferences preferences = getActivity().getSharedPreferences(caldelia.getXML(), 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("sorting", "ASC:custom-folder-doc");
					editor.commit();
					caldelia.setSortOrder("ASC:custom-folder-doc");

					// Finds the visible tab's fragment through FolderFragment.instance and the tab
					// host's current tag; refresh is skipped when no fragment has that tag.
					FragmentTabHost fragmentTabHost = FolderFragment.instance.getTabHost();
					FolderListsFragment fragment = (FolderListsFragment) FolderFragment.instance
							.getChildFragmentManager().findFragmentByTag(fragmentTabHost.getCurrentTabTag());
					if (fragment != null) {
						fragment.refresh();
					}
				} else {
					System.out.println(returnCode);
					utilities.handleReturnCode(getActivity(), returnCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Dismissed after success, after a return-code error and after a caught JSONException.
			pd.dismiss();
		}
	}

	/**
	 * Loads the first page of an mclip folder, asks explicitly for the custom folder order, and
	 * reads the unsorted count directly from unSortedTotal.
	 */
	class LoadCustomSortMClipTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = params[0];
			String language = params[1];
			String sortOrder = params[2];
			String pageSize = params[3];
			String folderId = params[4];
			String startIdx = params[5];
			String dateRangePeriod = params[6];
			String fromDate = params[7];
			String toDate = params[8];
			String excerptEnable = params[9];
			String clusterType = params[10];
			String listAll = params[11];
			String mobileToken = params[12];

			JSONObject parameter = new JSONObject();
			try {
				parameter.put("language", language);
				parameter.put("sortOrder", sortOrder);
				parameter.put("pageSize", pageSize);
				parameter.put("folderId", folderId);
				parameter.put("startIdx", startIdx);
				parameter.put("dateRangePeriod", dateRangePeriod);
				parameter.put("fromDate", fromDate);
				parameter.put("toDate", toDate);
				parameter.put("excerptEnable", excerptEnable);
				parameter.put("clusterType", clusterType);
				parameter.put("listAll", listAll);
				parameter.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder result = new StringBuilder();
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-type", "application/json");
				post.setEntity(new StringEntity(parameter.toString(), "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject object = new JSONObject(result);
				String returnCode = object.getString("returnCode");

				if (returnCode.equals("50000")) {

					JSONArray documents = new JSONArray();
					JSONArray docIds = new JSONArray();

					if (!object.isNull("total")) {
						total = object.getInt("total");
					}

					// noOfUnSortedDoc keeps its previous value when unSortedTotal is missing or
					// null.
					if (!object.isNull("unSortedTotal")) {
						noOfUnSortedDoc = object.getInt("unSortedTotal");
					}

					if (!object.isNull("documents")) {
						documents = object.getJSONArray("documents");
					}

					if (!object.isNull("docIds")) {
						docIds = object.getJSONArray("docIds");
					}

					// Builds each document with the same field mapping, favourite check and image
					// URLs as the other loader.
					for (int i = 0; i < documents.length(); i++) {
						Document document = new Document();
						JSONObject json = documents.getJSONObject(i);

						document.setPage(String.valueOf(i + 1));
						if (!json.isNull("headline")) {
							document.setHeadline(json.getString("headline"));
						}
						if (!json.isNull("source")) {
							document.setSource(json.getString("source"));
						}
						if (!json.isNull("author")) {
							document.setAuthor(json.getString("author"));
						}
						if (!json.isNull("excerpt")) {
							document.setExcerpt(json.getString("excerpt"));
						}
						if (!json.isNull("category")) {
							document.setCategory(json.getString("category"));
						}
						if (!json.isNull("typeId")) {
							document.setTypeId(json.getString("typeId"));
						}
						if (!json.isNull("docId")) {
							document.setDocId(json.getString("docId"));
						}
						if (!json.isNull("intDocId")) {
							document.setIntDocId(json.getString("intDocId"));
						}
						if (!json.isNull("tone")) {
							document.setTone(json.getString("tone"));
						}
						if (!json.isNull("mustRead")) {
							document.setMustRead(json.getString("mustRead"));
						}
						if (!json.isNull("section")) {
							document.setSection(json.getString("section"));
						}
						if (!json.isNull("trackingDate")) {
							document.setTrackingDate(json.getString("trackingDate"));
						}
						if (!json.isNull("similarCount")) {
							document.setSimilarCount(json.getInt("similarCount"));
						}
						if (!json.isNull("scope")) {
							document.setScope(json.getString("scope"));
						}
						if (!json.isNull("imageCount")) {
							document.setImageCount(json.getInt("imageCount"));
						}
						if (!json.isNull("metaData")) {
							document.setMetaData(json.getString("metaData"));
						}
						if (!json.isNull("columnName")) {
							document.setColumnName(json.getString("columnName"));
						}
						if (!json.isNull("translatedHeadline")) {
							document.setTranslatedHeadline(json.getString("translatedHeadline"));
						}
						if (!json.isNull("translatedContent")) {
							document.setTranslatedContent(json.getString("translatedContent"));
						}

						if (!json.isNull("remarks")) {
							document.setRemarks(json.getString("remarks"));
						}

						if (!json.isNull("insertDateTime")) {
							document.setInsertDateTime(json.getString("insertDateTime"));
						}

						if (!json.isNull("circulation")) {
							document.setCirculation(json.getInt("circulation"));
						}

						if (!json.isNull("adValue")) {
							document.setAdValue(json.getString("adValue"));
						}

						if (!json.isNull("imageSize")) {
							document.setImageSize(json.getString("imageSize"));
						}

						if (!json.isNull("pageNo")) {
							document.setPageNo(json.getString("pageNo"));
						}

						if (!json.isNull("isWebDisplay")) {
							document.setIsWebDisplay(json.getInt("isWebDisplay"));
						}

						if (!json.isNull("shareContent")) {
							document.setShareContent(json.getString("shareContent"));
						}

						if (!json.isNull("markAsRead")) {
							document.setMarkAsRead(json.getInt("markAsRead"));
						}

						if (!json.isNull("allowImageDownload")) {
							document.setAllowImageDownload(json.getInt("allowImageDownload"));
						}

						if (!json.isNull("displayType")) {
							document.setDisplayType(json.getString("displayType"));
						}

						for (String docId : caldelia.getFavouriteDocumentList().getDocIds()) {
							if (document.getDocId().contains(docId)) {
								document.setIsFavourite(true);
								break;
							}
						}

						if (document.getImageCount() > 0) {
							document.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/"
									+ URLEncoder.encode(document.getDocId(), "UTF-8") + "/1?" + "mobileToken="
									+ mobileToken);
						}

						List<String> editPageImageUrls = new ArrayList<String>();
						for (int j = 1; j <= document.getImageCount(); j++) {
							editPageImageUrls.add(caldelia.getGetImageByDocIdURL() + "/"
									+ URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + j + "?" + "mobileToken="
									+ mobileToken);
						}
						document.setImageUrls(editPageImageUrls);

						if (json.has("webThumbnailImageUrls")) {
							
							List<String> webThumbnailImageUrls = new ArrayList<String>();
							JSONArray array = json.getJSONArray("webThumbnailImageUrls");
							
							for (int j = 0; j < array.length(); j++) {
								webThumbnailImageUrls.add(array.getString(j));
							}
							
							document.setWebThumbnailImageUrls(webThumbnailImageUrls);
						}

						// The sorted cutoff is total minus unsorted; for example, total 40 with 15
						// unsorted makes rows 0 to 24 sorted.
						if (i < total - noOfUnSortedDoc) {
							document.setIsUnSorted(false);
						} else {
							document.setIsUnSorted(true);
						}

						// An equal document already in the list keeps its place and only takes the
						// new docId; otherwise the document is appended.
						if (!documentList.getDocuments().contains(document)) {
							documentList.getDocuments().add(document);
						} else {
							Document temp = documentList.getDocuments()
									.get(documentList.getDocuments().indexOf(document));
							temp.setDocId(document.getDocId());
						}
						adapter.notifyDataSetChanged();
					}

					if (documentList.getDocIds().isEmpty()) {
						for (int i = 0; i < docIds.length(); i++) {
							documentList.getDocIds().add(docIds.getString(i));
						}
					}

					// Unlike the other loader, this path shows no unsorted banner.
					if (adapter.getCount() == 0) {
						noArticles.setVisibility(View.VISIBLE);
					}

					// getState returns NONE for mclip folder types, so while the folder type stays
					// mclip this listener only clears the arrow and resets isDown. Unlike the
					// other loader's listener, it does not set the title tag.
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							state = getState(firstVisibleItem, visibleItemCount, totalItemCount);
							switch (state) {
							case NONE:
								title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								isDown = true;
								break;
							case TOP:
								if (isDown) {
									title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
											R.drawable.arrow_triangle_down);
								} else {
									title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
											R.drawable.arrow_triangle_up);
								}
								break;
							case JUMP:
								if (isDown) {
									title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
											R.drawable.arrow_triangle_down);
								} else {
									title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
											R.drawable.arrow_triangle_up);
								}
								break;
							}
						}
					});
				} else {
					System.out.println(returnCode);
					utilities.handleReturnCode(getActivity(), returnCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Runs after success, after a return-code error and after a caught parse exception.
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Mclip counterpart of SaveCustomSortTask: it sends the same request without mediaType. On
	 * success it stores "mclip_sorting" and sets the application's mclip sort order instead.
	 */
	class SaveCustomSortMClipTask extends AsyncTask<Object, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
			pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Object... params) {

			String url = (String) params[0];
			String folderId = (String) params[1];
			String dateRangePeriod = (String) params[2];
			String fromDate = (String) params[3];
			String toDate = (String) params[4];
			@SuppressWarnings("unchecked")
			List<String> docIdList = (List<String>) params[5];
			String mobileToken = (String) params[6];

			// The ids keep the list order produced by updateDocIdList.
			JSONArray docId = new JSONArray(docIdList);

			JSONObject parameter = new JSONObject();
			try {
				parameter.put("folderId", folderId);
				parameter.put("dateRangePeriod", dateRangePeriod);
				parameter.put("fromDate", fromDate);
				parameter.put("toDate", toDate);
				parameter.put("docIdList", docId);
				parameter.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder result = new StringBuilder();
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-type", "application/json");
				post.setEntity(new StringEntity(parameter.toString(), "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject object = new JSONObject(result);
				String returnCode = object.getString("returnCode");
				if (returnCode.equals("50000")) {
					// The back stack is popped before the preference is written and the current
					// tab is refreshed.
					getActivity().getSupportFragmentManager().popBackStack();
					SharedPreferences preferences = getActivity().getSharedPreferences(caldelia.getXML(), 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("mclip_sorting", "ASC:custom-folder-doc");
					editor.commit();
					caldelia.setMClipSortOrder("ASC:custom-folder-doc");

					FragmentTabHost fragmentTabHost = FolderFragment.instance.getTabHost();
					FolderListsFragment fragment = (FolderListsFragment) FolderFragment.instance
							.getChildFragmentManager().findFragmentByTag(fragmentTabHost.getCurrentTabTag());
					if (fragment != null) {
						fragment.refresh();
					}
				} else {
					System.out.println(returnCode);
					utilities.handleReturnCode(getActivity(), returnCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Dismissed after success, after a return-code error and after a caught JSONException.
			pd.dismiss();
		}
	}
}
