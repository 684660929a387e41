/*
 * Feeds a list with one row per FootInfo. A row is built in code only when no view is passed in
 * for reuse, and a RowHolder kept in the row's tag lets a reused row be refilled without looking
 * up its children. Sizes are given in dp and sp and turned into pixels with the screen density,
 * which is read once in the constructor.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.data.mode.FootInfo;

import java.util.List;

/**
 * Rows of the food popup: the food's picture and its count text (e.g. "x1.5"). Rows are built in
 * code. getItem returns the FootInfo itself, which the popup's click listener reads back.
 */
public class FootAdapter extends BaseAdapter {

	private static final int IMAGE_SIZE_DP = 36;
	private static final int PADDING_DP = 6;
	private static final int TEXT_SIZE_SP = 16;

	private Context mContext;
	private List<FootInfo> mFoots;
	private float mDensity;

	/**
	 * @param foots may be null, which shows an empty list
	 */
	public FootAdapter(Context context, List<FootInfo> foots) {
		mContext = context;
		mFoots = foots;
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getCount() {
		return mFoots == null ? 0 : mFoots.size();
	}

	@Override
	public Object getItem(int position) {
		return mFoots.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			// Padding and image size are converted to pixels: at density 2.0, 6 dp gives 12 px and
			// 36 dp gives 72 px.
			int padding = (int) (PADDING_DP * mDensity);
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			// AbsListView.LayoutParams are used because the row is placed directly in a list.
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			holder = new RowHolder();
			holder.mImage = new ImageView(mContext);
			holder.mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			int imageSize = (int) (IMAGE_SIZE_DP * mDensity);
			row.addView(holder.mImage, new LinearLayout.LayoutParams(imageSize, imageSize));

			holder.mNum = new TextView(mContext);
			// setTextSize with one argument takes sp, so the text follows the user's font size
			// setting.
			holder.mNum.setTextSize(TEXT_SIZE_SP);
			holder.mNum.setTextColor(Color.BLACK);
			holder.mNum.setPadding(padding, 0, 0, 0);
			row.addView(holder.mNum, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			row.setTag(holder);
			convertView = row;
		} else {
			holder = (RowHolder) convertView.getTag();
		}

		FootInfo foot = mFoots.get(position);
		// An image of 0 means no drawable was found for the food.
		if (foot.getFoot_image() != 0) {
			holder.mImage.setImageResource(foot.getFoot_image());
		} else {
			// Clearing the image matters on a reused row, which would otherwise keep the previous
			// food's picture.
			holder.mImage.setImageDrawable(null);
		}
		holder.mNum.setText(foot.getFoot_num());
		return convertView;
	}

	/**
	 * Holds the two child views of a row, so getView can refill a reused row through plain field
	 * access.
	 */
	private static class RowHolder {
		ImageView mImage;
		TextView mNum;
	}
}
