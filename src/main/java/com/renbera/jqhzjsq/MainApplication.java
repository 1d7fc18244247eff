/*
 * Reads the privacy consent flag that the Flutter side stored in its shared preferences when the
 * process starts, and calls AppUtils.initUmeng only if the flag is true.
 */
package com.renbera.jqhzjsq;

import app.platform.AppUtils;

import android.app.Application;
import android.content.Context;

public final class MainApplication extends Application {
	@Override
	public final void onCreate() {
		super.onCreate();
		// A missing key defaults to false, so it counts as no consent.
		boolean hasPrivacyConsent = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
				.getBoolean("flutter.privacy_consent_agreed", false);
		if (hasPrivacyConsent) {
			AppUtils.initUmeng(this);
		}
	}
}
