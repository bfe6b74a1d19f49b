/*
 * Edits the search filter of one folder, starting from the highlight held on the shared Caldelia
 * application object. The filter covers a keyword, a date period or custom range, a region tree,
 * publication types, individually searched publications and an author. onCreate copies the
 * highlight into working fields and check flags, onCreateView binds views and fills summary labels
 * and list adapters, and onActivityCreated wires listeners that keep the fields, labels and
 * Save/Reset visibility in step; each stage reads what the one before it set, so that order must
 * hold. Apply writes a new Highlight back to caldelia, marks the folder changed, pops the back
 * stack and refreshes the tab's list fragment. Save posts the filter through
 * SetSavedHighlightTask, whose success chains GetServerTimeTask and then
 * GetNewArrivalBySavedHighlightTask, and that last task makes the saved highlight current and
 * leaves the screen the same way Apply does.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.DateRangPeriod;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.classes.PubType;
import com.caldelia.wisenewsapp.classes.Region;
import com.caldelia.wisenewsapp.classes.Source;
import com.caldelia.wisenewsapp.widgets.FolderFiltersDateListViewAdapter;
import com.caldelia.wisenewsapp.widgets.FolderFiltersMediaListViewAdapter;
import com.caldelia.wisenewsapp.widgets.FolderFiltersMediaSearchListViewAdapter;
import com.caldelia.wisenewsapp.widgets.FolderFiltersRegionListViewAdapter;
import com.caldelia.wisenewsapp.widgets.FolderFiltersSavedHighlightListViewAdapter;
import com.caldelia.wisenewsapp.widgets.FolderFiltersSourceListViewAdapter;
import com.caldelia.wisenewsapp.widgets.MyDatePickerDialog;
import com.caldelia.wisenewsapp.widgets.Utilities;
import com.caldelia.wisenewsapp.widgets.XListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Fragment of "Folder" "filters"
 */
public class FolderFiltersFragment extends Fragment implements OnTouchListener {

	/**
	 * Assigned to the most recently created fragment in onCreate, so other classes can reach the
	 * live screen, for example to call refreshSavedHighlightListView or
	 * closeSavedHighlightListView.
	 */
	public static FolderFiltersFragment instance;

	// user folder id
	private String folderId;

	/**
	 * Shared application state read and written throughout: the current and filter highlights, the
	 * saved-highlight lists, the region tree, publication types, date periods, service URLs,
	 * language and mobile token.
	 */
	private Caldelia caldelia;
	/**
	 * Highlight taken from caldelia.getCurrentHighlight() in onCreate; its values seed every
	 * working field, and onCreateView uses its saved id to choose between the ad hoc path and
	 * editExistingSavedHighlight.
	 */
	private Highlight highlight;
	private Utilities utilities;

	/**
	 * Tab host of FolderFragment; read only to find the tag of the current tab.
	 */
	private FragmentTabHost tabHost;
	/**
	 * List fragment of the current tab, refreshed after Apply or after a saved highlight is
	 * chosen; null when the current tab holds no fragment, so every use checks it first.
	 */
	private FolderListsFragment fragment;
	/**
	 * Progress dialog shared by GetPubListTask and GetServerTimeTask; each replaces it in
	 * onPreExecute, and onDestroy dismisses whichever one is still showing.
	 */
	private ProgressDialog pd;

	/**
	 * Pattern of the from/to dates stored in highlights and sent to the server: four-digit year,
	 * two-digit month and day with no separators.
	 */
	private final String OLD_FORMAT = "yyyyMMdd";
	/**
	 * Pattern of the from/to labels and the custom-range summary, the same fields separated by
	 * dashes.
	 */
	private final String NEW_FORMAT = "yyyy-MM-dd";

	// define all parameters here

	private ImageView back; // return button
	private TextView apply;

	private EditText editTitle;
	private LinearLayout criteria;
	private LinearLayout dateTag;
	private LinearLayout regionTag;
	private LinearLayout mediaTag;
	private LinearLayout sourceTag;
	private LinearLayout authorTag;
	private TextView dateTextView;
	private TextView regionTextView;
	private TextView mediaTextView;
	private TextView sourceTextView;
	private TextView authorTextView;
	private TextView save;
	private TextView reset;

	private ScrollView scrollView;

	private EditText keyword;
	private RadioGroup radioGroup;
	private RadioButton dateRadioButton;
	private RadioButton regionRadioButton;
	private RadioButton mediaRadioButton;
	private RadioButton authorRadioButton;

	private View divider;
	private ListView dateListView;
	private ListView regionListView;
	private ListView mediaListView;
	private ListView sourceListview;

	private LinearLayout dateLayout;
	private LinearLayout regionLayout;
	private LinearLayout mediaLayout;
	private LinearLayout authorLayout;

	private LinearLayout datePickerLayout;
	private TextView from, to;

	/**
	 * Date period options from caldelia; list positions match the adapter rows, and the last
	 * position is handled as the custom range by the date click listener.
	 */
	private List<DateRangPeriod> dateRangPeriods;
	private FolderFiltersDateListViewAdapter dateAdapter;
	/**
	 * Value key of the chosen date period; updateSaveAndReset compares it with the first period's
	 * value to decide whether Reset is offered.
	 */
	private String dateValue;

	/**
	 * Working custom range; parsed from the highlight in OLD_FORMAT, formatted back in OLD_FORMAT
	 * on Apply and Save, and shown in NEW_FORMAT on the from/to labels.
	 */
	private Calendar fromCalendar, toCalendar;
	/**
	 * Reassigned to OLD_FORMAT or NEW_FORMAT right before each use, so code that formats or parses
	 * with it must set the pattern first rather than rely on the last assignment.
	 */
	private DateFormat format;

	/**
	 * Root of the region tree; each Region has children and a parent, and the upward walks in
	 * updateParentRegion stop at the region that is its own parent.
	 */
	private Region regions;
	private FolderFiltersRegionListViewAdapter regionAdapter;
	/**
	 * Breadcrumb row holding one view per region level drilled into; tapping a view returns the
	 * list to the layer where that region was chosen.
	 */
	private LinearLayout regionReturn;
	/**
	 * Scratch fields: str accumulates comma-joined labels, and value receives the result of
	 * getRegionByLanguage, which returns nothing and writes here instead.
	 */
	private String str, value;
	/**
	 * Scratch iterator reused by every label-building loop in the fragment.
	 */
	private Iterator<String> iterator;

	/**
	 * Shallow copy of caldelia's type list: the list is new but the PubType objects are shared.
	 * Index 0 acts as an "all types" entry: checking it checks everything, and it turns on only
	 * when every other type is checked.
	 */
	private List<PubType> pubTypes;
	private FolderFiltersMediaListViewAdapter mediaAdapter;

	/**
	 * Search box for publications; submitting runs GetPubListTask and its results appear in
	 * searchListView beneath it.
	 */
	private SearchView mediaSearchView;
	private ListView searchListView;

	/**
	 * Publications picked individually, rebuilt from a highlight's pub name list and extended by
	 * search results; the checked entries supply pubIdSet and the pub name list written on Apply.
	 */
	private List<Source> sources;
	private FolderFiltersSourceListViewAdapter sourceAdapter;

	private EditText authorEditText;

	/**
	 * Header that expands or collapses savedHighlightListView; its tag holds a Boolean, false
	 * while the list is collapsed.
	 */
	private LinearLayout savedHighlight;
	private XListView savedHighlightListView;
	private FolderFiltersSavedHighlightListViewAdapter savedHighlightAdapter;

	/**
	 * Values of checked regions, holding only the topmost checked region of each branch (see
	 * updateRegionSet); empty means no region restriction.
	 */
	private Set<String> regionSet;
	/**
	 * Values of checked publication types; when the index 0 type is checked it is the only value
	 * kept (see updatePubTypeSet).
	 */
	private Set<String> pubTypeSet;
	/**
	 * Ids of the checked sources; rebuilt from sources after every change to them.
	 */
	private Set<String> pubIdSet;

	/**
	 * Created once in onCreate so onDestroy can cancel it even when no search ran; each search
	 * then creates a fresh task because an AsyncTask can execute only once.
	 */
	private GetPubListTask getPubListTask;
	/**
	 * Arguments of the publication search, in the order GetPubListTask.doInBackground unpacks
	 * them: URL, language, query, mobile token.
	 */
	private String[] params;

	/**
	 * Same arrangement as getPubListTask: a placeholder for onDestroy, replaced by a new task on
	 * every save.
	 */
	private SetSavedHighlightTask setSavedHighlightTask;
	/**
	 * Mirrors the keyword field through its TextWatcher; an empty or null value counts as no
	 * keyword.
	 */
	private String keywordValue;
	/**
	 * Mirrors the author field through its TextWatcher; empty or null is shown as "all".
	 */
	private String authorValue;
	/**
	 * Id of the saved highlight being edited; sent with the "edit" action, while a new save sends
	 * "" instead.
	 */
	private String highlightId;
	private String savedHighlightName;

	/**
	 * constructor
	 */
	public FolderFiltersFragment() {
		// Required empty public constructor
	}

	/**
	 * constructor
	 */
	public FolderFiltersFragment(String folderId) {
		// The id is also put into the saved-state bundle, because a fragment the system recreates
		// goes through the empty constructor and would otherwise lose it.
		this.folderId = folderId;
	}

	/**
	 * Builds the whole editing state from the current highlight before any view exists, so
	 * onCreateView can read the sets, lists and calendars set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		caldelia = (Caldelia) getActivity().getApplication();
		utilities = new Utilities(getActivity());

		// On re-creation, restores the application state and folder id that onSaveInstanceState
		// stored.
		if (savedInstanceState != null) {
			caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
			folderId = savedInstanceState.getString("folderId");
		}

		instance = this;

		highlight = caldelia.getCurrentHighlight();
		// Records the highlight the screen started from; the saved-highlight list compares rows
		// against it to decide swiping and whether a tap loads anything.
		caldelia.setFilterHighlight(highlight);

		// Null or empty marks an ad hoc filter; any other value makes onCreateView take the
		// editExistingSavedHighlight path.
		highlightId = highlight.getSavedHighlightId();
		savedHighlightName = "";

		// Placeholder tasks so the cancel calls in onDestroy always have an object, even if no
		// request was ever made.
		getPubListTask = new GetPubListTask();
		setSavedHighlightTask = new SetSavedHighlightTask();

		// initiate keyword
		keywordValue = highlight.getKeyword();

		// initiate date
		dateRangPeriods = caldelia.getDateRangePeriods();
		dateValue = highlight.getDateRangePeriod();
		// Marks exactly the period whose value equals the highlight's and clears every other flag
		// left over from an earlier screen.
		initDateRangPeriods(dateValue, dateRangPeriods);
		// If a date fails to parse, the matching calendar keeps the current time from
		// Calendar.getInstance(); a failure on the from date also skips setting the to date.
		format = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
		try {
			/*
			 * NOTE: The calendar field for the month is 0-based. Example:
			 * January-0 February-1 ... December-11
			 */
			fromCalendar = Calendar.getInstance();
			toCalendar = Calendar.getInstance();

			fromCalendar.setTime(format.parse(highlight.getFromDate()));
			toCalendar.setTime(format.parse(highlight.getToDate()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// initiate region
		regions = caldelia.getRegions();
		// Copied into a new TreeSet so the working selection can change without touching the
		// highlight's set, and so labels built from it come out in sorted value order.
		regionSet = new TreeSet<>(highlight.getRegionTypeSet());
		// Clears every check flag in the tree first, because the Region objects come from caldelia
		// and may carry flags from an earlier visit.
		resetRegions(regions);
		Iterator<String> iterator = regionSet.iterator();
		// An empty set means no restriction and is shown by checking the root, which through
		// initRegions checks the whole tree; otherwise each stored value checks its region and all
		// of its descendants.
		if (!iterator.hasNext())
			initRegions(caldelia.getRegions().getInformation().get("value"), regions);
		while (iterator.hasNext())
			initRegions(iterator.next(), regions);

		// initiate media
		pubTypes = new ArrayList<>(caldelia.getPubTypes());
		// Same copy-then-mark scheme as regions: flags are cleared, and an empty set checks the
		// index 0 type, which initPubTypes turns into every type checked.
		pubTypeSet = new TreeSet<>(highlight.getPubTypeSet());
		resetPubType(pubTypes);
		Iterator<String> iterator1 = pubTypeSet.iterator();
		if (!iterator1.hasNext())
			initPubTypes(caldelia.getPubTypes().get(0).getInformation().get("value"), pubTypes);
		while (iterator1.hasNext())
			initPubTypes(iterator1.next(), pubTypes);

		// initiate source
		sources = new ArrayList<>();
		// Copies the highlight's ids; sources is then filled from its pub name list.
		pubIdSet = new TreeSet<>(highlight.getPubIdSet());
		updateSources(highlight.getPubNameList());

		// initiate author
		authorValue = highlight.getAuthor();

	}

	/**
	 * Inflates and binds the views, then fills the labels, lists and date pickers from the state
	 * built in onCreate, or hands that work to editExistingSavedHighlight when the highlight is a
	 * saved one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.folder_filters, container, false);

		// Inflate the layout for this fragment
		scrollView = (ScrollView) view.findViewById(R.id.scrollview);

		divider = view.findViewById(R.id.divider);

		back = (ImageView) view.findViewById(R.id.bar_left);
		apply = (TextView) view.findViewById(R.id.bar_right);

		editTitle = (EditText) view.findViewById(R.id.edit_title);

		criteria = (LinearLayout) view.findViewById(R.id.criteria);
		dateTag = (LinearLayout) view.findViewById(R.id.date_tag);
		regionTag = (LinearLayout) view.findViewById(R.id.region_tag);
		mediaTag = (LinearLayout) view.findViewById(R.id.media_tag);
		sourceTag = (LinearLayout) view.findViewById(R.id.source_tag);
		authorTag = (LinearLayout) view.findViewById(R.id.author_tag);
		dateTextView = (TextView) view.findViewById(R.id.date);
		regionTextView = (TextView) view.findViewById(R.id.region);
		mediaTextView = (TextView) view.findViewById(R.id.media);
		sourceTextView = (TextView) view.findViewById(R.id.source);
		authorTextView = (TextView) view.findViewById(R.id.author);

		save = (TextView) view.findViewById(R.id.save);
		reset = (TextView) view.findViewById(R.id.reset);

		keyword = (EditText) view.findViewById(R.id.keyword);
		radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
		dateRadioButton = (RadioButton) view.findViewById(R.id.date_radiobutton);
		regionRadioButton = (RadioButton) view.findViewById(R.id.region_radiobutton);
		mediaRadioButton = (RadioButton) view.findViewById(R.id.media_radiobutton);
		authorRadioButton = (RadioButton) view.findViewById(R.id.author_radiobutton);
		dateListView = (ListView) view.findViewById(R.id.date_listview);
		regionListView = (ListView) view.findViewById(R.id.region_listview);
		mediaListView = (ListView) view.findViewById(R.id.media_listview);
		sourceListview = (ListView) view.findViewById(R.id.source_listview);

		dateLayout = (LinearLayout) view.findViewById(R.id.date_layout);
		regionLayout = (LinearLayout) view.findViewById(R.id.region_layout);
		mediaLayout = (LinearLayout) view.findViewById(R.id.media_layout);
		authorLayout = (LinearLayout) view.findViewById(R.id.author_layout);

		datePickerLayout = (LinearLayout) view.findViewById(R.id.date_picker_layout);
		from = (TextView) view.findViewById(R.id.from);
		to = (TextView) view.findViewById(R.id.to);

		regionReturn = (LinearLayout) view.findViewById(R.id.region_return);

		mediaSearchView = (SearchView) view.findViewById(R.id.media_search);
		searchListView = (ListView) view.findViewById(R.id.media_serach_listview);

		authorEditText = (EditText) view.findViewById(R.id.author_edit);

		savedHighlight = (LinearLayout) view.findViewById(R.id.saved_highlight);
		savedHighlightListView = (XListView) view.findViewById(R.id.saved_highlight_listview);

		// Requires FolderFragment.instance to be set when this view is created.
		tabHost = FolderFragment.instance.getTabHost();

		// The cast needs the current tab to hold a FolderListsFragment; when no fragment has that
		// tag the result is null.
		fragment = (FolderListsFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());

		// Collapses the criteria views for mclip folder types; the updateSaveAndReset call at the
		// end of setup may show criteria again.
		hide();

		if (highlight.getSavedHighlightId() == null || highlight.getSavedHighlightId().isEmpty()){

			// Any period whose value contains "custom" shows the actual from-to range instead of a
			// period name.
			if (highlight.getDateRangePeriod().toLowerCase(Locale.getDefault()).contains("custom"))
				setCustomDate(dateTextView, highlight.getFromDate(), highlight.getToDate());
			else
				dateTextView.setText(utilities.getDateRangPeriodByLanguage(highlight.getDateRangePeriod(), caldelia.getDateRangePeriods()));

			// Builds the region summary: each value is looked up in the tree by
			// getRegionByLanguage, which writes into value. value is cleared first so an unmatched
			// entry adds an empty item instead of repeating the previous name. For two values the
			// text becomes "A, B, " and the trailing two characters are cut off.
			str = "";
			for (iterator = regionSet.iterator(); iterator.hasNext(); ) {
				value = "";
				getRegionByLanguage(iterator.next(), caldelia.getRegions());
				str += value + ", ";
			}
			// An empty set falls back to the root region's name under the key utilities.getValue()
			// returns.
			regionTextView.setText(str.isEmpty() ? caldelia.getRegions().getInformation().get(utilities.getValue()) : str.substring(0, str.length() - 2));

			str = "";
			for (iterator = pubTypeSet.iterator(); iterator.hasNext(); )
				str += utilities.getPubTypeByLanguage(iterator.next(), caldelia.getPubTypes()) + ", ";
			// An empty type set falls back to the name of the index 0 type.
			mediaTextView.setText(str.isEmpty() ? caldelia.getPubTypes().get(0).getInformation().get(utilities.getValue()) : str.substring(0, str.length() - 2));

			str = "";
			// Joins the names of every source in the list, whatever its check flag.
			for (int i = 0; i < sources.size(); i++) {
				Source source = sources.get(i);
				str += source.getInformation().get("name") + ", ";
			}
			sourceTextView.setText(str.isEmpty() ? getString(R.string.all) : str.substring(0, str.length() - 2));

			// The author label shows the "all" string for a null or empty author, and the edit
			// field gets "" in that case.
			authorTextView.setText(authorValue == null || authorValue.isEmpty() ? getString(R.string.all) : authorValue);
			authorEditText.setText(authorValue == null || authorValue.isEmpty() ? "" : authorValue);

			keyword.setText(keywordValue);
			// The radio listener is attached only in onActivityCreated, so this check does not run
			// it.
			radioGroup.check(dateRadioButton.getId());

			// last selected: date
			dateAdapter = new FolderFiltersDateListViewAdapter(getActivity(), dateRangPeriods);
			dateListView.setAdapter(dateAdapter);
			// Posted so the height is set after the list has been attached and laid out; the other
			// lists below follow the same pattern.
			dateListView.post(new Runnable() {

				@Override
				public void run() {
					utilities.setListViewHeight(dateListView, 0);
				}

			});

			regionAdapter = new FolderFiltersRegionListViewAdapter(getActivity(), regions);
			regionListView.setAdapter(regionAdapter);
			regionListView.post(new Runnable() {

				@Override
				public void run() {
					utilities.setListViewHeight(regionListView, 0);
				}

			});

			mediaAdapter = new FolderFiltersMediaListViewAdapter(getActivity(), pubTypes);
			mediaListView.setAdapter(mediaAdapter);
			mediaListView.post(new Runnable() {

				@Override
				public void run() {
					utilities.setListViewHeight(mediaListView, 0);
				}

			});

			sourceAdapter = new FolderFiltersSourceListViewAdapter(getActivity(), sources);
			sourceListview.setAdapter(sourceAdapter);
			sourceListview.post(new Runnable() {

				@Override
				public void run() {
					utilities.setListViewHeight(sourceListview, 0);
				}

			});

			// Only the exact value "custom" opens the picker row here, while the summary above
			// accepts any value containing it.
			datePickerLayout.setVisibility(highlight.getDateRangePeriod().equals("custom") ? View.VISIBLE : View.GONE);
			// Labels use the dashed display pattern, separate from the compact pattern that was
			// used to parse.
			format = new SimpleDateFormat(NEW_FORMAT, Locale.getDefault());
			from.setText(format.format(fromCalendar.getTime()));
			to.setText(format.format(toCalendar.getTime()));

			// The list starts collapsed; the header click handler flips this tag.
			savedHighlight.setTag(false);

			savedHighlightAdapter = new FolderFiltersSavedHighlightListViewAdapter(getActivity(), caldelia.getCurrentHighlights());
			savedHighlightListView.setAdapter(savedHighlightAdapter, false, false, true);
			savedHighlightListView.setPullLoadEnable(false);
			savedHighlightListView.setPullRefreshEnable(false);
			// Also hides the whole saved-highlight section when no saved highlights exist.
			refreshSavedHighlightListView();

			// Decides from the freshly loaded values whether Save and Reset are shown.
			updateSaveAndReset();
		}
		else
			editExistingSavedHighlight(highlight);

		// After layout, scrolls so the keyword field sits 15 dp below the top; before layout
		// getTop would not reflect its final position.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollView.smoothScrollTo(0, keyword.getTop() - utilities.dp2px(getActivity(), 15));
			}

		});
		return view;
	}

	/**
	 * Wires every listener; it needs the views bound in onCreateView and the working fields from
	 * onCreate.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// click to go back
		back.setOnTouchListener(this);
		// Leaving by Back writes nothing to caldelia, so every edit made on the screen is dropped.
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}

		});

		apply.setOnTouchListener(this);
		// Builds a fresh Highlight from the working fields and publishes it as the current filter.
		apply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only checked sources go into the name list, so unchecking a source drops it from
				// the applied filter.
				List<Map<String, String>> pubNameList = new ArrayList<>();
				for (int i = 0; i < sources.size(); i++) {
					if (sources.get(i).getIsChecked())
						pubNameList.add(sources.get(i).getInformation());
				}

				// Dates go back in the compact pattern so the stored highlight matches what
				// onCreate parses.
				format = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());

				Highlight temp = new Highlight();
				temp.setKeyword(keywordValue);
				temp.setDateRangePeriod(dateValue);
				temp.setFromDate(format.format(fromCalendar.getTime()));
				temp.setToDate(format.format(toCalendar.getTime()));
				temp.setRegionTypeSet(regionSet);
				temp.setPubTypeSet(pubTypeSet);
				temp.setPubIdSet(pubIdSet);
				temp.setPubNameList(pubNameList);
				temp.setAuthor(authorValue);
				// The saved id and name are cleared, so the applied filter is treated as ad hoc
				// the next time this screen opens.
				temp.setSavedHighlightId("");
				temp.setSavedHighlightName("");

				caldelia.setCurrentHighlight(temp);
				// The mclip folder types each keep their own copy of the highlight; every other
				// type, including null, uses setHighlight.
				if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip"))){
					if (caldelia.getFolderType().equals("mclip-datemode"))
						caldelia.setMClipDateModeHighlight(new Highlight(temp));
					else if (caldelia.getFolderType().equals("mclip"))
						caldelia.setMClipHighlight(new Highlight(temp));
				}
				else
					caldelia.setHighlight(new Highlight(temp));

				// Marks the folder as changed, leaves the screen, and then refreshes the list of
				// the tab that was current when the view was created.
				if (FolderFragment.instance != null)
					FolderFragment.instance.setIsChanged(true);
				getActivity().getSupportFragmentManager().popBackStack();
				if (fragment != null)
					fragment.refresh();
			}

		});

		save.setOnTouchListener(this);
		// Two modes chosen by editTitle: hidden means a new saved highlight named in a dialog and
		// sent with "add"; visible means editing the loaded one after a confirmation, sent with
		// "edit".
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editTitle.getVisibility() == View.GONE){
					AlertDialog.Builder inputDialog = new AlertDialog.Builder(getActivity());

					LinearLayout linearLayout = new LinearLayout(getActivity());
					// Holds the name of the new saved highlight; the Save button stays disabled
					// while it is empty.
					final EditText editText = new EditText(getActivity());
					editText.setHint(R.string.name_this_highlight);

					LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					textViewParams.setMargins(utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20), utilities.dp2px(getActivity(), 20));
					editText.setLayoutParams(textViewParams);
					editText.setSingleLine(true);

					linearLayout.addView(editText);

					inputDialog.setView(linearLayout);
					inputDialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							format = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());

							// Twenty positional arguments whose order must match the unpacking in
							// SetSavedHighlightTask.doInBackground; indexes 11 and 14 must be
							// Integer objects because they are cast to int there.
							Object[] params = new Object[20];
							params[0] = caldelia.getSetSavedHighlightURL();
							params[1] = caldelia.getLanguage();
							params[2] = keywordValue;
							// The folder id of this screen; indexes 4, 6 and 18 are sent as "",
							// while the selection itself travels in the three sets.
							params[3] = folderId;
							params[4] = "";
							params[5] = authorValue;
							params[6] = "";
							params[7] = format.format(fromCalendar.getTime());
							params[8] = format.format(toCalendar.getTime());
							params[9] = "";
							params[10] = "add";
							params[11] = 0;
							params[12] = editText.getText().toString();
							params[13] = dateValue;
							params[14] = 0;
							params[15] = regionSet;
							params[16] = pubTypeSet;
							params[17] = pubIdSet;
							params[18] = "";
							params[19] = caldelia.getMobileToken();

							// A new task on every save, since an AsyncTask instance can execute
							// only once.
							setSavedHighlightTask = new SetSavedHighlightTask();
							setSavedHighlightTask.execute(params);
						}

					});
					inputDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					});
					// The dialog is created and shown before getButton, because its buttons do not
					// exist until then.
					final AlertDialog dialog = inputDialog.create();
					dialog.show();

					Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					positiveButton.setTextColor(getActivity().getResources().getColor(R.color.grey));
					// Starts disabled because the name field starts empty.
					positiveButton.setEnabled(false);

					// Enables Save and darkens its text only while the name is non-empty, so a
					// saved highlight is never submitted without a name.
					editText.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							if (String.valueOf(s).isEmpty()){
								positiveButton.setTextColor(getActivity().getResources().getColor(R.color.grey));
								positiveButton.setEnabled(false);
							}
							else{
								positiveButton.setTextColor(getActivity().getResources().getColor(R.color.black));
								positiveButton.setEnabled(true);
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}

					});
				}
				else{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle(getString(R.string.save_as_highlight));
					alertDialog.setMessage(getString(R.string.edit_message));
					// Edit mode: the confirmation sends highlightId with the "edit" action and
					// takes the name from editTitle.
					alertDialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							format = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());

							Object[] params = new Object[20];
							params[0] = caldelia.getSetSavedHighlightURL();
							params[1] = caldelia.getLanguage();
							params[2] = keywordValue;
							params[3] = folderId;
							params[4] = "";
							params[5] = authorValue;
							params[6] = "";
							params[7] = format.format(fromCalendar.getTime());
							params[8] = format.format(toCalendar.getTime());
							params[9] = highlightId;
							params[10] = "edit";
							params[11] = 0;
							params[12] = editTitle.getText().toString();
							params[13] = dateValue;
							params[14] = 0;
							params[15] = regionSet;
							params[16] = pubTypeSet;
							params[17] = pubIdSet;
							params[18] = "";
							params[19] = caldelia.getMobileToken();

							setSavedHighlightTask = new SetSavedHighlightTask();
							setSavedHighlightTask.execute(params);
						}

					});
					alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					});
					alertDialog.create().show();
				}
			}

		});

		reset.setOnTouchListener(this);
		// Both modes run the same reset; they differ only in the dialog text.
		reset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editTitle.getVisibility() == View.GONE){

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setMessage(getString(R.string.reset_all_filters));
					alertDialog.setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clicks the first date row with a freshly built row view, so the date
							// listener selects the first period and updates dateValue and the
							// label.
							dateListView.performItemClick(dateListView.getAdapter().getView(0, null, null), 0, dateListView.getAdapter().getItemId(0));
							// Clicking the first breadcrumb returns the region list to the top
							// layer before the root is checked.
							if (regionReturn.getChildCount() > 0)
								regionReturn.getChildAt(0).performClick();
							// Position 0 of the region list is handled as the shown layer's own
							// region, so clicking it when the root is unchecked checks the root
							// and every descendant.
							if (!caldelia.getRegions().getIsChecked())
								regionListView.performItemClick(regionListView.getAdapter().getView(0, null, null), 0, regionListView.getAdapter().getItemId(0));
							// Clicking index 0 while it is unchecked checks every publication
							// type.
							if (!caldelia.getPubTypes().get(0).getIsChecked())
								mediaListView.performItemClick(mediaListView.getAdapter().getView(0, null, null), 0, mediaListView.getAdapter().getItemId(0));
							// reset() then rebuilds the working fields and views, and the
							// simulated Apply publishes the cleared filter and leaves the screen.
							reset();
							apply.performClick();
						}

					});
					alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					});
					alertDialog.create().show();
				}
				else{

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle(getString(R.string.reset_all_filters));
					alertDialog.setMessage(getString(R.string.reset_message));
					alertDialog.setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dateListView.performItemClick(dateListView.getAdapter().getView(0, null, null), 0, dateListView.getAdapter().getItemId(0));
							if (regionReturn.getChildCount() > 0)
								regionReturn.getChildAt(0).performClick();
							if (!caldelia.getRegions().getIsChecked())
								regionListView.performItemClick(regionListView.getAdapter().getView(0, null, null), 0, regionListView.getAdapter().getItemId(0));
							if (!caldelia.getPubTypes().get(0).getIsChecked())
								mediaListView.performItemClick(mediaListView.getAdapter().getView(0, null, null), 0, mediaListView.getAdapter().getItemId(0));
							reset();
							apply.performClick();
						}

					});
					alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					});
					alertDialog.create().show();
				}
			}

		});

		keyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps keywordValue current on every edit, so Apply and Save read the text
				// without touching the field.
				keywordValue = String.valueOf(s);
				updateSaveAndReset();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		// Shows only the panel that belongs to the checked tab and hides the others.
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				dateLayout.setVisibility(checkedId == dateRadioButton.getId() ? View.VISIBLE : View.GONE);
				regionLayout.setVisibility(checkedId == regionRadioButton.getId() ? View.VISIBLE : View.GONE);
				mediaLayout.setVisibility(checkedId == mediaRadioButton.getId() ? View.VISIBLE : View.GONE);
				authorLayout.setVisibility(checkedId == authorRadioButton.getId() ? View.VISIBLE : View.GONE);
			}

		});

		// date
		dateListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picker row is hidden on every click and reopened only for the last row,
				// which is the custom range.
				datePickerLayout.setVisibility(View.GONE);
				if (position == dateAdapter.getCount() - 1){
					datePickerLayout.setVisibility(View.VISIBLE);
					scrollView.post(new Runnable() {

						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}

					});
				}
				// Only the clicked row ends up checked, because resetDateRangPeriods clears all of
				// them first.
				DateRangPeriod temp = dateRangPeriods.get(position);
				resetDateRangPeriods(dateRangPeriods);
				temp.setIsChecked(true);
				// Takes the value from caldelia's list at the same position, which relies on it
				// being in the same order as dateRangPeriods.
				dateValue = caldelia.getDateRangePeriods().get(position).getInformation().get("value");

				// A custom period summarises the current from/to labels instead of a period name.
				if (dateValue.toLowerCase(Locale.getDefault()).contains("custom"))
					dateTextView.setText(from.getText().toString() + " - " + to.getText().toString());
				else
					dateTextView.setText(utilities.getDateRangPeriodByLanguage(dateValue, caldelia.getDateRangePeriods()));
				dateAdapter.notifyDataSetChanged();
				updateSaveAndReset();
			}

		});

		// region
		regionListView.setOnItemClickListener(new OnItemClickListener() {

			// Three cases: a leaf toggles itself; position 0 of a non-leaf toggles the shown
			// layer's region with its whole subtree; any other non-leaf drills in and shows that
			// region's children. Every case then rebuilds regionSet and the summary.
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
				final Region temp = (Region) parent.getItemAtPosition(position);
				if (temp.getChildRegion().isEmpty()){ // last layer
					// Checking a leaf checks each ancestor only while all of that ancestor's
					// children are checked, and unchecking clears every ancestor. Example: parent
					// P has leaves A and B with B unchecked; checking A sets P,
					// updateParentIsChecked clears it again because B is unchecked, and every
					// higher ancestor is cleared the same way.
					temp.setIsChecked(!temp.getIsChecked());

					// update
					updateParentRegion(temp, temp.getIsChecked());
					regionAdapter.notifyDataSetChanged();
				}
				else{ // parent layer
					if (position == 0){ // clicked layer
						// Toggles the layer's region, then pushes the new state up to its
						// ancestors and down to every descendant.
						temp.setIsChecked(!temp.getIsChecked());
						updateParentRegion(temp, temp.getIsChecked());
						updateChildRegion(temp, temp.getIsChecked());

						// update
						regionAdapter.notifyDataSetChanged();
					}
					else{ // return
						// add return for return layers
						final View tempView = LayoutInflater.from(getActivity()).inflate(R.layout.region_return_for_filters, null, false);
						((TextView) tempView.findViewById(R.id.left_text)).setText(temp.getInformation().get(utilities.getValue()));
						// The separator line is hidden on the first breadcrumb and shown on each
						// later one.
						tempView.findViewById(R.id.line).setVisibility(regionReturn.getChildCount() > 0 ? View.VISIBLE : View.GONE);
						// The row is hidden while it has no breadcrumbs.
						regionReturn.addView(tempView);
						regionReturn.setVisibility(regionReturn.getChildCount() == 0 ? View.GONE : View.VISIBLE);

						// Returns to the layer where this breadcrumb's region was chosen and
						// removes this breadcrumb and every later one.
						tempView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// delete return layers
								int position = 0;
								// Finds this breadcrumb's index among the current children.
								while (position < regionReturn.getChildCount()){
									if (regionReturn.getChildAt(position).equals(tempView))
										break;
									position++;
								}
								// Item 1 is a child of the shown layer, and the loop climbs one
								// level more than the breadcrumbs being removed. Example: two
								// breadcrumbs, tapping the first: position 0, three steps up from
								// a child at depth three reach the root, both views are removed
								// and the top layer shows.
								Region temp = (Region) parent.getItemAtPosition(1);
								for (int i = 0; i <= regionReturn.getChildCount() - position; i++)
									temp = temp.getParentRegion();
								regionReturn.removeViews(position, regionReturn.getChildCount() - position);
								regionReturn.setVisibility(regionReturn.getChildCount() == 0 ? View.GONE : View.VISIBLE);

								// update region layers to show
								regionAdapter = new FolderFiltersRegionListViewAdapter(getActivity(), temp);
								regionListView.setAdapter(regionAdapter);
								regionListView.post(new Runnable() {

									@Override
									public void run() {
										utilities.setListViewHeight(regionListView, 0);
									}

								});
							}

						});

						// update to parent layer
						regionAdapter = new FolderFiltersRegionListViewAdapter(getActivity(), temp);
						// Shows the tapped region as the new layer, with its own entry at position
						// 0 and its children after it.
						regionListView.setAdapter(regionAdapter);
						regionListView.post(new Runnable() {

							@Override
							public void run() {
								utilities.setListViewHeight(regionListView, 0);
							}

						});
					}
				}
				// Rebuilt from the whole tree on every click, so the set always matches the check
				// flags whatever layer is shown.
				regionSet.clear();
				updateRegionSet(regionSet, caldelia.getRegions());

				// update TextView
				str = "";
				for (iterator = regionSet.iterator(); iterator.hasNext(); ) {
					value = "";
					getRegionByLanguage(iterator.next(), caldelia.getRegions());
					str += value + ", ";
				}
				regionTextView.setText(str.isEmpty() ? caldelia.getRegions().getInformation().get(utilities.getValue()) : str.substring(0, str.length() - 2));
				updateSaveAndReset();
			}

		});

		// media
		mediaListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked type is toggled, then updatePubType keeps the index 0 entry and the
				// others consistent.
				PubType temp = (PubType) parent.getItemAtPosition(position);
				temp.setIsChecked(!temp.getIsChecked());
				updatePubType(pubTypes, temp.getIsChecked(), position);
				mediaAdapter.notifyDataSetChanged();

				// Rebuilt from the flags; if index 0 is checked, only its value is kept.
				pubTypeSet.clear();
				updatePubTypeSet(pubTypeSet, pubTypes);

				// update TextView
				str = "";
				for (iterator = pubTypeSet.iterator(); iterator.hasNext(); )
					str += utilities.getPubTypeByLanguage(iterator.next(), pubTypes) + ", ";
				mediaTextView.setText(str.isEmpty() ? caldelia.getPubTypes().get(0).getInformation().get(utilities.getValue()) : str.substring(0, str.length() - 2));
				updateSaveAndReset();
			}

		});

		// source
		sourceListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggling a source only flips its flag; it stays in the list, so checking it
				// again restores it.
				Source temp = (Source) parent.getItemAtPosition(position);
				temp.setIsChecked(!temp.getIsChecked());

				// update
				sourceAdapter.notifyDataSetChanged();

				// Rebuilds the ids, and the label joins only the checked sources, showing the
				// "all" string when none are checked.
				pubIdSet.clear();
				updatePubIdSet(pubIdSet, sources);

				// update TextView
				str = "";
				for (int i = 0; i < sources.size(); i++) {
					Source source = sources.get(i);
					if (source.getIsChecked())
						str += source.getInformation().get("name") + ", ";
				}
				sourceTextView.setText(str.isEmpty() ? getString(R.string.all) : str.substring(0, str.length() - 2));
				updateSaveAndReset();
			}

		});

		from.setOnClickListener(new OnClickListener() {

			private int year;
			private int monthOfYear;
			private int dayOfMonth;

			@Override
			public void onClick(View v) {
				// The picker opens on the current from date; Calendar months are 0-based on both
				// the read and the write side, so no adjustment is needed.
				year = fromCalendar.get(Calendar.YEAR);
				monthOfYear = fromCalendar.get(Calendar.MONTH);
				dayOfMonth = fromCalendar.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog datePickerDialog = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// A new Calendar gets today's time of day and only its date fields are
						// replaced by the picked values.
						Calendar newDate = Calendar.getInstance();
						newDate.set(year, monthOfYear, dayOfMonth);

						fromCalendar = newDate;

						format = new SimpleDateFormat(NEW_FORMAT, Locale.getDefault());
						from.setText(format.format(newDate.getTime()));

						// A from date after the to date moves the to date along with it.
						if (fromCalendar.after(toCalendar)){
							toCalendar = (Calendar) newDate.clone();
							to.setText(format.format(newDate.getTime()));
						}

						// The summary is rebuilt from the label texts, which are already in the
						// display pattern.
						dateTextView.setText(from.getText().toString() + " - " + to.getText().toString());
					}

				}, year, monthOfYear, dayOfMonth);
				datePickerDialog.setTitle("");
				datePickerDialog.show();
				datePickerDialog.setCanceledOnTouchOutside(false);
			}

		});

		to.setOnClickListener(new OnClickListener() {

			private int year;
			private int monthOfYear;
			private int dayOfMonth;

			@Override
			public void onClick(View v) {
				year = toCalendar.get(Calendar.YEAR);
				monthOfYear = toCalendar.get(Calendar.MONTH);
				dayOfMonth = toCalendar.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog datePickerDialog = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar newDate = Calendar.getInstance();
						newDate.set(year, monthOfYear, dayOfMonth);

						// The picker's minimum date below keeps this on or after the from date.
						toCalendar = newDate;

						format = new SimpleDateFormat(NEW_FORMAT, Locale.getDefault());
						to.setText(format.format(newDate.getTime()));

						dateTextView.setText(from.getText().toString() + " - " + to.getText().toString());
					}

				}, year, monthOfYear, dayOfMonth);
				// Blocks choosing a to date before the current from date.
				datePickerDialog.getDatePicker().setMinDate(fromCalendar.getTimeInMillis());
				datePickerDialog.setTitle("");
				datePickerDialog.show();
				datePickerDialog.setCanceledOnTouchOutside(false);
			}

		});

		// media search
		mediaSearchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Clearing focus closes the keyboard before the progress dialog appears.
				mediaSearchView.clearFocus();

				params = new String[4];
				params[0] = caldelia.getGetPubListURL();
				params[1] = caldelia.getLanguage();
				params[2] = query;
				params[3] = caldelia.getMobileToken();

				getPubListTask = new GetPubListTask();
				getPubListTask.execute(params);
				// Returning false lets the SearchView also run its own default submit handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

		});

		mediaSearchView.setOnCloseListener(new OnCloseListener() {

			@Override
			public boolean onClose() {
				// Closing the search box hides any earlier results.
				searchListView.setVisibility(View.GONE);
				return false;
			}

		});

		// Looks up the platform ids of the search icon and text view by name and shrinks the icon
		// to zero size to hide it.
		int id = mediaSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
		ImageView searchMagImage = (ImageView) mediaSearchView.findViewById(id);
		searchMagImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

		id = mediaSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) mediaSearchView.findViewById(id);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		// Stops the enclosing ScrollView from taking this list's touch gestures, so the result
		// list can scroll on its own; returning false leaves normal handling to the list.
		searchListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}

		});
		searchListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a result hides the results, clears the query, and appends the
				// publication, which arrives already checked from GetPubListTask.
				searchListView.setVisibility(View.GONE);
				mediaSearchView.setQuery("", true);
				// Picking the same publication twice appends a second entry, while pubIdSet, being
				// a set, keeps its id once.
				sources.add((Source) parent.getItemAtPosition(position));
				sourceAdapter.notifyDataSetChanged();
				sourceListview.post(new Runnable() {

					@Override
					public void run() {
						utilities.setListViewHeight(sourceListview, 0);
					}

				});
				pubIdSet.clear();
				updatePubIdSet(pubIdSet, sources);

				// update TextView
				str = "";
				for (int i = 0; i < sources.size(); i++) {
					Source source = sources.get(i);
					if (source.getIsChecked())
						str += source.getInformation().get("name") + ", ";
				}
				sourceTextView.setText(str.isEmpty() ? getString(R.string.all) : str.substring(0, str.length() - 2));

				// The divider is shown once any source has been added from a search.
				divider.setVisibility(View.VISIBLE);
				updateSaveAndReset();
			}

		});

		// Keeps commas out of the author, both ASCII and full-width.
		authorEditText.setFilters(new InputFilter[] {

		new InputFilter() {

			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// If any inserted character is a comma, the whole insertion is replaced by "", so
				// pasting "a,b" inserts nothing; returning null accepts the input unchanged.
				for (start = start; start < end; start++) {
					if (String.valueOf(source.charAt(start)).equals(",") || String.valueOf(source.charAt(start)).equals("，"))
						return "";
				}
				return null;
			}

		} });

		authorEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps authorValue and its summary label in step with every edit.
				authorValue = String.valueOf(s);
				authorTextView.setText(authorValue == null || authorValue.isEmpty() ? getString(R.string.all) : authorValue);
				updateSaveAndReset();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		savedHighlight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A false tag means the list is collapsed, so this opens it and shows the up
				// arrow; the tag is flipped at the end.
				savedHighlightListView.setVisibility(((Boolean) v.getTag()) ? View.GONE : View.VISIBLE);
				((ImageView) v.findViewById(R.id.arrow)).setImageResource(((Boolean) v.getTag()) ? R.drawable.menu_down_blue : R.drawable.menu_up_blue);

				// Scrolls to the bottom after layout so the section just opened or closed is in
				// view.
				scrollView.post(new Runnable() {

					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}

				});
				v.setTag(!((Boolean) v.getTag()));
			}

		});

		savedHighlightListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// On touch down, finds the row under the finger and allows swiping only when that
				// row's highlight differs from the filter highlight.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					float x = event.getX();
					float y = event.getY();

					int position = savedHighlightListView.pointToPosition((int) x, (int) y);
					// A touch outside any row returns at once and leaves the swipe setting as it
					// was.
					if (position == AdapterView.INVALID_POSITION)
						return false;

					// Turns the adapter position into an offset from the first visible row and
					// uses that as the index into the current highlights.
					int position_old = position - savedHighlightListView.getFirstVisiblePosition();
					Highlight highlight = caldelia.getCurrentHighlights().get(position_old);
					if (!caldelia.getFilterHighlight().equals(highlight))
						savedHighlightListView.setEnableSwiping(true);
					else
						savedHighlightListView.setEnableSwiping(false);
				}
				return false;
			}

		});

		savedHighlightListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Highlight highlight = caldelia.getCurrentHighlights().get(position);
				// Tapping the highlight that is already the filter does nothing; any other starts
				// the server time and new arrival chain, which makes it current and leaves the
				// screen.
				if (!caldelia.getFilterHighlight().equals(highlight)){
					String[] params = new String[3];
					params[0] = caldelia.getGetServerTimeURL();
					params[1] = caldelia.getMobileToken();
					params[2] = highlight.getSavedHighlightId();
					new GetServerTimeTask().execute(params);
				}
			}

		});
	}

	/**
	 * Dismisses a showing progress dialog, cancels the search and save tasks, and hides the
	 * keyboard. The chained server tasks are not held in fields; their onPostExecute returns early
	 * once getActivity() is null.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (pd != null && pd.isShowing())
			pd.dismiss();
		getPubListTask.cancel(true);
		setSavedHighlightTask.cancel(true);

		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// caldelia is stored as a Serializable, matching the cast on restore in onCreate.
		outState.putSerializable("caldelia", caldelia);
		outState.putString("folderId", folderId);
	}

	/**
	 * Dims a pressed control to 0.2 alpha on touch down and restores full alpha on any other
	 * action, including move, up and cancel.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			v.setAlpha(1f);
		else
			v.setAlpha(0.2f);

		// Returning false lets the view still deliver its click.
		return false;
	}

	/**
	 * Clears every date period's check flag.
	 */
	private void resetDateRangPeriods(List<DateRangPeriod> dateRangPeriods) {
		for (DateRangPeriod dateRangPeriod : dateRangPeriods)
			dateRangPeriod.setIsChecked(false);
	}

	/**
	 * Clears the check flag on this region and, recursively, on every descendant.
	 */
	private void resetRegions(Region regions) {
		regions.setIsChecked(false);
		for (Region region : regions.getChildRegion())
			resetRegions(region);
	}

	/**
	 * Checks the period whose value equals date and clears all the others; date must not be null.
	 */
	private void initDateRangPeriods(String date, List<DateRangPeriod> dateRangPeriods) {
		for (DateRangPeriod dateRangPeriod : dateRangPeriods){
			if (date.equals(dateRangPeriod.getInformation().get("value")))
				dateRangPeriod.setIsChecked(true);
			else
				dateRangPeriod.setIsChecked(false);
		}
	}

	/**
	 * Finds the region with the given value and checks it with its whole subtree; descent stops at
	 * the match, and ancestor flags are left unchanged.
	 */
	private void initRegions(String string, Region region) {
		if (string.equals(region.getInformation().get("value"))){
			updateChildRegion(region, true);
		}
		else{
			for (Region temp : region.getChildRegion())
				initRegions(string, temp);
		}
	}

	/**
	 * The value of index 0 checks every type and returns at once; any other value checks only the
	 * matching type. Example: given the index 0 value, all types end up checked; given the value
	 * at index 2, only that type is set.
	 */
	private void initPubTypes(String string, List<PubType> pubTypes) {
		for (int i = 0; i < pubTypes.size(); i++){
			if (string.equals(pubTypes.get(i).getInformation().get("value"))){
				if (i == 0){
					for (int j = 0; j < pubTypes.size(); j++)
						pubTypes.get(j).setIsChecked(true);
					return;
				}
				pubTypes.get(i).setIsChecked(true);
			}
		}
	}

	/**
	 * Sets the flag on this region and on all of its descendants.
	 */
	private void updateChildRegion(Region region, Boolean isChecked) {
		region.setIsChecked(isChecked);
		for (Region temp : region.getChildRegion())
			updateChildRegion(temp, isChecked);
	}

	/**
	 * For a non-zero position, index 0 becomes checked exactly when every other type is checked;
	 * for position 0, all types follow isChecked. Example: with types 1 to 3 all checked,
	 * unchecking type 2 clears index 0.
	 */
	private void updatePubType(List<PubType> pubTypes, Boolean isChecked, int position) {
		if (position != 0){
			Boolean all = true;
			for (int i = 1; i < pubTypes.size(); i++){
				if (pubTypes.get(i).getIsChecked() == false)
					all = false;
			}
			pubTypes.get(0).setIsChecked(all);
		}
		else{
			for (PubType pubType : pubTypes)
				pubType.setIsChecked(isChecked);
		}
	}

	/**
	 * Walks up until reaching the region that is its own parent. When checking, each ancestor is
	 * set and then cleared again if any child is unchecked; when unchecking, every ancestor is
	 * cleared.
	 */
	private void updateParentRegion(Region region, Boolean isChecked) {
		if (isChecked){
			while (region != region.getParentRegion()){
				region = region.getParentRegion();
				region.setIsChecked(true);
				updateParentIsChecked(region);
			}
		}
		else{
			while (region != region.getParentRegion()){
				region = region.getParentRegion();
				region.setIsChecked(false);
			}
		}
	}

	/**
	 * Clears the region's flag if any direct child is unchecked; it never sets the flag.
	 */
	private void updateParentIsChecked(Region region) {
		for (Region temp : region.getChildRegion()){
			if (temp.getIsChecked() == false)
				region.setIsChecked(false);
		}
	}

	/**
	 * Adds the value of each checked region without descending into it, and descends only into
	 * unchecked ones, so a checked parent stands for its whole subtree. Example: with the root
	 * checked the set holds only the root's value.
	 */
	private void updateRegionSet(Set<String> regionSet, Region region) {
		if (region.getIsChecked()){
			regionSet.add(region.getInformation().get("value"));
		}
		else{
			if (!region.getChildRegion().isEmpty()){
				for (Region temp : region.getChildRegion())
					updateRegionSet(regionSet, temp);
			}
		}
	}

	/**
	 * Adds the values of checked types in order and stops right after adding index 0, so a checked
	 * index 0 leaves the set with that single value.
	 */
	private void updatePubTypeSet(Set<String> pubTypeSet, List<PubType> pubTypes) {
		for (int i = 0; i < pubTypes.size(); i++){
			if (pubTypes.get(i).getIsChecked()){
				pubTypeSet.add(pubTypes.get(i).getInformation().get("value"));
				if (i == 0)
					return;
			}
		}
	}

	/**
	 * Adds the id of every checked source.
	 */
	private void updatePubIdSet(Set<String> pubIdSet, List<Source> sources) {
		for (Source source : sources) {
			if (source.getIsChecked())
				pubIdSet.add(source.getInformation().get("id"));
		}
	}

	/**
	 * Writes the display name of the matching region into the field value, searching the whole
	 * tree; value is left unchanged when nothing matches, which is why callers clear it first.
	 */
	private void getRegionByLanguage(String string, Region region) {
		if (string.equals(region.getInformation().get("value"))){
			value = region.getInformation().get(utilities.getValue());
		}
		else{
			if (!region.getChildRegion().isEmpty()){
				for (Region temp : region.getChildRegion())
					getRegionByLanguage(string, temp);
			}
		}
	}

	/**
	 * Notifies the adapter, resizes the list after layout, and hides the section when there are no
	 * saved highlights; this method only hides it.
	 */
	public void refreshSavedHighlightListView() {
		savedHighlightAdapter.notifyDataSetChanged();
		savedHighlightListView.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(savedHighlightListView, 0);
			}

		});
		if (savedHighlightListView.getAdapter().getCount() == 0)
			savedHighlight.setVisibility(View.GONE);
	}

	/**
	 * Performs a header click, which toggles the list, so it closes the list only while it is
	 * open.
	 */
	public void closeSavedHighlightListView() {
		savedHighlight.performClick();
	}

	/**
	 * Loads a saved highlight into the working fields and views, combining onCreate's setup with
	 * onCreateView's filling, and shows editTitle. It needs the views already bound.
	 */
	public void editExistingSavedHighlight(Highlight highlight) {
		// Remembered so Save can send it with the "edit" action.
		highlightId = highlight.getSavedHighlightId();
		savedHighlightName = highlight.getSavedHighlightName();

		// initiate keyword
		keywordValue = highlight.getKeyword();
		keyword.setText(keywordValue);

		// initiate date
		dateValue = highlight.getDateRangePeriod();
		format = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
		try {
			/*
			 * NOTE: The calendar field for the month is 0-based. Example:
			 * January-0 February-1 ... December-11
			 */
			fromCalendar = Calendar.getInstance();
			toCalendar = Calendar.getInstance();

			// As in onCreate, a date that fails to parse leaves its calendar at the current time.
			fromCalendar.setTime(format.parse(highlight.getFromDate()));
			toCalendar.setTime(format.parse(highlight.getToDate()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// initiate region
		regions = caldelia.getRegions();
		regionSet = new TreeSet<>(highlight.getRegionTypeSet());
		// Flags are cleared before marking, since the tree may still hold the checks of the
		// previous filter.
		resetRegions(regions);
		Iterator<String> iterator = regionSet.iterator();
		if (!iterator.hasNext())
			initRegions(caldelia.getRegions().getInformation().get("value"), regions);
		while (iterator.hasNext())
			initRegions(iterator.next(), regions);

		// initiate media
		pubTypes = new ArrayList<>(caldelia.getPubTypes());
		pubTypeSet = new TreeSet<>(highlight.getPubTypeSet());
		resetPubType(pubTypes);
		Iterator<String> iterator1 = pubTypeSet.iterator();
		if (!iterator1.hasNext())
			initPubTypes(caldelia.getPubTypes().get(0).getInformation().get("value"), pubTypes);
		while (iterator1.hasNext())
			initPubTypes(iterator1.next(), pubTypes);

		// initiate source
		sources = new ArrayList<>();
		pubIdSet = new TreeSet<>(highlight.getPubIdSet());

		// A visible editTitle switches Save, Reset and SetSavedHighlightTask into edit mode.
		editTitle.setVisibility(View.VISIBLE);
		editTitle.setText(highlight.getSavedHighlightName());

		if (highlight.getDateRangePeriod().toLowerCase(Locale.getDefault()).contains("custom"))
			setCustomDate(dateTextView, highlight.getFromDate(), highlight.getToDate());
		else
			dateTextView.setText(utilities.getDateRangPeriodByLanguage(highlight.getDateRangePeriod(), caldelia.getDateRangePeriods()));

		str = "";
		for (iterator = regionSet.iterator(); iterator.hasNext(); ) {
			value = "";
			getRegionByLanguage(iterator.next(), caldelia.getRegions());
			str += value + ", ";
		}
		regionTextView.setText(str.isEmpty() ? caldelia.getRegions().getInformation().get(utilities.getValue()) : str.substring(0, str.length() - 2));

		str = "";
		for (iterator = pubTypeSet.iterator(); iterator.hasNext(); )
			str += utilities.getPubTypeByLanguage(iterator.next(), caldelia.getPubTypes()) + ", ";
		mediaTextView.setText(str.isEmpty() ? caldelia.getPubTypes().get(0).getInformation().get(utilities.getValue()) : str.substring(0, str.length() - 2));

		// A fresh copy of the highlight's set replaces the one made above, so later changes to
		// pubIdSet stay out of the highlight.
		pubIdSet = new TreeSet<>(highlight.getPubIdSet());
		updateSources(highlight.getPubNameList());

		// Joins only the checked sources, showing the "all" string when none are checked.
		str = "";
		for (int i = 0; i < sources.size(); i++) {
			Source source = sources.get(i);
			if (source.getIsChecked())
				str += source.getInformation().get("name") + ", ";
		}
		sourceTextView.setText(str.isEmpty() ? getString(R.string.all) : str.substring(0, str.length() - 2));

		authorValue = highlight.getAuthor();
		authorTextView.setText(authorValue == null || authorValue.isEmpty() ? getString(R.string.all) : authorValue);
		authorEditText.setText(authorValue == null || authorValue.isEmpty() ? "" : authorValue);

		// Reopens the date tab; the radio listener is attached by now, so the panel visibility
		// follows.
		radioGroup.check(dateRadioButton.getId());

		// last selected: date
		dateAdapter = new FolderFiltersDateListViewAdapter(getActivity(), dateRangPeriods);
		dateListView.setAdapter(dateAdapter);
		dateListView.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(dateListView, 0);
			}

		});

		regionAdapter = new FolderFiltersRegionListViewAdapter(getActivity(), regions);
		regionListView.setAdapter(regionAdapter);
		regionListView.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(regionListView, 0);
			}

		});

		mediaAdapter = new FolderFiltersMediaListViewAdapter(getActivity(), pubTypes);
		mediaListView.setAdapter(mediaAdapter);
		mediaListView.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(mediaListView, 0);
			}

		});

		sourceAdapter = new FolderFiltersSourceListViewAdapter(getActivity(), sources);
		sourceListview.setAdapter(sourceAdapter);
		sourceListview.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(sourceListview, 0);
			}

		});

		datePickerLayout.setVisibility(highlight.getDateRangePeriod().equals("custom") ? View.VISIBLE : View.GONE);
		format = new SimpleDateFormat(NEW_FORMAT, Locale.getDefault());
		from.setText(format.format(fromCalendar.getTime()));
		to.setText(format.format(toCalendar.getTime()));

		// Collapses the saved-highlight list along with the rest of the reload.
		savedHighlight.setTag(false);

		savedHighlightAdapter = new FolderFiltersSavedHighlightListViewAdapter(getActivity(), caldelia.getCurrentHighlights());
		savedHighlightListView.setAdapter(savedHighlightAdapter, false, false, true);
		savedHighlightListView.setPullLoadEnable(false);
		savedHighlightListView.setPullRefreshEnable(false);
		// Resizes the list and hides the section when it is empty.
		refreshSavedHighlightListView();

		updateSaveAndReset();
	}

	/**
	 * Rebuilds every working field and view from a default highlight with "today" as the period,
	 * empty keyword, author and saved id, and the current region and type sets. It then simulates
	 * clicks that move date, regions and types back to their first entries.
	 */
	public void reset() {
		Highlight temp = new Highlight();
		temp.setLanguage("en-zh");
		temp.setPubTypeSet(pubTypeSet);
		temp.setRegionTypeSet(regionSet);
		temp.setDateRangePeriod("today");
		temp.setAuthor("");
		temp.setSavedHighlightId("");
		temp.setKeyword("");

		// Clears the id of any loaded saved highlight.
		highlightId = temp.getSavedHighlightId();

		// initiate keyword
		keywordValue = temp.getKeyword();
		keyword.setText(keywordValue);

		// initiate date
		dateValue = temp.getDateRangePeriod();
		format = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
		try {
			/*
			 * NOTE: The calendar field for the month is 0-based. Example:
			 * January-0 February-1 ... December-11
			 */
			fromCalendar = Calendar.getInstance();
			toCalendar = Calendar.getInstance();

			// If the new Highlight's dates don't parse, both calendars keep the current time.
			fromCalendar.setTime(format.parse(temp.getFromDate()));
			toCalendar.setTime(format.parse(temp.getToDate()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// initiate region
		regions = caldelia.getRegions();
		// The region and type sets start as copies of the current selection; the simulated clicks
		// at the end of the method bring them back to the roots.
		regionSet = new TreeSet<>(temp.getRegionTypeSet());
		resetRegions(regions);
		Iterator<String> iterator = regionSet.iterator();
		if (!iterator.hasNext())
			initRegions(caldelia.getRegions().getInformation().get("value"), regions);
		while (iterator.hasNext())
			initRegions(iterator.next(), regions);

		// initiate media
		pubTypes = new ArrayList<>(caldelia.getPubTypes());
		pubTypeSet = new TreeSet<>(temp.getPubTypeSet());
		resetPubType(pubTypes);
		Iterator<String> iterator1 = pubTypeSet.iterator();
		if (!iterator1.hasNext())
			initPubTypes(caldelia.getPubTypes().get(0).getInformation().get("value"), pubTypes);
		while (iterator1.hasNext())
			initPubTypes(iterator1.next(), pubTypes);

		// initiate source
		sources = new ArrayList<>();
		pubIdSet = new TreeSet<>(temp.getPubIdSet());

		if (temp.getDateRangePeriod().toLowerCase(Locale.getDefault()).contains("custom"))
			setCustomDate(dateTextView, temp.getFromDate(), temp.getToDate());
		else
			dateTextView.setText(utilities.getDateRangPeriodByLanguage(temp.getDateRangePeriod(), caldelia.getDateRangePeriods()));

		str = "";
		for (iterator = regionSet.iterator(); iterator.hasNext(); ) {
			value = "";
			getRegionByLanguage(iterator.next(), caldelia.getRegions());
			str += value + ", ";
		}
		regionTextView.setText(str.isEmpty() ? caldelia.getRegions().getInformation().get(utilities.getValue()) : str.substring(0, str.length() - 2));

		str = "";
		for (iterator = pubTypeSet.iterator(); iterator.hasNext(); )
			str += utilities.getPubTypeByLanguage(iterator.next(), caldelia.getPubTypes()) + ", ";
		mediaTextView.setText(str.isEmpty() ? caldelia.getPubTypes().get(0).getInformation().get(utilities.getValue()) : str.substring(0, str.length() - 2));

		// Here pubIdSet takes the default highlight's set itself rather than a copy.
		pubIdSet = temp.getPubIdSet();
		updateSources(temp.getPubNameList());

		str = "";
		for (int i = 0; i < sources.size(); i++) {
			Source source = sources.get(i);
			if (source.getIsChecked())
				str += source.getInformation().get("name") + ", ";
		}
		sourceTextView.setText(str.isEmpty() ? getString(R.string.all) : str.substring(0, str.length() - 2));

		authorValue = temp.getAuthor();
		authorTextView.setText(authorValue == null || authorValue.isEmpty() ? getString(R.string.all) : authorValue);
		authorEditText.setText(authorValue == null || authorValue.isEmpty() ? "" : authorValue);

		radioGroup.check(dateRadioButton.getId());

		// last selected: date
		dateAdapter = new FolderFiltersDateListViewAdapter(getActivity(), dateRangPeriods);
		dateListView.setAdapter(dateAdapter);
		dateListView.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(dateListView, 0);
			}

		});

		regionAdapter = new FolderFiltersRegionListViewAdapter(getActivity(), regions);
		regionListView.setAdapter(regionAdapter);
		regionListView.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(regionListView, 0);
			}

		});

		mediaAdapter = new FolderFiltersMediaListViewAdapter(getActivity(), pubTypes);
		mediaListView.setAdapter(mediaAdapter);
		mediaListView.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(mediaListView, 0);
			}

		});

		sourceAdapter = new FolderFiltersSourceListViewAdapter(getActivity(), sources);
		sourceListview.setAdapter(sourceAdapter);
		sourceListview.post(new Runnable() {

			@Override
			public void run() {
				utilities.setListViewHeight(sourceListview, 0);
			}

		});

		datePickerLayout.setVisibility(temp.getDateRangePeriod().equals("custom") ? View.VISIBLE : View.GONE);
		format = new SimpleDateFormat(NEW_FORMAT, Locale.getDefault());
		from.setText(format.format(fromCalendar.getTime()));
		to.setText(format.format(toCalendar.getTime()));

		// These clicks run the list listeners, which rewrite dateValue, regionSet, pubTypeSet, the
		// labels and the Save/Reset state.
		dateListView.performItemClick(dateListView.getAdapter().getView(0, null, null), 0, dateListView.getAdapter().getItemId(0));
		if (regionReturn.getChildCount() > 0)
			regionReturn.getChildAt(0).performClick();
		if (!caldelia.getRegions().getIsChecked())
			regionListView.performItemClick(regionListView.getAdapter().getView(0, null, null), 0, regionListView.getAdapter().getItemId(0));
		if (!caldelia.getPubTypes().get(0).getIsChecked())
			mediaListView.performItemClick(mediaListView.getAdapter().getView(0, null, null), 0, mediaListView.getAdapter().getItemId(0));
	}

	/**
	 * Posts a publication search and shows the results in searchListView as checked Sources.
	 */
	class GetPubListTask extends AsyncTask<String, Integer, String> {

		/**
		 * Kept from doInBackground so onPostExecute can pass the query to the result adapter.
		 */
		private String queryString;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a non-cancellable progress dialog over the fragment until onPostExecute
			// dismisses it.
			pd = new ProgressDialog(getActivity(), (R.style.CustomDialogTheme));
			pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String getPubListURL = params[0];
			String language = params[1];
			queryString = params[2];
			String mobileToken = params[3];

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("language", language);
				jsonObject.put("queryString", queryString);
				jsonObject.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder response = new StringBuilder();
			// A new client for each request; the finally block shuts down its connections on every
			// path.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost request = new HttpPost(getPubListURL);
				request.setHeader("Content-type", "application/json");
				StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(request);
				// Any status other than 200 leaves the response empty, so onPostExecute fails to
				// parse it, hides the results and still dismisses the dialog.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					try {
						String line = null;
						while ((line = reader.readLine()) != null)
							response.append(line);
					} finally {
						reader.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			// Returns "" after any network failure, which sends onPostExecute down the same JSON
			// error path.
			return response.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Local list for the results, kept apart from the sources field.
			List<Source> sources = new ArrayList<>();

			try {
				JSONObject object = new JSONObject(result);
				String code = object.getString("returnCode");
				// "50000" is the only return code treated as success; any other code goes to
				// utilities.handleReturnCode.
				if (code.equals("50000")){
					JSONArray publication = object.getJSONArray("publication");
					for (int i = 0; i < publication.length(); i++) {
						JSONObject temp = publication.getJSONObject(i);
						Source source = new Source();
						source.getInformation().put("id", temp.getString("pubId"));
						// Picks the English name when the language contains "en" and the other
						// name otherwise.
						if (caldelia.getLanguage().contains("en"))
							source.getInformation().put("name", temp.getString("enPubName"));
						else
							source.getInformation().put("name", temp.getString("cnPubName"));
						source.getInformation().put("value", temp.getString("pubCode"));
						// Results arrive checked, so a picked publication joins the filter at
						// once.
						source.setIsChecked(true);

						sources.add(source);
					}
				}
				else{
					System.out.println(code);
					utilities.handleReturnCode(getActivity(), code);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Hidden when there are no results, including after a failed request.
			searchListView.setVisibility(sources.isEmpty() ? View.GONE : View.VISIBLE);
			searchListView.setAdapter(new FolderFiltersMediaSearchListViewAdapter(getActivity(), sources, queryString));
			searchListView.post(new Runnable() {
				@Override
				public void run() {
					utilities.setListViewHeight(searchListView, 500);
				}
			});

			// Runs after parse failures too, since the JSON exception is caught above.
			pd.dismiss();
		}

	}

	/**
	 * Posts a saved highlight for adding or editing, then stores the server's copy in caldelia's
	 * lists and starts GetServerTimeTask for it. It shows no progress dialog of its own.
	 */
	class SetSavedHighlightTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Unpacks the twenty positional arguments built by the save dialogs; each cast must match
		 * the type placed at that index.
		 */
		@Override
		protected String doInBackground(Object... objects) {
			String setSavedHighlightURL = (String) objects[0];
			String language = (String) objects[1];
			String keyword = (String) objects[2];
			String folderId = (String) objects[3];
			String openId = (String) objects[4];
			String author = (String) objects[5];
			String pubType = (String) objects[6];
			String fromDate = (String) objects[7];
			String toDate = (String) objects[8];
			String highlightId = (String) objects[9];
			String actionType = (String) objects[10];
			// Both int casts unbox Integer objects; any other type at indexes 11 or 14 fails with
			// a ClassCastException.
			int showCounter = (int) objects[11];
			String highlightName = (String) objects[12];
			String dateRangePeriod = (String) objects[13];
			int newArticleCount = (int) objects[14];
			Set<String> regionTypeSet = (Set<String>) objects[15];
			Set<String> pubTypeSet = (Set<String>) objects[16];
			Set<String> pubIdSet = (Set<String>) objects[17];
			String regionType = (String) objects[18];
			String mobileToken = (String) objects[19];

			// Each set becomes a JSON array in its iteration order, which is sorted for TreeSets.
			JSONArray regionTypes = new JSONArray(regionTypeSet);
			JSONArray pubTypes = new JSONArray(pubTypeSet);
			JSONArray pubIds = new JSONArray(pubIdSet);

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("language", language);
				jsonObject.put("keyword", keyword);
				jsonObject.put("folderId", folderId);
				// The value from index 4 is sent under the key "pubId".
				jsonObject.put("pubId", openId);
				jsonObject.put("author", author);
				jsonObject.put("pubType", pubType);
				jsonObject.put("fromDate", fromDate);
				jsonObject.put("toDate", toDate);
				jsonObject.put("savedHighlightId", highlightId);
				jsonObject.put("actionType", actionType);
				jsonObject.put("showCounter", showCounter);
				jsonObject.put("savedHighlightName", highlightName);
				jsonObject.put("dateRangePeriods", dateRangePeriod);
				jsonObject.put("articleCount", newArticleCount);
				jsonObject.put("regionTypes", regionTypes);
				jsonObject.put("pubTypes", pubTypes);
				jsonObject.put("pubIds", pubIds);
				jsonObject.put("regionType", regionType);
				jsonObject.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder response = new StringBuilder();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost request = new HttpPost(setSavedHighlightURL);
				request.setHeader("Content-type", "application/json");
				StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
				request.setEntity(stringEntity);
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					try {
						String line = null;
						while ((line = reader.readLine()) != null)
							response.append(line);
					} finally {
						reader.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return response.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject object = new JSONObject(result);
				String code = object.getString("returnCode");
				// On success, copies every non-null field of the returned savedHighlight into a
				// new Highlight; missing fields keep Highlight's defaults.
				if (code.equals("50000")){
					JSONObject temp = object.getJSONObject("savedHighlight");

					Highlight highlight = new Highlight();
					if (!temp.isNull("language"))
						highlight.setLanguage(temp.getString("language"));
					if (!temp.isNull("keyword"))
						highlight.setKeyword(temp.getString("keyword"));
					if (!temp.isNull("folderId"))
						highlight.setFolderId(temp.getString("folderId"));
					if (!temp.isNull("author"))
						highlight.setAuthor(temp.getString("author"));
					if (!temp.isNull("fromDate"))
						highlight.setFromDate(temp.getString("fromDate"));
					if (!temp.isNull("toDate"))
						highlight.setToDate(temp.getString("toDate"));
					if (!temp.isNull("savedHighlightId"))
						highlight.setSavedHighlightId(temp.getString("savedHighlightId"));
					if (!temp.isNull("showCounter"))
						highlight.setShowCounter(temp.getInt("showCounter"));
					if (!temp.isNull("savedHighlightName"))
						highlight.setSavedHighlightName(temp.getString("savedHighlightName"));
					if (!temp.isNull("dateRangePeriods"))
						highlight.setDateRangePeriod(temp.getString("dateRangePeriods"));
					if (!temp.isNull("articleCount"))
						highlight.setArticleCount(temp.getInt("articleCount"));
					// Each array is read into a sorted TreeSet, matching how the sets are built
					// elsewhere on this screen.
					if (!temp.isNull("regionTypes")){
						JSONArray regionTypes = temp.getJSONArray("regionTypes");
						Set<String> regionTypeSet = new TreeSet<>();
						for (int i = 0; i < regionTypes.length(); i++)
							regionTypeSet.add(regionTypes.getString(i));
						highlight.setRegionTypeSet(regionTypeSet);
					}
					if (!temp.isNull("pubTypes")){
						JSONArray pubTypes = temp.getJSONArray("pubTypes");
						Set<String> pubTypeSet = new TreeSet<>();
						for (int i = 0; i < pubTypes.length(); i++)
							pubTypeSet.add(pubTypes.getString(i));
						highlight.setPubTypeSet(pubTypeSet);
					}
					if (!temp.isNull("pubIds")){
						JSONArray pubIds = temp.getJSONArray("pubIds");
						Set<String> pubIdSet = new TreeSet<>();
						for (int i = 0; i < pubIds.length(); i++)
							pubIdSet.add(pubIds.getString(i));
						highlight.setPubIdSet(pubIdSet);
					}
					// Each pubNames entry becomes a TreeMap of all its keys and string values, the
					// same shape updateSources accepts.
					if (!temp.isNull("pubNames")){
						JSONArray pubNames = temp.getJSONArray("pubNames");
						List<Map<String, String>> pubNameList = new ArrayList<>();
						for (int i = 0; i < pubNames.length(); i++) {
							Map<String, String> tempMap = new TreeMap<>();

							JSONObject tempObject = pubNames.getJSONObject(i);
							Iterator<String> iterator = pubNames.getJSONObject(i).keys();
							while (iterator.hasNext()){
								String key = iterator.next();
								tempMap.put(key, tempObject.getString(key));
							}
							pubNameList.add(tempMap);
						}
						highlight.setPubNameList(pubNameList);
					}

					// A hidden editTitle means a new highlight, so it is appended to both lists.
					if (editTitle.getVisibility() == View.GONE){
						caldelia.getHighlights().add(highlight);
						caldelia.getCurrentHighlights().add(highlight);
					}
					else{
						// Finds the stored entry through Highlight.equals; indexOf gives -1 when
						// nothing matches, and List.set rejects that index.
						caldelia.getHighlights().set(caldelia.getHighlights().indexOf(highlight), highlight);
						caldelia.getCurrentHighlights().set(caldelia.getCurrentHighlights().indexOf(highlight), highlight);
					}

					// Chains to GetServerTimeTask with the id the server returned.
					String[] params = new String[3];
					params[0] = caldelia.getGetServerTimeURL();
					params[1] = caldelia.getMobileToken();
					params[2] = highlight.getSavedHighlightId();
					new GetServerTimeTask().execute(params);
				}
				else{
					System.out.println(code);
					utilities.handleReturnCode(getActivity(), code);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the server time, stores it on the saved highlight and in SharedPreferences under the
	 * highlight's id, then starts GetNewArrivalBySavedHighlightTask with it.
	 */
	class GetServerTimeTask extends AsyncTask<String, Integer, String> {

		/**
		 * Kept from doInBackground so onPostExecute knows which highlight to update.
		 */
		private String savedHighlightId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog opened here stays up through the next task and is dismissed either on a
			// failure here or at the end of GetNewArrivalBySavedHighlightTask.
			pd = new ProgressDialog(getActivity(), R.style.CustomDialogTheme);
			pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String getServerTimeURL = params[0];
			String mobileToken = params[1];
			savedHighlightId = params[2];

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder response = new StringBuilder();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost request = new HttpPost(getServerTimeURL);
				request.setHeader("Content-type", "application/json");
				StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
				request.setEntity(stringEntity);
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					try {
						String line = null;
						while ((line = reader.readLine()) != null)
							response.append(line);
					} finally {
						reader.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return response.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Stops once the fragment is detached, since the code below needs the activity.
			if (getActivity() == null)
				return;

			try {
				JSONObject object = new JSONObject(result);
				String code = object.getString("returnCode");
				if (code.equals("50000")){
					String serverTime = object.getString("serverTime");

					// A Highlight built from the id serves as the lookup key, so this depends on
					// Highlight.equals matching by that id.
					Highlight highlight = caldelia.getHighlights().get(caldelia.getHighlights().indexOf(new Highlight(savedHighlightId)));
					highlight.setServerTime(serverTime);

					// The preferences file name comes from caldelia.getXML(), and commit writes it
					// synchronously.
					SharedPreferences.Editor editor = getActivity().getSharedPreferences(caldelia.getXML(), Context.MODE_PRIVATE).edit();
					editor.putString(savedHighlightId, serverTime);
					editor.commit();

					// The server time just fetched is sent as the last viewed time.
					String[] params = new String[4];
					params[0] = caldelia.getGetNewArrivalBySavedHighlightURL();
					params[1] = highlight.getSavedHighlightId();
					params[2] = highlight.getServerTime();
					params[3] = caldelia.getMobileToken();
					new GetNewArrivalBySavedHighlightTask().execute(params);
				}
				else{
					System.out.println(code);
					utilities.handleReturnCode(getActivity(), code);
					// Failure ends the chain here, so the dialog is dismissed here as well.
					pd.dismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				pd.dismiss();
			}
		}

	}

	/**
	 * Fetches article counts for a saved highlight, makes it the current filter the same way Apply
	 * does, leaves the screen, and dismisses the dialog GetServerTimeTask opened.
	 */
	class GetNewArrivalBySavedHighlightTask extends AsyncTask<String, Integer, String> {

		/**
		 * Kept from doInBackground for the lookup in onPostExecute.
		 */
		private String savedHighlightId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String getNewArrivalBySavedHighlightURL = params[0];
			savedHighlightId = params[1];
			String lastViewedTime = params[2];
			String mobileToken = params[3];

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("savedHighlightId", savedHighlightId);
				jsonObject.put("lastViewedTime", lastViewedTime);
				jsonObject.put("mobileToken", mobileToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder response = new StringBuilder();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost request = new HttpPost(getNewArrivalBySavedHighlightURL);
				request.setHeader("Content-type", "application/json");
				StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
				request.setEntity(stringEntity);
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					try {
						String line = null;
						while ((line = reader.readLine()) != null)
							response.append(line);
					} finally {
						reader.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return response.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null)
				return;

			try {
				JSONObject object = new JSONObject(result);
				String code = object.getString("returnCode");
				if (code.equals("50000")){
					// Reads the total and new article counts and stores both on the matching entry
					// of caldelia's highlight list.
					int noOfArticle = object.getInt("noOfArticle");
					int noOfNewArticle = object.getInt("noOfNewArticle");

					Highlight highlight = caldelia.getHighlights().get(caldelia.getHighlights().indexOf(new Highlight(savedHighlightId)));
					highlight.setArticleCount(noOfArticle);
					highlight.setNewArticleCount(noOfNewArticle);
					// The entry itself becomes the current highlight, while the per-folder-type
					// slot gets a copy, exactly as in Apply.
					caldelia.setCurrentHighlight(highlight);
					if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip"))){
						if (caldelia.getFolderType().equals("mclip-datemode"))
							caldelia.setMClipDateModeHighlight(new Highlight(highlight));
						else if (caldelia.getFolderType().equals("mclip"))
							caldelia.setMClipHighlight(new Highlight(highlight));
					}
					else
						caldelia.setHighlight(new Highlight(highlight));

					// Leaving and refreshing the list match Apply's ending.
					if (FolderFragment.instance != null)
						FolderFragment.instance.setIsChanged(true);
					getActivity().getSupportFragmentManager().popBackStack();
					if (fragment != null)
						fragment.refresh();
				}
				else{
					System.out.println(code);
					utilities.handleReturnCode(getActivity(), code);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Dismisses the dialog on every path that gets past the detached check.
			pd.dismiss();
		}

	}

	/**
	 * Clears sources and adds one Source per name map, keeping the list's order.
	 */
	private void updateSources(List<Map<String, String>> pubNameList) {
		sources.clear();
		for (Map<String, String> tempMap : pubNameList){
			Source temp = new Source(tempMap);
			sources.add(temp);
		}
	}

	/**
	 * Clears every publication type's flag.
	 */
	private void resetPubType(List<PubType> pubTypes) {
		for (int i = 0; i < pubTypes.size(); i++)
			pubTypes.get(i).setIsChecked(false);
	}

	/**
	 * Hides the criteria header, every summary tag and the radio group only for the mclip folder
	 * types; no other type is changed here.
	 */
	private void hide() {
		if (caldelia.getFolderType() != null && (caldelia.getFolderType().equals("mclip-datemode") || caldelia.getFolderType().equals("mclip"))){
			criteria.setVisibility(View.GONE);
			dateTag.setVisibility(View.GONE);
			regionTag.setVisibility(View.GONE);
			mediaTag.setVisibility(View.GONE);
			sourceTag.setVisibility(View.GONE);
			authorTag.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows Save when saved highlights are enabled and the folder is not an mclip type. Shows
	 * Reset when any filter differs from its default: date not the first period, a non-empty
	 * region or type set lacking the root or index 0 value, any checked source, or a non-empty
	 * author or keyword. Example: typing one keyword letter shows Reset.
	 */
	private void updateSaveAndReset() {
		if (caldelia.getSavedHighlightEnable().equals("1") && (caldelia.getFolderType() == null || !caldelia.getFolderType().equals("mclip-datemode") && !caldelia.getFolderType().equals("mclip")))
			save.setVisibility(View.VISIBLE);
		else
			save.setVisibility(View.GONE);

		// Reset starts hidden, and each of the checks below can only turn it on.
		reset.setVisibility(View.GONE);
		if (!dateValue.equals(caldelia.getDateRangePeriods().get(0).getInformation().get("value")))
			reset.setVisibility(View.VISIBLE);
		// An empty set counts as the default, just like a set holding the root value.
		if (!regionSet.contains(caldelia.getRegions().getInformation().get("value")) && !regionSet.isEmpty())
			reset.setVisibility(View.VISIBLE);
		if (!pubTypeSet.contains(caldelia.getPubTypes().get(0).getInformation().get("value")) && !pubTypeSet.isEmpty())
			reset.setVisibility(View.VISIBLE);
		for (Source source : sources) {
			if (source.getIsChecked())
				reset.setVisibility(View.VISIBLE);
		}
		if (authorValue != null && !authorValue.isEmpty())
			reset.setVisibility(View.VISIBLE);
		if (keywordValue != null && !keywordValue.isEmpty())
			reset.setVisibility(View.VISIBLE);

		// When neither button is shown, hide() collapses criteria only for mclip folders;
		// otherwise criteria is made visible.
		if (save.getVisibility() != View.VISIBLE && reset.getVisibility() != View.VISIBLE)
			hide();
		else
			criteria.setVisibility(View.VISIBLE);
	}

	/**
	 * Turns two compact dates into the dashed display pattern and writes "from - to" into the
	 * given label.
	 */
	private void setCustomDate(TextView dateTextView, String strFromDate, String strToDate) {
		String fromDate = "";
		String toDate = "";
		try {
			SimpleDateFormat simpleDate = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
			Date date = simpleDate.parse(strFromDate);
			// Reuses the same formatter with the display pattern to print the date it just parsed.
			simpleDate.applyPattern(NEW_FORMAT);
			fromDate = simpleDate.format(date);

			simpleDate = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
			date = simpleDate.parse(strToDate);
			simpleDate.applyPattern(NEW_FORMAT);
			toDate = simpleDate.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If a date fails to parse its side stays "", so a bad from date gives " - " and a bad to
		// date gives just the from date followed by " - ".
		dateTextView.setText(fromDate + " - " + toDate);
	}

}
