/*
 * Collects feedback text and a contact phone number and posts them to the app server. A commit
 * menu item runs commitContact, which requires both fields to be non-empty before showLoading
 * runs. showLoading shows a loading dialog and sends the phone and text through AppServerManager.
 * Success and failure each show their own toast and dismiss the dialog.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;

public class FeedbackFragment extends CustomFragment {

    private View mRootView;
    /**
     * Item id of the commit action, matched in onOptionsItemSelected.
     */
    private static final int MENU_TIME = 3;
    private EditText mFeedbackInfo = null;
    private EditText mFeedbackPhone = null;
    LoadingFragmentDialog mLoadingFragmentDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.feedback_layout, null);
        initView();
        setTitle(R.string.feedback);
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(0, MENU_TIME, 0, "commit")
                .setTitle(R.string.feedback_commit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the commit item is handled here, and every item is still passed on to the
        // superclass.
        switch (item.getItemId()) {
            case MENU_TIME:
                commitContact();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        mFeedbackInfo = (EditText) mRootView.findViewById(R.id.feedback_edit);
        mFeedbackPhone = (EditText) mRootView.findViewById(R.id.feedback_edit_contact);
    }

    private void commitContact() {
        // The feedback text is checked first, so with both fields empty only the missing-text
        // toast appears.
        if (mFeedbackInfo.getText().toString().equals("")) {
            showToast(R.string.feedback_commit_noinfo);
            return;
        }

        // Focus moves to the phone field so the user can fill in the missing value.
        if (mFeedbackPhone.getText().toString().equals("")) {
            showToast(R.string.feedback_commit_nophone);
            mFeedbackPhone.requestFocus();
            return;
        }
        showLoading();
    }

    private void showLoading() {
        AppServerManager serverManager = AppServerManager
                .getInstance((AppApplication) getActivity().getApplication());

        showDialog(R.string.feedback_commiting);
        // The phone number is passed first and the feedback text second.
        serverManager.userFeedback(mFeedbackPhone.getText().toString(), mFeedbackInfo.getText().toString(),
                new AppServerManager.PostDataCallback() {

                    @Override
                    public void PostDataSucc(Object datas) {
                        showToast(R.string.feedback_ok);
                        dismissDialog();
                    }

                    @Override
                    public void PostDataError(Object result) {
                        showToast(R.string.feedback_err);
                        dismissDialog();
                    }
                });
    }

    /**
     * The dialog is created once and then reused, so the message id only takes effect on the first
     * call. Later calls show the dialog with its first message.
     */
    private void showDialog(int id) {
        if (mLoadingFragmentDialog == null) {
            mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(id);
        }
        mLoadingFragmentDialog.show(getFragmentManager(), "dialog");
    }

    private void dismissDialog() {
        if (mLoadingFragmentDialog != null) {
            mLoadingFragmentDialog.dismiss();
        }
    }

    private void showToast(int id) {
        // Server callbacks can arrive after the fragment has left its activity. Without this check
        // the toast would get a null context.
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
    }
}
