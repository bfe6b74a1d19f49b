/*
 * Shows the all-folders screen. A fragment loads the user's folder tree, saved highlights, filter
 * options, social campaigns and favourite articles from the server and lays them out as six list
 * sections: front page, folders, DIY folders, social, mClip and more. onResume and onHiddenChanged
 * start a batch of AsyncTasks that post JSON carrying the mobile token. Their onPostExecute
 * methods write results into the shared application object caldelia, into SharedPreferences and
 * into the section lists, then refresh the adapters. Tapping a leaf entry records folder type,
 * category path and highlight on caldelia, hides this fragment (tag "all_folders") and pushes a
 * detail fragment onto the back stack. Favourite articles are mirrored locally: ids and JSON go
 * into preferences and images go under the private "caldelia" directory. caldelia's isLoading flag
 * gates the sync so a new one starts only when none is marked as running.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.SettingsActivity;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLiteCampaignCallback;
import com.caldelia.wisenewsapp.async.callback.GetSNSLiteCampaignListCallback;
import com.caldelia.wisenewsapp.async.callback.IsSocialLiteEnableCallback;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteCampaignListResponse;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteCampaignResponse;
import com.caldelia.wisenewsapp.async.response.IsSocialLiteEnableResponse;
import com.caldelia.wisenewsapp.async.task.GetSNSLiteCampaignListTask;
import com.caldelia.wisenewsapp.async.task.GetSNSLiteCampaignTask;
import com.caldelia.wisenewsapp.async.task.GetSocialLiteEnableTask;
import com.caldelia.wisenewsapp.classes.Category;
import com.caldelia.wisenewsapp.classes.CategoryInfoResult;
import com.caldelia.wisenewsapp.classes.DateRangPeriod;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.classes.Media;
import com.caldelia.wisenewsapp.classes.PubType;
import com.caldelia.wisenewsapp.classes.Region;
import com.caldelia.wisenewsapp.classes.SNSLiteCampaign;
import com.caldelia.wisenewsapp.widgets.ExpandedListView;
import com.caldelia.wisenewsapp.widgets.MyListViewAdapter;
import com.caldelia.wisenewsapp.widgets.SNSLiteCampaignAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beyond its own section lists and parsed categories, this class keeps shared state on caldelia:
 * folder type, category path, highlights, filter lists, campaigns and favourites. That object is
 * written into the instance-state bundle and copied back on recreation.
 */
public class AllFoldersFragment extends Fragment {

  /**
   * Backing lists for the six sections. Each list is handed to its adapter in onCreate and is
   * never reassigned afterwards. It is only cleared, filled or edited in place, and each change is
   * followed by notifyDataSetChanged on the matching adapter.
   */
  private List<Category> frontPageCategories;
  private List<Category> folderCategories;
  private List<Category> diyFolderCategories;
  private List<SNSLiteCampaign> socialCategories;
  private List<Category> mClipCategories;
  private List<Category> moreCategories;

  /**
   * One adapter per section. socialAdapter renders SNSLiteCampaign rows with the mylistview_item
   * layout, and the other five render Category rows.
   */
  private MyListViewAdapter frontPageAdapter;
  private MyListViewAdapter folderAdapter;
  private MyListViewAdapter diyFolderAdapter;
  private SNSLiteCampaignAdapter socialAdapter;
  private MyListViewAdapter mClipAdapter;
  private MyListViewAdapter moreAdapter;

  /**
   * caldelia is the Application instance cast to Caldelia and holds the state written here for the
   * screens opened from this one. settings is the preferences file whose name comes from
   * caldelia.getXML().
   */
  private Caldelia caldelia;
  private Utilities utilities;
  private SharedPreferences settings;

  /**
   * progressBar and detail swap visibility. GetCategoryWithNumTask shows the bar on a first load
   * and shows detail once it finishes; the offline branch of onResume shows detail directly.
   */
  private ProgressBar progressBar;
  private LinearLayout detail;
  private ScrollView scrollView;
  private TextView title;
  private ImageView titleLogo;
  private ImageButton settingsButton;
  /**
   * Each header and divider line is hidden whenever its section's adapter has no rows.
   * frontPageHeader also works as the toggle that opens and closes the front page list.
   */
  private TextView frontPageHeader;
  private TextView folderHeader;
  private TextView diyFolderHeader;
  private TextView socialHeader;
  private TextView mClipHeader;
  private TextView moreHeader;
  private ListView frontPageListView;
  private ListView folderListView;
  private ListView diyFolderListView;
  private ExpandedListView socialListView;
  private ListView mClipListView;
  private ListView moreListView;
  private View frontPageLine;
  private View folderLine;
  private View diyFolderLine;
  private View socialLine;
  private View mClipLine;
  private TextView copyRight;

  /**
   * Copied from caldelia in onCreate and again on each online onResume, because ReloginTask may
   * put a new token and language on caldelia. onHiddenChanged sends these copies without
   * refreshing them first.
   */
  private String language;
  private String mobileToken;

  /**
   * isFirst stays true until a category load succeeds. While it is true, GetCategoryWithNumTask
   * shows the progress bar and clears the section lists before refilling them. It is set back to
   * true whenever the folder, DIY and mClip lists are all empty. frontPageExpanded survives
   * recreation through onSaveInstanceState.
   */
  private Boolean isFirst;
  private Boolean frontPageExpanded = false;

  /**
   * Each task field holds the latest instance of its request so it can be cancelled. An AsyncTask
   * can run only once, so every reload creates a new instance before calling execute.
   */
  private GetCategoryWithNumTask getCategoryWithNumTask;
  /**
   * Holds the parsed Category objects for each section before they are merged into the display
   * lists. Its lists are cleared before every reload because parsing appends an entry and then
   * reads it back by index.
   */
  private CategoryInfoResult categoryInfoResult;
  private GetAllFiltersTask getAllFiltersTask;
  private GetSavedHighlightListTask getSavedHighlightListTask;
  private GetNewArrivalBySavedHighlightTask getNewArrivalBySavedHighlightTask;
  private GetMyFavouriteDocIdsTask getMyFavouriteDocIdsTask;
  private GetMyFavouriteDocumentsByDocIdsTask getMyFavouriteDocumentsByDocIdsTask;
  private GetServerTimeTask getServerTimeTask;
  private GetSocialLiteEnableTask checkSocialLiteEnableTask;
  private GetSNSLiteCampaignListTask getSNSLiteCampaignListTask;
  /**
   * Campaign detail requests keyed by campaign id. A repeated list load uses this map to cancel an
   * earlier request for the same id.
   */
  private HashMap<String, GetSNSLiteCampaignTask> getSNSLiteCampaignTasks;

  /**
   * Scratch argument array. A fresh array is built before every execute, so a task already running
   * keeps the array it was started with.
   */
  private String[] params;

  private static final String TAG = "wiser";

  /**
   * Creates the tasks, lists and adapters once per fragment instance. It also copies language and
   * token from caldelia and marks this as a first load.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    caldelia = (Caldelia) getActivity().getApplication();
    utilities = new Utilities(getActivity());

    // When recreated, the caldelia object saved in onSaveInstanceState is put back before the
    // preferences file name is read from it below.
    if (savedInstanceState != null) {
      caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
      frontPageExpanded = (Boolean) savedInstanceState.getSerializable("frontPageExpanded");
    }

    settings = getActivity().getSharedPreferences(caldelia.getXML(), 0);

    // These instances exist before any request runs, so the cancel calls in onResume,
    // onHiddenChanged and onDestroy always have an object to call on.
    getCategoryWithNumTask = new GetCategoryWithNumTask();
    checkSocialLiteEnableTask = new GetSocialLiteEnableTask(caldelia, getCheckSocialLiteEnableCallback());
    getSNSLiteCampaignListTask = new GetSNSLiteCampaignListTask(caldelia, getGetSNSLiteCampaignListCallback());
    getSNSLiteCampaignTasks = new HashMap<>();
    getSavedHighlightListTask = new GetSavedHighlightListTask();
    getNewArrivalBySavedHighlightTask = new GetNewArrivalBySavedHighlightTask();
    getMyFavouriteDocIdsTask = new GetMyFavouriteDocIdsTask();
    getMyFavouriteDocumentsByDocIdsTask = new GetMyFavouriteDocumentsByDocIdsTask();
    getServerTimeTask = new GetServerTimeTask();
    categoryInfoResult = new CategoryInfoResult();

    frontPageCategories = new ArrayList<Category>();
    folderCategories = new ArrayList<Category>();
    diyFolderCategories = new ArrayList<Category>();
    socialCategories = new ArrayList<SNSLiteCampaign>();
    mClipCategories = new ArrayList<Category>();
    moreCategories = new ArrayList<Category>();

    frontPageAdapter = new MyListViewAdapter(getActivity(), frontPageCategories);
    folderAdapter = new MyListViewAdapter(getActivity(), folderCategories);
    diyFolderAdapter = new MyListViewAdapter(getActivity(), diyFolderCategories);
    socialAdapter = new SNSLiteCampaignAdapter(getActivity(), R.layout.mylistview_item, socialCategories);
    mClipAdapter = new MyListViewAdapter(getActivity(), mClipCategories);
    moreAdapter = new MyListViewAdapter(getActivity(), moreCategories);

    language = caldelia.getLanguage();
    mobileToken = caldelia.getMobileToken();
    // A new fragment instance starts as a first load with no favourites sync marked as running.
    isFirst = true;
    caldelia.setIsLoading(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "On Create View");
    View v = inflater.inflate(R.layout.all_folders, container, false);
    title = (TextView) v.findViewById(R.id.title);
    titleLogo = (ImageView) v.findViewById(R.id.title_logo);
    settingsButton = (ImageButton) v.findViewById(R.id.settings);
    progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
    detail = (LinearLayout) v.findViewById(R.id.detail);
    scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
    frontPageHeader = (TextView) v.findViewById(R.id.front_page_folder_header);
    folderHeader = (TextView) v.findViewById(R.id.folder_header);
    diyFolderHeader = (TextView) v.findViewById(R.id.diy_folder_header);
    socialHeader = (TextView) v.findViewById(R.id.social_header);
    mClipHeader = (TextView) v.findViewById(R.id.m_clip_header);
    moreHeader = (TextView) v.findViewById(R.id.more_header);
    frontPageListView = (ListView) v.findViewById(R.id.front_page_folder);
    folderListView = (ListView) v.findViewById(R.id.folder);
    diyFolderListView = (ListView) v.findViewById(R.id.diy_folder);
    socialListView = (ExpandedListView) v.findViewById(R.id.social);
    mClipListView = (ListView) v.findViewById(R.id.m_clip);
    moreListView = (ListView) v.findViewById(R.id.more);
    frontPageLine = v.findViewById(R.id.front_page_folder_line);
    folderLine = v.findViewById(R.id.folder_line);
    diyFolderLine = v.findViewById(R.id.diy_folder_line);
    socialLine = v.findViewById(R.id.social_line);
    mClipLine = v.findViewById(R.id.m_clip_line);
    copyRight = (TextView) v.findViewById(R.id.copy_right);

    try {
      copyRight.setText(String.format(getString(R.string.copy_right),
              getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName,
              caldelia.getArea() == 0 ? "(Build " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode + ")" : ""));
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.i(TAG, "activity created");
    // Fades the settings button to 20% opacity while pressed and restores full opacity on release
    // or cancel. Returning false leaves the touch unconsumed, so the click listener below still
    // receives the tap.
    settingsButton.setOnTouchListener(new View.OnTouchListener() {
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
    });
    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
      }
    });
    // Toggles the front page list. The scroll offset is read before the list becomes visible and
    // written back afterwards, so the ScrollView stays at the same position while content is
    // inserted above.
    frontPageHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (frontPageExpanded) {
          frontPageExpanded = false;
          frontPageListView.setVisibility(View.GONE);
          frontPageLine.setVisibility(View.GONE);
        } else {
          int scrollY = scrollView.getScrollY();
          frontPageExpanded = true;
          frontPageListView.setVisibility(View.VISIBLE);
          frontPageLine.setVisibility(View.VISIBLE);
          scrollView.setScrollY(scrollY);
        }
      }
    });
    // Each list gets its adapter, and its height is set through post so the measurement runs after
    // the view has been laid out. setListViewHeight is called again every time a list's row count
    // changes.
    frontPageListView.setAdapter(frontPageAdapter);
    frontPageListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(frontPageListView, 0);
      }
    });
    frontPageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category category = frontPageCategories.get(position);

        Log.i(TAG, "clicked");

        // Leaf entries open content in a new fragment; non-leaf entries expand or collapse in
        // place.
        if (category.getIsLeaf()) {
          // All six lists stay disabled until onHiddenChanged runs with this fragment visible
          // again. Until then a second tap cannot start another transaction.
          frontPageListView.setEnabled(false);
          folderListView.setEnabled(false);
          diyFolderListView.setEnabled(false);
          socialListView.setEnabled(false);
          mClipListView.setEnabled(false);
          moreListView.setEnabled(false);

          // Loads the filter options for this folder type. The result replaces the filter lists on
          // caldelia whenever it arrives, which may be after the detail fragment is already on
          // screen.
          params = new String[3];
          params[0] = caldelia.getGetAllFiltersURL();
          params[1] = category.getType();
          params[2] = mobileToken;
          getAllFiltersTask = new GetAllFiltersTask();
          getAllFiltersTask.execute(params);

          // The shared highlight has keyword and author reset, and a new Highlight built from it
          // becomes the current highlight. The category path is stored next, before the
          // transaction creates the detail fragment.
          caldelia.setFolderType(category.getType());
          caldelia.getHighlight().setKeyword("");
          caldelia.getHighlight().setAuthor("");
          caldelia.setCurrentHighlight(new Highlight(caldelia.getHighlight()));

          caldelia.setCatPath(category.getCatPath());

          frontPageAdapter.notifyDataSetChanged();
          folderAdapter.notifyDataSetChanged();
          diyFolderAdapter.notifyDataSetChanged();
          socialAdapter.notifyDataSetChanged();
          mClipAdapter.notifyDataSetChanged();
          moreAdapter.notifyDataSetChanged();

          // This fragment is hidden in the same transaction that replaces the container, and
          // addToBackStack lets Back reverse both steps. commitAllowingStateLoss lets the commit
          // proceed even after the activity has saved its state.
          FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
          transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
          transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("all_folders"));
          // FrontPageFragment receives the whole front page list and the tapped position. The
          // other sections pass only a name and a path.
          transaction.replace(R.id.fragment_container, new FrontPageFragment(frontPageCategories, position), "folder_lists");
          transaction.addToBackStack(null);
          transaction.commitAllowingStateLoss();
        } else {
          // The expanded flag is flipped first because the branch below reads the new value.
          // Expanding calls insertCategories at this position, and collapsing calls
          // deleteCategories for this entry.
          category.setIsExpanded(!category.getIsExpanded());

          if (category.getIsExpanded()) {
            utilities.insertCategories(frontPageCategories, position);
          } else {
            utilities.deleteCategories(frontPageCategories, frontPageCategories.get(position));
          }

          frontPageAdapter.notifyDataSetChanged();
          // Re-measures the list after its row count changed.
          frontPageListView.post(new Runnable() {
            @Override
            public void run() {
              utilities.setListViewHeight(frontPageListView, 0);
            }
          });
        }
      }
    });
    folderListView.setAdapter(folderAdapter);
    folderListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(folderListView, 0);
      }
    });
    folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same flow as the front page list, except that a leaf opens FolderFragment with the
        // category's name and path.
        Category category = folderCategories.get(position);

        if (category.getIsLeaf()) {
          frontPageListView.setEnabled(false);
          folderListView.setEnabled(false);
          diyFolderListView.setEnabled(false);
          socialListView.setEnabled(false);
          mClipListView.setEnabled(false);
          moreListView.setEnabled(false);

          params = new String[3];
          params[0] = caldelia.getGetAllFiltersURL();
          params[1] = category.getType();
          params[2] = mobileToken;
          getAllFiltersTask = new GetAllFiltersTask();
          getAllFiltersTask.execute(params);

          caldelia.setFolderType(category.getType());
          caldelia.getHighlight().setKeyword("");
          caldelia.getHighlight().setAuthor("");
          caldelia.setCurrentHighlight(new Highlight(caldelia.getHighlight()));

          caldelia.setCatPath(category.getCatPath());

          frontPageAdapter.notifyDataSetChanged();
          folderAdapter.notifyDataSetChanged();
          diyFolderAdapter.notifyDataSetChanged();
          socialAdapter.notifyDataSetChanged();
          mClipAdapter.notifyDataSetChanged();
          moreAdapter.notifyDataSetChanged();

          FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
          transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
          transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("all_folders"));
          // Folder and DIY leaves pass an empty third argument to FolderFragment; mClip leaves
          // pass the category's URL in that slot.
          transaction.replace(R.id.fragment_container, new FolderFragment(category.getName(), category.getCatPath(), ""), "folder_lists");
          transaction.addToBackStack(null);
          transaction.commitAllowingStateLoss();
        } else {
          category.setIsExpanded(!category.getIsExpanded());

          if (category.getIsExpanded()) {
            utilities.insertCategories(folderCategories, position);
          } else {
            utilities.deleteCategories(folderCategories, folderCategories.get(position));
          }

          folderAdapter.notifyDataSetChanged();
          folderListView.post(new Runnable() {
            @Override
            public void run() {
              utilities.setListViewHeight(folderListView, 0);
            }
          });
        }
      }
    });
    diyFolderListView.setAdapter(diyFolderAdapter);
    diyFolderListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(diyFolderListView, 0);
      }
    });
    diyFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Identical to the folder handler, acting on the DIY folder list and adapter.
        Category category = diyFolderCategories.get(position);

        if (category.getIsLeaf()) {
          frontPageListView.setEnabled(false);
          folderListView.setEnabled(false);
          diyFolderListView.setEnabled(false);
          socialListView.setEnabled(false);
          mClipListView.setEnabled(false);
          moreListView.setEnabled(false);

          params = new String[3];
          params[0] = caldelia.getGetAllFiltersURL();
          params[1] = category.getType();
          params[2] = mobileToken;
          getAllFiltersTask = new GetAllFiltersTask();
          getAllFiltersTask.execute(params);

          caldelia.setFolderType(category.getType());
          caldelia.getHighlight().setKeyword("");
          caldelia.getHighlight().setAuthor("");
          caldelia.setCurrentHighlight(new Highlight(caldelia.getHighlight()));

          caldelia.setCatPath(category.getCatPath());

          frontPageAdapter.notifyDataSetChanged();
          folderAdapter.notifyDataSetChanged();
          diyFolderAdapter.notifyDataSetChanged();
          socialAdapter.notifyDataSetChanged();
          mClipAdapter.notifyDataSetChanged();
          moreAdapter.notifyDataSetChanged();

          FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
          transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
          transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("all_folders"));
          transaction.replace(R.id.fragment_container, new FolderFragment(category.getName(), category.getCatPath(), ""), "folder_lists");
          transaction.addToBackStack(null);
          transaction.commitAllowingStateLoss();
        } else {
          category.setIsExpanded(!category.getIsExpanded());

          if (category.getIsExpanded()) {
            utilities.insertCategories(diyFolderCategories, position);
          } else {
            utilities.deleteCategories(diyFolderCategories, diyFolderCategories.get(position));
          }

          diyFolderAdapter.notifyDataSetChanged();
          diyFolderListView.post(new Runnable() {
            @Override
            public void run() {
              utilities.setListViewHeight(diyFolderListView, 0);
            }
          });
        }
      }
    });
    socialListView.setAdapter(socialAdapter);
    socialListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(socialListView, 0);
      }
    });
    socialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SNSLiteCampaign campaign = socialCategories.get(position);

        // A campaign with a null or empty media tab list is ignored, and every list stays enabled.
        if (campaign.getMediaTabList() == null || campaign.getMediaTabList().isEmpty()) {
          return;
        }

        frontPageListView.setEnabled(false);
        folderListView.setEnabled(false);
        diyFolderListView.setEnabled(false);
        socialListView.setEnabled(false);
        mClipListView.setEnabled(false);
        moreListView.setEnabled(false);

        // Social campaigns use the fixed folder type "SNSLite" and a path of "SNS_" plus the
        // campaign id, e.g. id "42" gives "SNS_42". No filter request is made here, and the
        // current highlight is left as it is.
        caldelia.setFolderType("SNSLite");
        caldelia.setCatPath("SNS_" + campaign.getId());

        frontPageAdapter.notifyDataSetChanged();
        folderAdapter.notifyDataSetChanged();
        diyFolderAdapter.notifyDataSetChanged();
        socialAdapter.notifyDataSetChanged();
        mClipAdapter.notifyDataSetChanged();
        moreAdapter.notifyDataSetChanged();

        // The tapped campaign is also stored on caldelia as the current campaign before the
        // transaction runs.
        caldelia.setCurrentCampaign(campaign);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("all_folders"));
        transaction.replace(R.id.fragment_container, new FolderFragment(campaign.getName(), "SNS_" + campaign.getId(), ""), "folder_lists");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
      }
    });
    mClipListView.setAdapter(mClipAdapter);
    mClipListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(mClipListView, 0);
      }
    });
    mClipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category category = mClipCategories.get(position);

        if (category.getIsLeaf()) {
          frontPageListView.setEnabled(false);
          folderListView.setEnabled(false);
          diyFolderListView.setEnabled(false);
          socialListView.setEnabled(false);
          mClipListView.setEnabled(false);
          moreListView.setEnabled(false);

          params = new String[3];
          params[0] = caldelia.getGetAllFiltersURL();
          params[1] = category.getType();
          params[2] = mobileToken;
          getAllFiltersTask = new GetAllFiltersTask();
          getAllFiltersTask.execute(params);

          caldelia.setFolderType(category.getType());
          // Picks which stored highlight to reset from the folder type just set. "mclip-datemode"
          // and "mclip" each have their own highlight; for any other type the current highlight
          // stays unchanged.
          if (caldelia.getFolderType().equals("mclip-datemode")) {
            caldelia.getMClipDateModeHighlight().setKeyword("");
            caldelia.getMClipDateModeHighlight().setAuthor("");
            caldelia.setCurrentHighlight(new Highlight(caldelia.getMClipDateModeHighlight()));
          } else if (caldelia.getFolderType().equals("mclip")) {
            caldelia.getMClipHighlight().setKeyword("");
            caldelia.getMClipHighlight().setAuthor("");
            caldelia.setCurrentHighlight(new Highlight(caldelia.getMClipHighlight()));
          }

          caldelia.setCatPath(category.getCatPath());

          frontPageAdapter.notifyDataSetChanged();
          folderAdapter.notifyDataSetChanged();
          diyFolderAdapter.notifyDataSetChanged();
          socialAdapter.notifyDataSetChanged();
          mClipAdapter.notifyDataSetChanged();
          moreAdapter.notifyDataSetChanged();

          FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
          transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
          transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("all_folders"));
          // Unlike the other sections, mClip passes the category's URL as the third FolderFragment
          // argument.
          transaction.replace(R.id.fragment_container, new FolderFragment(category.getName(), category.getCatPath(), category.getUrl()), "folder_lists");
          transaction.addToBackStack(null);
          transaction.commitAllowingStateLoss();
        } else {
          category.setIsExpanded(!category.getIsExpanded());

          if (category.getIsExpanded()) {
            utilities.insertCategories(mClipCategories, position);
          } else {
            utilities.deleteCategories(mClipCategories, mClipCategories.get(position));
          }

          mClipAdapter.notifyDataSetChanged();
          mClipListView.post(new Runnable() {
            @Override
            public void run() {
              utilities.setListViewHeight(mClipListView, 0);
            }
          });
        }
      }
    });
    moreListView.setAdapter(moreAdapter);
    moreListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(moreListView, 0);
      }
    });
    moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        frontPageListView.setEnabled(false);
        folderListView.setEnabled(false);
        diyFolderListView.setEnabled(false);
        socialListView.setEnabled(false);
        mClipListView.setEnabled(false);
        moreListView.setEnabled(false);

        // Every More entry starts from an empty Highlight, whichever one is tapped.
        caldelia.setCurrentHighlight(new Highlight());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("all_folders"));
        // Position 0 is favourites and position 1 is deleted articles. This mapping relies on
        // GetCategoryWithNumTask appending the favourites entry to moreCategories before the
        // deleted entry.
        switch (position) {
          case 0:
            // Rebuilds caldelia's favourite document list from preferences before
            // MyFavouritesFragment is created with that list.
            setMyFavourites();

            caldelia.setCatPath("my_favourites");
            caldelia.setFolderType("my_favourites");

            frontPageAdapter.notifyDataSetChanged();
            folderAdapter.notifyDataSetChanged();
            diyFolderAdapter.notifyDataSetChanged();
            socialAdapter.notifyDataSetChanged();
            mClipAdapter.notifyDataSetChanged();
            moreAdapter.notifyDataSetChanged();

            transaction.replace(R.id.fragment_container, new MyFavouritesFragment(caldelia.getFavouriteDocumentList()), "my_favourites");
            break;
          case 1:
            // Deleted articles use folder type "deleted" for the filter request, but
            // "deleted_articles" as the stored path and folder type.
            params = new String[3];
            params[0] = caldelia.getGetAllFiltersURL();
            params[1] = "deleted";
            params[2] = mobileToken;
            getAllFiltersTask = new GetAllFiltersTask();
            getAllFiltersTask.execute(params);

            caldelia.setCatPath("deleted_articles");
            caldelia.setFolderType("deleted_articles");

            frontPageAdapter.notifyDataSetChanged();
            folderAdapter.notifyDataSetChanged();
            diyFolderAdapter.notifyDataSetChanged();
            socialAdapter.notifyDataSetChanged();
            mClipAdapter.notifyDataSetChanged();
            moreAdapter.notifyDataSetChanged();

            transaction.replace(R.id.fragment_container, new DeletedArticlesFragment(), "deleted_articles");
            break;
          default:
            break;
        }
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
      }
    });
  }

  /**
   * Refreshes the whole screen on every resume. With no network, it shows only what is already in
   * the lists plus a locally counted favourites entry. Online, it clears the parsed categories and
   * starts relogin, the saved highlights load, a filter load (only when no media types are
   * loaded), the favourites sync (only when none is running), the category load and the social
   * check.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log.i(TAG, "onreusme");
    // The favourites id set is pruned only while no sync is marked as running, because
    // GetMyFavouriteDocIdsTask rewrites the same preference key.
    if (!caldelia.getIsLoading()) {
      checkMyFavourites();
    }
    updateView();

    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

    // An active network that reports itself unavailable takes the offline branch, the same as
    // having no network at all.
    if (networkInfo == null || !networkInfo.isAvailable()) {
      utilities.creatToast(getActivity(), getString(R.string.no_network), Toast.LENGTH_LONG);

      // Offline, the front page list and its line are hidden regardless of frontPageExpanded. Only
      // the header shows, and only if the list has rows.
      frontPageHeader.setVisibility(frontPageAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      frontPageListView.setVisibility(View.GONE);
      frontPageLine.setVisibility(View.GONE);
      folderHeader.setVisibility(folderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      folderLine.setVisibility(folderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      diyFolderHeader.setVisibility(diyFolderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      diyFolderLine.setVisibility(diyFolderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      socialHeader.setVisibility(socialAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      socialLine.setVisibility(socialAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      mClipHeader.setVisibility(mClipAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      mClipLine.setVisibility(mClipAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

      // When the More list is empty, one favourites entry is built from local data: level 1, a
      // leaf, counter shown. Its count is the size of the stored "my_favourites" set, e.g. three
      // saved JSON strings give "3". A non-empty list only has its first entry renamed from the
      // current string resources.
      if (moreAdapter.getCount() == 0) {
        categoryInfoResult.getCategory_MYFAV().clear();

        Category category = new Category();
        category.setName(getString(R.string.my_favourites));
        category.setCatPath("my_favourites");
        category.setLevel(1);
        category.setIsLeaf(true);
        category.setShowCounter("1");
        category.setCount(String.valueOf(settings.getStringSet("my_favourites", new TreeSet()).size()));
        categoryInfoResult.getCategory_MYFAV().add(category);
        utilities.initCategoryListView(moreCategories, categoryInfoResult.getCategory_MYFAV(), isFirst);
      } else {
        moreCategories.get(0).setName(getString(R.string.my_favourites));
      }
      moreAdapter.notifyDataSetChanged();
      moreListView.post(new Runnable() {
        @Override
        public void run() {
          utilities.setListViewHeight(moreListView, 0);
        }
      });

      detail.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
    } else {
      // A new first load starts when all three folder lists are empty. The next category result
      // then clears the lists and shows the progress bar.
      if (folderCategories.isEmpty() && diyFolderCategories.isEmpty() && mClipCategories.isEmpty()) {
        isFirst = true;
      }
      // GetCategoryWithNumTask appends to these lists and then reads each entry back by index.
      // They must therefore be empty before it runs.
      categoryInfoResult.getCategory().clear();
      categoryInfoResult.getCategory_FRONTPAGE().clear();
      categoryInfoResult.getCategory_DIYPD().clear();
      categoryInfoResult.getCategory_MCLIPFD().clear();
      categoryInfoResult.getCategory_DELETED().clear();
      categoryInfoResult.getCategory_MYFAV().clear();

      language = caldelia.getLanguage();
      mobileToken = caldelia.getMobileToken();

      // Relogin arguments come from preferences; any missing value is sent as an empty string.
      params = new String[5];
      params[0] = caldelia.getReloginURL();
      params[1] = settings.getString("groupId", "");
      params[2] = settings.getString("userId", "");
      params[3] = settings.getString("device_id", "");
      params[4] = mobileToken;
      new ReloginTask().execute(params);

      params = new String[3];
      params[0] = caldelia.getGetSavedHighlightListURL();
      params[1] = language;
      params[2] = mobileToken;
      getSavedHighlightListTask = new GetSavedHighlightListTask();
      getSavedHighlightListTask.execute(params);

      // Filter options are fetched with an empty folder type only while caldelia has no media
      // types yet.
      if (caldelia.getMediaTypes().isEmpty()) {
        params = new String[3];
        params[0] = caldelia.getGetAllFiltersURL();
        params[1] = "";
        params[2] = mobileToken;
        getAllFiltersTask = new GetAllFiltersTask();
        new GetAllFiltersTask().execute(params);
      }

      // Marks the sync as running before the request starts. Every end path of
      // GetMyFavouriteDocIdsTask.onPostExecute, or of the GetMyFavouriteDocumentsByDocIdsTask it
      // starts, clears the mark again.
      if (!caldelia.getIsLoading()) {
        caldelia.setIsLoading(true);
        params = new String[2];
        params[0] = caldelia.getGetMyFavouriteDocIdsURL();
        params[1] = mobileToken;
        getMyFavouriteDocIdsTask = new GetMyFavouriteDocIdsTask();
        getMyFavouriteDocIdsTask.execute(params);
      }

      params = new String[3];
      params[0] = caldelia.getGetCategoryWithNumURL();
      params[1] = language;
      params[2] = mobileToken;
      // Cancelling the earlier category load keeps its onPostExecute from running, so two results
      // cannot both append into categoryInfoResult.
      getCategoryWithNumTask.cancel(true);
      getCategoryWithNumTask = new GetCategoryWithNumTask();
      getCategoryWithNumTask.execute(params);

      // Restarts the social availability check; its callback decides whether the social section is
      // shown.
      checkSocialLiteEnableTask.cancel(true);
      checkSocialLiteEnableTask = new GetSocialLiteEnableTask(caldelia, getCheckSocialLiteEnableCallback());
      checkSocialLiteEnableTask.execute();
    }
  }

  /**
   * Runs when this fragment is hidden or shown. In both cases it prunes favourite ids when no sync
   * is running. When visible, it re-enables the lists, and if a network is available it repeats
   * the online reload from onResume using the cached language and token.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    if (!caldelia.getIsLoading()) {
      checkMyFavourites();
    }

    // Nothing else happens while hidden. When visible, the lists disabled by a leaf click are
    // enabled again even when offline.
    if (!this.isVisible()) {
      return;
    }

    frontPageListView.setEnabled(true);
    folderListView.setEnabled(true);
    diyFolderListView.setEnabled(true);
    socialListView.setEnabled(true);
    mClipListView.setEnabled(true);
    moreListView.setEnabled(true);

    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

    if (networkInfo == null || !networkInfo.isAvailable()) {
      return;
    }

    updateView();
    // Picks up a media type saved under "media_type" by another screen, keeping caldelia's current
    // value as the default.
    caldelia.setMediaType(settings.getString("media_type", caldelia.getMediaType()));

    if (folderCategories.isEmpty() && diyFolderCategories.isEmpty() && mClipCategories.isEmpty()) {
      isFirst = true;
    }
    categoryInfoResult.getCategory().clear();
    categoryInfoResult.getCategory_FRONTPAGE().clear();
    categoryInfoResult.getCategory_DIYPD().clear();
    categoryInfoResult.getCategory_MCLIPFD().clear();
    categoryInfoResult.getCategory_DELETED().clear();
    categoryInfoResult.getCategory_MYFAV().clear();

    params = new String[5];
    params[0] = caldelia.getReloginURL();
    params[1] = settings.getString("groupId", "");
    params[2] = settings.getString("userId", "");
    params[3] = settings.getString("device_id", "");
    params[4] = mobileToken;
    new ReloginTask().execute(params);

    params = new String[3];
    params[0] = caldelia.getGetSavedHighlightListURL();
    params[1] = language;
    params[2] = mobileToken;
    getSavedHighlightListTask = new GetSavedHighlightListTask();
    getSavedHighlightListTask.execute(params);

    if (caldelia.getMediaTypes().isEmpty()) {
      params = new String[3];
      params[0] = caldelia.getGetAllFiltersURL();
      params[1] = "";
      params[2] = mobileToken;
      getAllFiltersTask = new GetAllFiltersTask();
      new GetAllFiltersTask().execute(params);
    }

    if (!caldelia.getIsLoading()) {
      caldelia.setIsLoading(true);
      params = new String[2];
      params[0] = caldelia.getGetMyFavouriteDocIdsURL();
      params[1] = mobileToken;
      getMyFavouriteDocIdsTask = new GetMyFavouriteDocIdsTask();
      getMyFavouriteDocIdsTask.execute(params);
    }

    params = new String[3];
    params[0] = caldelia.getGetCategoryWithNumURL();
    params[1] = language;
    params[2] = mobileToken;
    getCategoryWithNumTask.cancel(true);
    getCategoryWithNumTask = new GetCategoryWithNumTask();
    getCategoryWithNumTask.execute(params);

    checkSocialLiteEnableTask.cancel(true);
    checkSocialLiteEnableTask = new GetSocialLiteEnableTask(caldelia, getCheckSocialLiteEnableCallback());
    checkSocialLiteEnableTask.execute();
  }

  /**
   * Cancelling the outstanding requests keeps their onPostExecute from touching views of a
   * destroyed fragment. Only the three social fields are null-checked; the other tasks are all
   * created in onCreate.
   */
  @Override
  public void onDestroy() {
    getCategoryWithNumTask.cancel(true);
    getSavedHighlightListTask.cancel(true);
    getNewArrivalBySavedHighlightTask.cancel(true);
    getMyFavouriteDocIdsTask.cancel(true);
    getMyFavouriteDocumentsByDocIdsTask.cancel(true);
    getServerTimeTask.cancel(true);
    if (checkSocialLiteEnableTask != null) {
      checkSocialLiteEnableTask.cancel(true);
    }
    if (getSNSLiteCampaignListTask != null) {
      getSNSLiteCampaignListTask.cancel(true);
    }
    if (getSNSLiteCampaignTasks != null && !getSNSLiteCampaignTasks.isEmpty()) {
      for (String id : getSNSLiteCampaignTasks.keySet()) {
        getSNSLiteCampaignTasks.get(id).cancel(true);
      }
    }
    super.onDestroy();
  }

  /**
   * caldelia goes into the bundle as a Serializable and is restored in onCreate through
   * setCaldelia, together with the front page expanded flag.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("caldelia", caldelia);
    outState.putSerializable("frontPageExpanded", frontPageExpanded);
  }

  /**
   * Re-authenticates with group, user and device ids plus the current token. It then stores the
   * returned token and server defaults in preferences and on caldelia, and creates the three
   * default highlights when caldelia has none.
   */
  class ReloginTask extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * Sends the four values as a JSON POST body and returns the response text with its lines
     * joined without separators. A non-200 status or any exception returns an empty string, which
     * makes the JSONObject constructor in onPostExecute throw so nothing is processed.
     */
    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      String groupId = params[1];
      String userId = params[2];
      String deviceId = params[3];
      String mobileToken = params[4];
      JSONObject jsonObject = new JSONObject();
      HttpResponse httpResponse;

      try {
        jsonObject.put("groupId", groupId);
        jsonObject.put("userId", userId);
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      StringBuilder builder = new StringBuilder();

      try {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "application/json");

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

        httpResponse = new DefaultHttpClient().execute(httpPost);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

          String line = null;

          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      try {
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        // Only the "50000" return code takes the processing branch. Any other code is passed to
        // utilities.handleReturnCode with the current activity.
        if (returnCode.equals("50000")) {
          List<String> colorTones = new ArrayList<>();
          JSONArray colorTonesArray = new JSONArray();

          // Absent or null fields become empty strings, so the equals and substring calls below
          // never receive null.
          String token = jsonObject.isNull("mobileToken") ? "" : jsonObject.getString("mobileToken");
          String defaultLanguage = jsonObject.isNull("defaultLanguage") ? "" : jsonObject.getString("defaultLanguage");
          String appIconsDownloadUrl = jsonObject.isNull("appIconsDownloadUrl") ? "" : jsonObject.getString("appIconsDownloadUrl");
          String colorTone = jsonObject.isNull("colorTone") ? "" : jsonObject.getString("colorTone");
          if (!jsonObject.isNull("colorTones")) {
            colorTonesArray = jsonObject.getJSONArray("colorTones");
          }
          for (int i = 0; i < colorTonesArray.length(); i++) {
            colorTones.add(colorTonesArray.getString(i));
          }
          String defaultDateRangePeriod = jsonObject.isNull("defaultDateRangePeriod") ? "" : jsonObject.getString("defaultDateRangePeriod");
          String defaultMClipDateModeDateRangePeriod = jsonObject.isNull("defaultMClipDateModeDateRangePeriod") ? "" : jsonObject.getString("defaultMClipDateModeDateRangePeriod");
          String defaultMClipDateRangePeriod = jsonObject.isNull("defaultMClipDateRangePeriod") ? "" : jsonObject.getString("defaultMClipDateRangePeriod");
          String defaultPubType = jsonObject.isNull("defaultPubType") ? "" : jsonObject.getString("defaultPubType");
          String defaultRegion = jsonObject.isNull("defaultRegion") ? "" : jsonObject.getString("defaultRegion");
          String defaultMediaType = jsonObject.isNull("defaultMediaType") ? "" : jsonObject.getString("defaultMediaType");
          String defaultSortOrder = jsonObject.isNull("defaultSortOrder") ? "" : jsonObject.getString("defaultSortOrder");
          String savedHighlightEnable = jsonObject.isNull("savedHighlightEnable") ? "" : jsonObject.getString("savedHighlightEnable");
          String helpNSupport = jsonObject.isNull("helpNSupport") ? "" : jsonObject.getString("helpNSupport");
          String cloudEnable = jsonObject.isNull("cloudEnable") ? "" : jsonObject.getString("cloudEnable");
          String frontPageEnable = jsonObject.isNull("frontPageEnable") ? "" : jsonObject.getString("frontPageEnable");
          // The default pub type and region are each stored as a one-element set, e.g. a default
          // region "HK" gives {"HK"}. An absent default gives a set holding one empty string.
          Set<String> pubTypes = new TreeSet<>();
          pubTypes.add(defaultPubType);
          Set<String> regions = new TreeSet<>();
          regions.add(defaultRegion);

          SharedPreferences.Editor editor = settings.edit();
          editor.putString("mobileToken", token);
          // Language and both sort orders are written only when empty, so a value already saved
          // survives relogin. Date, media, region and media type are overwritten with the server
          // defaults every time.
          if (settings.getString("language", "").isEmpty()) {
            editor.putString("language", defaultLanguage);
          }
          editor.putString("date", defaultDateRangePeriod);
          editor.putStringSet("media", pubTypes);
          editor.putStringSet("region", regions);
          editor.putString("media_type", defaultMediaType);
          if (settings.getString("sorting", "").isEmpty()) {
            editor.putString("sorting", defaultSortOrder);
          }
          if (settings.getString("mclip_sorting", "").isEmpty()) {
            editor.putString("mclip_sorting", defaultSortOrder);
          }
          editor.putString("save_as_highlight", savedHighlightEnable);
          editor.putString("version", getAppIconsVersion(appIconsDownloadUrl));
          editor.putString("help", helpNSupport);
          // Committed before the reads below, which take language, media type and sort order back
          // from preferences. A value kept from before therefore wins over the server default.
          editor.commit();
          caldelia.setLanguage(settings.getString("language", defaultLanguage));
          caldelia.setMobileToken(token);
          caldelia.setColorTone(colorTone);
          caldelia.setColorTones(colorTones);
          caldelia.setMediaType(settings.getString("media_type", defaultMediaType));
          caldelia.setSortOrder(settings.getString("sorting", defaultSortOrder));
          caldelia.setSavedHighlightEnable(savedHighlightEnable);
          caldelia.setCloudEnable(cloudEnable.equals("1"));
          caldelia.setFrontPageEnable(frontPageEnable.equals("1"));
          // These flags and the four display options below are read with getString, which throws
          // when a key is missing. That exception skips everything after it, including the
          // highlight setup.
          caldelia.setSettingShareWhatsappDisable(jsonObject.getString("shareWhatsappEnable").equals("0"));
          caldelia.setSettingShareSMSDisable(jsonObject.getString("shareSmsEnable").equals("0"));
          // A display option disabled by the server ("0") is forced off only once. The matching
          // default...Enable flag records that this happened, so later relogins do not reset a
          // user's change. Any other value leaves the option alone.
          if (!settings.getBoolean("defaultShowImagesEnable", false) && jsonObject.getString("showImagesEnable").equals("0")) {
            caldelia.setShowImages(false);
            editor.putBoolean("show_images", false);
            editor.putBoolean("defaultShowImagesEnable", true);
          }
          if (!settings.getBoolean("defaultShowExcerptsEnable", false) && jsonObject.getString("showExcerptsEnable").equals("0")) {
            caldelia.setShowExcerpt(false);
            editor.putBoolean("show_excerpts", false);
            editor.putBoolean("defaultShowExcerptsEnable", true);
          }
          if (!settings.getBoolean("defaultGroupArticlesEnable", false) && jsonObject.getString("groupArticlesEnable").equals("0")) {
            caldelia.setGroupArticles(false);
            editor.putBoolean("group_articles", false);
            editor.putBoolean("defaultGroupArticlesEnable", true);
          }
          if (!settings.getBoolean("defaultHighlightKeywordEnable", false) && jsonObject.getString("highlightKeywordEnable").equals("0")) {
            caldelia.setHighlightKeywords(false);
            editor.putBoolean("highlight_keywords", false);
            editor.putBoolean("defaultHighlightKeywordEnable", true);
          }
          // Second commit on the same editor, saving the display flags that were set after the
          // first commit.
          editor.commit();

          // The default highlight uses the server language, the one-element pub type and region
          // sets, and an empty keyword and author. It is installed only when caldelia has no
          // highlight, so filters already in use are kept.
          Highlight highlight = new Highlight();
          highlight.setLanguage(defaultLanguage);
          highlight.setPubTypeSet(pubTypes);
          highlight.setRegionTypeSet(regions);
          highlight.setDateRangePeriod(defaultDateRangePeriod);
          highlight.setAuthor("");
          caldelia.setSortOrder(settings.getString("sorting", defaultSortOrder));
          caldelia.setMClipSortOrder(settings.getString("mclip_sorting", defaultSortOrder));
          highlight.setKeyword("");
          if (caldelia.getHighlight() == null) {
            caldelia.setHighlight(highlight);
          }

          // The two mClip highlights differ from the main one by their own date range defaults and
          // by the saved highlight id read from preferences.
          Highlight mClipDateModeHighlight = new Highlight();
          mClipDateModeHighlight.setLanguage(defaultLanguage);
          mClipDateModeHighlight.setPubTypeSet(pubTypes);
          mClipDateModeHighlight.setRegionTypeSet(regions);
          mClipDateModeHighlight.setDateRangePeriod(defaultMClipDateModeDateRangePeriod);
          mClipDateModeHighlight.setAuthor("");
          mClipDateModeHighlight.setSavedHighlightId(settings.getString("savedHighlightId", ""));
          mClipDateModeHighlight.setKeyword("");
          if (caldelia.getMClipDateModeHighlight() == null) {
            caldelia.setMClipDateModeHighlight(mClipDateModeHighlight);
          }

          Highlight mClipHighlight = new Highlight();
          mClipHighlight.setLanguage(defaultLanguage);
          mClipHighlight.setPubTypeSet(pubTypes);
          mClipHighlight.setRegionTypeSet(regions);
          mClipHighlight.setDateRangePeriod(defaultMClipDateRangePeriod);
          mClipHighlight.setAuthor("");
          mClipHighlight.setSavedHighlightId(settings.getString("savedHighlightId", ""));
          mClipHighlight.setKeyword("");
          if (caldelia.getMClipHighlight() == null) {
            caldelia.setMClipHighlight(mClipHighlight);
          }
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    /**
     * Returns the text after the last "/", e.g. "icons/v12" gives "v12". With no "/", lastIndexOf
     * returns -1, so the whole string is returned; an empty URL gives an empty string.
     */
    private String getAppIconsVersion(String appIconsDownloadUrl) {
      return appIconsDownloadUrl.substring(appIconsDownloadUrl.lastIndexOf("/") + 1);
    }
  }

  /**
   * Loads the folder tree with article counts for the current language. It opens a pending
   * landing-page folder if there is one, then rebuilds the section lists from the response.
   */
  class GetCategoryWithNumTask extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The spinner shows only on a first load or before any filter options exist. Later reloads
      // update the lists in place without it.
      if (isFirst || caldelia.getMediaTypes().isEmpty()) {
        progressBar.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Posts language and token as JSON. As in ReloginTask, a failed request returns an empty
     * string that onPostExecute cannot parse.
     */
    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      String language = params[1];
      String mobileToken = params[2];
      JSONObject jsonObject = new JSONObject();
      HttpResponse httpResponse;

      try {
        jsonObject.put("language", language);
        jsonObject.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      StringBuilder builder = new StringBuilder();

      try {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "application/json");

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

        httpResponse = new DefaultHttpClient().execute(httpPost);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

          String line = null;

          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      // The last opened folder path is stored per group and user, e.g. group "g1" and user "u7"
      // read the key "g1_u7_catPath". The same path is passed to initCategory for every entry
      // below.
      String groupId = settings.getString("groupId", "");
      String userId = settings.getString("userId", "");
      String catPath = settings.getString(groupId + "_" + userId + "_catPath", "");

      Bundle bundle = getArguments();

      // For a landing-page launch with arguments, the path and media type come from the JSON
      // string under "data": its "fid" and "t" fields. If parsing fails before "fid" is read, the
      // stored path stays in place.
      if (caldelia.getIsLandingPage() && bundle != null) {
        JSONObject data;
        try {
          data = new JSONObject(getArguments().getString("data"));
          catPath = data.getString("fid");
          caldelia.setMediaType(data.getString("t"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // The landing flag is cleared before navigating, so the jump to the folder happens once.
      // With an empty path the flag stays set and the next load tries again. The category parse
      // below still runs after the transaction.
      if (caldelia.getIsLandingPage() && !catPath.equals("")) {
        caldelia.setIsLandingPage(false);
        caldelia.setFolderType("");
        caldelia.getHighlight().setKeyword("");
        caldelia.getHighlight().setAuthor("");
        // Here the shared highlight itself becomes the current highlight, rather than a new
        // Highlight built from it as in the click handlers.
        caldelia.setCurrentHighlight(caldelia.getHighlight());

        caldelia.setCatPath(catPath);

        // The launch arguments are forwarded to the opened FolderFragment.
        Fragment fragment = new FolderFragment("", catPath, "");
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("all_folders"));
        transaction.replace(R.id.fragment_container, fragment, "folder_lists");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
      }

      JSONObject jsonObject;

      try {
        jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        if (returnCode.equals("50000")) {
          // A first load clears the five Category lists before refilling them. Later loads leave
          // them in place and pass isFirst false to initCategoryListView. The social list is not
          // touched here.
          if (isFirst) {
            frontPageCategories.clear();
            folderCategories.clear();
            diyFolderCategories.clear();
            mClipCategories.clear();
            moreCategories.clear();
          }

          // Missing or null arrays stay empty, so their loops below add nothing. The
          // "category_DIYFD" key feeds the DIYPD list.
          JSONArray category = new JSONArray();
          JSONArray category_diypd = new JSONArray();
          JSONArray category_mclipfd = new JSONArray();
          JSONArray category_deleted = new JSONArray();
          JSONArray category_myfav = new JSONArray();
          JSONArray category_frontpage = new JSONArray();

          if (!jsonObject.isNull("category")) {
            category = jsonObject.getJSONArray("category");
          }
          if (!jsonObject.isNull("category_DIYFD")) {
            category_diypd = jsonObject.getJSONArray("category_DIYFD");
          }
          if (!jsonObject.isNull("category_MCLIPFD")) {
            category_mclipfd = jsonObject.getJSONArray("category_MCLIPFD");
          }
          if (!jsonObject.isNull("category_DELETED")) {
            category_deleted = jsonObject.getJSONArray("category_DELETED");
          }
          if (!jsonObject.isNull("category_MYFAV")) {
            category_myfav = jsonObject.getJSONArray("category_MYFAV");
          }
          if (!jsonObject.isNull("category_FRONT_PAGE")) {
            category_frontpage = jsonObject.getJSONArray("category_FRONT_PAGE");
          }

          // Front page entries are parsed only when caldelia reports the front page enabled.
          // Otherwise the list keeps whatever rows it had, and the header below depends only on
          // that count.
          if (caldelia.getFrontPageEnable()) {
            for (int i = 0; i < category_frontpage.length(); i++) {
              // Each entry is appended and then read back with get(i), so the target list must be
              // empty when the loop starts; onResume and onHiddenChanged clear it before every
              // load.
              categoryInfoResult.getCategory_FRONTPAGE().add(new Category());
              utilities.initCategory(getActivity(), new DocumentList(""), category_frontpage.getJSONObject(i), categoryInfoResult.getCategory_FRONTPAGE().get(i), 1, catPath);
            }
            utilities.initCategoryListView(frontPageCategories, categoryInfoResult.getCategory_FRONTPAGE(), isFirst);
            frontPageAdapter.notifyDataSetChanged();
            frontPageListView.post(new Runnable() {
              @Override
              public void run() {
                utilities.setListViewHeight(frontPageListView, 0);
              }
            });
          }
          frontPageHeader.setVisibility(frontPageAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
          // The list and its line follow frontPageExpanded, so a restored expanded state is shown
          // again after a reload.
          if (frontPageExpanded) {
            frontPageListView.setVisibility(View.VISIBLE);
            frontPageLine.setVisibility(View.VISIBLE);
          } else {
            frontPageListView.setVisibility(View.GONE);
            frontPageLine.setVisibility(View.GONE);
          }

          for (int i = 0; i < category.length(); i++) {
            categoryInfoResult.getCategory().add(new Category());
            utilities.initCategory(getActivity(), new DocumentList(""), category.getJSONObject(i), categoryInfoResult.getCategory().get(i), 1, catPath);
          }
          utilities.initCategoryListView(folderCategories, categoryInfoResult.getCategory(), isFirst);
          folderAdapter.notifyDataSetChanged();
          folderListView.post(new Runnable() {
            @Override
            public void run() {
              utilities.setListViewHeight(folderListView, 0);
            }
          });
          folderHeader.setVisibility(folderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
          folderLine.setVisibility(folderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

          for (int i = 0; i < category_diypd.length(); i++) {
            categoryInfoResult.getCategory_DIYPD().add(new Category());
            utilities.initCategory(getActivity(), new DocumentList(""), category_diypd.getJSONObject(i), categoryInfoResult.getCategory_DIYPD().get(i), 1, catPath);
          }
          utilities.initCategoryListView(diyFolderCategories, categoryInfoResult.getCategory_DIYPD(), isFirst);
          diyFolderAdapter.notifyDataSetChanged();
          diyFolderListView.post(new Runnable() {
            @Override
            public void run() {
              utilities.setListViewHeight(diyFolderListView, 0);
            }
          });
          diyFolderHeader.setVisibility(diyFolderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
          diyFolderLine.setVisibility(diyFolderAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

          for (int i = 0; i < category_mclipfd.length(); i++) {
            categoryInfoResult.getCategory_MCLIPFD().add(new Category());
            utilities.initCategory(getActivity(), new DocumentList(""), category_mclipfd.getJSONObject(i), categoryInfoResult.getCategory_MCLIPFD().get(i), 1, catPath);
          }
          utilities.initCategoryListView(mClipCategories, categoryInfoResult.getCategory_MCLIPFD(), isFirst);
          mClipAdapter.notifyDataSetChanged();
          mClipListView.post(new Runnable() {
            @Override
            public void run() {
              utilities.setListViewHeight(mClipListView, 0);
            }
          });
          mClipHeader.setVisibility(mClipAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
          mClipLine.setVisibility(mClipAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

          for (int i = 0; i < category_myfav.length(); i++) {
            categoryInfoResult.getCategory_MYFAV().add(new Category());
            utilities.initCategory(getActivity(), new DocumentList(""), category_myfav.getJSONObject(i), categoryInfoResult.getCategory_MYFAV().get(i), 1, catPath);
          }
          // Favourites and deleted entries are both appended to the More list, favourites first,
          // matching positions 0 and 1 in the More click handler. Each gets a fixed catPath that
          // replaces the one set by initCategory. An empty result adds no entry.
          if (!categoryInfoResult.getCategory_MYFAV().isEmpty()) {
            categoryInfoResult.getCategory_MYFAV().get(0).setCatPath("my_favourites");
            utilities.initCategoryListView(moreCategories, categoryInfoResult.getCategory_MYFAV(), isFirst);
            moreAdapter.notifyDataSetChanged();
            moreListView.post(new Runnable() {
              @Override
              public void run() {
                utilities.setListViewHeight(moreListView, 0);
              }
            });
          }

          for (int i = 0; i < category_deleted.length(); i++) {
            categoryInfoResult.getCategory_DELETED().add(new Category());
            utilities.initCategory(getActivity(), new DocumentList(""), category_deleted.getJSONObject(i), categoryInfoResult.getCategory_DELETED().get(i), 1, catPath);
          }
          if (!categoryInfoResult.getCategory_DELETED().isEmpty()) {
            categoryInfoResult.getCategory_DELETED().get(0).setCatPath("deleted_articles");
            utilities.initCategoryListView(moreCategories, categoryInfoResult.getCategory_DELETED(), isFirst);
            moreAdapter.notifyDataSetChanged();
            moreListView.post(new Runnable() {
              @Override
              public void run() {
                utilities.setListViewHeight(moreListView, 0);
              }
            });
          }
          // Cleared only after a successful parse, so a failed first load still clears the lists
          // on the next attempt.
          isFirst = false;
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Runs whether onPostExecute saw success, an error code or a parse failure, so the spinner
      // goes away once a request finishes.
      progressBar.setVisibility(View.GONE);
      detail.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Loads filter options for a folder type, or for all types when the type is empty. It stores
   * them on caldelia: date ranges, pub types, a region tree, media types, and sort, select and
   * delete options.
   */
  class GetAllFiltersTask extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * Posts folder type and token. A failed request returns an empty string, as in the other
     * tasks.
     */
    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      String folderType = params[1];
      String mobileToken = params[2];
      JSONObject jsonObject = new JSONObject();
      HttpResponse httpResponse;

      try {
        jsonObject.put("folderType", folderType);
        jsonObject.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      StringBuilder builder = new StringBuilder();

      try {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "application/json");

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

        httpResponse = new DefaultHttpClient().execute(httpPost);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

          String line = null;

          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      JSONObject jsonObject;

      try {
        jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        if (returnCode.equals("50000")) {
          JSONArray dateRangePeriod = new JSONArray();
          JSONArray pubType = new JSONArray();
          JSONArray region = new JSONArray();
          JSONArray mediaType = new JSONArray();
          JSONArray sortOrder = new JSONArray();
          JSONArray selectOption = new JSONArray();
          JSONArray deleteOption = new JSONArray();

          if (!jsonObject.isNull("dateRangePeriod")) {
            dateRangePeriod = jsonObject.getJSONArray("dateRangePeriod");
          }
          if (!jsonObject.isNull("pubType")) {
            pubType = jsonObject.getJSONArray("pubType");
          }
          if (!jsonObject.isNull("region")) {
            region = jsonObject.getJSONArray("region");
          }
          if (!jsonObject.isNull("mediaType")) {
            mediaType = jsonObject.getJSONArray("mediaType");
          }
          if (!jsonObject.isNull("sortOrder")) {
            sortOrder = jsonObject.getJSONArray("sortOrder");
          }
          if (!jsonObject.isNull("selectOption")) {
            selectOption = jsonObject.getJSONArray("selectOption");
          }
          if (!jsonObject.isNull("deleteOption")) {
            deleteOption = jsonObject.getJSONArray("deleteOption");
          }

          List<DateRangPeriod> dateRangePeriods = new ArrayList<>();

          for (int i = 0; i < dateRangePeriod.length(); i++) {
            JSONObject object = dateRangePeriod.getJSONObject(i);
            Map<String, String> dateRangePeriodMap = new HashMap<>();
            Iterator<String> iterator = object.keys();

            while (iterator.hasNext()) {
              String key = iterator.next();
              String value = object.getString(key);
              dateRangePeriodMap.put(key, value);
            }
            dateRangePeriods.add(new DateRangPeriod(dateRangePeriodMap));
          }
          // Date ranges, sort, select and delete options are replaced on every success, even with
          // empty lists. Pub types, regions and media types are replaced only when the response
          // has entries, so an empty array keeps the previous ones.
          caldelia.setDateRangePeriods(dateRangePeriods);

          if (pubType.length() > 0) {
            List<PubType> pubTypes = new ArrayList<>();

            for (int i = 0; i < pubType.length(); i++) {
              JSONObject object = pubType.getJSONObject(i);
              Map<String, String> pubTypeMap = new HashMap<>();
              Iterator<String> iterator = object.keys();

              while (iterator.hasNext()) {
                String key = iterator.next();
                String value = object.getString(key);
                pubTypeMap.put(key, value);
              }
              pubTypes.add(new PubType(pubTypeMap));
            }
            caldelia.setPubTypes(pubTypes);
          }

          // The first element becomes the root region and every later element a direct child of
          // it, e.g. [World, Asia, Europe] gives root World with children Asia and Europe. The
          // root's own parent is set to whatever region caldelia held before the replacement.
          if (region.length() > 0) {
            for (int i = 0; i < region.length(); i++) {
              Region info = new Region();
              JSONObject object = region.getJSONObject(i);
              Iterator<String> iterator = object.keys();

              while (iterator.hasNext()) {
                String key = iterator.next();
                String value = object.getString(key);
                info.getInformation().put(key, value);
              }
              info.setParentRegion(caldelia.getRegions());
              if (i == 0) {
                caldelia.setRegions(info);
              } else {
                caldelia.getRegions().getChildRegion().add(info);
              }

              // Child i sits at index i - 1 of the root's child list because element 0 is the root
              // itself. Its childParameterObject array must be present: getJSONArray throws when
              // it is absent, which ends the whole parse. The array is walked recursively by
              // updateRegion; the root's own array is never read.
              if (i != 0) {
                JSONArray childParameterObject = object.getJSONArray("childParameterObject");
                if (childParameterObject.length() > 0) {
                  updateRegion(caldelia.getRegions().getChildRegion().get(i - 1), caldelia.getRegions().getChildRegion().get(i - 1).getChildRegion(), childParameterObject);
                }
              }
            }
          }

          if (mediaType.length() > 0) {
            List<Media> mediaTypes = new ArrayList<>();

            for (int i = 0; i < mediaType.length(); i++) {
              JSONObject object = mediaType.getJSONObject(i);
              Map<String, String> mediaTypeMap = new HashMap<>();
              Iterator<String> iterator = object.keys();

              while (iterator.hasNext()) {
                String key = iterator.next();
                String value = object.getString(key);
                mediaTypeMap.put(key, value);
              }
              mediaTypes.add(new Media(mediaTypeMap));
            }
            caldelia.setMediaTypes(mediaTypes);
          }

          List<Map<String, String>> sortOrders = new ArrayList<>();

          for (int i = 0; i < sortOrder.length(); i++) {
            JSONObject object = sortOrder.getJSONObject(i);
            Map<String, String> sortOrderMap = new HashMap<>();
            Iterator<String> iterator = object.keys();

            while (iterator.hasNext()) {
              String key = iterator.next();
              String value = object.getString(key);
              sortOrderMap.put(key, value);
            }
            sortOrders.add(sortOrderMap);
          }
          caldelia.setSortOrders(sortOrders);

          List<Map<String, String>> selectOptions = new ArrayList<>();

          for (int i = 0; i < selectOption.length(); i++) {
            JSONObject object = selectOption.getJSONObject(i);
            Map<String, String> selectOptionMap = new HashMap<>();
            Iterator<String> iterator = object.keys();

            while (iterator.hasNext()) {
              String key = iterator.next();
              String value = object.getString(key);
              selectOptionMap.put(key, value);
            }
            selectOptions.add(selectOptionMap);
          }
          caldelia.setSelectOptions(selectOptions);

          List<Map<String, String>> deleteOptions = new ArrayList<>();

          for (int i = 0; i < deleteOption.length(); i++) {
            JSONObject object = deleteOption.getJSONObject(i);
            Map<String, String> deleteOptionMap = new HashMap<>();
            Iterator<String> iterator = object.keys();

            while (iterator.hasNext()) {
              String key = iterator.next();
              String value = object.getString(key);
              deleteOptionMap.put(key, value);
            }
            deleteOptions.add(deleteOptionMap);
          }
          caldelia.setDeleteOptions(deleteOptions);
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Loads the user's saved highlights for the current language, replaces caldelia's highlight list
   * with them, and then starts new-arrival counting for each one.
   */
  class GetSavedHighlightListTask extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * Posts language and token. An empty result on failure makes onPostExecute throw and leaves
     * the highlight list unchanged.
     */
    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      String language = params[1];
      String mobileToken = params[2];
      JSONObject jsonObject = new JSONObject();
      HttpResponse httpResponse;

      try {
        jsonObject.put("language", language);
        jsonObject.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      StringBuilder builder = new StringBuilder();

      try {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "application/json");

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

        httpResponse = new DefaultHttpClient().execute(httpPost);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

          String line = null;

          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      try {
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        if (returnCode.equals("50000")) {
          JSONArray savedHighlightList = new JSONArray();
          List<Highlight> highlights = new ArrayList<>();

          if (!jsonObject.isNull("savedHighlightList")) {
            savedHighlightList = jsonObject.getJSONArray("savedHighlightList");
          }

          // Every field is optional; a null or absent value leaves the Highlight's default. Array
          // fields become TreeSets, so duplicates collapse and entries are sorted. pubNames become
          // a list of TreeMaps with their keys in sorted order.
          for (int i = 0; i < savedHighlightList.length(); i++) {
            JSONObject object = savedHighlightList.getJSONObject(i);
            Highlight highlight = new Highlight();

            if (!object.isNull("language")) {
              highlight.setLanguage(object.getString("language"));
            }
            if (!object.isNull("keyword")) {
              highlight.setKeyword(object.getString("keyword"));
            }
            if (!object.isNull("folderId")) {
              highlight.setFolderId(object.getString("folderId"));
            }
            if (!object.isNull("author")) {
              highlight.setAuthor(object.getString("author"));
            }
            if (!object.isNull("fromDate")) {
              highlight.setFromDate(object.getString("fromDate"));
            }
            if (!object.isNull("toDate")) {
              highlight.setToDate(object.getString("toDate"));
            }
            if (!object.isNull("savedHighlightId")) {
              highlight.setSavedHighlightId(object.getString("savedHighlightId"));
            }
            if (!object.isNull("showCounter")) {
              highlight.setShowCounter(object.getInt("showCounter"));
            }
            if (!object.isNull("savedHighlightName")) {
              highlight.setSavedHighlightName(object.getString("savedHighlightName"));
            }
            if (!object.isNull("dateRangePeriods")) {
              highlight.setDateRangePeriod(object.getString("dateRangePeriods"));
            }
            if (!object.isNull("articleCount")) {
              highlight.setArticleCount(object.getInt("articleCount"));
            }
            if (!object.isNull("regionTypes")) {
              JSONArray regionTypeArray = object.getJSONArray("regionTypes");
              Set<String> regionType = new TreeSet<>();

              for (int j = 0; j < regionTypeArray.length(); j++) {
                regionType.add(regionTypeArray.getString(j));
              }
              highlight.setRegionTypeSet(regionType);
            }
            if (!object.isNull("pubTypes")) {
              JSONArray pubTypeArray = object.getJSONArray("pubTypes");
              Set<String> pubType = new TreeSet<>();

              for (int j = 0; j < pubTypeArray.length(); j++) {
                pubType.add(pubTypeArray.getString(j));
              }
              highlight.setPubTypeSet(pubType);
            }
            if (!object.isNull("pubIds")) {
              JSONArray pubIdArray = object.getJSONArray("pubIds");
              Set<String> pubId = new TreeSet<>();

              for (int j = 0; j < pubIdArray.length(); j++) {
                pubId.add(pubIdArray.getString(j));
              }
              highlight.setPubIdSet(pubId);
            }
            if (!object.isNull("pubNames")) {
              JSONArray pubNameArray = object.getJSONArray("pubNames");
              List<Map<String, String>> pubNameList = new ArrayList<>();

              for (int j = 0; j < pubNameArray.length(); j++) {
                Map<String, String> pubName = new TreeMap<>();
                JSONObject pubNameObject = pubNameArray.getJSONObject(j);
                Iterator<String> iterator = pubNameArray.getJSONObject(j).keys();

                while (iterator.hasNext()) {
                  String key = iterator.next();
                  String value = pubNameObject.getString(key);
                  pubName.put(key, value);
                }

                pubNameList.add(pubName);
              }
              highlight.setPubNameList(pubNameList);
            }
            highlights.add(highlight);
          }
          // The list is stored before updateNewHighlights starts any task, because those tasks
          // look highlights up in caldelia.getHighlights() when they finish.
          caldelia.setHighlights(highlights);
          updateNewHighlights(caldelia.getHighlights());
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Asks for the total and new article counts of one saved highlight since a given time, and
   * writes both onto the matching highlight in caldelia's list.
   */
  class GetNewArrivalBySavedHighlightTask extends AsyncTask<String, Integer, String> {

    /**
     * Kept on the task so onPostExecute knows which highlight the response belongs to.
     */
    private String savedHighlightId;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * Sends the highlight id, the last viewed time and the token.
     */
    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      savedHighlightId = params[1];
      String lastViewedTime = params[2];
      String mobileToken = params[3];
      JSONObject jsonObject = new JSONObject();
      HttpResponse httpResponse;

      try {
        jsonObject.put("savedHighlightId", savedHighlightId);
        jsonObject.put("lastViewedTime", lastViewedTime);
        jsonObject.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      StringBuilder builder = new StringBuilder();

      try {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "application/json");

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

        httpResponse = new DefaultHttpClient().execute(httpPost);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

          String line = null;

          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      try {
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        if (returnCode.equals("50000")) {
          int noOfArticle = jsonObject.getInt("noOfArticle");
          int noOfNewArticle = jsonObject.getInt("noOfNewArticle");
          // The highlight is found by passing a Highlight built from the saved id to indexOf.
          // Afterwards the folder, DIY, mClip and More adapters are refreshed; the front page and
          // social adapters are not.
          Highlight highlight = caldelia.getHighlights().get(caldelia.getHighlights().indexOf(new Highlight(savedHighlightId)));
          highlight.setArticleCount(noOfArticle);
          highlight.setNewArticleCount(noOfNewArticle);

          folderAdapter.notifyDataSetChanged();
          diyFolderAdapter.notifyDataSetChanged();
          mClipAdapter.notifyDataSetChanged();
          moreAdapter.notifyDataSetChanged();
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * For each saved highlight, preferences map its id to the last viewed time. Without a stored
   * time, it first asks the server for the current time; GetServerTimeTask stores that time and
   * then chains the count request. With a stored time, it requests new arrivals since then
   * directly. n highlights start n requests.
   */
  private void updateNewHighlights(List<Highlight> highlightList) {
    for (Highlight highlight : highlightList) {
      String lastViewedTime = settings.getString(highlight.getSavedHighlightId(), "");
      if (lastViewedTime.isEmpty()) {
        String[] params = new String[3];
        params[0] = caldelia.getGetServerTimeURL();
        params[1] = mobileToken;
        params[2] = highlight.getSavedHighlightId();
        getServerTimeTask = new GetServerTimeTask();
        getServerTimeTask.execute(params);
      } else {
        highlight.setServerTime(lastViewedTime);
        String[] params = new String[4];
        params[0] = caldelia.getGetNewArrivalBySavedHighlightURL();
        params[1] = highlight.getSavedHighlightId();
        params[2] = highlight.getServerTime();
        params[3] = mobileToken;
        getNewArrivalBySavedHighlightTask = new GetNewArrivalBySavedHighlightTask();
        getNewArrivalBySavedHighlightTask.execute(params);
      }
    }
  }

  /**
   * Fetches the server's current time for a highlight seen for the first time, saves it as that
   * highlight's last viewed time, and requests its new-arrival counts. On later loads
   * updateNewHighlights finds the stored time and skips this step.
   */
  class GetServerTimeTask extends AsyncTask<String, Integer, String> {

    private String savedHighlightId;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * Only the token is sent; the highlight id stays on the task for onPostExecute.
     */
    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      String mobileToken = params[1];
      savedHighlightId = params[2];
      JSONObject jsonObject = new JSONObject();
      HttpResponse httpResponse;

      try {
        jsonObject.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      StringBuilder builder = new StringBuilder();

      try {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "application/json");

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

        httpResponse = new DefaultHttpClient().execute(httpPost);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

          String line = null;

          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      try {
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        if (returnCode.equals("50000")) {
          // The time is saved in preferences under the bare highlight id, the same key
          // updateNewHighlights reads.
          String serverTime = jsonObject.getString("serverTime");
          Highlight highlight = caldelia.getHighlights().get(caldelia.getHighlights().indexOf(new Highlight(savedHighlightId)));
          highlight.setServerTime(serverTime);

          SharedPreferences.Editor editor = settings.edit();
          editor.putString(savedHighlightId, serverTime);
          editor.commit();

          String[] params = new String[4];
          params[0] = caldelia.getGetNewArrivalBySavedHighlightURL();
          params[1] = highlight.getSavedHighlightId();
          params[2] = highlight.getServerTime();
          params[3] = mobileToken;
          getNewArrivalBySavedHighlightTask = new GetNewArrivalBySavedHighlightTask();
          getNewArrivalBySavedHighlightTask.execute(params);
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Fetches the ids of the user's favourite documents, reconciles them with the ids stored
   * locally, and downloads only the documents missing locally.
   */
  class GetMyFavouriteDocIdsTask extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * Posts only the token. A failed request reaches the JSONException branch, which still clears
     * the loading flag.
     */
    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      String mobileToken = params[1];
      JSONObject jsonObject = new JSONObject();
      HttpResponse httpResponse;

      try {
        jsonObject.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      StringBuilder builder = new StringBuilder();

      try {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "application/json");

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

        httpResponse = new DefaultHttpClient().execute(httpPost);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

          String line = null;

          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      try {
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        if (returnCode.equals("50000")) {
          // Ids are collected in a TreeSet, so an id repeated in the response counts once.
          Set<String> docIds = new TreeSet<>();
          JSONArray intDocIds = new JSONArray();

          if (!jsonObject.isNull("intDocIds")) {
            intDocIds = jsonObject.getJSONArray("intDocIds");
          }
          for (int i = 0; i < intDocIds.length(); i++) {
            docIds.add(intDocIds.getString(i));
          }

          Set<String> miss = new TreeSet<>();
          // Copied into a new TreeSet because updateMyFavourites removes entries from it, and a
          // set returned by getStringSet must not be modified.
          Set<String> myFavouriteIds = new TreeSet<>(settings.getStringSet("my_favourites_ids", new TreeSet<String>()));

          miss = updateMyFavourites(myFavouriteIds, docIds);

          // With nothing missing the sync ends here; otherwise it ends in
          // GetMyFavouriteDocumentsByDocIdsTask.onPostExecute. Object parameters let the id Set
          // travel alongside the two strings.
          if (!miss.isEmpty()) {
            Object[] params = new Object[3];
            params[0] = caldelia.getGetMyFavouriteDocumentsByDocIdsURL();
            params[1] = miss;
            params[2] = mobileToken;
            getMyFavouriteDocumentsByDocIdsTask = new GetMyFavouriteDocumentsByDocIdsTask();
            getMyFavouriteDocumentsByDocIdsTask.execute(params);
          } else {
            caldelia.setIsLoading(false);
          }
        } else {
          caldelia.setIsLoading(false);
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        caldelia.setIsLoading(false);
        e.printStackTrace();
      }
    }
  }

  /**
   * Reconciles local favourites with the server's id set and returns the ids to download. Example:
   * local {A, B} and server {B, C}: A is removed locally with its JSON and files, C is returned as
   * missing, and "my_favourites_ids" becomes {B, C}. Each server id is also added to caldelia's
   * favourite id list unless an entry there already contains it.
   */
  private Set<String> updateMyFavourites(Set<String> myFavouriteIds, Set<String> docIds) {
    Set<String> miss = new TreeSet<>();

    Iterator<String> iterator = myFavouriteIds.iterator();

    while (iterator.hasNext()) {
      String id = iterator.next();

      if (!docIds.contains(id)) {
        removeMyFavourites(id);
        iterator.remove();
      }
    }

    // Computed after the removals, so myFavouriteIds now holds only ids the server still lists.
    for (String id : docIds) {
      if (!myFavouriteIds.contains(id)) {
        miss.add(id);
      }
    }

    SharedPreferences.Editor editor = settings.edit();
    // The stored ids become the server's set right away, before the missing documents have been
    // downloaded.
    editor.putStringSet("my_favourites_ids", docIds);
    editor.commit();

    for (String id : docIds) {
      Boolean exist = false;

      // Each listed entry is checked with contains, a substring test, so an id is not added when
      // any existing entry includes it as text.
      for (int i = 0; i < caldelia.getFavouriteDocumentList().getDocIds().size(); i++) {
        if (caldelia.getFavouriteDocumentList().getDocIds().get(i).contains(id)) {
          exist = true;
          break;
        }
      }

      if (!exist) {
        caldelia.getFavouriteDocumentList().getDocIds().add(id);
      }
    }

    return miss;
  }

  /**
   * Removes every stored favourite JSON whose text contains the id, then deletes each entry of the
   * private "caldelia" directory whose name contains the id. Matching is by substring in both
   * places.
   */
  private void removeMyFavourites(String id) {
    // A copy is edited because the set returned by getStringSet must not be modified.
    Set<String> myFavourites = new TreeSet<>(settings.getStringSet("my_favourites", new TreeSet<String>()));
    Iterator<String> iterator = myFavourites.iterator();

    while (iterator.hasNext()) {
      String json = iterator.next();

      if (json.contains(id)) {
        iterator.remove();
      }
    }

    SharedPreferences.Editor editor = settings.edit();
    editor.putStringSet("my_favourites", myFavourites);
    editor.commit();

    // Each matching entry is emptied of its files first, since File.delete removes a directory
    // only when it is empty.
    File caldeliaDir = getActivity().getDir("caldelia", Context.MODE_PRIVATE);

    if (caldeliaDir.exists()) {
      File[] files = caldeliaDir.listFiles();
      for (File file : files) {
        if (file.getName().contains(id)) {
          File[] images = file.listFiles();
          for (File image : images) {
            image.delete();
          }
          file.delete();
        }
      }
    }
  }

  /**
   * Downloads the full documents for the missing ids, stores each as its JSON text in
   * "my_favourites", and starts the image downloads. Example: imageCount 2 starts a thumbnail
   * request with index "0" and full image requests 1 and 2, saved as 0.png, 1.png and 2.png under
   * caldelia/<docId>.
   */
  class GetMyFavouriteDocumentsByDocIdsTask extends AsyncTask<Object, Integer, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * Sends the ids as a JSON array under "intDocIds" together with the token.
     */
    @Override
    protected String doInBackground(Object... params) {
      String url = (String) params[0];
      Set<String> intDocIds = (Set<String>) params[1];
      String mobileToken = (String) params[2];
      JSONArray intDocIdsArray = new JSONArray(intDocIds);
      JSONObject jsonObject = new JSONObject();
      HttpResponse httpResponse;

      try {
        jsonObject.put("intDocIds", intDocIdsArray);
        jsonObject.put("mobileToken", mobileToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      StringBuilder builder = new StringBuilder();

      try {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "application/json");

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

        httpResponse = new DefaultHttpClient().execute(httpPost);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

          String line = null;

          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      // Read before the try so the set is written back below whether or not parsing succeeds.
      // Documents added before a failure are kept.
      Set<String> myFavourites = new TreeSet<>(settings.getStringSet("my_favourites", new TreeSet<String>()));

      try {
        JSONObject jsonObject = new JSONObject(result);
        String returnCode = jsonObject.getString("returnCode");

        if (returnCode.equals("50000")) {
          JSONArray documents = jsonObject.getJSONArray("documents");

          for (int i = 0; i < documents.length(); i++) {
            JSONObject object = documents.getJSONObject(i);

            // imageCount and docId are required. A document missing either throws, which stops the
            // loop for it and every later document.
            int imageCount = object.getInt("imageCount");
            String docId = object.getString("docId");

            myFavourites.add(object.toString());

            // Each image gets its own task; these run independently of this one and are not held
            // in any field.
            if (imageCount > 0) {
              String[] params = new String[4];
              params[0] = caldelia.getGetThumbnailImageByDocIdURL();
              params[1] = docId;
              params[2] = "0";
              params[3] = mobileToken;
              new GetThumbnailImageByDocIdTask().execute(params);
            }

            for (int j = 1; j <= imageCount; j++) {
              String[] params = new String[4];
              params[0] = caldelia.getGetImageByDocIdURL();
              params[1] = docId;
              params[2] = String.valueOf(j);
              params[3] = mobileToken;
              new GetImageByDocIdTask().execute(params);
            }
          }
        } else {
          System.out.println(returnCode);
          utilities.handleReturnCode(getActivity(), returnCode);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      SharedPreferences.Editor editor = settings.edit();
      editor.putStringSet("my_favourites", myFavourites);
      editor.commit();

      // Ends the sync started by onResume or onHiddenChanged. Image downloads started above may
      // still be running.
      caldelia.setIsLoading(false);
    }
  }

  /**
   * Downloads one thumbnail with a GET to <base>/<URL-encoded docId>/<index>?mobileToken=<token>
   * and streams it to disk on the background thread. The result is always null, and onPostExecute
   * does nothing with it.
   */
  class GetThumbnailImageByDocIdTask extends AsyncTask<String, Integer, InputStream> {

    private String docId;
    private String imgIdx;

    @Override
    protected InputStream doInBackground(String... params) {
      String url = params[0];
      docId = params[1];
      imgIdx = params[2];
      String mobileToken = params[3];
      HttpResponse httpResponse;

      try {
        // Only docId is URL-encoded; e.g. "a b" becomes "a+b". The index and token are appended as
        // given.
        url += "/" + URLEncoder.encode(docId, "UTF-8") + "/" + imgIdx + "?mobileToken=" + mobileToken;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      try {
        HttpGet httpGet = new HttpGet(url);
        httpResponse = new DefaultHttpClient().execute(httpGet);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          try {
            // getActivity is checked because the fragment may have been detached while the request
            // ran, and saveMyFavourites checks it again.
            if (getActivity() != null) {
              saveMyFavourites(docId, imgIdx, httpResponse.getEntity().getContent());
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void onPostExecute(InputStream result) {
      super.onPostExecute(result);
    }
  }

  /**
   * Works like GetThumbnailImageByDocIdTask against the full image URL, with one task per image
   * index from 1 to imageCount.
   */
  class GetImageByDocIdTask extends AsyncTask<String, Integer, InputStream> {

    private String docId;
    private String imgIdx;

    @Override
    protected InputStream doInBackground(String... params) {
      String url = params[0];
      docId = params[1];
      imgIdx = params[2];
      String mobileToken = params[3];
      HttpResponse httpResponse;

      try {
        url += "/" + URLEncoder.encode(docId, "UTF-8") + "/" + imgIdx + "?mobileToken=" + mobileToken;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      try {
        HttpGet httpGet = new HttpGet(url);
        httpResponse = new DefaultHttpClient().execute(httpGet);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
          try {
            if (getActivity() != null) {
              saveMyFavourites(docId, imgIdx, httpResponse.getEntity().getContent());
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void onPostExecute(InputStream result) {
      super.onPostExecute(result);
    }
  }

  /**
   * Writes one downloaded image to caldelia/<docId>/<imageName>.png in the app's private storage.
   * This runs on the AsyncTask background thread, so it returns early once the fragment has lost
   * its activity.
   */
  private void saveMyFavourites(String folderName, String imageName, InputStream is) {
    if (getActivity() == null) {
      return;
    }

    File caldeliaDir = getActivity().getDir("caldelia", Context.MODE_PRIVATE);

    if (!caldeliaDir.exists()) {
      caldeliaDir.mkdirs();
    }
    File myFavouriteDir = new File(caldeliaDir, folderName);
    File imageFile = new File(myFavouriteDir, imageName + ".png");
    // Folder and file names come from the server's docId and image index. A name that resolves
    // outside the private "caldelia" directory (for example through "..") is refused. The stream is
    // still closed so the HTTP connection is released.
    if (!isInsideDir(caldeliaDir, myFavouriteDir) || !isInsideDir(myFavouriteDir, imageFile)) {
      if (is != null) try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return;
    }
    if (!myFavouriteDir.exists()) {
      myFavouriteDir.mkdirs();
    }

    FileOutputStream os = null;

    try {
      os = new FileOutputStream(imageFile);
      // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
      byte[] b = new byte[1024];
      int len = 0;
      while ((len = is.read(b)) != -1) {
        os.write(b, 0, len);
      }
      os.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (is != null) try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (os != null) try {
        os.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true only when the canonical path of file lies strictly below base. The separator
   * added to basePath stops a sibling like "caldelia2" from matching a base of "caldelia". Any I/O
   * error while resolving paths counts as "outside".
   */
  private static boolean isInsideDir(File base, File file) {
    try {
      String basePath = base.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(basePath);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Rebuilds caldelia's favourite document list from the JSON strings in "my_favourites".
   * Documents and ids are cleared, each string is parsed into a Document, and the total is set to
   * the number parsed. An entry that fails to parse is skipped, so the total can be lower than the
   * stored count.
   */
  private void setMyFavourites() {
    caldelia.getFavouriteDocumentList().getDocuments().clear();
    caldelia.getFavouriteDocumentList().getDocIds().clear();
    Set<String> myFavourites = settings.getStringSet("my_favourites", new TreeSet<String>());

    for (String favourite : myFavourites) {
      Document document = new Document();
      try {
        JSONObject object = new JSONObject(favourite);

        JSONArray matchedKeywordsArray = new JSONArray();
        JSONObject headlineMultiLang = new JSONObject();
        JSONObject sectionMultiLang = new JSONObject();
        JSONObject authorMultiLang = new JSONObject();
        JSONObject sourceMultiLang = new JSONObject();
        JSONObject excerptMultiLang = new JSONObject();
        JSONObject contentMultiLang = new JSONObject();
        JSONObject columnNameMultiLang = new JSONObject();

        // Optional fields are copied only when present and not null.
        if (!object.isNull("headline")) {
          document.setHeadline(object.getString("headline"));
        }
        if (!object.isNull("source")) {
          document.setSource(object.getString("source"));
        }
        if (!object.isNull("author")) {
          document.setAuthor(object.getString("author"));
        }
        if (!object.isNull("excerpt")) {
          document.setExcerpt(object.getString("excerpt"));
        }
        if (!object.isNull("category")) {
          document.setCategory(object.getString("category"));
        }
        if (!object.isNull("typeId")) {
          document.setTypeId(object.getString("typeId"));
        }
        if (!object.isNull("docId")) {
          document.setDocId(object.getString("docId"));
        }
        if (!object.isNull("intDocId")) {
          document.setIntDocId(object.getString("intDocId"));
        }
        if (!object.isNull("tone")) {
          document.setTone(object.getString("tone"));
        }
        if (!object.isNull("mustRead")) {
          document.setMustRead(object.getString("mustRead"));
        }
        if (!object.isNull("section")) {
          document.setSection(object.getString("section"));
        }
        if (!object.isNull("trackingDate")) {
          document.setTrackingDate(object.getString("trackingDate"));
        }
        if (!object.isNull("similarCount")) {
          document.setSimilarCount(object.getInt("similarCount"));
        }
        if (!object.isNull("scope")) {
          document.setScope(object.getString("scope"));
        }
        if (!object.isNull("imageCount")) {
          document.setImageCount(object.getInt("imageCount"));
        }
        if (!object.isNull("metaData")) {
          document.setMetaData(object.getString("metaData"));
        }
        if (!object.isNull("columnName")) {
          document.setColumnName(object.getString("columnName"));
        }
        if (!object.isNull("translatedHeadline")) {
          document.setTranslatedHeadline(object.getString("translatedHeadline"));
        }
        if (!object.isNull("translatedContent")) {
          document.setTranslatedContent(object.getString("translatedContent"));
        }
        if (!object.isNull("remarks")) {
          document.setRemarks(object.getString("remarks"));
        }
        if (!object.isNull("insertDateTime")) {
          document.setInsertDateTime(object.getString("insertDateTime"));
        }
        if (!object.isNull("circulation")) {
          document.setCirculation(object.getInt("circulation"));
        }
        if (!object.isNull("adValue")) {
          document.setAdValue(object.getString("adValue"));
        }
        if (!object.isNull("imageSize")) {
          document.setImageSize(object.getString("imageSize"));
        }
        if (!object.isNull("pageNo")) {
          document.setPageNo(object.getString("pageNo"));
        }
        if (!object.isNull("isWebDisplay")) {
          document.setIsWebDisplay(object.getInt("isWebDisplay"));
        }
        if (!object.isNull("shareContent")) {
          document.setShareContent(object.getString("shareContent"));
        }
        if (!object.isNull("markAsRead")) {
          document.setMarkAsRead(object.getInt("markAsRead"));
        }
        if (!object.isNull("allowImageDownload")) {
          document.setAllowImageDownload(object.getInt("allowImageDownload"));
        }
        if (!object.isNull("displayType")) {
          document.setDisplayType(object.getString("displayType"));
        }
        if (!object.isNull("url")) {
          document.setWebUrl(object.getString("url"));
        }
        if (!object.isNull("webHeadline")) {
          document.setWebHeadline(object.getString("webHeadline"));
        }
        if (!object.isNull("webDate")) {
          document.setWebDate(object.getString("webDate"));
        }
        if (!object.isNull("matchedKeywords")) {
          matchedKeywordsArray = object.getJSONArray("matchedKeywords");
        }
        // content and imageCount are read unconditionally. A missing value throws and drops this
        // entry.
        document.setContent(object.getString("content"));
        document.setImageCount(object.getInt("imageCount"));

        List<String> keywords = new ArrayList<>();

        for (int i = 0; i < matchedKeywordsArray.length(); i++) {
          keywords.add(matchedKeywordsArray.getString(i));
        }
        document.setMatchedKeywords(keywords);

        if (!object.isNull("headlineMultiLang")) {
          headlineMultiLang = object.getJSONObject("headlineMultiLang");
        }
        if (!object.isNull("sectionMultiLang")) {
          sectionMultiLang = object.getJSONObject("sectionMultiLang");
        }
        if (!object.isNull("authorMultiLang")) {
          authorMultiLang = object.getJSONObject("authorMultiLang");
        }
        if (!object.isNull("sourceMultiLang")) {
          sourceMultiLang = object.getJSONObject("sourceMultiLang");
        }
        if (!object.isNull("excerptMultiLang")) {
          excerptMultiLang = object.getJSONObject("excerptMultiLang");
        }
        if (!object.isNull("contentMultiLang")) {
          contentMultiLang = object.getJSONObject("contentMultiLang");
        }
        if (!object.isNull("columnNameMultiLang")) {
          columnNameMultiLang = object.getJSONObject("columnNameMultiLang");
        }
        // Localized values replace the plain fields read above. If a multi-language object lacks
        // the key from getMyFavouritesValue, the plain value is kept.
        if (!headlineMultiLang.isNull(utilities.getMyFavouritesValue()))
          document.setHeadline(headlineMultiLang.getString(utilities.getMyFavouritesValue()));
        if (!sectionMultiLang.isNull(utilities.getMyFavouritesValue()))
          document.setSection(sectionMultiLang.getString(utilities.getMyFavouritesValue()));
        if (!authorMultiLang.isNull(utilities.getMyFavouritesValue()))
          document.setAuthor(authorMultiLang.getString(utilities.getMyFavouritesValue()));
        if (!sourceMultiLang.isNull(utilities.getMyFavouritesValue()))
          document.setSource(sourceMultiLang.getString(utilities.getMyFavouritesValue()));
        if (!excerptMultiLang.isNull(utilities.getMyFavouritesValue()))
          document.setExcerpt(excerptMultiLang.getString(utilities.getMyFavouritesValue()));
        if (!contentMultiLang.isNull(utilities.getMyFavouritesValue()))
          document.setContent(contentMultiLang.getString(utilities.getMyFavouritesValue()));
        if (!columnNameMultiLang.isNull(utilities.getMyFavouritesValue()))
          document.setColumnName(columnNameMultiLang.getString(utilities.getMyFavouritesValue()));

        // Every rebuilt document is flagged as a favourite.
        document.setIsFavourite(true);

        // Image URLs are rebuilt with the current token: a thumbnail URL with index 1 when there
        // are images, and full image URLs 1 through imageCount. For example, two images give URLs
        // ending in /1 and /2.
        if (document.getImageCount() > 0) {
          document.setImageUrl(caldelia.getGetThumbnailImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + "1?mobileToken=" + mobileToken);
        }
        List<String> imageUrls = new ArrayList<>();

        for (int i = 1; i <= document.getImageCount(); i++) {
          imageUrls.add(caldelia.getGetImageByDocIdURL() + "/" + URLEncoder.encode(document.getDocId(), "UTF-8") + "/" + i + "?mobileToken=" + mobileToken);
        }
        document.setImageUrls(imageUrls);

        // Web thumbnail URLs are copied only when the key exists.
        if (object.has("webThumbnailImageUrls")) {
          List<String> webThumbnailImageUrls = new ArrayList<>();
          JSONArray webThumbnailImageUrlsArray = object.getJSONArray("webThumbnailImageUrls");
          for (int i = 0; i < webThumbnailImageUrlsArray.length(); i++) {
            webThumbnailImageUrls.add(webThumbnailImageUrlsArray.getString(i));
          }
          document.setWebThumbnailImageUrls(webThumbnailImageUrls);
        }

        // The document and its id are appended together, so both lists stay aligned by position.
        caldelia.getFavouriteDocumentList().getDocuments().add(document);
        caldelia.getFavouriteDocumentList().getDocIds().add(document.getDocId());
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    // The total is the count of parsed documents as text, e.g. five parsed entries give "5".
    caldelia.getFavouriteDocumentList().setTotal(String.valueOf(caldelia.getFavouriteDocumentList().getDocuments().size()));
  }

  /**
   * Reapplies every header text and icon and the title or logo, then refreshes all adapters and
   * re-measures each list. It runs on resume and when shown again online, so the texts are read
   * from resources again each time.
   */
  private void updateView() {
    // The text title and the logo are mutually exclusive, decided by whether caldelia/icon.png
    // exists.
    title.setVisibility(isExistIcon() ? View.GONE : View.VISIBLE);
    title.setText(getString(R.string.all_folders));
    titleLogo.setVisibility(isExistIcon() ? View.VISIBLE : View.GONE);
    titleLogo.setImageBitmap(loadIcon());
    frontPageHeader.setText(getString(R.string.front_page));
    frontPageHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_frontpage_icon), null, null, null);
    folderHeader.setText(getString(R.string.folder));
    folderHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_folder_icon), null, null, null);
    diyFolderHeader.setText(getString(R.string.diy_folder));
    diyFolderHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_diy_folder_icon), null, null, null);
    socialHeader.setText(getString(R.string.wise_social_lite));
    socialHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_grey_wise_social), null, null, null);
    mClipHeader.setText(getString(R.string.m_clip));
    mClipHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_mclip_icon), null, null, null);
    moreHeader.setText(getString(R.string.more));
    moreHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_more_icon), null, null, null);

    frontPageAdapter.notifyDataSetChanged();
    folderAdapter.notifyDataSetChanged();
    diyFolderAdapter.notifyDataSetChanged();
    socialAdapter.notifyDataSetChanged();
    mClipAdapter.notifyDataSetChanged();
    moreAdapter.notifyDataSetChanged();
    frontPageListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(frontPageListView, 0);
      }
    });
    folderListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(folderListView, 0);
      }
    });
    diyFolderListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(diyFolderListView, 0);
      }
    });
    socialListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(socialListView, 0);
      }
    });
    mClipListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(mClipListView, 0);
      }
    });
    moreListView.post(new Runnable() {
      @Override
      public void run() {
        utilities.setListViewHeight(moreListView, 0);
      }
    });
  }

  /**
   * A downloaded logo in caldelia/icon.png replaces the text title.
   */
  private Boolean isExistIcon() {
    File caldeliaDir = getActivity().getDir("caldelia", Context.MODE_PRIVATE);
    File logoDir = new File(caldeliaDir, "icon.png");
    return logoDir.exists();
  }

  /**
   * Decodes caldelia/icon.png and returns null if the file is missing or cannot be read.
   * setImageBitmap(null) then leaves the logo empty.
   */
  private Bitmap loadIcon() {
    File caldeliaDir = getActivity().getDir("caldelia", Context.MODE_PRIVATE);
    File logoDir = new File(caldeliaDir, "icon.png");
    Bitmap icon = null;
    try {
      if (logoDir.exists()) {
        FileInputStream fis = new FileInputStream(logoDir);
        icon = BitmapFactory.decodeStream(fis);
        fis.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return icon;
  }

  /**
   * Drops every stored favourite id that no stored favourite JSON contains, e.g. ids {A, B} with
   * JSON only for A leave {A}. The id set therefore never claims a document whose JSON is absent.
   */
  private void checkMyFavourites() {
    Set<String> myFavourites = settings.getStringSet("my_favourites", new TreeSet<String>());
    Set<String> myFavouriteIds = new TreeSet<>(settings.getStringSet("my_favourites_ids", new TreeSet<String>()));

    Iterator<String> iterator = myFavouriteIds.iterator();

    while (iterator.hasNext()) {
      String id = iterator.next();
      Boolean delete = true;

      for (String json : myFavourites) {
        if (json.contains(id)) {
          delete = false;
          break;
        }
      }

      if (delete) {
        iterator.remove();
      }
    }

    SharedPreferences.Editor editor = settings.edit();
    editor.putStringSet("my_favourites_ids", myFavouriteIds);
    editor.commit();
  }

  /**
   * When the server reports social enabled, this shows the section and reloads the campaign list;
   * otherwise it hides the section and cancels any list load. Unsuccessful responses and failures
   * leave the section as it is.
   */
  private IsSocialLiteEnableCallback getCheckSocialLiteEnableCallback() {
    return new IsSocialLiteEnableCallback() {
      @Override
      public void onSuccess(int statusCode, IsSocialLiteEnableResponse response) {
        if (!response.isSuccess()) {
          return;
        }
        if (response.getEnabled()) {
          socialHeader.setVisibility(View.VISIBLE);
          socialListView.setVisibility(View.VISIBLE);
          socialLine.setVisibility(View.VISIBLE);
          if (getSNSLiteCampaignListTask != null) {
            getSNSLiteCampaignListTask.cancel(true);
          }
          getSNSLiteCampaignListTask = new GetSNSLiteCampaignListTask(caldelia, getGetSNSLiteCampaignListCallback());
          getSNSLiteCampaignListTask.execute();
        } else {
          socialHeader.setVisibility(View.GONE);
          socialListView.setVisibility(View.GONE);
          socialLine.setVisibility(View.GONE);
          if (getSNSLiteCampaignListTask != null) {
            getSNSLiteCampaignListTask.cancel(true);
          }
        }
      }

      @Override
      public void onFailure(int statusCode, Exception e) {

      }
    };
  }

  /**
   * Parses the campaign list and starts one detail request per campaign. The list is cleared
   * first. A campaign is appended only when its detail request succeeds, in the order responses
   * arrive, and is also put into caldelia's campaign map by id.
   */
  private GetSNSLiteCampaignListCallback getGetSNSLiteCampaignListCallback() {
    return new GetSNSLiteCampaignListCallback() {
      @Override
      public void onSuccess(int statusCode, GetSNSLiteCampaignListResponse response) {
        if (!response.isSuccess()) {
          return;
        }
        socialCategories.clear();
        socialAdapter.notifyDataSetChanged();
        String customerCampaignList = response.getCampaignItems();
        // Items are comma-separated, and each must contain "@" followed by name:id; e.g.
        // "c@News:42" gives name "News" and id "42". This name and id are overwritten from the
        // detail response.
        String[] customerCampaigns = customerCampaignList.split(",");
        for (String customerCampaign : customerCampaigns) {
          String[] nameAndId = customerCampaign.split("@")[1].split(":");
          SNSLiteCampaign campaign = new SNSLiteCampaign();
          campaign.setName(nameAndId[0]);
          campaign.setId(nameAndId[1]);

          // A detail request still running for the same id is cancelled before the new one starts.
          if (getSNSLiteCampaignTasks.get(campaign.getId()) != null) {
            getSNSLiteCampaignTasks.get(campaign.getId()).cancel(true);
          }
          GetSNSLiteCampaignTask task = new GetSNSLiteCampaignTask(caldelia, campaign.getId(), new GetSNSLiteCampaignCallback() {
            @Override
            public void onSuccess(int statusCode, GetSNSLiteCampaignResponse response) {
              if (!response.isSuccess()) {
                return;
              }
              campaign.setId(response.getCampaign().getId());
              campaign.setName(response.getCampaign().getName());
              campaign.setNameLocalized(response.getCampaign().getNameLocalized());
              campaign.setCreateUser(response.getCampaign().getCreateUser());
              campaign.setFavourite(response.getCampaign().isFavourite());
              campaign.setDelete(response.getCampaign().isDelete());
              campaign.setMediaTabList(response.getMediaTabList());
              socialCategories.add(campaign);
              caldelia.getSNSLiteCampaigns().put(campaign.getId(), campaign);
              socialAdapter.notifyDataSetChanged();
              // Header and line visibility follow the row count after each added campaign.
              socialHeader.setVisibility(socialAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
              socialLine.setVisibility(socialAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            }
          });
          getSNSLiteCampaignTasks.put(campaign.getId(), task);
          task.execute();
        }
      }
    };
  }

  /**
   * Appends one Region per element of childParameterObject to regions, with info as parent, and
   * recurses into each element's own childParameterObject. A missing nested array throws after the
   * region was added, so that region keeps no children and the loop moves on to the next element.
   */
  private void updateRegion(Region info, List<Region> regions, JSONArray childParameterObject) {
    for (int i = 0; i < childParameterObject.length(); i++) {
      Region region = new Region();
      try {
        JSONObject object = childParameterObject.getJSONObject(i);
        Iterator<String> iterator = object.keys();

        while (iterator.hasNext()) {
          String key = iterator.next();
          String value = object.getString(key);
          region.getInformation().put(key, value);
        }
        region.setParentRegion(info);
        regions.add(region);

        JSONArray array = object.getJSONArray("childParameterObject");
        if (array.length() > 0) {
          // The recursion fills the child list of the region at index i, which is the one added in
          // this iteration when regions started empty.
          updateRegion(regions.get(i), regions.get(i).getChildRegion(), array);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
