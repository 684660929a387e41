package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A drawer that sits at the bottom of the screen: a handle that is always shown, and a content
 * view under it that slides up into view when the panel opens and back down when it closes.
 * Tapping the handle (outside any clickable child of it) toggles the panel; it starts closed.
 *
 * The panel takes its two parts from its children in layout order: the first child is the handle
 * and the second is the content. Further children are left alone.
 */
public class Panel extends LinearLayout {

	private static final String TAG = "Panel";
	private static final int ANIMATION_DURATION = 300;

	private View mHandle;
	private View mContent;
	private boolean mIsOpen;

	public Panel(Context context) {
		this(context, null);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupChildren();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A panel built in code has no inflate step; its children are taken here instead.
		if (mContent == null) {
			setupChildren();
		}
	}

	private void setupChildren() {
		if (getChildCount() < 2) {
			Log.w(TAG, "a panel needs a handle and a content child, found " + getChildCount());
			return;
		}
		mHandle = getChildAt(0);
		mContent = getChildAt(1);
		mContent.setVisibility(mIsOpen ? View.VISIBLE : View.GONE);
		mHandle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setOpen(!mIsOpen, true);
			}
		});
	}

	public boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Opens or closes the panel. With animate the whole panel slides by the content's height, so
	 * the handle travels with the content's edge; without it the content simply shows or hides.
	 */
	public void setOpen(boolean open, boolean animate) {
		if (mContent == null) {
			mIsOpen = open;
			return;
		}
		// A slide still running is stopped where it is and the panel put back in place first.
		animate().cancel();
		setTranslationY(0);
		if (open == mIsOpen) {
			mContent.setVisibility(open ? View.VISIBLE : View.GONE);
			return;
		}
		mIsOpen = open;
		if (!animate || getWidth() == 0) {
			mContent.setVisibility(open ? View.VISIBLE : View.GONE);
			return;
		}
		if (open) {
			mContent.setVisibility(View.VISIBLE);
			// The content is not laid out yet, so its height is measured at the panel's width.
			mContent.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setTranslationY(mContent.getMeasuredHeight());
			animate().translationY(0).setDuration(ANIMATION_DURATION).start();
		} else {
			animate().translationY(mContent.getHeight()).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {

				@Override
				public void run() {
					mContent.setVisibility(View.GONE);
					setTranslationY(0);
				}
			}).start();
		}
	}
}
