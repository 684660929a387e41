// Stand-in for Baidu frontia's FrontiaApplication (not served by any registry): the service is not
// rebuilt; initialising it does nothing.
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;

public class FrontiaApplication extends Application {

	public static void initFrontiaApplication(Context context) {
	}
}
