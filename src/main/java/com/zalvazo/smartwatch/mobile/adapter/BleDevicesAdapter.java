/*
 * Binds a list of AdRecord entries to list rows that show a name with an address suffix, a
 * distance line and an icon chosen by isCare. getView reuses recycled rows through a holder kept
 * in each row's tag and only inflates and sizes a row when none is passed in. combineString draws
 * the appended part of each line smaller and in a given color. New rows get a fixed height of 60
 * times the display's scaledDensity.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.data.mode.AdRecord;

import java.util.List;

public class BleDevicesAdapter extends BaseAdapter {
	
	/**
	 * Keeps the three child views of one inflated row so a recycled row can be refilled without
	 * looking its children up again.
	 */
	private class DeviceListHolder{
		public ImageView mDeviceIcon;
		public TextView mDeviceName;
		public TextView mDeviceSignal;
	}
	
	private List<AdRecord> mDevicesList;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	
	private static final int TextColorOrange = 0xffffcc66;
	private static final int TextColorGray = 0xff999999;
	
	public BleDevicesAdapter (Context context, List<AdRecord> list) {
		mDevicesList = list;
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mDevicesList.size();
	}

	@Override
	public Object getItem(int i) {

		return mDevicesList.get(i);
	}

	@Override
	public long getItemId(int i) {		
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		DeviceListHolder mDeviceListHolder;
		// A non-null view is a recycled row and already carries its holder in the tag, which is
		// set when the row is first inflated below.
		if (view != null) {
			mDeviceListHolder = (DeviceListHolder) view.getTag();
		} else {
			mDeviceListHolder = new DeviceListHolder();
			view = mLayoutInflater.inflate(R.layout.wireless_loss_listview_layout, null);
			mDeviceListHolder.mDeviceIcon = (ImageView) view.findViewById(R.id.ble_device_icon);
			mDeviceListHolder.mDeviceName = (TextView) view.findViewById(R.id.ble_device_name);
			mDeviceListHolder.mDeviceSignal = (TextView) view.findViewById(R.id.ble_device_signal);
			view.setTag(mDeviceListHolder);

			// Row height is 60 times scaledDensity, e.g. 60 × 2.0 = 120 pixels; the list's
			// children take AbsListView.LayoutParams.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (60.0 * display(mContext)));
			view.setLayoutParams(lp);
		}
		
		AdRecord addRecord = mDevicesList.get(i);
		// isCare picks the color of the address suffix (gray or orange) and the connect or
		// disconnect icon; the distance line is gray in both branches.
		if (!addRecord.isCare()) {
			combineString(addRecord.getName(), "(" + addRecord.getMaccAdress() + ")", TextColorGray, mDeviceListHolder.mDeviceName);
			// The distance is formatted to one decimal in the default locale, e.g. 2.345 becomes
			// "2.3", and the mileage_result text is appended as the styled suffix.
			combineString(String.format("%.1f", addRecord.getDistance()), mContext.getResources().getText(R.string.mileage_result).toString(), TextColorGray, mDeviceListHolder.mDeviceSignal);
			mDeviceListHolder.mDeviceIcon.setImageResource(R.drawable.ic_device_icon_disconnect);
		} else {
			combineString(addRecord.getName(), "(" + addRecord.getMaccAdress() + ")", TextColorOrange, mDeviceListHolder.mDeviceName);
			combineString(String.format("%.1f", addRecord.getDistance()), mContext.getResources().getText(R.string.mileage_result).toString(), TextColorGray, mDeviceListHolder.mDeviceSignal);
			mDeviceListHolder.mDeviceIcon.setImageResource(R.drawable.ic_device_icon_connect);
		}

		return view;
	}
	
	/**
	 * scaledDensity folds in the user's font scale, so rows sized from it grow with a larger font
	 * setting.
	 */
	public static float display(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.scaledDensity;
    }
	
	/**
	 * Both spans run from the end of resultString to the end of the text, so only addString is
	 * drawn at 70% size in textColor; e.g. "Watch" + "(AA:BB)" styles indices 5 to 12.
	 */
	private void combineString (String resultString, String addString, int textColor, TextView view) {
		SpannableStringBuilder combineName = new SpannableStringBuilder(resultString + addString);
		 combineName.setSpan(new RelativeSizeSpan(0.7f), resultString.length(), (resultString + addString).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		  combineName.setSpan(new ForegroundColorSpan(textColor), 
				  resultString.length(), (resultString + addString).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		  
		  view.setText(combineName);
	}
	
	/**
	 * Maps a distance to one of three drawables: below 1.8 gives _3, from 1.8 to below 2.5 gives
	 * _2, and 2.5 or more gives _1; e.g. 2.0 gives _2.
	 */
	private int getConnectSignalImage(double distance) {
		
		if (distance < 1.8)	
			return R.drawable.ic_signal_connect_3;
		else if (distance < 2.5)	
			return R.drawable.ic_signal_connect_2;
		else 	
			return R.drawable.ic_signal_connect_1;
	}
	
	/**
	 * Uses the same thresholds as getConnectSignalImage but returns the disconnect drawables.
	 */
	private int getDisconnectSignalImage(double distance) {
		
		if (distance < 1.8)
			return R.drawable.ic_signal_disconnect_3;
		else if (distance < 2.5)	
			return R.drawable.ic_signal_disconnect_2;
		else 	
			return R.drawable.ic_signal_disconnect_1;
	}
}
