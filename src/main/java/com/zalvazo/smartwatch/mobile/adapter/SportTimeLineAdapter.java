/*
 * Fills a list with one row per SportTimeLineInfo, picking each row's background from its sport
 * mode and its position, then filling the duration, step and calorie texts. A row is inflated
 * once, and its child views are cached in a ViewHolder kept as the view's tag, so later calls
 * reuse the row without new lookups. The step and calorie texts are built by two helper methods
 * that style only the number, so it stands out from the label text around it.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.data.mode.SportTimeLineInfo;

import java.util.List;

public class SportTimeLineAdapter extends BaseAdapter{
	private List<SportTimeLineInfo> sportList;
	private Context context;

	public SportTimeLineAdapter(Context context,
			List<SportTimeLineInfo> sportList) {
		this.context = context;
		this.sportList = sportList;

	}

	@Override
	public int getCount() {
		return sportList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null, which getView turns into a null row; a negative
		// position still reaches list.get and throws.
		return position >= getCount() ? null : sportList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			// The tag is always the ViewHolder set when this row was inflated, so the cast holds
			// for rows made by this adapter.
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sport_timeline_list_item, null);
			holder.sport_timeline_linear = (LinearLayout) convertView
					.findViewById(R.id.sport_timeline_linear);
			holder.sport_timeline_time = (TextView) convertView
					.findViewById(R.id.sport_timeline_time);
			holder.sport_timeline_step = (TextView) convertView
					.findViewById(R.id.sport_timeline_step);
			holder.sport_timeline_calorie = (TextView) convertView
					.findViewById(R.id.sport_timeline_caloric);
			convertView.setTag(holder);
		}

		SportTimeLineInfo sportInfo = (SportTimeLineInfo) getItem(position);

		if (sportInfo == null) {
			return convertView = null;
		}

		int sport_type = sportInfo.getSportMode();
		// A mode of 0 or below keeps this at 0, and setBackgroundResource(0) removes any
		// background a reused row had.
		int backGroundId = 0;
		// The first row gets the "up" drawable and every later row the "middle" one; mode 1 is
		// walking and any mode of 2 or more is running. The second position test always passes,
		// because getItem has already returned a non-null item.
		if (position == 0) {
			if (sport_type == 1) {
				backGroundId = R.drawable.sport_walk_up;
			} else if (sport_type >= 2) {
				backGroundId = R.drawable.sport_run_up;
			}
		} else if ((position > 0) && (position < getCount())) {

			if (sport_type == 1) {
				backGroundId = R.drawable.sport_walk_middle;
			} else if (sport_type >= 2) {
				backGroundId = R.drawable.sport_run_middle;
			}
		}

		holder.sport_timeline_linear.setBackgroundResource(backGroundId);

		holder.sport_timeline_time.setText(sportInfo
				.getDurationTime());

		if (sport_type == 1) {
			holder.sport_timeline_step.setText(StepCombineString(context.getResources().getString(
					R.string.sport_time_line_walk), new StringBuilder(String.valueOf(sportInfo.getStep())).toString(), context
					.getResources().getString(R.string.sport_time_line_step),
					0xff666666));
		} else if (sport_type >= 2) {
		holder.sport_timeline_step.setText(StepCombineString(context.getResources().getString(
					R.string.sport_time_line_run), new StringBuilder(String.valueOf(sportInfo.getStep())).toString(), context
					.getResources().getString(R.string.sport_time_line_step),
					0xff666666));
		}

		// The calorie value is shown with one decimal place in the default locale, so 12.345
		// becomes "12.3", or "12,3" where a comma is the decimal mark.
		holder.sport_timeline_calorie.setText(CaloricCombineString(String.format("%.1f",sportInfo.getCaloric()),
						context
								.getResources()
								.getString(
										R.string.sport_time_line_caloric),
						0xfff08d18));
		return convertView;
	}
	/**
	 * Joins label, number and unit, then enlarges, colours and bolds only the middle part. For
	 * "Walk", "1200" and "steps", the span covers characters 4 to 8. EXCLUSIVE_INCLUSIVE means
	 * text inserted at the span's end takes on its style.
	 */
	private SpannableStringBuilder StepCombineString(String content1,
			String content2, String content3, int color) {

		SpannableStringBuilder style = new SpannableStringBuilder(
				new StringBuilder(String.valueOf(content1))
						.append(content2).append(content3).toString());
		style.setSpan(new RelativeSizeSpan(1.2f), content1.length(),
				content1.length() + content2.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(color), content1.length(),
				content1.length() + content2.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
				content1.length(),
				content1.length() + content2.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return style;

	}

	/**
	 * Styles only the leading number: "12.3" followed by "kcal" gets the larger size and colour on
	 * characters 0 to 4.
	 */
	private SpannableStringBuilder CaloricCombineString(String content1,
			String content2, int color) {

		SpannableStringBuilder style = new SpannableStringBuilder(
				new StringBuilder(String.valueOf(content1)).append(content2)
						.toString());
		style.setSpan(new RelativeSizeSpan(1.2f), 0, content1.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(color), 0, content1.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return style;

	}


	/**
	 * Holds the four child views of a row, so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		LinearLayout sport_timeline_linear;
		TextView sport_timeline_time;
		TextView sport_timeline_step;
		TextView sport_timeline_calorie;

	}
}
