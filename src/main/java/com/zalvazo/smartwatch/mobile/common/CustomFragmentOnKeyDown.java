/*
 * Lets a fragment receive a key-down event's key code and KeyEvent and return a boolean result.
 */
package com.zalvazo.smartwatch.mobile.common;

import android.view.KeyEvent;

public interface CustomFragmentOnKeyDown {

	public boolean onKeyDown(int keyCode, KeyEvent event);
}
