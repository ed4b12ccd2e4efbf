/*
 * Shows the preference screen, titles the day-count and bar-size entries with the current values
 * held in WpsMO2, and shows the app version and device UUID as summaries. While the fragment lives
 * it listens for preference changes and writes new day and bar values back into WpsMO2's static
 * fields, so the main screen picks them up. The listener is registered in onCreate and removed in
 * onDestroy.
 */
package de.welbetec.android.wpsmo2;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("unused")
	private final static String TAG = "WPSMO2/SettingsFrag";

	@SuppressWarnings("unused")
	private final static boolean LOG = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(
				WpsMO2.context);
		PackageInfo pInfo = null;
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		findPreference("pf_nodays")
				.setTitle(getString(R.string.days, String.valueOf(WpsMO2.ndays)));
		findPreference("pf_barsize")
				.setTitle(getString(R.string.barsize, String.valueOf(WpsMO2.barsize)));
		Preference pref = findPreference("pf_version");
		try {
			pInfo = WpsMO2.context.getPackageManager()
					.getPackageInfo(WpsMO2.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Shows "ERROR" when the package lookup failed and pInfo stayed null.
		pref.setSummary(pInfo != null ? pInfo.versionName : "ERROR");
		pref = findPreference("pf_uuid");
		// Shows the stored UUID, falling back to CryptConnect.device_uuid when no "UUID" entry
		// exists.
		pref.setSummary(shp.getString("UUID", CryptConnect.device_uuid));
	}

	@Override
	public void onDestroy() {
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shp, String key) {
		if (key.equals("pf_nodays")) {
			// Defaults "30" and "20" match the ones WpsMO2.onResume uses, so a missing entry gives
			// the same value on both paths.
			String dat = shp.getString(key, "30");
			// Updates the shared static at once so the main screen sees the new count without
			// rereading preferences.
			WpsMO2.ndays = Integer.valueOf(dat);
			findPreference(key)
					.setTitle(WpsMO2.context.getString(R.string.days, dat));
			return;
		}
		if (key.equals("pf_barsize")) {
			String dat = shp.getString(key, "20");
			WpsMO2.barsize = Integer.valueOf(dat);
			findPreference(key)
					.setTitle(WpsMO2.context.getString(R.string.barsize, dat));
			return;
		}
	}
}
