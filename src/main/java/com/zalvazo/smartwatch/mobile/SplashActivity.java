/*
 * Runs once at launch. It restores the saved login through AppServerManager, applies the stored
 * language to the resources, then starts MainActivity and finishes, so this screen is not left on
 * the back stack.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.util.Locale;

/**
 * The launcher: restores the logged-in user, applies the stored language and opens MainActivity.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppServerManager.getInstance((AppApplication) getApplication()).initLoginInfo();
		applyLanguage();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void applyLanguage() {
		String language = AppConfig.getInstance(getApplicationContext()).getConfig(AppConfig.CONF_LANUAGE);
		if (StringUtils.isEmpty(language)) {
			return;
		}
		// Any stored value other than the English string resolves to Simplified Chinese; an empty
		// or missing setting returns early and leaves the system locale untouched.
		Locale locale = getString(R.string.english).equals(language) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
		Locale.setDefault(locale);
		Configuration config = getResources().getConfiguration();
		config.setLocale(locale);
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		// The application context's resources are updated too, so screens created after this one
		// see the same locale.
		getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}
}
