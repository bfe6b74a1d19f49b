/*
 * Lets the user pick a time range for the SNS lite filter held on the application object, then
 * writes it back and refreshes the open listings. onCreate seeds the from and to calendars from
 * the stored filter's millisecond dates. onViewCreated wires the list of preset ranges, the two
 * date pickers, apply and back. Both calendars are shared by the pickers and apply, and each
 * picker keeps the to date no earlier than the from date. Apply stores the adapter's selected
 * sign, and the two dates only for sign "5". It then marks the folder screen changed, pops this
 * fragment, and refreshes the current post listing tab and the dashboard through their static
 * instances.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.widgets.ExpandedListView;
import com.caldelia.wisenewsapp.widgets.MyDatePickerDialog;
import com.caldelia.wisenewsapp.widgets.SNSAdvancedHelper;
import com.caldelia.wisenewsapp.widgets.SNSLiteFilterDateAdapter;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SNSLiteFilterFragment extends Fragment {

  protected View vBack;
  protected View vApply;
  protected TextView tvFrom;
  protected TextView tvTo;
  protected View vCustomDate;
  protected ExpandedListView dateListView;
  protected SNSLiteFilterDateAdapter dateAdapter;

  final private String OLD_FORMAT = "yyyyMMdd";
  final private String NEW_FORMAT = "yyyy-MM-dd";
  /**
   * Switched between the two patterns as the code runs. Every call that writes a label sets
   * NEW_FORMAT first, so the labels always show a four-digit year, month and day joined by
   * hyphens.
   */
  private SimpleDateFormat format;

  /**
   * Both start at the current time, but onCreate replaces them with the stored filter dates.
   */
  private Calendar fromCalendar = Calendar.getInstance();
  private Calendar toCalendar = Calendar.getInstance();

  private Utilities utilities;
  private Caldelia caldelia;

  /**
   * Set to the newest fragment in onCreate so other screens can reach it; this class never clears
   * it.
   */
  public static SNSLiteFilterFragment instance = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;

    caldelia = (Caldelia) getActivity().getApplication();
    utilities = new Utilities(getActivity());
    format = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());

    // The stored dates are epoch milliseconds, which apply writes back with getTimeInMillis, so
    // the values round-trip unchanged.
    fromCalendar.setTime(new Date(caldelia.getCurrentSNSLiteFilter().getFromDate()));
    toCalendar.setTime(new Date(caldelia.getCurrentSNSLiteFilter().getToDate()));

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_sns_lite_filter, container, false);

    vBack = view.findViewById(R.id.bar_left);
    vApply = view.findViewById(R.id.bar_right);

    vCustomDate = view.findViewById(R.id.date_picker_layout);
    dateListView = (ExpandedListView) view.findViewById(R.id.date_listview);
    tvFrom = (TextView) view.findViewById(R.id.from);
    tvTo = (TextView) view.findViewById(R.id.to);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    dateAdapter = new SNSLiteFilterDateAdapter(caldelia, R.layout.filters_date_listview_item);
    dateListView.setAdapter(dateAdapter);

    // The custom date row shows only when the stored sign is "5", the same sign for which apply
    // saves the two dates.
    vCustomDate.setVisibility(caldelia.getCurrentSNSLiteFilter().getCurrentTimeSign().equals("5") ? View.VISIBLE : View.GONE);

    format = new SimpleDateFormat(NEW_FORMAT, Locale.getDefault());
    tvFrom.setText(format.format(fromCalendar.getTime()));
    tvTo.setText(format.format(toCalendar.getTime()));

    dateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Row 0 never becomes the selection and leaves the date row as it was. With five rows, row
        // 4 shows the date row, rows 1 to 3 hide it, and row 0 only opens the subscribe alert.
        if (position != 0) {
          vCustomDate.setVisibility(View.GONE);
        }

        // The last row is the custom range entry, so choosing it reveals the date row and any
        // other selectable row hides it.
        if (position == dateAdapter.getCount()-1) {
          vCustomDate.setVisibility(View.VISIBLE);
        }

        if (position == 0) {
          new SNSAdvancedHelper(getActivity()).showSubscribeAlert();
        } else {
          // Apply reads this choice back through getSelectedId, so the stored sign comes from this
          // row's item.
          dateAdapter.setSelectedId(dateAdapter.getItem(position));
        }

        // Redraws the rows so the marked selection moves to the new choice.
        dateAdapter.notifyDataSetChanged();
      }
    });

    tvFrom.setOnClickListener(new View.OnClickListener() {
      private int year;
      private int monthOfYear;
      private int dayOfMonth;

      @Override
      public void onClick(View view) {

        // Opens the picker on the current from date.
        year = fromCalendar.get(Calendar.YEAR);
        monthOfYear = fromCalendar.get(Calendar.MONTH);
        dayOfMonth = fromCalendar.get(Calendar.DAY_OF_MONTH);

        MyDatePickerDialog mDPD = new MyDatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar temp = Calendar.getInstance();
            // getInstance keeps the current time of day, so only the year, month and day are
            // replaced. The millis that apply stores carry the clock time of the pick.
            temp.set(year, monthOfYear, dayOfMonth);

            fromCalendar = temp;

            format = new SimpleDateFormat(NEW_FORMAT, Locale.getDefault());

            tvFrom.setText(format.format(temp.getTime()));

            // Pulls the to date forward so the range never inverts. Both fields then hold the same
            // Calendar object until one picker replaces it.
            if(fromCalendar.after(toCalendar)) {
              toCalendar = temp;
              tvTo.setText(format.format(temp.getTime()));
            }

          }
        }, year, monthOfYear, dayOfMonth);

        // Future dates cannot be picked.
        mDPD.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        mDPD.setTitle("");
        mDPD.show();
        // Called after show, so a tap outside does not dismiss the open dialog.
        mDPD.setCanceledOnTouchOutside(false);

      }
    });

    tvTo.setOnClickListener(new View.OnClickListener() {
      private int year;
      private int monthOfYear;
      private int dayOfMonth;

      @Override
      public void onClick(View view) {

        year = toCalendar.get(Calendar.YEAR);
        monthOfYear = toCalendar.get(Calendar.MONTH);
        dayOfMonth = toCalendar.get(Calendar.DAY_OF_MONTH);

        MyDatePickerDialog mDPD = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar temp = Calendar.getInstance();
            temp.set(year, monthOfYear, dayOfMonth);

            toCalendar = temp;

            format = new SimpleDateFormat(NEW_FORMAT, Locale.getDefault());
            tvTo.setText(format.format(temp.getTime()));

          }
        }, year, monthOfYear, dayOfMonth);

        // The to date cannot fall before the from date or after today.
        mDPD.getDatePicker().setMinDate(fromCalendar.getTimeInMillis());
        mDPD.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        mDPD.setTitle("");
        mDPD.show();
        mDPD.setCanceledOnTouchOutside(false);

      }
    });

    vApply.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        format = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());

        // The sign is saved for every choice. For any sign other than "5", the stored dates are
        // left as they were.
        caldelia.getCurrentSNSLiteFilter().setCurrentTimeSign(dateAdapter.getSelectedId());

        if (dateAdapter.getSelectedId().equals("5")) {
          caldelia.getCurrentSNSLiteFilter().setFromDate(fromCalendar.getTimeInMillis());
          caldelia.getCurrentSNSLiteFilter().setToDate(toCalendar.getTimeInMillis());
        }

        // Sets the flag before popping, so the folder screen sees the change when it returns.
        if (FolderFragment.instance != null) {
          FolderFragment.instance.setIsChanged(true);
        }

        getActivity().getSupportFragmentManager().popBackStack();

        if (FolderFragment.instance != null) {
          FragmentTabHost tabHost2 = FolderFragment.instance.getTabHost();
          String currentTag = tabHost2.getCurrentTabTag();

          // The cast requires the current tab's fragment to be a SNSLitePostListingFragment; any
          // other type would throw ClassCastException.
          SNSLitePostListingFragment snsLitePostListingFragment = (SNSLitePostListingFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(currentTag);
          if (snsLitePostListingFragment != null) {
            snsLitePostListingFragment.refresh();
          }
        }

        if (SNSLiteDashboardFragment.instance != null) {
          SNSLiteDashboardFragment.instance.refresh();
        }

      }
    });

    vBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Leaves without saving. Picks live only in this fragment's calendars, so the stored
        // filter stays unchanged.
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

  }
}
