/*
 * Checks, under Robolectric, the service that reacts to battery broadcasts by posting one
 * full-battery notification, and the boot receiver that may start it. Before each test the service
 * is created in a process whose static counters are cleared and whose "enabled" setting is true.
 * The battery helper sends ACTION_BATTERY_CHANGED and then idles the main looper, so the receiver
 * has run before any assertion. The posted helper demands exactly one notification, and the boot
 * test rewrites the "enabled" file before each BOOT_COMPLETED.
 */
package com.beltalin.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/** The full-battery alarm, and the start after boot. */
@RunWith(RobolectricTestRunner.class)
public class BatteryWatcherTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * This is the same private store the app itself uses, so values written here are what the
	 * watcher reads.
	 */
	private final SharedPreferences settings = app.getSharedPreferences("fullbatteryalarm", Context.MODE_PRIVATE);

	/** As after boot: the watcher runs in a process in which the main screen never ran. */
	@Before
	public void newProcess() {
		// With these three statics null, the watcher cannot take the chooser's counts from memory;
		// the system-alarm test supplies them only through the settings store.
		FullBatteryMain.countbeforeDevRing = null;
		FullBatteryMain.countbeforeSD = null;
		FullBatteryMain.countbeforeSDRing = null;
		// This is committed before the service exists. The disabled test flips it afterwards and
		// still expects silence, so the flag must be honoured when a broadcast arrives.
		settings.edit().putBoolean("enabled", true).commit();
		Robolectric.buildService(BatteryWatcher.class).create();
	}

	/**
	 * The extra names match the keys BatteryManager uses for level, plug type and status. Without
	 * the idle, the broadcast would still be queued when the caller asserts.
	 */
	private void battery(int level, int plugged, int status) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", level).putExtra("plugged", plugged).putExtra("status", status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A low reading followed by 100 on AC, which the tests use as one complete charge.
	 */
	private void charged() {
		battery(50, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
	}

	/**
	 * Fails on zero notifications as well as on more than one, and returns the only one.
	 */
	private Notification posted() {
		assertEquals(1, shadowOf(notifications).size());
		return shadowOf(notifications).getNotification(0);
	}

	@Test
	public void fullOnAChargerNotifiesOnceAfterTheLevelFellToTheChosenOne() {
		settings.edit().putString("alarm", "TF2 Medic").commit();
		// The threshold lives in the default preferences, not the app store, and as a string.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("battery_level", "70").commit();
		// Full at 100, then 71, then full again: 71 is above the threshold of 70, so none of these
		// three readings may notify.
		battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
		battery(71, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals(0, shadowOf(notifications).size());

		// Reaching 70 arms the alarm, and status FULL then counts even though the level reads 99.
		battery(70, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		battery(99, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
		Notification n = posted();
		assertEquals("Battery Charged!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your battery is fully charged", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The bundled alarm plays from a raw resource URI of the app's own package.
		assertEquals("android.resource://com.beltalin.fullbatteryalarm/" + R.raw.medic_autochargeready02, n.sound.toString());
		// With no sound options set, the notification is neither insistent nor vibrating.
		assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
		assertTrue(settings.getBoolean("notified", false));
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg.endsWith("page /notificationSent"));

		// The "notified" flag is still true, so a second full charge on the charger stays silent.
		notifications.cancelAll();
		charged();
		assertEquals(0, shadowOf(notifications).size());

		// Unplugging (plugged 0) while discharging clears the flag, and the next charge notifies
		// again.
		battery(60, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertFalse(settings.getBoolean("notified", true));
		charged();
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void disabledAlarmStaysSilent() {
		settings.edit().putBoolean("enabled", false).commit();
		charged();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void systemAlarmSoundsInANewProcessInsistentAndVibrating() {
		// Index 0 is below countbeforeDevRing 2, and the test expects the sound in the device
		// alarms folder, built from the name plus the stored "ogg" extension.
		settings.edit().putString("alarm", "Alarm_Beep").putInt("chosen", 0).putString("extension", "ogg")
				.putInt("countbeforeDevRing", 2).putInt("countbeforeSD", 3).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("notify_amount", true).putBoolean("notify_vibrate", true).commit();
		charged();
		Notification n = posted();
		// No toast may appear from the service in this fresh process.
		assertNull(ShadowToast.getLatestToast());
		assertEquals("/system/media/audio/alarms/Alarm_Beep.ogg", n.sound.toString());
		// notify_amount true gives an insistent alarm, and notify_vibrate adds the vibrate
		// default.
		assertEquals(Notification.FLAG_INSISTENT, n.flags & Notification.FLAG_INSISTENT);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void noneGivesASilentNotification() {
		// "None" must give neither a sound URI nor the default-sound bit.
		settings.edit().putString("alarm", "None").commit();
		charged();
		Notification n = posted();
		assertNull(n.sound);
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void bootStartsTheWatcherOnlyForExactlyTrue() throws Exception {
		// The first entry differs from "true" only by a trailing newline and must not start the
		// watcher, so the file is compared exactly, not trimmed.
		String[] contents = {"true\n", "false", "true"};
		for (String content : contents) {
			// MODE_PRIVATE replaces the file's content on each pass instead of appending to it.
			try (FileOutputStream out = app.openFileOutput("enabled", Context.MODE_PRIVATE)) {
				out.write(content.getBytes());
			}
			// Clearing first means the next started service can only come from this pass's
			// broadcast.
			shadowOf(app).clearStartedServices();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			// The content string is the failure message, naming which pass went wrong.
			assertEquals(content, content.equals("true"), started != null
					&& started.getComponent().getClassName().equals(BatteryWatcher.class.getName()));
		}
	}
}
