package com.zalvazo.smartwatch.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A plain two-button dialog: a title, a message that scrolls when long, and a left and a right
 * button side by side. The views are made in code. Button 0 is the left one and button 1 the right
 * one; a button only closes the dialog if its listener does so. setBackEnable decides whether the
 * back key closes the dialog.
 */
public class NormalDialog extends Dialog {

	private static final String TAG = "NormalDialog";

	public static final int BUTTON_LEFT = 0;
	public static final int BUTTON_RIGHT = 1;

	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
	private static final int TITLE_COLOR = 0xFF333333;
	private static final int MESSAGE_COLOR = 0xFF666666;
	private static final int DIVIDER_COLOR = 0xFFDDDDDD;
	private static final int BUTTON_TEXT_COLOR = 0xFF40B1F3;
	private static final int CORNER_DP = 8;
	private static final int PADDING_DP = 16;
	private static final int BUTTON_HEIGHT_DP = 48;
	private static final int MESSAGE_MAX_HEIGHT_DP = 300;
	private static final float WIDTH_RATIO = 0.85f;

	private TextView mTitleView;
	private TextView mMessageView;
	private Button mLeftButton;
	private Button mRightButton;
	private View mButtonDivider;
	private float mDensity;

	public NormalDialog(Context context) {
		super(context);
		mDensity = context.getResources().getDisplayMetrics().density;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(buildContentView(context));
		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		setCanceledOnTouchOutside(false);
	}

	private int dp(int value) {
		return (int) (value * mDensity + 0.5f);
	}

	private View buildContentView(Context context) {
		int padding = dp(PADDING_DP);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable background = new GradientDrawable();
		background.setColor(BACKGROUND_COLOR);
		background.setCornerRadius(dp(CORNER_DP));
		root.setBackground(background);

		mTitleView = new TextView(context);
		mTitleView.setTextColor(TITLE_COLOR);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
		mTitleView.setGravity(Gravity.CENTER);
		mTitleView.setPadding(padding, padding, padding, padding / 2);
		mTitleView.setVisibility(View.GONE);
		root.addView(mTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The message sits in a scroll view capped in height, so a long text keeps the buttons
		// on screen.
		ScrollView scrollView = new ScrollView(context) {

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int maxHeight = dp(MESSAGE_MAX_HEIGHT_DP);
				if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
					maxHeight = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
				}
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
			}
		};
		mMessageView = new TextView(context);
		mMessageView.setTextColor(MESSAGE_COLOR);
		mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mMessageView.setPadding(padding, padding / 2, padding, padding);
		mMessageView.setLineSpacing(0, 1.2f);
		scrollView.addView(mMessageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		View divider = new View(context);
		divider.setBackgroundColor(DIVIDER_COLOR);
		root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.max(1, dp(1) / 2)));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		mLeftButton = makeButton(context);
		buttons.addView(mLeftButton, new LinearLayout.LayoutParams(0, dp(BUTTON_HEIGHT_DP), 1));
		mButtonDivider = new View(context);
		mButtonDivider.setBackgroundColor(DIVIDER_COLOR);
		buttons.addView(mButtonDivider, new LinearLayout.LayoutParams(Math.max(1, dp(1) / 2),
				ViewGroup.LayoutParams.MATCH_PARENT));
		mRightButton = makeButton(context);
		buttons.addView(mRightButton, new LinearLayout.LayoutParams(0, dp(BUTTON_HEIGHT_DP), 1));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		updateButtons();
		return root;
	}

	private Button makeButton(Context context) {
		Button button = new Button(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextColor(BUTTON_TEXT_COLOR);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setAllCaps(false);
		return button;
	}

	/**
	 * Only buttons that were given a text are shown; the divider only between two shown buttons.
	 */
	private void updateButtons() {
		boolean left = !TextUtils.isEmpty(mLeftButton.getText());
		boolean right = !TextUtils.isEmpty(mRightButton.getText());
		mLeftButton.setVisibility(left ? View.VISIBLE : View.GONE);
		mRightButton.setVisibility(right ? View.VISIBLE : View.GONE);
		mButtonDivider.setVisibility(left && right ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
		mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getText(titleId));
	}

	/**
	 * @param message the text of the dialog body
	 * @param isHtml true reads the message as HTML (line breaks as br, links clickable); false
	 *            shows it as plain text, line breaks included
	 */
	public void setMessage(String message, boolean isHtml) {
		if (message == null) {
			message = "";
		}
		if (isHtml) {
			mMessageView.setText(Html.fromHtml(message));
			mMessageView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			mMessageView.setText(message);
		}
	}

	public void setLeftButton(int textId) {
		mLeftButton.setText(textId);
		updateButtons();
	}

	public void setRightButton(int textId) {
		mRightButton.setText(textId);
		updateButtons();
	}

	/**
	 * @param which BUTTON_LEFT (0) or BUTTON_RIGHT (1)
	 */
	public void setButtonListener(int which, View.OnClickListener listener) {
		if (which == BUTTON_LEFT) {
			mLeftButton.setOnClickListener(listener);
		} else if (which == BUTTON_RIGHT) {
			mRightButton.setOnClickListener(listener);
		} else {
			Log.w(TAG, "no button " + which);
		}
	}

	/**
	 * @param enable true lets the back key close the dialog
	 */
	public void setBackEnable(boolean enable) {
		setCancelable(enable);
	}

	@Override
	public void show() {
		super.show();
		Window window = getWindow();
		if (window != null) {
			int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * WIDTH_RATIO);
			window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
}
