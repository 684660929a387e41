/*
 * Single-method callback that passes an Android Bundle to its implementer.
 */
package com.zalvazo.smartwatch.mobile.common;

import android.os.Bundle;

public interface CallbackBundle {
	public void callback(Bundle data);
}
