/*
 * Shows the settings screen built from the preferences XML and keeps the summaries of the
 * multi-notify, vibrate and analytics entries in line with their stored values. onCreate sets each
 * summary once from the default preferences, and a click listener on each of these entries
 * re-reads the stored value and resets its summary. While the screen is in the foreground, the
 * activity is also registered as a change listener on its preferences.
 */
package com.beltalin.fullbatteryalarm;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener{
	SharedPreferences prefs;
	boolean vibrate;
	boolean multi;
	private GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		addPreferencesFromResource(R.xml.preferences);
		// This final local hides the field so the click listeners below can capture it.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Establish Google Analytics
		if (prefs.getBoolean("analytics", true)) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-XXXXXXXX-X", getApplicationContext());
			tracker.trackPageView("/Preferences");
			tracker.dispatch();
		    // Only the single page view is sent, so the tracker is stopped at once.
		    tracker.stop();
		}
		
		final Preference notifyamount = findPreference("notify_amount");
		final Preference notifyvibrate = findPreference("notify_vibrate");
		final Preference batterylevel = findPreference("battery_level");
		final Preference analytics = findPreference("analytics");
		
		// Missing keys fall back to the defaults used elsewhere: off for the two notify options
		// and on for analytics.
		if (prefs.getBoolean("notify_amount", false)){
			notifyamount.setSummary(R.string.multion);
		} else {
			notifyamount.setSummary(R.string.multioff);
		}
		if (prefs.getBoolean("notify_vibrate", false)){
			notifyvibrate.setSummary(R.string.vibrateon);
		}else {
			notifyvibrate.setSummary(R.string.vibrateoff);
		}
		if (prefs.getBoolean("analytics", true)){
			analytics.setSummary(R.string.analyticson);
		}else {
			analytics.setSummary(R.string.analyticsoff);
		}
		// Reads the value from prefs at the time of the click rather than from the Preference
		// object, and returns true to mark the click as handled.
		notifyamount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				if (prefs.getBoolean("notify_amount", false)){
					notifyamount.setSummary(R.string.multion);
				} else {
					notifyamount.setSummary(R.string.multioff);
				}
				return true;
			}
		});
		notifyvibrate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				if (prefs.getBoolean("notify_vibrate", false)){
					notifyvibrate.setSummary(R.string.vibrateon);
				} else {
					notifyvibrate.setSummary(R.string.vibrateoff);
				}
				return true;
			}
		});
		batterylevel.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				return true;
			}
		});
		
		analytics.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				if (prefs.getBoolean("analytics", true)){
					analytics.setSummary(R.string.analyticson);
				} else {
					analytics.setSummary(R.string.analyticsoff);
				}
				return true;
			}
		});
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	    if (key.equals("battery_level")) {

	    }

	}
	
	@Override
	   protected void onResume() {
	      super.onResume();
	      getPreferenceScreen().getSharedPreferences()
	         .registerOnSharedPreferenceChangeListener(this);
	   }

	   @Override
	   protected void onPause() {
	      super.onPause();
	      getPreferenceScreen().getSharedPreferences()
	         .unregisterOnSharedPreferenceChangeListener(this);
	   }

}
