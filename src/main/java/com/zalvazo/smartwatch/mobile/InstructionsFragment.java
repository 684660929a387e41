/*
 * Shows the instructions text in a single TextView built in code. The action bar title is set
 * through CustomFragment, which supplies hostActivity once the fragment is attached.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The watch's instructions, opened from the application page.
 */
public class InstructionsFragment extends CustomFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(R.string.instructions);
		TextView text = new TextView(hostActivity);
		text.setText(R.string.instructions_text);
		return text;
	}
}
