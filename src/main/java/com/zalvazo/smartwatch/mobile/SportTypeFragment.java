/*
 * Shows a group of sport-type radio buttons and reports which one is checked. onCreateView
 * inflates the layout and init binds the group and its buttons and disables the group.
 * getSportType can only be called after the view exists; it installs a change listener that keeps
 * sprotType current and returns the checked button's text.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SportTypeFragment extends CustomFragment {

	private View view;
	private RadioGroup radioGroup;
	private RadioButton radio_sleep, radio_foot, radio_running, radio_cycle,
			radio_swimming, radio_backetball;
	/**
	 * Last known selected label; it stays null until a button is checked.
	 */
	private String sprotType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sport_type, null);
		init();
		setTitle(R.string.sport_type);
		return view;
	}

	public void init() {
		radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup_sport_type);
		radio_sleep = (RadioButton) view.findViewById(R.id.radio_sleep);
		radio_foot = (RadioButton) view.findViewById(R.id.radio_foot);
		radio_running = (RadioButton) view.findViewById(R.id.radio_running);
		radio_cycle = (RadioButton) view.findViewById(R.id.radio_cycle);
		radio_swimming = (RadioButton) view.findViewById(R.id.radio_swimming);
		radio_backetball = (RadioButton) view
				.findViewById(R.id.radio_backetball);
		
		radioGroup.setEnabled(false);
	}

	/**
	 * Returns the text of the currently checked button; the listener registered here also
	 * records later changes.
	 */
	public String getSportType() {
		// Each call replaces the previously installed listener, so only one listener is active at
		// a time.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						switch (checkedId) {
						case R.id.radio_sleep:
							sprotType = radio_sleep.getText().toString();
							break;

						case R.id.radio_foot:
							sprotType = radio_foot.getText().toString();
							break;

						case R.id.radio_running:
							sprotType = radio_running.getText().toString();
							break;

						case R.id.radio_cycle:
							sprotType = radio_cycle.getText().toString();
							break;

						case R.id.radio_swimming:
							sprotType = radio_swimming.getText().toString();
							break;

						case R.id.radio_backetball:
							sprotType = radio_backetball.getText().toString();
							break;
						}

					}
				});
		int checkedId = radioGroup.getCheckedRadioButtonId();
		// RadioGroup reports -1 when nothing is checked; in that case the last value recorded by
		// the listener is returned, or null if none was recorded.
		if (checkedId != -1) {
			sprotType = ((RadioButton) radioGroup.findViewById(checkedId))
					.getText().toString();
		}
		return sprotType;

	}
}
