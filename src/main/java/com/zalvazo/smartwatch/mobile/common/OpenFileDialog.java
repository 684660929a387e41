package com.zalvazo.smartwatch.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A file picker dialog for Activity.onCreateDialog. It lists a folder: "/" (go to the root) and
 * ".." (go up) first, then the sub-folders, then the files. Tapping a folder opens it; tapping a
 * file closes the dialog and hands its path to the callback in a Bundle under "path" (and its
 * name under "name").
 */
public class OpenFileDialog {

	private static final String TAG = "OpenFileDialog";

	public static final String KEY_PATH = "path";
	public static final String KEY_NAME = "name";

	// Keys of the images map: the root entry, the parent entry, a folder, and the icon for files
	// whose extension has no icon of its own. Other keys are file extensions without the dot.
	static final String sRoot = "/";
	static final String sParent = "..";
	static final String sFolder = ".";
	static final String sEmpty = "";

	/**
	 * id is the managed-dialog id the activity passed to showDialog. suffix limits the files
	 * shown to names ending in one of its ';'-separated endings (for example ".txt;.bin"); ""
	 * shows every file. images maps the keys above to drawable ids.
	 */
	public static Dialog createDialog(int id, Activity activity, String title, CallbackBundle callback,
			String suffix, Map<String, Integer> images) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		FileSelectView fileView = new FileSelectView(activity, id, title, callback, suffix, images);
		builder.setView(fileView);
		Dialog dialog = builder.create();
		dialog.setTitle(title);
		fileView.setDialog(dialog);
		return dialog;
	}

	static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {

		private final Activity mActivity;
		private final int mDialogId;
		private final String mTitle;
		private final CallbackBundle mCallback;
		private final String[] mSuffixes;
		private final Map<String, Integer> mImages;
		private Dialog mDialog;
		private String mPath;
		private List<Map<String, Object>> mEntries = new ArrayList<Map<String, Object>>();

		public FileSelectView(Activity activity, int dialogId, String title, CallbackBundle callback,
				String suffix, Map<String, Integer> images) {
			super(activity);
			mActivity = activity;
			mDialogId = dialogId;
			mTitle = title;
			mCallback = callback;
			mImages = images != null ? images : new HashMap<String, Integer>();
			mSuffixes = (suffix == null || suffix.length() == 0) ? new String[0] : suffix.toLowerCase().split(";");
			setOnItemClickListener(this);
			if (!refreshFileList(Environment.getExternalStorageDirectory().getPath())) {
				File appDir = activity.getExternalFilesDir(null);
				if (appDir == null || !refreshFileList(appDir.getPath())) {
					refreshFileList(sRoot);
				}
			}
		}

		void setDialog(Dialog dialog) {
			mDialog = dialog;
			updateTitle();
		}

		private int getImageId(String key) {
			Integer id = mImages.get(key);
			if (id == null) {
				id = mImages.get(sEmpty);
			}
			return id == null ? 0 : id.intValue();
		}

		private boolean acceptFile(String name) {
			if (mSuffixes.length == 0) {
				return true;
			}
			String lower = name.toLowerCase();
			for (int i = 0; i < mSuffixes.length; i++) {
				if (mSuffixes[i].length() > 0 && lower.endsWith(mSuffixes[i])) {
					return true;
				}
			}
			return false;
		}

		private Map<String, Object> entry(String name, String path, int imageId) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("path", path);
			map.put("img", imageId);
			return map;
		}

		/** Lists path; returns false and keeps the current list when path cannot be read. */
		private boolean refreshFileList(String path) {
			File[] files = new File(path).listFiles();
			if (files == null) {
				Log.w(TAG, "cannot list " + path);
				return false;
			}
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});

			mPath = path;
			mEntries = new ArrayList<Map<String, Object>>();
			if (!sRoot.equals(path)) {
				mEntries.add(entry(sRoot, sRoot, getImageId(sRoot)));
				mEntries.add(entry(sParent, new File(path).getParent(), getImageId(sParent)));
			}
			for (File file : files) {
				if (file.isDirectory()) {
					mEntries.add(entry(file.getName(), file.getPath(), getImageId(sFolder)));
				} else if (acceptFile(file.getName())) {
					String name = file.getName();
					int dot = name.lastIndexOf('.');
					String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : sEmpty;
					mEntries.add(entry(name, file.getPath(), getImageId(ext)));
				}
			}
			setAdapter(new SimpleAdapter(getContext(), mEntries, android.R.layout.activity_list_item,
					new String[] { "img", "name" }, new int[] { android.R.id.icon, android.R.id.text1 }));
			updateTitle();
			return true;
		}

		private void updateTitle() {
			if (mDialog != null && mPath != null) {
				mDialog.setTitle(mTitle + " " + mPath);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String path = (String) mEntries.get(position).get("path");
			String name = (String) mEntries.get(position).get("name");
			if (path == null) {
				return;
			}
			File file = new File(path);
			if (sRoot.equals(name) || sParent.equals(name) || file.isDirectory()) {
				refreshFileList(path);
				return;
			}

			dismiss();
			if (mCallback != null) {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_PATH, path);
				bundle.putString(KEY_NAME, name);
				mCallback.callback(bundle);
			}
		}

		@SuppressWarnings("deprecation")
		private void dismiss() {
			try {
				mActivity.dismissDialog(mDialogId);
			} catch (IllegalArgumentException e) {
				// not shown through showDialog(id)
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
		}
	}
}
