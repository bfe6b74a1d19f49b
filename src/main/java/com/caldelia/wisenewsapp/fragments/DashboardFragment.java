/*
 * Shows a scrollable dashboard of charts for one folder, filtered by a Highlight that carries a
 * date period, regions, media types, sources, author and keyword. onCreate copies that filter into
 * local sorted sets and marks the matching entries in the date, region and media-type lists that
 * the application object holds. onCreateView writes a text summary of the filter and calls
 * refresh, which packs the request values into an 18-slot array for GetDashboardChartsTask. The
 * task posts them as JSON in the background, then on the UI thread parses the reply into
 * DashboardChartData objects and calls one draw method per chart type; each draw method appends a
 * chart view followed by its detail list to the layout. Tapping a detail row switches to the
 * folder list with that row's filter as the current highlight, and onDestroy writes this
 * fragment's filter back to the application object and refreshes the folder list.
 */
package com.caldelia.wisenewsapp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.DashboardChartData;
import com.caldelia.wisenewsapp.classes.DateRangPeriod;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.classes.PubType;
import com.caldelia.wisenewsapp.classes.Region;
import com.caldelia.wisenewsapp.classes.Source;
import com.caldelia.wisenewsapp.widgets.ChartListViewAdapter;
import com.caldelia.wisenewsapp.widgets.ChartSpinnerAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Assigned in onCreate to the fragment created most recently; the shown code overwrites it
	 * there and never clears it.
	 */
	public static DashboardFragment instance;

	private ImageButton back;
	private LinearLayout layout;
	private TextView title;
	private TextView subTitle;
	private TextView noCharts;
	private ScrollView scrollView;
	private ProgressBar progressBar;
	private LinearLayout filterCriteria;
	private TextView dateTextView;
	private TextView regionTextView;
	private TextView mediaTextView;
	private TextView sourceTextView;
	private TextView authorTextView;
	private TextView reset;

	/**
	 * Replaced by an empty list on every refresh, filled in onPostExecute, then walked once to
	 * draw each chart.
	 */
	private List<DashboardChartData> chartDatas;
	/**
	 * The one request in flight; refresh cancels the previous task before starting a new one, and
	 * onDestroy cancels it.
	 */
	private GetDashboardChartsTask getDashboardChartsTask;
	/**
	 * Positional request arguments; the order written in refresh must match the casts by index in
	 * doInBackground.
	 */
	private Object[] params;

	private Caldelia caldelia;
	private List<DateRangPeriod> dateRangPeriods;
	private Region regions;
	private List<PubType> pubTypes;
	private List<Source> sources;
	private Highlight highlight;
	private String folderId;
	private String mediaType;
	private String mobileToken;
	private String language;
	private String pageSize;
	private String sortOrder;

	/**
	 * Display strings and the working selection; regionSet and pubTypeSet are built as TreeSet
	 * copies, so the joined summary labels come out in sorted value order.
	 */
	private String titleStr;
	private String subTitleStr;
	private String dateValue;
	private String regionValue;
	private Set<String> regionSet;
	private Set<String> pubTypeSet;
	private String authorValue;
	private String author;
	private String clusterType;
	private String excerptEnable;
	private String startIdx;

	/**
	 * Snapshot of the request values that refresh reads from highlight and the application object
	 * just before each request.
	 */
	private String dateRangePeriod;
	private String fromDate;
	private String toDate;
	private Set<String> regionTypeSet;
	private Set<String> pubIdSet;
	private String filterKeyword;

	/**
	 * Scratch fields shared by every summary loop; joinedText must be set back to "" before each
	 * loop or labels from the previous one would carry over.
	 */
	private Iterator<String> iterator;
	private String joinedText;
	private Utilities utilities;
	private FragmentTabHost tabHost;
	/**
	 * Folder list fragment of the tab current when the view was built; it is refreshed whenever a
	 * new filter is written back.
	 */
	private FolderListsFragment fragment;

	/**
	 * fromDate and toDate are stored as eight digits with no separators; setCustomDate parses them
	 * with OLD_FORMAT and shows them with NEW_FORMAT, which adds dashes between year, month and
	 * day.
	 */
	private final String OLD_FORMAT = "yyyyMMdd";
	private final String NEW_FORMAT = "yyyy-MM-dd";

	/**
	 * A public no-argument constructor lets the framework recreate the fragment; in that case the
	 * fields stay null until onCreate reads them from the saved Bundle.
	 */
	public DashboardFragment() {
		super();
	}

	/**
	 * The values are held only in fields, which is why onSaveInstanceState writes each of them
	 * out; the given filter is passed to the Highlight constructor and the result is kept instead
	 * of the argument itself.
	 */
	public DashboardFragment(String titleStr, String subTitleStr, Highlight highlight, String folderId, String mediaType) {
		super();

		this.titleStr = titleStr;
		this.subTitleStr = subTitleStr;
		this.highlight = new Highlight(highlight);
		this.folderId = folderId;
		this.mediaType = mediaType;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		caldelia = (Caldelia) this.getActivity().getApplication();
		utilities = new Utilities(this.getActivity());

		// On recreation the Bundle written by onSaveInstanceState supplies every constructor
		// value, and the application state saved under "caldelia" is handed back to the
		// application object first.
		if (savedInstanceState != null) {
			caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
			this.titleStr = savedInstanceState.getString("titleStr");
			this.subTitleStr = savedInstanceState.getString("subTitleStr");
			this.highlight = (Highlight) savedInstanceState.getSerializable("highlight");
			this.folderId = savedInstanceState.getString("folderId");
			this.mediaType = savedInstanceState.getString("mediaType");
		}
		instance = this;

		// Only sets the flag on the period whose value matches; flags already set on other periods
		// are left as they are.
		dateRangPeriods = caldelia.getDateRangePeriods();
		this.dateValue = this.highlight.getDateRangePeriod();
		initDateRangPeriods(dateValue, dateRangPeriods);

		// All region flags are cleared recursively first, then each chosen value checks its
		// matching node together with that node's whole subtree.
		regions = caldelia.getRegions();
		this.regionSet = new TreeSet<String>(this.highlight.getRegionTypeSet());
		resetRegions(regions);
		for (String str : this.regionSet) {
			initRegions(str, regions);
		}

		// The new ArrayList is a shallow copy, so the setIsChecked calls below change the same
		// PubType objects that caldelia.getPubTypes() returns.
		pubTypes = new ArrayList<PubType>(caldelia.getPubTypes());
		pubTypeSet = new TreeSet<String>(this.highlight.getPubTypeSet());
		resetPubType(pubTypes);
		for (String str : this.pubTypeSet) {
			initPubTypes(str, pubTypes);
		}

		// Sources come only from the filter's pub-name maps; updateSources empties the list before
		// filling it.
		sources = new ArrayList<Source>();
		updateSources(this.highlight.getPubNameList());

		this.authorValue = this.highlight.getAuthor();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dashboard, container, false);

		layout = (LinearLayout) view.findViewById(R.id.layout);

		this.back = (ImageButton) view.findViewById(R.id.bar_left);

		title = (TextView) view.findViewById(R.id.title);
		subTitle = (TextView) view.findViewById(R.id.sub_title);
		noCharts = (TextView) view.findViewById(R.id.no_charts);

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		scrollView = (ScrollView) view.findViewById(R.id.scrollview);

		filterCriteria = (LinearLayout) view.findViewById(R.id.filter_criteria);
		dateTextView = (TextView) view.findViewById(R.id.date);
		this.regionTextView = (TextView) view.findViewById(R.id.region);
		this.mediaTextView = (TextView) view.findViewById(R.id.media);
		this.sourceTextView = (TextView) view.findViewById(R.id.source);
		this.authorTextView = (TextView) view.findViewById(R.id.author);
		this.reset = (TextView) view.findViewById(R.id.reset);

		// FolderFragment.instance must already be set when this view is built; the folder list
		// fragment is found by the tag of the tab that is current at this moment.
		tabHost = FolderFragment.instance.getTabHost();
		fragment = (FolderListsFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(
				tabHost.getCurrentTabTag());
		// The request starts before the summary texts are written; its charts are added to layout
		// later, when onPostExecute runs on the UI thread.
		refresh();

		this.title.setText(this.titleStr);
		this.subTitle.setText(this.subTitleStr);

		// A period value that contains "custom" in any letter case shows the explicit from and to
		// dates; any other period shows its label in the current language.
		if (this.highlight.getDateRangePeriod().toLowerCase(Locale.getDefault()).contains("custom")) {
			setCustomDate(this.dateTextView, this.highlight.getFromDate(), this.highlight.getToDate());
		} else {
			this.dateTextView.setText(this.utilities.getDateRangPeriodByLanguage(this.highlight.getDateRangePeriod(),
					caldelia.getDateRangePeriods()));
		}

		// Each label is followed by ", " and the last two characters are cut off at the end; for
		// example, labels X and Y give "X, Y, " and then "X, Y". If no label was added, the root
		// region's label under the current language key is shown instead.
		joinedText = "";
		iterator = this.regionSet.iterator();
		while (iterator.hasNext()) {
			regionValue = "";
			getRegionByLanguage(iterator.next(), caldelia.getRegions());
			joinedText += this.regionValue + ", ";
		}
		this.regionTextView.setText(this.joinedText.isEmpty() ? (String) caldelia.getRegions().getInformation()
				.get(this.utilities.getValue()) : this.joinedText.substring(0, this.joinedText.length() - 2));

		// refresh has just reassigned pubTypeSet to the filter's own set, so this loop reads that
		// set. With nothing selected, the label of the first media type is shown, the entry that
		// initPubTypes treats as selecting all.
		joinedText = "";
		iterator = this.pubTypeSet.iterator();
		while (iterator.hasNext()) {
			joinedText += this.utilities.getPubTypeByLanguage(iterator.next(), caldelia.getPubTypes()) + ", ";
		}
		this.mediaTextView.setText(this.joinedText.isEmpty() ? (String) caldelia.getPubTypes().get(0).getInformation()
				.get(this.utilities.getValue()) : this.joinedText.substring(0, this.joinedText.length() - 2));

		// Sources are named by their "name" key; an empty list shows the localized "all" string.
		joinedText = "";
		for (int i = 0; i < this.sources.size(); i++) {
			Source source = this.sources.get(i);
			joinedText += source.getInformation().get("name") + ", ";
		}
		this.sourceTextView.setText(this.joinedText.isEmpty() ? getString(R.string.all) : this.joinedText.substring(0,
				this.joinedText.length() - 2));

		// Both a null author and an empty one count as no author filter and show "all".
		this.authorTextView.setText(this.authorValue == null || this.authorValue.isEmpty() ? getString(R.string.all)
				: this.authorValue);

		// Runs last so that it sees dateValue, regionSet, pubTypeSet, sources and authorValue as
		// they are now set.
		updateReset();

		return view;
	}

	/**
	 * Listeners are attached here instead of in onCreateView; back and reset both dim while
	 * pressed through onTouch.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Pops one entry off the activity's back stack, which leaves the dashboard.
		this.back.setOnTouchListener(this);
		this.back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		this.reset.setOnTouchListener(this);
		this.reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// reset(null) rebuilds the default filter, clears the charts and requests new
				// ones; updateReset then hides the link, since every part of the filter now has
				// its default value.
				reset(null);
				updateReset();
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the in-flight request keeps its onPostExecute from drawing into a view that
		// is gone.
		getDashboardChartsTask.cancel(true);

		// The back-to-dashboard control stays visible only while the activity's back stack holds a
		// count other than one.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 1) {
			FolderFragment.instance.getBackToDashBoard().setVisibility(View.VISIBLE);
		} else {
			FolderFragment.instance.getBackToDashBoard().setVisibility(View.INVISIBLE);
		}

		// If dashboard highlights were stacked, the top one is removed and made the current
		// highlight; an empty stack leaves the current highlight unchanged.
		if (caldelia.getDashboardHighlights().size() != 0) {
			Highlight dashboardHighlight = caldelia.getDashboardHighlights().pop();
			caldelia.setCurrentHighlight(dashboardHighlight);
		}

		// A copy of this fragment's final filter goes to the slot for the folder type:
		// "mclip-datemode" and "mclip" each have their own slot, and any other type, including
		// null, uses the general highlight.
		if (caldelia.getFolderType() != null
				&& (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip"))) {
			if (caldelia.getFolderType().equals("mclip-datemode")) {
				caldelia.setMClipDateModeHighlight(new Highlight(this.highlight));
			} else if (caldelia.getFolderType().equals("mclip")) {
				caldelia.setMClipHighlight(new Highlight(this.highlight));
			}
		} else {
			caldelia.setHighlight(new Highlight(this.highlight));
		}

		// The folder list reloads only after the filter has been written, so it sees the new
		// values.
		if (this.fragment != null) {
			this.fragment.refresh();
		}
	}

	/**
	 * Saves the application object too; the keys written here must match the ones onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("caldelia", caldelia);
		outState.putString("titleStr", titleStr);
		outState.putString("subTitleStr", subTitleStr);
		outState.putSerializable("highlight", highlight);
		outState.putString("folderId", folderId);
		outState.putString("mediaType", mediaType);
	}

	/**
	 * Press feedback shared by the back, reset and handler views: alpha drops to 0.2 on
	 * ACTION_DOWN and returns to 1.0 on any other action. Returning false lets the click listener
	 * still receive the tap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			v.setAlpha(1.0f);
		} else {
			v.setAlpha(.2f);
		}
		return false;
	}

	/**
	 * Depth-first walk that clears the checked flag on the given node and on every node below it.
	 */
	private void resetRegions(Region regions) {
		regions.setIsChecked(false);
		for (Region region : regions.getChildRegion()) {
			resetRegions(region);
		}
	}

	/**
	 * Compares each period's "value" entry with dateValue, which must not be null, and checks
	 * every period that matches.
	 */
	private void initDateRangPeriods(String dateValue, List<DateRangPeriod> dateRangPeriods) {
		for (DateRangPeriod dateRangPeriod : dateRangPeriods) {
			if (dateValue.equals(dateRangPeriod.getInformation().get("value"))) {
				dateRangPeriod.setIsChecked(true);
			}
		}
	}

	/**
	 * Depth-first search: on a match the node and its whole subtree are checked and that branch is
	 * not searched further, but the search still goes on into sibling branches, so each node
	 * holding the value is checked.
	 */
	private void initRegions(String value, Region regions) {
		if (value.equals(regions.getInformation().get("value"))) {
			updateChildRegion(regions, true);
		} else {
			for (Region region : regions.getChildRegion()) {
				initRegions(value, region);
			}
		}
	}

	/**
	 * A match at index 0 checks every entry and ends the loop; a match elsewhere checks only that
	 * entry. For example, with entries [first, A, B], the value of A checks index 1 alone, while
	 * the value of the first entry checks all three.
	 */
	private void initPubTypes(String value, List<PubType> pubTypes) {
		int j = 0;
		for (int i = 0; i < pubTypes.size(); i++) {
			if (value.equals(pubTypes.get(i).getInformation().get("value"))) {
				if (i == 0) {
					for (j = 0; j < pubTypes.size(); j++) {
						pubTypes.get(j).setIsChecked(true);
					}
					break;
				}
				pubTypes.get(i).setIsChecked(true);
			}
		}
	}

	/**
	 * Sets the same flag on the region and, recursively, on every descendant.
	 */
	private void updateChildRegion(Region region, Boolean isChecked) {
		region.setIsChecked(isChecked);
		for (Region childRegions : region.getChildRegion()) {
			updateChildRegion(childRegions, isChecked);
		}
	}

	/**
	 * The result is written into the regionValue field rather than returned. If no node matches,
	 * regionValue keeps its previous value, so callers clear it before each lookup.
	 */
	private void getRegionByLanguage(String value, Region regions) {
		if (value.equals(regions.getInformation().get("value"))) {
			regionValue = regions.getInformation().get(this.utilities.getValue());
		} else {
			// The search goes on into all children even after a match, so if a value appears more
			// than once, the node visited last sets regionValue.
			if (!regions.getChildRegion().isEmpty()) {
				for (Region region : regions.getChildRegion()) {
					getRegionByLanguage(value, region);
				}
			}
		}
	}

	/**
	 * Replaces the list contents with one Source per map, in the order the maps arrive.
	 */
	private void updateSources(List<Map<String, String>> maps) {
		sources.clear();
		for (Map<String, String> map : maps) {
			Source source = new Source(map);
			sources.add(source);
		}
	}

	/**
	 * Hides the reset link first, then shows it as soon as any part of the filter differs from the
	 * defaults; each later check can only turn it on.
	 */
	public void updateReset() {
		this.reset.setVisibility(View.GONE);

		// The first date period in the application's list is taken as the default date.
		if (!this.dateValue.equals(caldelia.getDateRangePeriods().get(0).getInformation().get("value")))
			this.reset.setVisibility(View.VISIBLE);

		// An empty region set counts as the default, as does any set that contains the root
		// region's value.
		if (!this.regionSet.contains(caldelia.getRegions().getInformation().get("value")) && !this.regionSet.isEmpty())
			this.reset.setVisibility(View.VISIBLE);

		// Media types follow the same rule, with the first PubType's value as the default.
		if (!this.pubTypeSet.contains(caldelia.getPubTypes().get(0).getInformation().get("value")) && !this.pubTypeSet.isEmpty())
			this.reset.setVisibility(View.VISIBLE);

		// Any source whose checked flag is set counts as a filter.
		for (Source source : this.sources) {
			if (source.getIsChecked())
				this.reset.setVisibility(View.VISIBLE);
		}

		if (this.authorValue != null && !this.authorValue.isEmpty())
			this.reset.setVisibility(View.VISIBLE);
	}

	// 恢复默认筛选条件 | Restore default filter criteria
	public void reset(Highlight highlight) {

		// With null, a default filter is built: the root region, the first media type and the
		// first date period, language "en-zh", and empty author, saved-highlight id and keyword.
		if (highlight == null) {
			this.regionSet.clear();
			this.pubTypeSet.clear();
			this.regionSet.add(caldelia.getRegions().getInformation().get("value"));
			this.pubTypeSet.add(caldelia.getPubTypes().get(0).getInformation().get("value"));

			this.highlight = new Highlight();
			this.highlight.setLanguage("en-zh");
			this.highlight.setPubTypeSet(this.pubTypeSet);
			this.highlight.setRegionTypeSet(this.regionSet);
			this.highlight.setDateRangePeriod(caldelia.getDateRangePeriods().get(0).getInformation().get("value"));
			this.highlight.setAuthor("");
			this.highlight.setSavedHighlightId("");
			this.highlight.setKeyword("");
		} else {
			// With a filter given, these seven fields are copied into the existing highlight
			// object; fields not copied here, such as the from and to dates, the pub names and the
			// pub ids, keep their earlier values.
			this.highlight.setLanguage(highlight.getLanguage());
			this.highlight.setPubTypeSet(highlight.getPubTypeSet());
			this.highlight.setRegionTypeSet(highlight.getRegionTypeSet());
			this.highlight.setDateRangePeriod(highlight.getDateRangePeriod());
			this.highlight.setAuthor(highlight.getAuthor());
			this.highlight.setSavedHighlightId(highlight.getSavedHighlightId());
			this.highlight.setKeyword(highlight.getKeyword());
		}

		regions = caldelia.getRegions();
		// Same marking as in onCreate, rebuilt from the new filter so the shared region and
		// media-type flags match it.
		this.regionSet = new TreeSet<String>(this.highlight.getRegionTypeSet());
		resetRegions(regions);
		for (String str : this.regionSet) {
			initRegions(str, regions);
		}

		pubTypes = new ArrayList<PubType>(caldelia.getPubTypes());
		pubTypeSet = new TreeSet<String>(this.highlight.getPubTypeSet());
		resetPubType(pubTypes);
		for (String str : this.pubTypeSet) {
			initPubTypes(str, pubTypes);
		}

		// Sources are emptied here and filled again from the filter's pub-name list only after the
		// date, region and media summaries are written.
		sources = new ArrayList<Source>();

		this.dateValue = this.highlight.getDateRangePeriod();
		if (this.highlight.getDateRangePeriod().toLowerCase(Locale.getDefault()).contains("custom")) {
			setCustomDate(this.dateTextView, this.highlight.getFromDate(), this.highlight.getToDate());
		} else {
			this.dateTextView.setText(this.utilities.getDateRangPeriodByLanguage(this.highlight.getDateRangePeriod(),
					caldelia.getDateRangePeriods()));
		}

		this.joinedText = "";
		for (String str : this.regionSet) {
			regionValue = "";
			getRegionByLanguage(str, caldelia.getRegions());
			joinedText += regionValue + ", ";
		}
		this.regionTextView.setText(this.joinedText.isEmpty() ? (String) caldelia.getRegions().getInformation()
				.get(this.utilities.getValue()) : this.joinedText.substring(0, this.joinedText.length() - 2));

		this.joinedText = "";
		iterator = this.pubTypeSet.iterator();
		while (iterator.hasNext()) {
			joinedText += this.utilities.getPubTypeByLanguage(iterator.next(), caldelia.getPubTypes()) + ", ";
		}
		this.mediaTextView.setText(this.joinedText.isEmpty() ? (String) caldelia.getPubTypes().get(0).getInformation()
				.get(this.utilities.getValue()) : this.joinedText.substring(0, this.joinedText.length() - 2));

		updateSources(this.highlight.getPubNameList());

		this.joinedText = "";
		for (int i = 0; i < this.sources.size(); i++) {
			Source source = this.sources.get(i);
			joinedText += source.getInformation().get("name") + ", ";
		}
		this.sourceTextView.setText(this.joinedText.isEmpty() ? getString(R.string.all) : this.joinedText.substring(0,
				this.joinedText.length() - 2));
		this.authorValue = this.highlight.getAuthor();
		this.authorTextView.setText(this.authorValue == null || this.authorValue.isEmpty() ? getString(R.string.all)
				: this.authorValue);

		// Old chart and detail views are removed so that the charts from the new reply replace
		// them instead of being added below them.
		this.layout.removeAllViews();
		refresh();
	}

	/**
	 * Each call shows the progress bar, empties chartDatas and reads the request values again.
	 * Page size 20, start index "1", and excerpt and cluster flags of "0" are fixed here.
	 */
	private void refresh() {
		progressBar.setVisibility(View.VISIBLE);

		chartDatas = new ArrayList<DashboardChartData>();
		language = caldelia.getLanguage();
		sortOrder = caldelia.getSortOrder();
		pageSize = String.valueOf(20);
		author = highlight.getAuthor();
		startIdx = "1";

		dateRangePeriod = highlight.getDateRangePeriod();
		fromDate = highlight.getFromDate();
		toDate = highlight.getToDate();
		excerptEnable = "0";
		clusterType = "0";
		regionTypeSet = highlight.getRegionTypeSet();
		// pubTypeSet now refers to the filter's own set instead of the TreeSet copy made in
		// onCreate or reset, so code that runs after refresh reads the filter's set.
		pubTypeSet = highlight.getPubTypeSet();
		pubIdSet = highlight.getPubIdSet();
		filterKeyword = highlight.getKeyword();
		mobileToken = caldelia.getMobileToken();

		// Eighteen slots in the order that doInBackground unpacks them: the URL first and the
		// mobile token last.
		params = new Object[18];
		params[0] = caldelia.getGetDashboardChartsURL();
		params[1] = language;
		params[2] = mediaType;
		params[3] = sortOrder;
		params[4] = pageSize;
		params[5] = folderId;
		params[6] = author;
		params[7] = startIdx;
		params[8] = dateRangePeriod;
		params[9] = fromDate;
		params[10] = toDate;
		params[11] = excerptEnable;
		params[12] = clusterType;
		params[13] = regionTypeSet;
		params[14] = pubTypeSet;
		params[15] = pubIdSet;
		params[16] = filterKeyword;
		params[17] = mobileToken;

		// A cancelled AsyncTask does not get onPostExecute, so only the newest request draws
		// charts.
		if (getDashboardChartsTask != null) {
			getDashboardChartsTask.cancel(true);
		}
		getDashboardChartsTask = new GetDashboardChartsTask();
		getDashboardChartsTask.execute(params);
	}

	/**
	 * Posts the filter on a background thread and turns the reply into chart views on the UI
	 * thread; it is an inner class, so it uses the fragment's fields and views directly.
	 */
	class GetDashboardChartsTask extends AsyncTask<Object, Integer, String> {

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Unpacks params by index, builds the JSON body, and returns the raw reply text. Any
		 * status other than 200, and any exception, gives an empty string.
		 */
		@Override
		protected String doInBackground(Object... params) {
			String url = (String) params[0];
			String language = (String) params[1];
			String mediaType = (String) params[2];
			String sortOrder = (String) params[3];
			String pageSize = (String) params[4];
			String folderId = (String) params[5];
			String author = (String) params[6];
			String startIdx = (String) params[7];

			String dateRangePeriod = (String) params[8];
			String fromDate = (String) params[9];
			String toDate = (String) params[10];
			String excerptEnable = (String) params[11];
			String clusterType = (String) params[12];
			Set<String> regionTypeSet = (Set<String>) params[13];
			Set<String> pubTypeSet = (Set<String>) params[14];
			Set<String> pubIdSet = (Set<String>) params[15];
			String filterKeyword = (String) params[16];
			String mobileToken = (String) params[17];

			// Each set becomes a JSON array holding its elements, which are sent as regionTypes,
			// pubTypes and pubIds.
			JSONArray regionTypesArray = new JSONArray(regionTypeSet);
			JSONArray pubTypesArray = new JSONArray(pubTypeSet);
			JSONArray pubIdsArray = new JSONArray(pubIdSet);

			JSONObject jsonObj = new JSONObject();
			// If a put fails, the error is printed and the request is still sent with the fields
			// added so far.
			try {
				jsonObj.put("language", language);
				jsonObj.put("mediaType", mediaType);
				jsonObj.put("sortOrder", sortOrder);
				jsonObj.put("pageSize", pageSize);
				jsonObj.put("folderId", folderId);
				jsonObj.put("author", author);
				jsonObj.put("startIdx", startIdx);

				jsonObj.put("dateRangePeriod", dateRangePeriod);
				jsonObj.put("fromDate", fromDate);
				jsonObj.put("toDate", toDate);
				jsonObj.put("excerptEnable", excerptEnable);
				jsonObj.put("clusterType", clusterType);
				jsonObj.put("regionTypes", regionTypesArray);
				jsonObj.put("pubTypes", pubTypesArray);
				jsonObj.put("pubIds", pubIdsArray);
				jsonObj.put("filterKeyword", filterKeyword);
				jsonObj.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The body is sent as UTF-8 JSON; the connection manager is shut down in finally,
			// whether or not the request succeeded.
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = null;
			StringBuilder sb = new StringBuilder();
			try {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-type", "application/json");
				StringEntity stringEntity = new StringEntity(jsonObj.toString(), "UTF-8");
				httpPost.setEntity(stringEntity);
				httpResponse = httpClient.execute(httpPost);
				// Only a 200 reply is read, line by line, into sb; the line breaks are dropped,
				// which JSON parsing does not need.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String line = "";
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity()
							.getContent()));
					while ((line = bufferedReader.readLine()) != null) {
						sb.append(line);
					}
					bufferedReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			// An empty string makes new JSONObject throw in onPostExecute; the exception is caught
			// there, chartDatas stays empty, and the no-charts message is shown.
			return sb.toString();
		}

		/**
		 * Runs on the UI thread, so it may change views. Only the return code "50000" leads to
		 * parsing; any other code is passed to utilities.handleReturnCode and no charts are added.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonObj = new JSONObject(result);
				String returnCode = jsonObj.getString("returnCode");

				// Any JSONException inside this branch ends the parse early, but the charts
				// already added to chartDatas are still drawn by the loop below.
				if (returnCode.equals("50000")) {
					JSONArray dashArray = jsonObj.getJSONArray("dashboardChartData");
					for (int i = 0; i < dashArray.length(); i++) {
						JSONObject dash = dashArray.getJSONObject(i);
						DashboardChartData chart = new DashboardChartData();

						// Single-series charts send a "data" array whose points each carry
						// toolText, filterCriteria, value and label; missing keys are simply left
						// out of the point's map.
						if (!dash.isNull("chartData")) {
							if (!dash.getJSONObject("chartData").isNull("data")) {
								List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
								JSONArray dataArray = dash.getJSONObject("chartData").getJSONArray("data");
								for (int j = 0; j < dataArray.length(); j++) {
									JSONObject data = dataArray.getJSONObject(j);
									Map<String, Object> map = new HashMap<String, Object>();
									if (!data.isNull("toolText")) {
										map.put("toolText", data.getString("toolText"));
									}
									if (!data.isNull("filterCriteria")) {
										map.put("filterCriteria", new Highlight(data.getJSONObject("filterCriteria")));
									}
									if (!data.isNull("value")) {
										map.put("value", data.getString("value"));
									}
									if (!data.isNull("label")) {
										map.put("label", data.getString("label"));
									}
									datas.add(map);
								}
								chart.setChartData(datas);
							}
							// Multi-series charts send a "dataset" array of series, each with a
							// seriesname and its own point list. When both arrays are present,
							// this list replaces the one set from "data".
							if (!dash.getJSONObject("chartData").isNull("dataset")) {
								List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
								JSONArray dataArray = dash.getJSONObject("chartData").getJSONArray("dataset");
								for (int m = 0; m < dataArray.length(); m++) {
									JSONObject data = dataArray.getJSONObject(m);
									Map<String, Object> map = new HashMap<String, Object>();
									if (!data.isNull("seriesname")) {
										map.put("seriesname", data.getString("seriesname"));
									}
									if (!data.isNull("data")) {
										List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
										JSONArray jsonArray = data.getJSONArray("data");
										for (int n = 0; n < jsonArray.length(); n++) {
											JSONObject obj = jsonArray.getJSONObject(n);
											Map<String, Object> itemMap = new HashMap<String, Object>();

											if (!obj.isNull("toolText")) {
												itemMap.put("toolText", obj.getString("toolText"));
											}
											if (!obj.isNull("filterCriteria")) {
												itemMap.put("filterCriteria", new Highlight(obj
														.getJSONObject("filterCriteria")));
											}
											if (!obj.isNull("value")) {
												itemMap.put("value", obj.getString("value"));
											}
											// The n-th point of every series takes the label of
											// the n-th entry in the first categories block, so all
											// series share one set of labels. A missing categories
											// array throws and stops the parse.
											itemMap.put("label", dash.getJSONObject("chartData").getJSONArray("categories")
													.getJSONObject(0).getJSONArray("category").getJSONObject(n).getString("label"));

											list.add(itemMap);
										}
										map.put("data", list);
									}
									datas.add(map);
								}
								chart.setChartData(datas);
							}
						}
						// Each optional field is set only when present and not JSON null;
						// otherwise the DashboardChartData keeps whatever its default is.
						if (!dash.isNull("chartName")) {
							chart.setChartName(dash.getString("chartName"));
						}
						if (!dash.isNull("chartId")) {
							chart.setChartId(dash.getString("chartId"));
						}
						if (!dash.isNull("chartType")) {
							chart.setChartType(dash.getString("chartType"));
						}
						if (!dash.isNull("dateRange")) {
							chart.setDateRange(dash.getString("dateRange"));
						}
						if (!dash.isNull("articleNum")) {
							chart.setArticleNum(dash.getString("articleNum"));
						}

						chartDatas.add(chart);
					}
				} else {
					System.out.println(returnCode);
					utilities.handleReturnCode(getActivity(), returnCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The chart type string picks the draw method; a type that matches none of the five
			// listed is skipped without drawing.
			for (DashboardChartData chartData : chartDatas) {
				if (chartData.getChartType().equals("Line")) {
					drawLineChart(chartData);
				} else if (chartData.getChartType().equals("Pie")) {
					drawPieChart(chartData);
				} else if (chartData.getChartType().equals("Bar")) {
					drawBarChart(chartData);
				} else if (chartData.getChartType().equals("MSLine")) {
					drawMSLineChart(chartData);
				} else if (chartData.getChartType().equals("StackedColumn")) {
					drawStackedBarChart(chartData);
				}
			}

			// The message is shown exactly when nothing was parsed, which includes a failed
			// request and any code other than the success code.
			noCharts.setVisibility(chartDatas.isEmpty() ? View.VISIBLE : View.GONE);

			// The scroll is posted so it runs after the new charts are laid out; it moves past the
			// filter criteria so the first chart sits at the top.
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.smoothScrollTo(0, filterCriteria.getBottom());
				}
			});

			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Each chart row is added at full screen width and half the screen height, with its detail
	 * list added straight after it. A tap on the chart shows the list and scrolls so the list's
	 * top sits half a screen down.
	 */
	private void drawLineChart(final DashboardChartData chartData) {
		RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.charts_line_chart, null);
		TextView name = (TextView) itemView.findViewById(R.id.name);
		TextView date = (TextView) itemView.findViewById(R.id.date);
		LineChart chart = (LineChart) itemView.findViewById(R.id.chart);

		name.setText(chartData.getChartName());
		date.setText(chartData.getDateRange());

		chart.setDrawXLabels(false); // 设置不显示x轴坐标刻度值 | Set not to show the
										// coordinate scale value of the x axis
		chart.setDrawYLabels(false); // 设置不显示y轴坐标刻度值 | Set not to show the
										// coordinate scale value of the y axis
		chart.setDrawYValues(false);
		chart.setDrawVerticalGrid(false);
		chart.setScaleEnabled(false);
		chart.setDoubleTapToZoomEnabled(false); // 设置不显示轻触两次缩放 | Set not
												// to show the two light touch
												// zoom
		chart.setHighlightIndicatorEnabled(false);
		chart.setDrawLegend(false);
		chart.setDrawGridBackground(false);
		chart.setDescription("");
		chart.setBorderColor(getResources().getColor(R.color.light_grey)); // 设置外边框颜色
																			// |
																			// Set
																			// the
																			// color
																			// of
																			// the
																			// frame
		chart.setGridColor(getResources().getColor(R.color.light_grey));

		setLineChartData(chart, chartData.getChartData());

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Size comes from the display metrics; for example, a 1080 by 1920 screen gives a row 1080
		// pixels wide and 960 high.
		layout.addView(itemView, metrics.widthPixels, metrics.heightPixels / 2);

		// The detail view must follow the chart view in layout, because its handler scrolls back
		// to that chart view.
		final View chartListView = (View) LayoutInflater.from(getActivity()).inflate(R.layout.chart_listivew, null);
		setChartDetailView(chartData, chartListView, itemView);
		layout.addView(chartListView);

		// Scroll target is the list's top within the root minus half the screen height; for
		// example, a top of 1500 on a 1000-pixel-high screen scrolls to 1000.
		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartListView.setVisibility(View.VISIBLE);
				scrollView.post(new Runnable() {
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						scrollView.smoothScrollTo(0, getRelativeTop(chartListView) - (metrics.heightPixels / 2));
					}
				});
			}
		});

	}

	/**
	 * Same layout as the line chart, but the header shows the label of the first data point, so
	 * the chart data must hold at least one point.
	 */
	private void drawPieChart(final DashboardChartData chartData) {
		RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.charts_pie_chart,
				null);
		TextView name = (TextView) itemView.findViewById(R.id.name);
		TextView topRanking = (TextView) itemView.findViewById(R.id.top_ranking);
		PieChart chart = (PieChart) itemView.findViewById(R.id.chart);

		name.setText(chartData.getChartName());
		// Reads the first point's "label"; an empty data list throws here and stops drawing any
		// charts that follow.
		topRanking.setText((String) chartData.getChartData().get(0).get("label"));

		chart.setDrawXValues(false);
		chart.setDrawYValues(false);
		chart.setDrawLegend(false);
		chart.setDrawHoleEnabled(false);
		chart.setTouchEnabled(false);
		chart.setDescription("");

		setPieChartData(chart, chartData.getChartData());

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		layout.addView(itemView, metrics.widthPixels, metrics.heightPixels / 2);

		final View chartListView = (View) LayoutInflater.from(getActivity()).inflate(R.layout.chart_listivew, null);
		setChartDetailView(chartData, chartListView, itemView);
		layout.addView(chartListView);

		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartListView.setVisibility(View.VISIBLE);
				scrollView.post(new Runnable() {
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						scrollView.smoothScrollTo(0, getRelativeTop(chartListView) - (metrics.heightPixels / 2));
					}
				});
			}
		});

	}

	/**
	 * The row holds two charts: chart gets zero-height bars from setEmptyBarChartData and draws
	 * only vertical grid lines, while horizontalChart gets the real values. Only horizontalChart
	 * opens the detail list.
	 */
	private void drawBarChart(final DashboardChartData chartData) {
		RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.charts_bar_chart,
				null);
		TextView name = (TextView) itemView.findViewById(R.id.name);
		TextView topRanking = (TextView) itemView.findViewById(R.id.top_ranking);
		HorizontalBarChart horizontalChart = (HorizontalBarChart) itemView.findViewById(R.id.horizontal_chart);
		BarChart chart = (BarChart) itemView.findViewById(R.id.chart);

		name.setText(chartData.getChartName());
		topRanking.setText((String) chartData.getChartData().get(0).get("label"));

		chart.set3DEnabled(false);
		chart.setDrawXLabels(false);
		chart.setDrawYLabels(false);
		chart.setDrawYValues(false);
		chart.setDrawHorizontalGrid(false);
		chart.setDrawVerticalGrid(true);
		chart.setDrawBorder(false);
		chart.setScaleEnabled(false);
		chart.setDoubleTapToZoomEnabled(false);
		chart.setHighlightIndicatorEnabled(false);
		chart.setDrawLegend(false);
		chart.setDrawGridBackground(false);
		chart.setDrawBarShadow(false);
		chart.setInvertYAxisEnabled(true);
		chart.setDescription("");

		// Parses the values only to build bars of height 0 at the same x positions as the real
		// bars.
		setEmptyBarChartData(chart, chartData.getChartData());

		horizontalChart.set3DEnabled(false);
		horizontalChart.setDrawXLabels(false);
		horizontalChart.setDrawYLabels(false);
		horizontalChart.setDrawYValues(false);
		horizontalChart.setDrawHorizontalGrid(false);
		horizontalChart.setDrawVerticalGrid(false);
		horizontalChart.setDrawBorder(false);
		horizontalChart.setScaleEnabled(false);
		horizontalChart.setDoubleTapToZoomEnabled(false);
		horizontalChart.setHighlightIndicatorEnabled(false);
		horizontalChart.setDrawLegend(false);
		horizontalChart.setDrawGridBackground(false);
		horizontalChart.setDrawBarShadow(false);
		horizontalChart.setInvertYAxisEnabled(true);
		horizontalChart.setDescription("");

		// Bars take colors from the application's color array in order.
		setBarChartData(horizontalChart, chartData.getChartData());

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		layout.addView(itemView, metrics.widthPixels, metrics.heightPixels / 2);

		final View chartListView = (View) LayoutInflater.from(getActivity()).inflate(R.layout.chart_listivew, null);
		setChartDetailView(chartData, chartListView, itemView);
		layout.addView(chartListView);

		horizontalChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartListView.setVisibility(View.VISIBLE);
				scrollView.post(new Runnable() {
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						scrollView.smoothScrollTo(0, getRelativeTop(chartListView) - (metrics.heightPixels / 2));
					}
				});
			}
		});
	}

	/**
	 * A legend of two colored dots names the first two series; the chart data must hold at least
	 * two series or get(1) throws.
	 */
	private void drawStackedBarChart(final DashboardChartData chartData) {
		View itemView = (View) LayoutInflater.from(getActivity()).inflate(R.layout.charts_stacked_bar_chart, null);
		TextView name = (TextView) itemView.findViewById(R.id.name);
		TextView date = (TextView) itemView.findViewById(R.id.date);
		BarChart chart = (BarChart) itemView.findViewById(R.id.chart);

		ImageView firstCircle = (ImageView) itemView.findViewById(R.id.first_circle);
		TextView firstText = (TextView) itemView.findViewById(R.id.first_text);
		ImageView secondCircle = (ImageView) itemView.findViewById(R.id.second_circle);
		TextView secondText = (TextView) itemView.findViewById(R.id.second_text);

		name.setText(chartData.getChartName());
		date.setText(chartData.getDateRange());

		// Color 0 marks the first series and color 1 the second, which matches the stack colors
		// that setStackedBarChartData assigns.
		firstCircle.setColorFilter(caldelia.getColorArray()[0]);
		firstText.setText((String) chartData.getChartData().get(0).get("seriesname"));
		secondCircle.setColorFilter(caldelia.getColorArray()[1]);
		secondText.setText((String) chartData.getChartData().get(1).get("seriesname"));

		chart.setDrawXLabels(false);
		chart.setDrawYLabels(false);
		chart.setDrawYValues(false);
		chart.setDrawVerticalGrid(false);
		chart.setScaleEnabled(false);
		chart.setDoubleTapToZoomEnabled(false);
		chart.setHighlightIndicatorEnabled(false);
		chart.setDrawLegend(false);
		chart.setDrawGridBackground(false);
		chart.setDrawBarShadow(false);
		chart.setDescription("");

		setStackedBarChartData(chart, chartData.getChartData());

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		layout.addView(itemView, metrics.widthPixels, metrics.heightPixels / 2);

		final View chartListView = (View) LayoutInflater.from(getActivity()).inflate(R.layout.chart_listivew, null);
		setChartDetailView(chartData, chartListView, itemView);
		layout.addView(chartListView);

		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartListView.setVisibility(View.VISIBLE);
				scrollView.post(new Runnable() {
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						scrollView.smoothScrollTo(0, getRelativeTop(chartListView) - (metrics.heightPixels / 2));
					}
				});
			}
		});
	}

	/**
	 * Like the line chart, but with one line per series and a spinner built from the chart's
	 * series. Choosing a spinner entry rebuilds the detail list for that series.
	 */
	private void drawMSLineChart(final DashboardChartData chartData) {
		RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.charts_msline_chart, null);
		TextView name = (TextView) itemView.findViewById(R.id.name);
		TextView date = (TextView) itemView.findViewById(R.id.date);
		LineChart chart = (LineChart) itemView.findViewById(R.id.chart);
		Spinner spinner = (Spinner) itemView.findViewById(R.id.spinner);

		name.setText(chartData.getChartName());
		date.setText(chartData.getDateRange());
		// Spinner calls onItemSelected for its first selection as well, so the detail list built
		// with position 0 in setChartDetailView is rebuilt here.
		spinner.setAdapter(new ChartSpinnerAdapter(getActivity(), chartData));

		chart.setDrawXLabels(false); // 设置不显示x轴坐标刻度值 | Set not to show the
										// coordinate scale value of the x axis
		chart.setDrawYLabels(false); // 设置不显示y轴坐标刻度值 | Set not to show the
										// coordinate scale value of the y axis
		chart.setDrawYValues(false);
		chart.setDrawVerticalGrid(false);
		chart.setScaleEnabled(false);
		chart.setDoubleTapToZoomEnabled(false); // 设置不显示轻触两次缩放 | Set not
												// to show the two light touch
												// zoom
		chart.setHighlightIndicatorEnabled(false);
		chart.setDrawLegend(false);
		chart.setDrawGridBackground(false);
		chart.setDescription("");
		chart.setBorderColor(getResources().getColor(R.color.light_grey)); // 设置外边框颜色
																			// |
																			// Set
																			// the
																			// color
																			// of
																			// the
																			// frame
		chart.setGridColor(getResources().getColor(R.color.light_grey));

		setMSLineChartData(chart, chartData.getChartData());

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		layout.addView(itemView, metrics.widthPixels, metrics.heightPixels / 2);

		final View chartListView = (View) LayoutInflater.from(getActivity()).inflate(R.layout.chart_listivew, null);
		setChartDetailView(chartData, chartListView, itemView);
		layout.addView(chartListView);

		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartListView.setVisibility(View.VISIBLE);
				scrollView.post(new Runnable() {
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						scrollView.smoothScrollTo(0, getRelativeTop(chartListView) - (metrics.heightPixels / 2));
					}
				});
			}
		});

		// Touching the spinner also opens the detail list; returning false lets the spinner still
		// show its dropdown.
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chartListView.setVisibility(View.VISIBLE);
				scrollView.post(new Runnable() {
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						scrollView.smoothScrollTo(0, getRelativeTop(chartListView) - (metrics.heightPixels / 2));
					}
				});
				return false;
			}
		});

		// Each selection makes a new adapter for that series index and a new row listener bound to
		// that adapter.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final ListView listView = (ListView) chartListView.findViewById(R.id.listview);
				final ChartListViewAdapter adapter = new ChartListViewAdapter(getActivity(), chartData, position);
				listView.setAdapter(adapter);
				listView.post(new Runnable() {
					@Override
					public void run() {
						utilities.setListViewHeight(listView, 0);
					}
				});

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Rows whose highlight is null do nothing when tapped.
						if (adapter.getHighlights().get(position) == null) {
							return;
						}
						// Shows the fragment tagged "folder_lists", hides the one tagged
						// "dashboard", and adds the change to the back stack so Back returns to
						// the dashboard.
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.show(getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists"));
						transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("dashboard"));
						transaction.addToBackStack(null);
						transaction.commit();

						Highlight h = adapter.getHighlights().get(position);

						// The new current highlight starts from the saved-highlight id and name of
						// the current one, is passed to cloneHighlight with the row's filter, and
						// the result becomes current.
						Highlight tempHighlight = new Highlight();
						tempHighlight.setSavedHighlightId(caldelia.getCurrentHighlight().getSavedHighlightId());
						tempHighlight.setSavedHighlightName(caldelia.getCurrentHighlight().getSavedHighlightName());
						caldelia.setCurrentHighlight(tempHighlight.cloneHighlight(h));

						// Same slot choice by folder type as in onDestroy, but this time storing
						// the row's filter.
						if (caldelia.getFolderType() != null
								&& (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals(
										"mclip"))) {
							if (caldelia.getFolderType().equals("mclip-datemode")) {
								caldelia.setMClipDateModeHighlight(new Highlight(h));
							} else if (caldelia.getFolderType().equals("mclip")) {
								caldelia.setMClipHighlight(new Highlight(h));
							}
						} else {
							caldelia.setHighlight(new Highlight(h));
						}

						// Clears the folder's changed flag and shows its back-to-dashboard control
						// before the folder list reloads.
						FolderFragment.instance.setIsChanged(false);
						FolderFragment.instance.getBackToDashBoard().setVisibility(View.VISIBLE);

						if (fragment != null) {
							fragment.refresh();
						}
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * X labels are just the indices "0" to "n-1". Each point's "value" string is parsed as a
	 * float, so a missing or non-numeric value throws here.
	 */
	private void setLineChartData(LineChart chart, List<Map<String, Object>> datas) {
		ArrayList<String> xValues = new ArrayList<String>();
		for (int i = 0; i < datas.size(); i++) {
			xValues.add(i + "");
		}

		float min = Float.MAX_VALUE;
		float max = Float.MIN_VALUE;
		for (int i = 0; i < datas.size(); i++) {
			if (Float.valueOf((String) datas.get(i).get("value")) < min) {
				min = Float.valueOf((String) datas.get(i).get("value"));
			}
		}
		for (int i = 0; i < datas.size(); i++) {
			if (Float.valueOf((String) datas.get(i).get("value")) > max) {
				max = Float.valueOf((String) datas.get(i).get("value"));
			}
		}

		// Entry takes the value first and the x index second; for example, values "4" and "7"
		// become entries (4, 0) and (7, 1).
		ArrayList<Entry> yValues = new ArrayList<Entry>();
		for (int i = 0; i < datas.size(); i++) {
			float value = Float.valueOf((String) datas.get(i).get("value"));
			yValues.add(new Entry(value, i));
		}

		LineDataSet set = new LineDataSet(yValues, "");
		set.setColor(getResources().getColor(R.color.light_blue));
		set.setCircleColor(getResources().getColor(R.color.light_blue));
		set.setCircleSize(2.5f);
		set.setLineWidth(2.0f);

		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(set);

		LineData data = new LineData(xValues, dataSets);
		chart.setData(data);
		chart.invalidate();
	}

	/**
	 * One slice per point, sized by its parsed value, with the same index labels as the other
	 * charts.
	 */
	private void setPieChartData(PieChart chart, List<Map<String, Object>> datas) {
		ArrayList<String> xValues = new ArrayList<String>();
		for (int i = 0; i < datas.size(); i++) {
			xValues.add(i + "");
		}

		ArrayList<Entry> yValues = new ArrayList<Entry>();
		for (int i = 0; i < datas.size(); i++) {
			float value = Float.valueOf((String) datas.get(i).get("value"));
			yValues.add(new Entry(value, i));
		}

		PieDataSet set = new PieDataSet(yValues, "");

		// Slice colors follow the application's color array in order.
		ArrayList<Integer> colorList = new ArrayList<Integer>();
		for (int i : caldelia.getColorArray()) {
			colorList.add(i);
		}
		set.setColors(colorList);

		PieData data = new PieData(xValues, set);
		chart.setData(data);
		chart.invalidate();
	}

	/**
	 * One bar per point, at x index i, with the parsed value as its height.
	 */
	private void setBarChartData(BarChart chart, List<Map<String, Object>> datas) {
		ArrayList<String> xValues = new ArrayList<String>();
		for (int i = 0; i < datas.size(); i++) {
			xValues.add(i + "");
		}

		ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();
		for (int i = 0; i < datas.size(); i++) {
			float value = Float.valueOf((String) datas.get(i).get("value"));
			yValues.add(new BarEntry(value, i));
		}

		BarDataSet set = new BarDataSet(yValues, "");

		ArrayList<Integer> colorList = new ArrayList<Integer>();
		for (int i : caldelia.getColorArray()) {
			colorList.add(i);
		}
		set.setColors(colorList);

		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set);

		BarData data = new BarData(xValues, dataSets);
		chart.setData(data);
	}

	/**
	 * Every bar has height 0 while the index labels stay the same as in setBarChartData; the
	 * colors are the same too.
	 */
	private void setEmptyBarChartData(BarChart chart, List<Map<String, Object>> datas) {
		ArrayList<String> xValues = new ArrayList<String>();
		for (int i = 0; i < datas.size(); i++) {
			xValues.add(i + "");
		}

		ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();
		for (int i = 0; i < datas.size(); i++) {
			Float.valueOf((String) datas.get(i).get("value"));
			yValues.add(new BarEntry(0f, i));
		}

		BarDataSet set = new BarDataSet(yValues, "");

		ArrayList<Integer> colorList = new ArrayList<Integer>();
		for (int i : caldelia.getColorArray()) {
			colorList.add(i);
		}
		set.setColors(colorList);

		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set);

		BarData data = new BarData(xValues, dataSets);
		chart.setData(data);
	}

	/**
	 * Uses only the first two series. The bar count comes from the first series, or from the
	 * second when the first is empty, and an empty series adds 0 to every bar.
	 */
	private void setStackedBarChartData(BarChart chart, List<Map<String, Object>> datas) {
		List<Map<String, Object>> firstList = (List<Map<String, Object>>) datas.get(0).get("data");
		List<Map<String, Object>> secondList = (List<Map<String, Object>>) datas.get(1).get("data");

		int temp = 0;
		if (firstList.isEmpty()) {
			temp = secondList.size();
		} else {
			temp = firstList.size();
		}

		ArrayList<String> xValues = new ArrayList<String>();
		for (int i = 0; i < temp; i++) {
			xValues.add(i + "");
		}

		ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();
		for (int i = 0; i < temp; i++) {
			float firstValue = 0;
			float secondValue = 0;

			if (firstList.isEmpty()) {
				firstValue = 0;
			} else {
				firstValue = Float.valueOf((String) firstList.get(i).get("value"));
			}

			if (secondList.isEmpty()) {
				secondValue = 0;
			} else {
				secondValue = Float.valueOf((String) secondList.get(i).get("value"));
			}

			// Each bar stacks the second series' value first and the first series' value second;
			// for example, first 3 and second 5 give the stack {5, 3}.
			float[] floatValue = new float[2];
			floatValue[0] = secondValue;
			floatValue[1] = firstValue;
			yValues.add(new BarEntry(floatValue, i));
		}

		BarDataSet set = new BarDataSet(yValues, "");

		// Colors are listed in the same reversed order as the stack values, so each series keeps
		// the color of its legend dot.
		ArrayList<Integer> colorList = new ArrayList<Integer>();
		colorList.add(caldelia.getColorArray()[1]);
		colorList.add(caldelia.getColorArray()[0]);
		set.setColors(colorList);

		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set);

		BarData data = new BarData(xValues, dataSets);
		chart.setData(data);
	}

	/**
	 * Each series becomes its own line with x indices from 0; the count of x labels comes from the
	 * last series that is not empty.
	 */
	private void setMSLineChartData(LineChart chart, List<Map<String, Object>> datas) {
		List<List<Map<String, Object>>> list = new ArrayList<List<Map<String, Object>>>();
		// temp stays 0 when every series is empty, which gives no x labels at all.
		int temp = 0;
		for (int i = 0; i < datas.size(); i++) {
			list.add((List<Map<String, Object>>) datas.get(i).get("data"));
			if (!list.get(i).isEmpty()) {
				temp = list.get(i).size();
			}
		}

		ArrayList<String> xValues = new ArrayList<String>();
		for (int i = 0; i < temp; i++) {
			xValues.add(i + "");
		}

		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		for (int i = 0; i < datas.size(); i++) {
			ArrayList<Entry> yValues = new ArrayList<Entry>();
			for (int j = 0; j < list.get(i).size(); j++) {
				float value = Float.valueOf((String) list.get(i).get(j).get("value"));
				yValues.add(new Entry(value, j));
			}

			LineDataSet set = new LineDataSet(yValues, "");
			// Colors cycle through the application's array; for example, three series with two
			// colors use colors 0, 1 and 0.
			int colorIndex = i % caldelia.getColorArray().length;
			set.setColor(caldelia.getColorArray()[colorIndex]);
			set.setCircleColor(caldelia.getColorArray()[colorIndex]);
			set.setCircleSize(2.5f);
			set.setLineWidth(2.0f);

			dataSets.add(set);
		}

		LineData data = new LineData(xValues, dataSets);
		chart.setData(data);
	}

	/**
	 * Fills the detail view under a chart: column headers chosen by chart id, a list of rows that
	 * switch to the folder list when tapped, and a handler that hides the list and scrolls back to
	 * the chart.
	 */
	private void setChartDetailView(final DashboardChartData chartData, final View detailView, final View chartView) {
		TextView leftText = (TextView) detailView.findViewById(R.id.left_text);
		TextView rightText = (TextView) detailView.findViewById(R.id.right_text);
		final ListView listView = (ListView) detailView.findViewById(R.id.listview);
		TextView handler = (TextView) detailView.findViewById(R.id.handler);

		// An id not listed here keeps the header texts from the layout; the id must not be null or
		// equals throws.
		if (chartData.getChartId().equals("TREND")) {
			leftText.setText(getString(R.string.date));
			rightText.setText(getString(R.string.number_of_articles_change));
		} else if (chartData.getChartId().equals("TOP_SOURCES")) {
			leftText.setText(getString(R.string.source));
			rightText.setText(getString(R.string.number_of_articles));
		} else if (chartData.getChartId().equals("MEDIA_COVERAGE")) {
			leftText.setText(getString(R.string.media));
			rightText.setText(getString(R.string.number_of_articles_coverage));
		} else if (chartData.getChartId().equals("TOP_AUTHOR")) {
			leftText.setText(getString(R.string.author));
			rightText.setText(getString(R.string.number_of_articles));
		} else if (chartData.getChartId().equals("MEDIA_TREND")) {
			leftText.setText(getString(R.string.date));
			rightText.setText(getString(R.string.number_of_articles_change));
		} else if (chartData.getChartId().equals("TOP_REGION")) {
			leftText.setText(getString(R.string.region));
			rightText.setText(getString(R.string.number_of_articles));
		} else if (chartData.getChartId().equals("LANGUAGE")) {
			leftText.setText(getString(R.string.language));
			rightText.setText(getString(R.string.number_of_articles_coverage));
		} else if (chartData.getChartId().equals("TONE")) {
			leftText.setText(getString(R.string.tone));
			rightText.setText(getString(R.string.number_of_articles_coverage));
		} else if (chartData.getChartId().equals("IMPACT")) {
			leftText.setText(getString(R.string.impact));
			rightText.setText(getString(R.string.number_of_articles_coverage));
		} else if (chartData.getChartId().equals("CIRCULATION")) {
			leftText.setText(getString(R.string.date));
			rightText.setText(getString(R.string.circulation_change));
		} else if (chartData.getChartId().equals("IMAGE_SIZE")) {
			leftText.setText(getString(R.string.date));
			rightText.setText(getString(R.string.image_size_change));
		} else if (chartData.getChartId().equals("PRINT_WEB_ARTICLE")) {
			leftText.setText(getString(R.string.date));
			rightText.setText(getString(R.string.number_of_articles_change));
		} else if (chartData.getChartId().equals("WEB_MEDIA_COVERAGE")) {
			leftText.setText(getString(R.string.web_media));
			rightText.setText(getString(R.string.number_of_articles_coverage));
		} else if (chartData.getChartId().equals("WEB_MEDIA_TREND")) {
			leftText.setText(getString(R.string.date));
			rightText.setText(getString(R.string.number_of_articles_change));
		} else if (chartData.getChartId().equals("TREND_THREAD")) {
			leftText.setText(getString(R.string.date));
			rightText.setText(getString(R.string.number_of_articles_change));
		}

		// ListView
		final ChartListViewAdapter adapter = new ChartListViewAdapter(getActivity(), chartData, 0);
		// The adapter starts at series 0; for multi-series charts the spinner later swaps it.
		listView.setAdapter(adapter);
		// Posted so the height is set once the list has been attached and laid out.
		listView.post(new Runnable() {
			@Override
			public void run() {
				utilities.setListViewHeight(listView, 0); // 调用方法动态设置ListView的高度
															// | Method call
															// dynamically set
															// the height of
															// ListView
			}
		});

		// ListView Item Click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same switch to the folder list as the spinner path in drawMSLineChart; rows
				// without a highlight are ignored.
				if (adapter.getHighlights().get(position) != null) {
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.show(getActivity().getSupportFragmentManager().findFragmentByTag("folder_lists"));
					transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("dashboard"));
					transaction.addToBackStack(null);
					transaction.commit();

					Highlight h = adapter.getHighlights().get(position);

					Highlight tempHighlight = new Highlight();
					tempHighlight.setSavedHighlightId(caldelia.getCurrentHighlight().getSavedHighlightId());
					tempHighlight.setSavedHighlightName(caldelia.getCurrentHighlight().getSavedHighlightName());
					caldelia.setCurrentHighlight(tempHighlight.cloneHighlight(h));
					
					if (caldelia.getFolderType() != null
							&& (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals(
									"mclip"))) {
						if (caldelia.getFolderType().equals("mclip-datemode")) {
							caldelia.setMClipDateModeHighlight(new Highlight(h));
						} else if (caldelia.getFolderType().equals("mclip")) {
							caldelia.setMClipHighlight(new Highlight(h));
						}
					} else {
						caldelia.setHighlight(new Highlight(h));
					}

					FolderFragment.instance.setIsChanged(false);
					FolderFragment.instance.getBackToDashBoard().setVisibility(View.VISIBLE);

					if (fragment != null) {
						fragment.refresh();
					}
				}
			}
		});

		// The handler dims while pressed, hides the detail list, and scrolls so the chart view's
		// top sits at the top of the screen.
		handler.setOnTouchListener(this);
		handler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailView.setVisibility(View.GONE);
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.smoothScrollTo(0, getRelativeTop(chartView));
					}
				});
			}
		});
	}

	/**
	 * Clears the checked flag on every media type in the list.
	 */
	private void resetPubType(List<PubType> pubTypes) {
		for (int i = 0; i < pubTypes.size(); i++) {
			pubTypes.get(i).setIsChecked(false);
		}
	}

	/**
	 * Adds up getTop from the view through each parent until the parent is the root view. For
	 * example, a view at 40 inside a parent at 300 whose parent is the root gives 340.
	 */
	private int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/**
	 * Turns two eight-digit dates into the dashed form and shows them as "from - to".
	 */
	private void setCustomDate(TextView textView, String fromDate, String toDate) {
		String fromDateStr = "";
		String toDateStr = "";
		try {
			SimpleDateFormat sdf1 = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
			// If fromDate fails to parse, the whole block is skipped and both halves stay empty,
			// so only " - " is shown; if only toDate fails, the from half is still shown.
			Date fromDateDate = sdf1.parse(fromDate);
			sdf1.applyPattern(NEW_FORMAT);
			fromDateStr = sdf1.format(fromDateDate);

			SimpleDateFormat sdf2 = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
			Date toDateDate = sdf2.parse(toDate);
			sdf2.applyPattern(NEW_FORMAT);
			toDateStr = sdf2.format(toDateDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		textView.setText(fromDateStr + " - " + toDateStr);
	}
}
