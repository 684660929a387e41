package com.zalvazo.smartwatch.mobile.common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Restyles an android.widget.SearchView: the query field's background, the search and close
 * icons, the hint, and the text and hint colours. Set what is wanted, then call format; anything
 * not set keeps the platform's look. The SearchView's parts are found by the platform's own view
 * ids (search_plate, search_src_text, search_mag_icon, search_button, search_close_btn), looked
 * up by name; a part that cannot be found is skipped.
 */
public class SearchViewFormatter {

	private static final String TAG = "SearchViewFormatter";

	private int mSearchBackGroundResource;
	private int mSearchIconResource;
	private boolean mSearchIconInside;
	private boolean mSearchIconOutside;
	private int mSearchHintTextResource;
	private int mSearchTextColorResource;
	private int mSearchHintColorResource;
	private int mSearchCloseIconResource;

	/**
	 * @param resId drawable behind the query field
	 */
	public SearchViewFormatter setSearchBackGroundResource(int resId) {
		mSearchBackGroundResource = resId;
		return this;
	}

	/**
	 * @param resId the search icon
	 * @param inside true puts the icon at the start of the hint inside the query field
	 * @param outside true uses it for the button shown while the search view is collapsed
	 */
	public SearchViewFormatter setSearchIconResource(int resId, boolean inside, boolean outside) {
		mSearchIconResource = resId;
		mSearchIconInside = inside;
		mSearchIconOutside = outside;
		return this;
	}

	/**
	 * @param resId string shown as the hint; without it the SearchView's query hint is kept
	 */
	public SearchViewFormatter setSearchHintTextResource(int resId) {
		mSearchHintTextResource = resId;
		return this;
	}

	/**
	 * @param resId colour of the typed text
	 */
	public SearchViewFormatter setSearchTextColorResource(int resId) {
		mSearchTextColorResource = resId;
		return this;
	}

	/**
	 * @param resId colour of the hint
	 */
	public SearchViewFormatter setSearchHintColorResource(int resId) {
		mSearchHintColorResource = resId;
		return this;
	}

	/**
	 * @param resId icon of the button that clears the query
	 */
	public SearchViewFormatter setSearchCloseIconResource(int resId) {
		mSearchCloseIconResource = resId;
		return this;
	}

	public void format(SearchView searchView) {
		if (searchView == null) {
			return;
		}
		Resources resources = searchView.getContext().getResources();

		if (mSearchBackGroundResource != 0) {
			View plate = findPart(searchView, "search_plate");
			if (plate != null) {
				plate.setBackgroundResource(mSearchBackGroundResource);
			}
		}

		if (mSearchIconResource != 0) {
			if (mSearchIconOutside) {
				View button = findPart(searchView, "search_button");
				if (button instanceof ImageView) {
					((ImageView) button).setImageResource(mSearchIconResource);
				}
			}
			if (mSearchIconInside) {
				View magIcon = findPart(searchView, "search_mag_icon");
				if (magIcon instanceof ImageView) {
					((ImageView) magIcon).setImageResource(mSearchIconResource);
				}
			}
		}

		if (mSearchCloseIconResource != 0) {
			View close = findPart(searchView, "search_close_btn");
			if (close instanceof ImageView) {
				((ImageView) close).setImageResource(mSearchCloseIconResource);
			}
		}

		View part = findPart(searchView, "search_src_text");
		if (!(part instanceof TextView)) {
			return;
		}
		TextView queryText = (TextView) part;
		if (mSearchTextColorResource != 0) {
			queryText.setTextColor(resources.getColorStateList(mSearchTextColorResource));
		}
		if (mSearchHintColorResource != 0) {
			queryText.setHintTextColor(resources.getColorStateList(mSearchHintColorResource));
		}
		CharSequence hint = mSearchHintTextResource != 0 ? resources.getText(mSearchHintTextResource)
				: searchView.getQueryHint();
		if (hint == null) {
			hint = "";
		}
		if (mSearchIconInside && mSearchIconResource != 0) {
			hint = decorateHint(resources, queryText, hint);
		}
		queryText.setHint(hint);
	}

	/**
	 * Puts the search icon, sized to the text, in front of the hint.
	 */
	private CharSequence decorateHint(Resources resources, TextView queryText, CharSequence hint) {
		Drawable icon;
		try {
			icon = resources.getDrawable(mSearchIconResource);
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "no search icon drawable " + mSearchIconResource);
			return hint;
		}
		int size = (int) (queryText.getTextSize() * 1.25f);
		icon.setBounds(0, 0, size, size);
		SpannableStringBuilder decorated = new SpannableStringBuilder("   ");
		decorated.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		decorated.append(hint);
		return decorated;
	}

	private static View findPart(SearchView searchView, String name) {
		int id = searchView.getContext().getResources().getIdentifier(name, "id", "android");
		if (id == 0) {
			Log.w(TAG, "no platform view id " + name);
			return null;
		}
		return searchView.findViewById(id);
	}
}
