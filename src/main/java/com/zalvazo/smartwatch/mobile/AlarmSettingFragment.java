/*
 * Lets the user set up to two reminder alarms, each with a label, a date-time and an on/off
 * switch. onCreateView binds the views and makes the time fields open a picker instead of the
 * keyboard. onResume then calls initViews, which fills the slots from SqliteHelper and only
 * afterwards attaches the switch listener. Flipping a switch rewrites that slot's stored row and
 * adds or removes the alarm through TaskManager. Each slot is identified by its switch's view id,
 * which is also stored as the event id, so the two fields, the database rows and the scheduled
 * alarms are all keyed by the same integer.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.AlarmEvent;
import com.zalvazo.smartwatch.mobile.dialog.DateTimePickerDialog;
import com.zalvazo.smartwristband.TaskManager.TaskManager;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmSettingFragment extends CustomFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private Switch mEvent1Switch;
	private Switch mEvent2Switch;
	private EditText mEvent1;	
	private EditText mEvent2;	
	private EditText mEvent1Time;	
	private EditText mEvent2Time;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 // Inflating with a null parent means the layout root's layout_* attributes are not
		 // applied against the container.
		 View v =inflater.inflate(R.layout.alarm_setting_layout, null);
		 mEvent1Switch = (Switch) v.findViewById(R.id.event1_switch);
		 mEvent2Switch = (Switch) v.findViewById(R.id.event2_switch);
		 mEvent1 = (EditText) v.findViewById(R.id.event_text1);
		 mEvent2 = (EditText) v.findViewById(R.id.event_text2);
		 mEvent1Time = (EditText) v.findViewById(R.id.event_time1);
		 mEvent2Time = (EditText) v.findViewById(R.id.event_time2);
		
		 hostActivity.setActionBarTitle(R.string.device_setting_alarm_remind);
		 
		 // Without focus the time field cannot be typed into, so a tap reaches onClick and opens
		 // the picker; the stored time therefore always comes from the picker's format.
		 mEvent1Time.setFocusable(false);
		 mEvent2Time.setFocusable(false);
		 mEvent1Time.setOnClickListener(this);
		 mEvent2Time.setOnClickListener(this);
		 return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.event1_switch:
				// While a slot is on, its label and time are locked, so the values saved and
				// scheduled below cannot drift from what is shown; the user must switch it off to
				// edit them.
				mEvent1.setClickable(!isChecked);
				mEvent1.setEnabled(!isChecked);

				mEvent1Time.setClickable(!isChecked);
				mEvent1Time.setEnabled(!isChecked);

				// With no time chosen, nothing is saved or scheduled, although the switch still
				// flips and the fields are still locked or unlocked.
				if(!StringUtils.isEmpty(mEvent1Time.getText().toString())){
					AlarmEvent event = new AlarmEvent();
					event.setEnabled(isChecked);
					event.setEventId(R.id.event1_switch);
					event.setTime(mEvent1Time.getText().toString());
					// An empty label falls back to the field's hint, so a stored or scheduled
					// event never carries an empty text.
					event.setEvent(StringUtils.isEmpty(mEvent1.getText().toString()) ? mEvent1.getHint().toString() : mEvent1.getText().toString());
					
					// Deleting by slot id before inserting keeps at most one stored row per slot,
					// whether the alarm is being turned on or off.
					SqliteHelper.getInstance(hostActivity).deleteAlarmEvent(event.getEventId());
					SqliteHelper.getInstance(hostActivity).insertAlarmEventValue(null, event);
						
					// Turning off still passes the time and label, matching the call made when the
					// alarm was added.
					if (isChecked) {
							TaskManager.getInstance(hostActivity).addAlarm(event.getEventId(), event.getTime(),
									event.getEvent());
					} else {
							TaskManager.getInstance(hostActivity).deleteAlarm(event.getEventId(), event.getTime(),
									event.getEvent());
					}
				}
				break;
			// Slot two mirrors slot one, keyed by event2_switch.
			case R.id.event2_switch:
				mEvent2.setClickable(!isChecked);
				mEvent2.setEnabled(!isChecked);

				mEvent2Time.setClickable(!isChecked);
				mEvent2Time.setEnabled(!isChecked);

				if(!StringUtils.isEmpty(mEvent2Time.getText().toString())){
					AlarmEvent event = new AlarmEvent();
					event.setEnabled(isChecked);
					event.setEventId(R.id.event2_switch);
					event.setTime(mEvent2Time.getText().toString());
					event.setEvent(StringUtils.isEmpty(mEvent2.getText().toString()) ? mEvent2.getHint().toString() : mEvent2.getText().toString());
					
					SqliteHelper.getInstance(hostActivity).deleteAlarmEvent(event.getEventId());
					SqliteHelper.getInstance(hostActivity).insertAlarmEventValue(null, event);

					if (isChecked) {
							TaskManager.getInstance(hostActivity).addAlarm(event.getEventId(), event.getTime(),
									event.getEvent());
					} else {
							TaskManager.getInstance(hostActivity).deleteAlarm(event.getEventId(), event.getTime(),
									event.getEvent());
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.event_time1:
				createDateTimeDialog(mEvent1Time);
				break;
			case R.id.event_time2:
				createDateTimeDialog(mEvent2Time);
				break;
		}
	}

	/**
	 * Opens a 24-hour date-time picker; on confirm it writes the chosen moment into editView, and
	 * cancel leaves the field unchanged.
	 */
	private void createDateTimeDialog(final EditText editView) {
		DateTimePickerDialog dateTimePicKDialog = new DateTimePickerDialog(hostActivity,
				new DateTimePickerDialog.ICustomDateTimeListener() {

					@Override
					public void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName,
							String monthShortName, int monthNumber, int date, String weekDayFullName,
							String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM) {
						// Seconds are zeroed before formatting, so picking 7:05 PM yields a time
						// part of 19:05:00.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						dateSelected.setSeconds(0);
						editView.setText(sdf.format(dateSelected));
					}

					@Override
					public void onCancel() {

					}
				});
		dateTimePicKDialog.set24HourFormat(true);
		dateTimePicKDialog.showDialog();
	}
	
	private void initViews() {
		
		// Only the first two returned rows are read, each matched to a slot by event id; rows with
		// other ids are ignored, and if both rows share a slot id, the second one wins.
		List<AlarmEvent> events = SqliteHelper.getInstance(hostActivity).getAlarmEvent(null);
		
		if(events != null && events.size() > 0){
			if(events.get(0).getEventId() == R.id.event1_switch){
				mEvent1.setText(events.get(0).getEvent());
				mEvent1Time.setText(events.get(0).getTime());
				// On the first resume no listener is attached yet, so restoring the checked state
				// does not rewrite the database or reschedule the alarm.
				mEvent1Switch.setChecked(events.get(0).isEnabled());
			}else if(events.get(0).getEventId() == R.id.event2_switch){
				mEvent2.setText(events.get(0).getEvent());
				mEvent2Time.setText(events.get(0).getTime());
				mEvent2Switch.setChecked(events.get(0).isEnabled());
			}
			
			if(events.size() > 1){
				if(events.get(1).getEventId() == R.id.event1_switch){
					mEvent1.setText(events.get(1).getEvent());
					mEvent1Time.setText(events.get(1).getTime());
					mEvent1Switch.setChecked(events.get(1).isEnabled());
				}else if(events.get(1).getEventId() == R.id.event2_switch){
					mEvent2.setText(events.get(1).getEvent());
					mEvent2Time.setText(events.get(1).getTime());
					mEvent2Switch.setChecked(events.get(1).isEnabled());
				}
			}
		}
		

		// The listeners are attached after the restore, for the reason above; on later resumes,
		// setChecked fires the listener only if the stored state differs from the switch.
		mEvent1Switch.setOnCheckedChangeListener(AlarmSettingFragment.this);
		mEvent2Switch.setOnCheckedChangeListener(AlarmSettingFragment.this);

		// Lock the fields of restored slots that are on, as onCheckedChanged would.
		mEvent1.setClickable(!mEvent1Switch.isChecked());
		mEvent1.setEnabled(!mEvent1Switch.isChecked());
		mEvent1Time.setClickable(!mEvent1Switch.isChecked());
		mEvent1Time.setEnabled(!mEvent1Switch.isChecked());
		mEvent2.setClickable(!mEvent2Switch.isChecked());
		mEvent2.setEnabled(!mEvent2Switch.isChecked());
		mEvent2Time.setClickable(!mEvent2Switch.isChecked());
		mEvent2Time.setEnabled(!mEvent2Switch.isChecked());

	}
}
