package com.zalvazo.smartwatch.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A wait dialog: a spinning wheel and a message, on a dark rounded panel. Callers keep one
 * instance and show and dismiss it as their requests start and end, so a second show while it is
 * up, and a dismiss while it is down, do nothing. Back closes it; a touch outside does not.
 */
public class LoadingFragmentDialog extends DialogFragment {

	private static final String TAG = "LoadingFragmentDialog";
	private static final String ARG_MESSAGE_ID = "message_id";

	private static final int BACKGROUND_COLOR = 0xCC000000;
	private static final int CORNER_DP = 8;
	private static final int PADDING_DP = 20;
	private static final int TEXT_SIZE_SP = 16;

	private boolean mShowing;

	/**
	 * @param messageId the string resource shown beside the wheel; 0 shows the wheel alone
	 */
	public static LoadingFragmentDialog newInstance(int messageId) {
		LoadingFragmentDialog dialog = new LoadingFragmentDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE_ID, messageId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (PADDING_DP * density);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(BACKGROUND_COLOR);
		background.setCornerRadius(CORNER_DP * density);
		content.setBackground(background);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		content.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		int messageId = getArguments() == null ? 0 : getArguments().getInt(ARG_MESSAGE_ID);
		if (messageId != 0) {
			TextView message = new TextView(context);
			message.setTextColor(Color.WHITE);
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
			message.setPadding(padding, 0, 0, 0);
			try {
				message.setText(messageId);
			} catch (android.content.res.Resources.NotFoundException e) {
				Log.w(TAG, "no string for message id " + messageId);
				message.setVisibility(View.GONE);
			}
			content.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		if (mShowing) {
			return;
		}
		mShowing = true;
		super.show(manager, tag);
	}

	/**
	 * Closes the dialog, also after the host has saved its state (request results may arrive
	 * then).
	 */
	@Override
	public void dismiss() {
		if (!mShowing) {
			return;
		}
		mShowing = false;
		super.dismissAllowingStateLoss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Also reached when back closes the dialog.
		mShowing = false;
		super.onDismiss(dialog);
	}
}
