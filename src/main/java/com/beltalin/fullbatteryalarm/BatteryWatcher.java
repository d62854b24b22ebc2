/*
 * Runs as an unbound service that listens for battery broadcasts and raises a "fully charged"
 * notification once per charge. Each broadcast reloads a private "fullbatteryalarm" store holding
 * state (enabled, notified, isAlarmSet, alarm choice) and the default preferences holding user
 * options. The alarm re-arms once the level drops to the configured percentage. While the alarm is
 * enabled and armed, being on battery clears notified, and reaching full while plugged in builds
 * and posts the notification, then disarms. pro() writes its result back into the state store.
 */
package com.beltalin.fullbatteryalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class BatteryWatcher extends Service {
	NotificationManager mNotManager = null;
	Notification mNotification = null;
	public SharedPreferences settings = null;
	/**
	 * Static, so it is shared by every instance; onReceive assigns it before buildNotification
	 * reads it.
	 */
	public static SharedPreferences preferences = null;
	public boolean notified;
	public boolean enabled;
	private GoogleAnalyticsTracker tracker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerBatteryCheck();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getApplicationContext().unregisterReceiver(mBatInfoReceiver);
	}

	public void registerBatteryCheck() {
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
		// once and onReceive runs right after onCreate.
		getApplicationContext().registerReceiver(mBatInfoReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both stores are re-read on every broadcast, so changes made elsewhere apply without
			// restarting the service; buildNotification and pro() rely on settings being loaded
			// here first.
			settings = getApplicationContext().getSharedPreferences(
					"fullbatteryalarm", Context.MODE_PRIVATE);
			preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			notified = settings.getBoolean("notified",false);
			enabled = settings.getBoolean("enabled",false);

			// Battery level at or below which the alarm gets re-armed
			int batteryPercent = Integer.parseInt(preferences.getString(
					"battery_level", "80"));

			// Find battery level
			int level = intent.getIntExtra("level", 0);
			int status = intent.getIntExtra("status",
					BatteryManager.BATTERY_STATUS_UNKNOWN);
			
			//Re-arm the alarm once the battery has dropped to the chosen level
			boolean isAlarmSet =  settings.getBoolean("isAlarmSet", true);
			// Example: with the default "80", a level of 75 arms the alarm, while a level of 90
			// keeps whatever was stored.
			if (level <= batteryPercent) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isAlarmSet", true);
				editor.commit();
			}

			//Find out if the alarm is set...
			isAlarmSet = settings.getBoolean("isAlarmSet", false);
			
			//Do only when enabled and the alarm is set
			if (enabled && isAlarmSet)
				{
					//Find out if we're charging or not
					int chargePlug = intent.getIntExtra("plugged", 0);
					// A "plugged" value of 0 means running on battery; clearing notified here lets
					// the next full charge notify again.
					if (chargePlug == 0) {
						notified = false;
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("notified", notified);
						editor.commit();
					} else if (((level == 100) && (notified == false)) || (((status == BatteryManager.BATTERY_STATUS_FULL) && (notified == false)))) {
						try {
							buildNotification();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"Error! Battery Alarm could not be created!", Toast.LENGTH_LONG).show();
						}
						mNotManager.notify(0, mNotification);
						notified = true;
						if (preferences.getBoolean("analytics", true)) {
							tracker = GoogleAnalyticsTracker.getInstance();
							tracker.start("UA-00000000-0", getApplicationContext());
							tracker.trackPageView("/notificationSent");
							tracker.dispatch();
							tracker.stop();
						}
						// Disarming keeps this block from running again until the level falls to
						// batteryPercent or below.
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("isAlarmSet", false);
						editor.putBoolean("notified", notified);
						editor.commit();
					}
				}
		}
	};

	/**
	 * Build the notification
	 */
	public void buildNotification() {
		// The alarm choice comes from the private store, not the default preferences; "None" means
		// no sound is attached.
		String chosenAlarm = settings.getString("alarm", "None");
		mNotManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String notifyText = "Battery fully charged!";

		mNotification = new Notification(R.drawable.icon, notifyText,
				System.currentTimeMillis());

		String MyNotifyTitle = "Battery Charged!";
		String MyNotifyText = "Your battery is fully charged";

		Intent MyIntent = new Intent();

		MyIntent.putExtra("extendedTitle", MyNotifyTitle);
		MyIntent.putExtra("extendedText", MyNotifyText);

		PendingIntent StartIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, MyIntent, 0);
		mNotification.setLatestEventInfo(getApplicationContext(),
				MyNotifyTitle, MyNotifyText, StartIntent);
		mNotification.ledOnMS = 200;
		mNotification.ledOffMS = 200;
		mNotification.ledARGB = 0x9400D3; // Violet
		mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// FLAG_INSISTENT repeats the sound until the notification is cancelled, and
		// FLAG_AUTO_CANCEL removes it when tapped.
		if (preferences.getBoolean("notify_amount", false))
			mNotification.flags |= Notification.FLAG_INSISTENT;
		if (preferences.getBoolean("notify_vibrate", false)) {
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (!chosenAlarm.equals("None")) {
			Uri.Builder builder = new Uri.Builder();
			Uri soundUri = null;
			// The bundled clip is addressed by an android.resource URI built from its resource id.
			if (chosenAlarm.equals("TF2 Medic"))
				mNotification.sound = Uri
						.parse("android.resource://com.beltalin.fullbatteryalarm/"
								+ R.raw.medic_autochargeready02);
			else {
				String folder = null;
				// Chosen indices are ordered system alarms, system ringtones, then external
				// storage. Example: with countbeforeDevRing 4 and countbeforeSD 10, chosen 2 uses
				// the alarms folder, chosen 6 uses ringtones, and chosen 12 goes to the
				// external-storage branch.
				if (settings.getInt("chosen", 0) < settings.getInt("countbeforeSD", 0)) {
					if (settings.getInt("chosen", 0) < settings.getInt("countbeforeDevRing", 0))
						folder = "/system/media/audio/alarms/";
					else
						folder = "/system/media/audio/ringtones/";
					// The file path is folder, name, a dot and the stored extension (default mp3);
					// path() alone gives a Uri with no scheme.
					builder.path(folder + chosenAlarm + "."
							+ settings.getString("extension", "mp3"));
				} else if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// The external folders are only picked when pro() is true, split by
					// countbeforeSDRing in the same way.
					if (pro())
						if (settings.getInt("chosen", 0) < settings.getInt("countbeforeSDRing", 0)) {
							folder = "/sdcard/alarms/";
						} else {
							folder = "/sdcard/ringtones/";
						}
					builder.path(folder + chosenAlarm + "."
							+ settings.getString("extension", "mp3"));
				} else {
					// When storage isn't mounted, the device's default notification sound is
					// requested instead.
					mNotification.defaults |= Notification.DEFAULT_SOUND;
				}
				try {
					soundUri = builder.build();
				} catch (Exception e) {
					//Fall back to no sound if the Uri can't be built
		        	soundUri = null;
				}
				mNotification.sound = soundUri;
			}
		}
	}
	/**
	 * Besides returning the signature check, each call stores the result under "pro", so settings
	 * must already be loaded.
	 */
	public boolean pro() {
		PackageManager pkgMgr = getPackageManager();
		int sigMatch = pkgMgr
				.checkSignatures(getPackageName(),
						"com.beltalin.fullbatteryalarmpro");
		boolean pro = sigMatch == 0;
		SharedPreferences.Editor editor = settings.edit();
		if (pro) {
			editor.putBoolean("pro", true);
			editor.commit();
		} else {
			editor.putBoolean("pro", false);
			editor.commit();
		}
		return pro;
	}
}
