/*
 * Runs the app's main screen, where the user switches the battery alarm on or off and picks the
 * alarm sound; BatteryWatcher is started or stopped to match the on/off state. onCreate loads the
 * settings into static fields and lists the system sound folders, plus the SD card folders when
 * pro() is true, into one adapter. It records the adapter size after each folder so a list
 * position can be mapped back to its folder. A single-choice dialog plays a preview of each sound
 * tapped, and its Ok button saves the chosen name, position and extension. Analytics events are
 * sent only when the analytics preference is on.
 */
package com.beltalin.fullbatteryalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FullBatteryMain extends Activity {
	AlertDialog.Builder ab = null;
	/**
	 * Adapter position of the last sound tapped in the dialog; it stays null until the first tap.
	 */
	public static Integer chosen = null;
	/**
	 * Adapter size after the system alarms are added, so positions below it are system alarms.
	 */
	static Integer countbeforeDevRing;
	/**
	 * Adapter size after the system ringtones are added; positions from countbeforeDevRing up to
	 * this are ringtones, and positions at or above it are SD card sounds or the two fixed
	 * entries.
	 */
	public static Integer countbeforeSD;
	/**
	 * Set only when pro() is true and external storage is mounted; otherwise this static field
	 * keeps any earlier value, or null.
	 */
	public static Integer countbeforeSDRing;
	public static boolean enabled = false;
	public static int notify_amount = -1;
	public static boolean notified = false;
	boolean trackerEnabled;
	/**
	 * Named preferences file, assigned at the top of onCreate and read through these static
	 * fields.
	 */
	public static SharedPreferences settings = null;
	public static SharedPreferences preferences = null;
	boolean trackerStarted;
	/**
	 * Extensions without the dot, one for each listed file in listing order, so an index here
	 * matches the same adapter position; the two fixed entries added last have none.
	 */
	static ArrayList<String> extensions;
	private GoogleAnalyticsTracker tracker;
	MediaPlayer mp;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Settings Stuff
		settings = getApplicationContext().getSharedPreferences(
				"fullbatteryalarm", Context.MODE_PRIVATE);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Migrate old settings
		if (settings.getBoolean("old", true)) {
			// This local settings hides the static field, so values are read from the
			// activity-private preferences and written into the named file; storing old as false
			// stops the copy from running again.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = FullBatteryMain.settings.edit();
			editor.putBoolean("notify_amount",
					settings.getBoolean("notify_amount", false));
			editor.putBoolean("notify_vibrate",
					settings.getBoolean("notify_vibrate", false));
			editor.putString("battery_level",
					settings.getString("battery_level", "80"));
			editor.putBoolean("old", false);
			editor.commit();
		}
		// Establish Google Analytics
		trackerEnabled = preferences.getBoolean("analytics", true);

		// The tracker is created only here, so every later use of tracker first checks
		// trackerEnabled.
		if (trackerEnabled) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-XXXXXXXX-X", getApplicationContext());
			tracker.trackPageView("/FullBatteryMain");
			tracker.dispatch();
		}

		// Normal stuff
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Button button = (Button) findViewById(R.id.go);
		button.setOnClickListener(toggleStatus);

		AdView adview = (AdView) findViewById(R.id.ad);
		adview.setGravity(Gravity.BOTTOM);
		adview.setVisibility(View.VISIBLE);
		if (pro()) {
			adview.setVisibility(View.INVISIBLE);
		}

		// Restores the saved state and starts or stops BatteryWatcher so the service matches the
		// state shown.
		enabled = settings.getBoolean("enabled", false);
		TextView status = (TextView) findViewById(R.id.status);
		Button changestatus = (Button) findViewById(R.id.go);
		if (!enabled) {
			enabled = false;
			status.setText("OFF");
			status.setTextColor(Color.RED);
			changestatus.setText("Enable Alarm!");
			stopService(new Intent(FullBatteryMain.this, BatteryWatcher.class));
		} else if (enabled) {
			enabled = true;
			status.setText("ON");
			status.setTextColor(Color.GREEN);
			changestatus.setText("Disable Alarm!");
			Intent batterywatcher = new Intent(FullBatteryMain.this,
					BatteryWatcher.class);
			startService(batterywatcher);
		}

		// On the first launch only, the bundled sound is stored as the alarm.
		if (settings.getBoolean("firstLaunch", true)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("alarm", "TF2 Medic");
			editor.putBoolean("firstLaunch", false);
			editor.commit();
		}

		String chosenAlarm = settings.getString("alarm", "None");
		notified = settings.getBoolean("notified", false);
		TextView currentalarm = (TextView) findViewById(R.id.currentalarm);
		currentalarm.setText(chosenAlarm);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(FullBatteryMain.this, android.R.layout.select_dialog_singlechoice);

		File devAlarms = new File("/system/media/audio/alarms/");
		File devRingtones = new File("/system/media/audio/ringtones/");
		File sdAlarms = new File("/sdcard/alarms/");
		File sdRingtones = new File("/sdcard/ringtones/");

		extensions = new ArrayList<String>();

		// Each listing loop adds one extension per file and then strips it from the display name.
		// A name with no dot, such as readme, adds an empty extension, then substring(0, -1)
		// throws and the catch keeps the full name, so the extension list still grows by one and
		// stays aligned with the adapter.
		if (devAlarms.exists() && devAlarms.listFiles().length > 0) {
			for (File file : devAlarms.listFiles()) {
				String filename = file.getName();
				try {
					String extension = null;
					if (filename.lastIndexOf(".") == -1) {
						extension = "";
					} else {
						extension = filename.substring(filename
								.lastIndexOf(".") + 1, filename.length());
					}
					extensions.add(extension);
					filename = filename.substring(0, filename.lastIndexOf('.'));
				} catch (Exception e) {

				}
				adapter.add(filename);
			}
		}
		// Stores the boundary in settings as well as in the static field. Example: 3 system alarms
		// and 2 ringtones give countbeforeDevRing 3 and countbeforeSD 5.
		countbeforeDevRing = adapter.getCount();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("countbeforeDevRing", countbeforeDevRing);
		editor.commit();
		if (devRingtones.exists() && devRingtones.listFiles().length > 0) {
			for (File file : devRingtones.listFiles()) {
				String filename = file.getName();
				try {
					String extension = null;
					if (filename.lastIndexOf(".") == -1) {
						extension = "";
					} else {
						extension = filename.substring(filename
								.lastIndexOf(".") + 1, filename.length());
					}
					extensions.add(extension);
					filename = filename.substring(0, filename.lastIndexOf('.'));
				} catch (Exception e) {

				}
				adapter.add(filename);
			}
		}
		countbeforeSD = adapter.getCount();
		editor.putInt("countbeforeSD", countbeforeSD);
		editor.commit();
		// The SD card folders are listed only when pro() is true and storage is mounted; otherwise
		// the fixed entries start right at countbeforeSD.
		if (pro()) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (sdAlarms.exists() && sdAlarms.listFiles().length > 0) {
					for (File file : sdAlarms.listFiles()) {
						String filename = file.getName();
						try {
							String extension = null;
							if (filename.lastIndexOf(".") == -1) {
								extension = "";
							} else {
								extension = filename.substring(filename
										.lastIndexOf(".") + 1, filename.length());
							}
							extensions.add(extension);
							filename = filename.substring(0,
									filename.lastIndexOf('.'));
						} catch (Exception e) {

						}
						adapter.add(filename);
					}
				}
				countbeforeSDRing = adapter.getCount();
				editor.putInt("countbeforeSDRing", countbeforeSDRing);
				editor.commit();
				if (sdRingtones.exists() && sdRingtones.listFiles().length > 0) {
					for (File file : sdRingtones.listFiles()) {
						String filename = file.getName();
						try {
							String extension = null;
							if (filename.lastIndexOf(".") == -1) {
								extension = "";
							} else {
								extension = filename.substring(filename
										.lastIndexOf(".") + 1, filename.length());
							}
							extensions.add(extension);
							filename = filename.substring(0,
									filename.lastIndexOf('.'));
						} catch (Exception e) {

						}
						adapter.add(filename);
					}
				}
			}
		}
		// The bundled sound and None always come after every listed file. In the example above
		// without pro, TF2 Medic is at position 5 and None is at 6.
		adapter.add("TF2 Medic");
		adapter.add("None");

		ab = new AlertDialog.Builder(FullBatteryMain.this);
		final TextView alarmText = (TextView) findViewById(R.id.currentalarm);
		TextView choosealarm = (TextView) findViewById(R.id.choosealarm);
		alarmText.setClickable(true);
		choosealarm.setClickable(true);
		alarmText.setOnClickListener(showAlarms);
		choosealarm.setOnClickListener(showAlarms);

		ab.setTitle("Alarm sound");
		// This one player is reused for file previews; the bundled sound gets its own player,
		// which releaseWhenDone frees.
		mp = new MediaPlayer();

		// A checked index of -1 opens the dialog with nothing selected.
		ab.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Stops and resets the earlier preview so the shared player can accept a
						// new data source.
						mp.stop();
						mp.reset();
						chosen = whichButton;
						String folder = null;
						try {
							// The bundled sound is matched by its label, not by its position.
							if (adapter.getItem(chosen).equals("TF2 Medic")) {
								MediaPlayer alarm = MediaPlayer.create(
										getApplicationContext(),
										R.raw.medic_autochargeready02);
								alarm.setOnCompletionListener(releaseWhenDone);
								alarm.start();
							} else {
								// Finds the folder from the saved counts. With counts 3 and 5,
								// position 4 falls in the ringtones folder, and the path is that
								// folder, the display name, a dot and extensions.get(4). Past
								// countbeforeSD, folder stays null unless storage is mounted and
								// pro() is true.
								if (chosen < countbeforeSD) {
									if (chosen < countbeforeDevRing) {
										folder = "/system/media/audio/alarms/";
									} else {
										folder = "/system/media/audio/ringtones/";
									}
								} else {
									if (Environment
											.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)
											&& pro()) {
										if (chosen < countbeforeSDRing) {
											folder = "/sdcard/alarms/";
										} else {
											folder = "/sdcard/ringtones/";
										}
									}
								}
								// None has no extension at its position, so extensions.get throws
								// here and nothing is played.
								mp.setDataSource(folder + adapter.getItem(chosen)
										+ "."
										+ extensions.get(chosen));
								mp.prepare();
								mp.start();
							}
						} catch (Exception e) {
							// On any failure the player is reset and the same lookup is tried once
							// more; if that fails too, the error is dropped and no sound plays.
							mp.stop();
							mp.reset();
							try {
								if (adapter.getItem(chosen).equals("TF2 Medic")) {
									MediaPlayer alarm = MediaPlayer.create(
											getApplicationContext(),
											R.raw.medic_autochargeready02);
									alarm.setOnCompletionListener(releaseWhenDone);
									alarm.start();
								} else {
									if (chosen < countbeforeSD) {
										if (chosen < countbeforeDevRing) {
											folder = "/system/media/audio/alarms/";
										} else {
											folder = "/system/media/audio/ringtones/";
										}
									} else {
										if (Environment
												.getExternalStorageState()
												.equals(Environment.MEDIA_MOUNTED)
												&& pro()) {
											if (chosen < countbeforeSDRing) {
												folder = "/sdcard/alarms/";
											} else {
												folder = "/sdcard/ringtones/";
											}
										}
									}
									mp.setDataSource(folder
											+ adapter.getItem(chosen) + "."
											+ extensions.get(chosen));
									mp.prepare();
									mp.start();
								}
							} catch (Exception e1) {

							}
						}
					}
				})
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// In the analytics event, 1 marks a confirmed change and the
								// Cancel button sends 0.
								if (trackerEnabled) {
									tracker.trackEvent("Clicks", // Category
											"Button", // Action
											"changeAlarm",// Label
											1);
									tracker.dispatch();
								}
								// If Ok is pressed before any tap, chosen is null and unboxing it
								// for getItem throws, so the outer catch only stops playback and
								// the saved alarm stays the same.
								try {
									alarmText.setText(adapter.getItem(chosen));
									mp.stop();

									SharedPreferences.Editor editor = settings
											.edit();
									editor.putString("alarm",
											adapter.getItem(chosen));
									editor.putInt("chosen", chosen);
									// TF2 Medic and None have no extension entry, so this lookup
									// throws; the extension key keeps its old value while the name
									// and position are still saved.
									try {
										editor.putString("extension",
												extensions.get(chosen));
									} catch (Exception e) {

									}
									editor.commit();
								} catch (Exception e) {
									mp.stop();
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (trackerEnabled) {
									tracker.trackEvent("Clicks", // Category
											"Button", // Action
											"changeAlarm",// Label
											0);
									tracker.dispatch();
								}
								// Cancel only stops the preview; chosen still holds the last
								// tapped position.
								mp.stop();
							}
						});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu); // Create menu items
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings: // Handle settings item.

			Intent settings = new Intent(getBaseContext(), Preferences.class);
			startActivity(settings);

			return true;
		case R.id.help: // Handle help item.

			Intent help = new Intent(getBaseContext(), Help.class);
			startActivity(help);

			return true;
		case R.id.about: // Handle about item, then fall through to default.

			Intent about = new Intent(getBaseContext(), About.class);
			startActivity(about);

		default: // Handle other items.

			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Flips enabled and stores the new state both in the enabled preference and as the text true
	 * or false in the private file enabled, which openFileOutput in private mode overwrites on
	 * each click. The service is then stopped or started to match.
	 */
	private View.OnClickListener toggleStatus = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences.Editor editor = settings.edit();
			TextView status = (TextView) findViewById(R.id.status);
			Button changestatus = (Button) findViewById(R.id.go);

			String FILENAME = "enabled";
			FileOutputStream fos = null;
			{ // open the file for writing
				try {
					fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			if (enabled) {
				if (trackerEnabled) {
					tracker.trackEvent("Clicks", // Category
							"Button", // Action
							"changeState", // Label
							0);
					tracker.dispatch();
				}
				enabled = false;
				status.setText("OFF");
				status.setTextColor(Color.RED);
				editor.putBoolean("enabled", false);
				try {
					fos.write("false".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				changestatus.setText("Enable Alarm!");
				stopService(new Intent(FullBatteryMain.this,
						BatteryWatcher.class));
			} else if (!enabled) {
				if (trackerEnabled) {
					tracker.trackEvent("Clicks", // Category
							"Button", // Action
							"changeState", // Label
							1);
					tracker.dispatch();
				}
				enabled = true;
				status.setText("ON");
				status.setTextColor(Color.GREEN);
				editor.putBoolean("enabled", true);
				try {
					fos.write("true".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				changestatus.setText("Disable Alarm!");
				Intent batterywatcher = new Intent(FullBatteryMain.this,
						BatteryWatcher.class);
				startService(batterywatcher);
			}
			// The commit and the close run after either branch, so the preference is saved and the
			// file closed whichever way the state flipped.
			editor.commit();
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	/** Frees each player of the bundled sound once it has played. */
	private MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			player.release();
		}
	};
	/**
	 * The alarm name and its prompt both open the same dialog; Builder.show creates a new dialog
	 * from the builder each time.
	 */
	View.OnClickListener showAlarms = new View.OnClickListener() {
		public void onClick(View v) {
			if (trackerEnabled) {
				tracker.trackEvent("Clicks", // Category
						"Button", // Action
						"viewAlarms",// Label
						1);
				tracker.dispatch();
			}
			ab.show();
		}
	};

	/**
	 * checkSignatures returns SIGNATURE_MATCH only when the named package is installed and signed
	 * like this app, so a missing package gives false. Each call saves the answer under pro in the
	 * named settings, so settings must be assigned before the first call.
	 */
	public boolean pro(){
		PackageManager pkgMgr = getPackageManager();
		int match = pkgMgr.checkSignatures(getPackageName(),
				"com.beltalin.fullbatteryalarmpro");
		SharedPreferences.Editor editor = settings.edit();
		if (match == PackageManager.SIGNATURE_MATCH) {
			editor.putBoolean("pro", true);
			editor.commit();
			return true;
		} else {
			editor.putBoolean("pro", false);
			editor.commit();
			return false;
		}
	}

	/**
	 * Stops the tracker only if onCreate started it and frees the shared preview player; the
	 * bundled-sound players free themselves when they finish.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackerEnabled) tracker.stop();
		mp.release();
	}
}
