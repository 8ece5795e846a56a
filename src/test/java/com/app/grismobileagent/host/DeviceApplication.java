package com.app.grismobileagent.host;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import org.robolectric.Robolectric;

/**
 * Host setting: the device creates the content providers the manifest declares before the app
 * runs (FirebaseInitProvider sets up the default FirebaseApp from res/values/firebase.xml, which
 * FirebaseInstanceId.getInstance() needs); Robolectric creates none on its own. A device also has
 * an ANDROID_ID (Main.getSerialNo, the code the app sends to the server); Robolectric's is null.
 */
public class DeviceApplication extends Application {
	@Override
	@SuppressWarnings("unchecked")
	public void onCreate() {
		super.onCreate();
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e0c1a2b3c4d5e6f");
		try {
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
			for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers)
				Robolectric.setupContentProvider((Class<android.content.ContentProvider>) Class.forName(p.name), p.authority);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
