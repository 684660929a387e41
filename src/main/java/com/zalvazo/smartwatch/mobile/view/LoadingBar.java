package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A busy indicator for a loading dialog: a spinning wheel with a line of text beside it, on a dark
 * rounded panel. The children are made in code, so a layout only needs the LoadingBar itself.
 * Empty text hides the label and leaves the wheel alone.
 */
public class LoadingBar extends LinearLayout {

	private static final int BACKGROUND_COLOR = 0xCC000000;
	private static final int CORNER_DP = 8;
	private static final int PADDING_DP = 16;
	private static final int TEXT_SIZE_SP = 16;

	private ProgressBar mProgressBar;
	private TextView mTextView;

	public LoadingBar(Context context) {
		this(context, null);
	}

	public LoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (PADDING_DP * density);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(BACKGROUND_COLOR);
		background.setCornerRadius(CORNER_DP * density);
		setBackground(background);

		mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);
		addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mTextView = new TextView(context);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		mTextView.setPadding(padding, 0, 0, 0);
		mTextView.setVisibility(View.GONE);
		addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(String text) {
		mTextView.setText(text);
		mTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
