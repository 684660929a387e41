package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that may wrap over several lines and ends its last allowed line with "..." when the
 * text is longer than setMaxLines allows. BlueRingProgressView draws its title with it.
 */
public class TextViewMultilineEllipse extends TextView {

	public TextViewMultilineEllipse(Context context) {
		this(context, null);
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
