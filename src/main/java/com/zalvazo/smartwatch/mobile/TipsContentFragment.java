/*
 * newInstance packs the tip type, an index and the TipsInfo into the fragment arguments.
 * onCreateView reads the index-th advice string back out of them into a TextView built in code.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.data.mode.TipsInfo;

/**
 * One page of advice: the index-th entry of the tip's advice content.
 */
public class TipsContentFragment extends Fragment {
	private static final String ARG_TYPE = "tip_type";
	private static final String ARG_INDEX = "tip_index";
	private static final String ARG_INFO = "tip_info";

	public static TipsContentFragment newInstance(int tipType, int index, TipsInfo info) {
		TipsContentFragment fragment = new TipsContentFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, tipType);
		args.putInt(ARG_INDEX, index);
		// TipsInfo travels as a Serializable inside the arguments, so the page can be rebuilt from
		// them when the fragment is recreated.
		args.putSerializable(ARG_INFO, info);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		int index = getArguments().getInt(ARG_INDEX);
		TipsInfo info = (TipsInfo) getArguments().getSerializable(ARG_INFO);
		String[] content = info == null || info.getAdvise() == null ? null : info.getAdvise().getContent();
		// A missing TipsInfo, advice or content array, or an index past the end of the array,
		// leaves the text empty instead of throwing.
		if (content != null && index < content.length) {
			text.setText(content[index]);
		}
		return text;
	}
}
