/*
 * Pop-up under the front-page title with two actions, pick a date and download. Each tap, on the
 * background or on either item, first calls FrontPageFragment.instance.updatePopTitle, which pops
 * the back stack and so closes this pop-up. The chosen action then runs through the same static
 * reference: the date picker stores a new date string and reloads the image, and download calls
 * downloadImage.
 */
package com.caldelia.wisenewsapp.fragments;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.widgets.MyDatePickerDialog;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FrontPageTitlePopFragment extends Fragment implements View.OnTouchListener {
	private TextView datepicker;
	private TextView download;
	private SharedPreferences settings;
	private String language;
	private Caldelia caldelia;
	private Utilities utilities;
	private String mobileToken;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		caldelia = (Caldelia) getActivity().getApplication();
		utilities = new Utilities(getActivity());
		
		if(savedInstanceState != null) {
			// Copies the saved state back into the application object through setCaldelia, instead
			// of replacing the local reference.
			caldelia.setCaldelia((Caldelia)savedInstanceState.getSerializable("caldelia"));
		}

		settings = getActivity().getSharedPreferences(caldelia.getXML(), 0);
		language = caldelia.getLanguage();
		mobileToken = caldelia.getMobileToken();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frontpage_title_pop, container,
				false);
		datepicker = (TextView) view.findViewById(R.id.datepicker);
		download = (TextView) view.findViewById(R.id.download);
			datepicker.setVisibility(View.VISIBLE);
			download.setVisibility(View.VISIBLE);
		// A tap on the pop-up outside the two items just closes it.
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				FrontPageFragment.instance.updatePopTitle();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		datepicker.setOnTouchListener(this);
		datepicker.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				FrontPageFragment.instance.updatePopTitle();

				final Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR); // current year
				int mMonth = c.get(Calendar.MONTH); // current month
				int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

				// date picker dialog
				MyDatePickerDialog datePickerDialog = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Hong_Kong"));
						// Picker months are zero-based, like Calendar.set, so month 0 comes out as
						// 01 in the formatted string. The time of day stays at the current time.
						cal.set(year, monthOfYear, dayOfMonth);
						SimpleDateFormat sdfDate = new SimpleDateFormat(FrontPageFragment.DATE_FORMAT);
		                sdfDate.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
						FrontPageFragment.instance.setDate(sdfDate.format(cal.getTime()));
						FrontPageFragment.instance.loadImage();
					}
				}, mYear, mMonth, mDay);

				datePickerDialog.setTitle("");
				datePickerDialog.show();
				// Applied after show; it limits the choice to today and earlier.
				datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
				datePickerDialog.setCanceledOnTouchOutside(false);
			}
		});

		download.setOnTouchListener(this);
		download.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				FrontPageFragment.instance.updatePopTitle();
				FrontPageFragment.instance.downloadImage();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("caldelia", caldelia);
	}

	@Override
	 public boolean onTouch(View v, MotionEvent event) {
			// Down dims the view; up or a cancelled touch restores it.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					v.setAlpha((float) 0.2);  break;
				}
				// This switch has no default, so a move leaves the view dimmed until up or cancel
				// arrives.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					v.setAlpha((float) 1.0);  break;
				}
			}

			return false;
	}
}
