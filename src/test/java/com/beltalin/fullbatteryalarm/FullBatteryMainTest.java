/*
 * Checks the main activity under Robolectric: first-launch defaults and the one-time copy of
 * settings from the older "FullBatteryMain" store, the toggle that writes both the settings and
 * the "enabled" file and starts or stops the watcher, the alarm chooser, pro detection by package
 * signature, and the menu. The chooser lists files found under the device and card folders, so
 * tests create them with make, which also registers them with ShadowMediaPlayer. The activity's
 * statics are reset before each test. A create listener records every MediaPlayer, so preview
 * playback can be checked, and the files and folders made are deleted afterwards.
 */
package com.beltalin.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The main screen, its toggle, the alarm sound and the menu, with the pro check and analytics. */
@RunWith(RobolectricTestRunner.class)
public class FullBatteryMainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds, in creation order, each file and each folder that make created.
	 */
	private final List<File> made = new ArrayList<File>();
	/**
	 * Filled by the create listener in the order players are built; the tests read index 0 as the
	 * preview player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void newProcess() {
		// These statics outlive a test in the same JVM, so each test begins as if in a new
		// process.
		FullBatteryMain.enabled = false;
		FullBatteryMain.chosen = null;
		FullBatteryMain.countbeforeDevRing = null;
		FullBatteryMain.countbeforeSD = null;
		FullBatteryMain.countbeforeSDRing = null;
		// JUnit builds a new test instance for each test, so this listener adds to a fresh list
		// every time.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void removeMadeFiles() {
		// Reversing puts each file ahead of its folder, because File.delete does not remove a
		// folder that still has entries.
		Collections.reverse(made);
		for (File f : made) f.delete();
	}

	/** Makes the file (and each missing folder above it), to be removed after the test. */
	private void make(String path) throws Exception {
		File file = new File(path);
		List<File> missing = new ArrayList<File>();
		// Walks up until an existing folder, putting each missing one at the front, so topmost
		// comes first. For /sdcard/alarms/Card_Alarm.ogg with nothing there, the list is [/sdcard,
		// /sdcard/alarms].
		for (File d = file.getParentFile(); !d.exists(); d = d.getParentFile()) missing.add(0, d);
		made.addAll(missing);
		file.getParentFile().mkdirs();
		// One byte is enough for the file to be listed.
		Files.write(file.toPath(), new byte[1]);
		made.add(file);
		// Gives the player a duration of 1000 ms and no preparation delay, so a preview of this
		// path can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Sets the app's own signature and installs the pro package with the given one. ScreensTest
	 * shows that only a value matching the app's own counts as pro. It is package-private and
	 * static so ScreensTest can reuse it.
	 */
	static void installPro(Context context, String signature) {
		Signature own = new Signature("0a0b");
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {own};
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.beltalin.fullbatteryalarmpro";
		pro.signatures = new Signature[] {new Signature(signature)};
		shadowOf(context.getPackageManager()).installPackage(pro);
	}

	/**
	 * The current store; the older store named "FullBatteryMain" is written only to test the copy.
	 */
	private SharedPreferences settings() {
		return app.getSharedPreferences("fullbatteryalarm", Context.MODE_PRIVATE);
	}

	private static String text(FullBatteryMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static List<String> items(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> items = new ArrayList<String>();
		// Reads every adapter entry as a string, in display order.
		for (int i = 0; i < adapter.getCount(); i++) items.add((String) adapter.getItem(i));
		return items;
	}

	/** Dialog buttons hand their click to the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int trackerLogs() {
		return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").size();
	}

	@Test
	public void firstLaunchShowsOffWithTheBundledAlarmAndCarriesOldSettingsOver() {
		// Values placed only in the older store, to show they are copied across on first launch.
		app.getSharedPreferences("FullBatteryMain", Context.MODE_PRIVATE).edit()
				.putBoolean("notify_vibrate", true).putString("battery_level", "60").commit();
		FullBatteryMain main = Robolectric.buildActivity(FullBatteryMain.class).setup().get();

		assertEquals("OFF", text(main, R.id.status));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.status)).getCurrentTextColor());
		assertEquals("Enable Alarm!", text(main, R.id.go));
		assertEquals("TF2 Medic", text(main, R.id.currentalarm));
		assertEquals("TF2 Medic", settings().getString("alarm", null));
		// A first launch stops the watcher, consistent with the OFF state shown.
		assertEquals(BatteryWatcher.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The ad stays visible when no pro package is installed.
		assertEquals(View.VISIBLE, main.findViewById(R.id.ad).getVisibility());
		assertTrue(settings().getBoolean("notify_vibrate", false));
		assertEquals("60", settings().getString("battery_level", null));
		// Creating the screen records a page view before any click.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg.endsWith("page /FullBatteryMain"));

		// Once carried over, the old store is not read again.
		app.getSharedPreferences("FullBatteryMain", Context.MODE_PRIVATE).edit().putString("battery_level", "50").commit();
		Robolectric.buildActivity(FullBatteryMain.class).setup();
		// Still 60, not 50: the second launch skipped the copy.
		assertEquals("60", settings().getString("battery_level", null));
	}

	@Test
	public void savedOnStateShowsOnAndStartsTheWatcher() {
		// firstLaunch false keeps the first-launch defaults from overwriting the saved ON state
		// and alarm.
		settings().edit().putBoolean("enabled", true).putString("alarm", "Ring").putBoolean("firstLaunch", false).commit();
		FullBatteryMain main = Robolectric.buildActivity(FullBatteryMain.class).setup().get();

		assertEquals("ON", text(main, R.id.status));
		assertEquals(Color.GREEN, ((TextView) main.findViewById(R.id.status)).getCurrentTextColor());
		assertEquals("Disable Alarm!", text(main, R.id.go));
		assertEquals("Ring", text(main, R.id.currentalarm));
		assertEquals(BatteryWatcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void goButtonTurnsTheAlarmOnThenOff() throws Exception {
		FullBatteryMain main = Robolectric.buildActivity(FullBatteryMain.class).setup().get();
		// This stop is consumed here so the later queue reads reflect only the clicks.
		shadowOf(app).getNextStoppedService(); // the first launch stops the watcher
		// This file is what the boot receiver reads in BatteryWatcherTest.
		File file = new File(main.getFilesDir(), "enabled");

		main.findViewById(R.id.go).performClick();
		assertEquals("ON", text(main, R.id.status));
		assertEquals("Disable Alarm!", text(main, R.id.go));
		assertTrue(settings().getBoolean("enabled", false));
		// Exactly "true", with no newline, which the boot check requires.
		assertEquals("true", new String(Files.readAllBytes(file.toPath())));
		assertEquals(BatteryWatcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Index 1, because index 0 is the page view from creation.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(1).msg.endsWith("event Clicks/Button/changeState/1"));

		main.findViewById(R.id.go).performClick();
		assertEquals("OFF", text(main, R.id.status));
		assertEquals("Enable Alarm!", text(main, R.id.go));
		assertFalse(settings().getBoolean("enabled", true));
		assertEquals("false", new String(Files.readAllBytes(file.toPath())));
		assertEquals(BatteryWatcher.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void analyticsOffSendsNothing() {
		// With analytics off in the default preferences, neither creation nor clicks may log
		// anything.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("analytics", false).commit();
		FullBatteryMain main = Robolectric.buildActivity(FullBatteryMain.class).setup().get();
		main.findViewById(R.id.go).performClick();
		main.findViewById(R.id.currentalarm).performClick();
		assertEquals(0, trackerLogs());
	}

	@Test
	public void alarmListPlaysAChoiceAndOkSavesIt() throws Exception {
		make("/system/media/audio/alarms/Alarm_Beep.ogg");
		make("/system/media/audio/ringtones/Ring.mp3");
		FullBatteryMain main = Robolectric.buildActivity(FullBatteryMain.class).setup().get();

		main.findViewById(R.id.choosealarm).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alarm sound", shadowOf(dialog).getTitle().toString());
		// The order is device alarms, device ringtones, the bundled alarm, then None.
		assertEquals(List.of("Alarm_Beep", "Ring", "TF2 Medic", "None"), items(dialog));

		// Clicking an item starts a preview from the file's full path.
		shadowOf(dialog).clickOnItem(1);
		ShadowMediaPlayer preview = players.get(0);
		assertEquals(DataSource.toDataSource("/system/media/audio/ringtones/Ring.mp3"), preview.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());

		// One device alarm gives countbeforeDevRing 1, and adding one ringtone gives countbeforeSD
		// 2. "Ring" is index 1 with extension "mp3", and saving stops the preview.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Ring", text(main, R.id.currentalarm));
		assertEquals("Ring", settings().getString("alarm", null));
		assertEquals(1, settings().getInt("chosen", -1));
		assertEquals("mp3", settings().getString("extension", null));
		assertEquals(1, settings().getInt("countbeforeDevRing", -1));
		assertEquals(2, settings().getInt("countbeforeSD", -1));
		assertEquals(ShadowMediaPlayer.State.STOPPED, preview.getState());
	}

	@Test
	public void cancelAndOkWithNothingChosenSaveNothing() throws Exception {
		make("/system/media/audio/alarms/Alarm_Beep.ogg");
		FullBatteryMain main = Robolectric.buildActivity(FullBatteryMain.class).setup().get();

		// Tapping the current alarm's text opens the same chooser as the choose button.
		main.findViewById(R.id.currentalarm).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// OK with no item picked keeps the bundled alarm and writes no extension.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("TF2 Medic", settings().getString("alarm", null));
		assertNull(settings().getString("extension", null));

		main.findViewById(R.id.currentalarm).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Cancel stops the preview and saves neither the name nor the index.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
		assertEquals("TF2 Medic", text(main, R.id.currentalarm));
		assertEquals("TF2 Medic", settings().getString("alarm", null));
		assertFalse(settings().contains("chosen"));
	}

	@Test
	public void proListsTheCardsAlarmsAndRingtonesAndHidesTheAd() throws Exception {
		installPro(app, "0a0b");
		// Card folders are listed only when external storage is reported mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		make("/system/media/audio/alarms/Alarm_Beep.ogg");
		make("/sdcard/alarms/Card_Alarm.ogg");
		make("/sdcard/ringtones/Card_Ring.wav");
		FullBatteryMain main = Robolectric.buildActivity(FullBatteryMain.class).setup().get();
		// A valid pro package hides the ad.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ad).getVisibility());

		main.findViewById(R.id.currentalarm).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Card alarms and card ringtones come after the device alarms; no device ringtone was made
		// here.
		assertEquals(List.of("Alarm_Beep", "Card_Alarm", "Card_Ring", "TF2 Medic", "None"), items(dialog));
		shadowOf(dialog).clickOnItem(1);
		assertEquals(DataSource.toDataSource("/sdcard/alarms/Card_Alarm.ogg"), players.get(0).getDataSource());
		// The same player is reused: index 0 now holds the second file.
		shadowOf(dialog).clickOnItem(2);
		assertEquals(DataSource.toDataSource("/sdcard/ringtones/Card_Ring.wav"), players.get(0).getDataSource());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// Index 2 is the card ringtone, and its extension comes from its file name.
		assertEquals(2, settings().getInt("chosen", -1));
		assertEquals("wav", settings().getString("extension", null));
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		FullBatteryMain main = Robolectric.buildActivity(FullBatteryMain.class).setup().get();
		// Menu ids and expected screens are paired by position.
		int[] items = {R.id.settings, R.id.help, R.id.about};
		Class<?>[] screens = {Preferences.class, Help.class, About.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
