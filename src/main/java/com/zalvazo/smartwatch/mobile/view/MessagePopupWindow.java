/*
 * Shows a short text message in a popup near the top center of the screen and dismisses it after a
 * timeout. showAsDropDown sets the text, shows the window and starts a CustomTimer whose timeout
 * posts a message to an inner Handler, which dismisses the window on that handler's thread. A
 * dismissal by timeout, outside touch or dismissPopupWindow runs onDismiss, which stops and drops
 * the timer so the next show creates a new one with its own timeout.
 */
package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.CustomTimer;
import com.zalvazo.smartwatch.mobile.common.CustomTimerCallback;

public class MessagePopupWindow implements OnDismissListener {

    private static final int DISMISS_POPUP_WINDOW = 1000;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this object.
     */
    private MyHandler mMyHandler = new MyHandler();
    private PopupWindow mPopupWindow;
    private TextView mMessageTextView;
    private CustomTimer mCustomTimer;

    /**
     * Vertical offset from the top passed to showAtLocation; 0 until setHeight is called.
     */
    private int height;

    public MessagePopupWindow(Context context) {

        initPopupWindow(context);
    }

    private void initPopupWindow(Context context) {
        if(mPopupWindow==null){
            LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = mLayoutInflater.inflate(R.layout.message_popup_window_layout, null);
            mMessageTextView = (TextView) contentView.findViewById(R.id.message_popup_text);

            mPopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mPopupWindow.setTouchable(true);
            // A background drawable is set below; PopupWindow relies on one for outside touches to
            // dismiss it on older platform releases.
            mPopupWindow.setOutsideTouchable(true);

            mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.hearlth_sport_chart_title_bg));
            mPopupWindow.setOnDismissListener(this);
            mPopupWindow.setAnimationStyle(R.style.MessagePopupWindowAnimation);
        }
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void showAsDropDown(View anchor, String message, int valid_timeout) {
        // Dismissing first fires onDismiss, which clears the old timer, so startTimer builds a new
        // one for this message.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        mMessageTextView.setText(message);

        // The window goes to the top center of the anchor's window, offset down by height; the
        // anchor only supplies the window token.
        mPopupWindow.showAtLocation(anchor, Gravity.TOP|Gravity.CENTER, 0, height);

        startTimer(valid_timeout);
    }

    public void dismissPopupWindow() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private int getPopHeight(View v) {
        int[] location = new int[2];
        int y;
        v.getLocationOnScreen(location);
        y = location[1] + v.getHeight();
        return y;
    }


    //消息提示的有效时长
    private void startTimer(int valid_timeout) {
        // A timer is created only when none exists; while one is held, a new timeout value is
        // ignored until a dismissal clears it.
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(null, valid_timeout, new CustomTimerCallback() {
                @Override
                protected void onTimeout() {
                    // The callback hands off to the handler rather than touching the window, so
                    // dismissal runs on the handler's thread.
                    mMyHandler.sendEmptyMessage(DISMISS_POPUP_WINDOW);
                }

                @Override
                protected void onTick(int millisUntilFinished) {
                }
            });
        }
    }

    /**
     * Does nothing when no timer is held, so repeated dismissals need no extra check.
     */
    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stop();
            mCustomTimer = null;
        }
    }

    @Override
    public void onDismiss() {
        stopTimer();
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DISMISS_POPUP_WINDOW: {
                    if (mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                }

                break;
            }
        }
    }

}
