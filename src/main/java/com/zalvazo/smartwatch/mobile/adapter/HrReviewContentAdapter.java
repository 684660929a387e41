/*
 * Shows heart-rate readings as rows of a time and a BPM value, in reverse list order so that row 0
 * holds the last reading in the list. Rows are display-only because every item is reported
 * disabled. getView reuses a row view, finds its text views through ViewHolder.get, then sets the
 * font, the span-styled value and the formatted time.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.data.mode.HeartRateInfo;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HrReviewContentAdapter extends BaseAdapter{
	private final static String TAG = "HrReviewContentAdapter";
	private static int HEART_EXCEPTION_HEIGHT =100;
	private static int HEART_NORMAL = 40;
	private static int HEART_SPORT = 60;

	Context context;
	List<HeartRateInfo> list;
	
	public HrReviewContentAdapter(Context context,List<HeartRateInfo> list){
		this.context=context;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * With every item disabled, the list draws no selection and ignores taps on rows.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG," postion :  "+position+ "  list.size() : "+ list.size());
		if (convertView == null) {
			convertView=LayoutInflater.from(context).inflate(R.layout.hr_review_content_layout, null);
		}
		TextView hr_review_content_time_tv=(TextView) ViewHolder.get(convertView, 
				R.id.hr_review_content_time_tv);
		TextView hr_review_content_heart_tv=(TextView) ViewHolder.get(convertView,
				R.id.hr_review_content_heart_tv);
		// The font file must exist under the assets font folder, or createFromAsset throws.
		Typeface gothamTypeFace = Typeface.createFromAsset(context.getAssets(), "font/gotham-book.ttf");
		hr_review_content_heart_tv.setTypeface(gothamTypeFace);
		//显示心率值
		int num = list.get(list.size()-position-1).getBPM();
		// The reversed index maps row 0 to the last element: for a list of 5, position 0 reads
		// index 4 and position 4 reads index 0.
		stringToSpan(hr_review_content_heart_tv, num+context.getString(R.string.heart_rate_unit));
		
		//显示时间
		Long time = list.get(list.size()-position-1).getRateTime();
		// Two-digit month and day, then 24-hour time; the boxed Long passed to format is taken as
		// epoch milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA);
		hr_review_content_time_tv.setText(sdf.format(time));
		return convertView;
	}

	/**
	 * 数值加粗显示，末尾3个字符的单位显示为一半字号
	 * @param textView
	 * @param dataBPM
	 */
	private void stringToSpan(TextView textView,String dataBPM) {
		
		// Expects the unit to be exactly the last three characters and the string to be at least
		// three characters long, or the span indices go negative and setSpan throws. For 72
		// followed by a three-character unit, indices 0 to 2 stay full size and bold, and indices
		// 2 to 5 are halved.
		SpannableString msp = new SpannableString(dataBPM);
		msp.setSpan(new RelativeSizeSpan(1.0f),0,dataBPM.length()-3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new RelativeSizeSpan(0.5f),dataBPM.length()-3,dataBPM.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new StyleSpan(Typeface.BOLD), 0, dataBPM.length()-3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(msp);
		
	}

}
