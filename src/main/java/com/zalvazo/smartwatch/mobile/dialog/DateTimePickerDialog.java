package com.zalvazo.smartwatch.mobile.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a date and a time in one dialog: a date picker above a time picker, both starting at now,
 * with OK and Cancel. OK hands the choice to the listener's onSet in many forms at once; Cancel or
 * back calls onCancel. The seconds are those of the moment the dialog was made, since only hours
 * and minutes are picked.
 */
public class DateTimePickerDialog {

	/**
	 * Told the outcome of a DateTimePickerDialog.
	 */
	public interface ICustomDateTimeListener {

		/**
		 * @param calendarSelected the chosen moment
		 * @param dateSelected the same moment as a Date
		 * @param year the year, e.g. 2015
		 * @param monthFullName the month's name in the default locale, e.g. "January"
		 * @param monthShortName the month's short name, e.g. "Jan"
		 * @param monthNumber the month as Calendar counts it, 0 for January to 11 for December
		 * @param date the day of the month, 1 to 31
		 * @param weekDayFullName the weekday's name, e.g. "Monday"
		 * @param weekDayShortName the weekday's short name, e.g. "Mon"
		 * @param hour24 the hour on a 24-hour clock, 0 to 23
		 * @param hour12 the hour on a 12-hour clock, 1 to 12
		 * @param min the minutes, 0 to 59
		 * @param sec the seconds, 0 to 59
		 * @param AM_PM "AM" or "PM"
		 */
		void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName,
				String monthShortName, int monthNumber, int date, String weekDayFullName,
				String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM);

		void onCancel();
	}

	private Activity mActivity;
	private ICustomDateTimeListener mListener;
	private Calendar mCalendar;
	private boolean mIs24HourView;
	private AlertDialog mDialog;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	public DateTimePickerDialog(Activity activity, ICustomDateTimeListener listener) {
		mActivity = activity;
		mListener = listener;
		mCalendar = Calendar.getInstance();
	}

	public void set24HourFormat(boolean is24HourView) {
		mIs24HourView = is24HourView;
		if (mTimePicker != null) {
			mTimePicker.setIs24HourView(is24HourView);
		}
	}

	public void showDialog() {
		if (mDialog == null) {
			mDialog = createDialog();
		}
		mDialog.show();
	}

	public void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private AlertDialog createDialog() {
		// The Holo theme gives the spinner pickers, which fit one above the other.
		Context pickerContext = new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog);

		LinearLayout content = new LinearLayout(pickerContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);

		mDatePicker = new DatePicker(pickerContext);
		mDatePicker.setCalendarViewShown(false);
		mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), null);
		content.addView(mDatePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mTimePicker = new TimePicker(pickerContext);
		mTimePicker.setIs24HourView(mIs24HourView);
		mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
		content.addView(mTimePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scrollView = new ScrollView(pickerContext);
		scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(scrollView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDateTimeSet();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});
		return builder.create();
	}

	private void onDateTimeSet() {
		// Spinners only commit a typed value when they lose focus.
		mDatePicker.clearFocus();
		mTimePicker.clearFocus();
		mCalendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		if (mListener == null) {
			return;
		}

		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		int month = mCalendar.get(Calendar.MONTH);
		int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
		int hour24 = mCalendar.get(Calendar.HOUR_OF_DAY);
		int hour12 = mCalendar.get(Calendar.HOUR);
		if (hour12 == 0) {
			hour12 = 12;
		}
		String amPm = mCalendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

		mListener.onSet((Calendar) mCalendar.clone(), mCalendar.getTime(), mCalendar.get(Calendar.YEAR),
				symbols.getMonths()[month], symbols.getShortMonths()[month], month,
				mCalendar.get(Calendar.DAY_OF_MONTH), symbols.getWeekdays()[weekDay],
				symbols.getShortWeekdays()[weekDay], hour24, hour12, mCalendar.get(Calendar.MINUTE),
				mCalendar.get(Calendar.SECOND), amPm);
	}
}
