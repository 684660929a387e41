/*
 * Shows friends in the list's order as a ranking, numbering each row from its position and showing
 * name, today's steps and an icon. Child views are looked up through ViewHolder.get with the row
 * view and an id. Icons load through the shared ImageCacheLoader at 128 by 128.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;

import java.util.List;

public class StepRankingAdapter extends BaseAdapter{
	
	private List<FriendInfo> list;
	private Context context;
	private static final String TAG="StepRankingAdapter";
	public StepRankingAdapter(Context context, List<FriendInfo> list){
		this.list=list;
		this.context=context;
		Log.i(TAG, String.valueOf(list));
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions out of range throw from list.get, unless the list is null.
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.step_ranking_item_layout, null);
		}
		RoundedImageView roundedImageiew = ViewHolder.get(convertView,
				R.id.step_ranking_friend_icon);
		TextView step_ranking_today_step = ViewHolder.get(convertView,
				R.id.step_ranking_today_step);
		TextView friend_name = ViewHolder.get(convertView,
				R.id.step_ranking_friend_name);
		TextView friend_ranking = ViewHolder.get(convertView,
				R.id.step_ranking_friend);
		// Positions 0 to 2 get the highlight colour. The rank is 1-based and zero-padded, so
		// position 0 shows "01" and position 11 shows "12".
		if(position<3){
			friend_ranking.setTextColor(0xFFFDAD5C);	
		}else{
			friend_ranking.setTextColor(0xFF666666);
		}
		friend_ranking.setText(String.format("%02d", position + 1));
		friend_name.setText(list.get(position).getName());
		// The size is set on the shared loader before every load, so any other size set elsewhere
		// is replaced here.
		ImageCacheLoader.getInstance(context).setImageSize(128, 128);
		ImageCacheLoader.getInstance(context).loadImage(
				list.get(position).getIcon(), roundedImageiew, 128, 128);
		step_ranking_today_step.setText(new StringBuilder(String.valueOf(list.get(position).getTotayStep())).toString());
		return convertView;
	}

}
