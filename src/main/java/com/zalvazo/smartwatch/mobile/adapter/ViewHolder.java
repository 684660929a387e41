package com.zalvazo.smartwatch.mobile.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * Row view cache for list adapters. The first get on a row keeps a SparseArray of its child views
 * as the row's tag; later gets on the same recycled row reuse it instead of searching the tree.
 */
public class ViewHolder {

	private ViewHolder() {
	}

	/**
	 * Returns the child of convertView with the given id, or null when the row has none. A row
	 * whose tag holds anything other than this cache gets a fresh cache.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		SparseArray<View> viewHolder = null;
		Object tag = convertView.getTag();
		if (tag instanceof SparseArray) {
			viewHolder = (SparseArray<View>) tag;
		} else {
			viewHolder = new SparseArray<View>();
			convertView.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = convertView.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
