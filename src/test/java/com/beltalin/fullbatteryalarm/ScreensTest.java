/*
 * Checks the settings screen's switch summaries and the Help and About screens, with and without a
 * valid pro package. The pro case reuses FullBatteryMainTest.installPro, once with a signature
 * unlike the app's and once with a matching one.
 */
package com.beltalin.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Settings, Help and About, for a user who is pro and one who is not. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachSwitchSummaryFollowsAClick() {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		// Each row gives the key, the summary before a click and the summary after it.
		String[][] switches = {
				{"notify_amount", "Alarm sounds once", "Alarm repeats until you open it"},
				{"notify_vibrate", "Does not vibrate", "Vibrates with the alarm"},
				{"analytics", "Anonymous usage statistics are sent", "No usage statistics are sent"}};
		for (String[] s : switches) {
			Preference preference = settings.findPreference(s[0]);
			assertEquals(s[1], preference.getSummary().toString());
			preference.performClick(settings.getPreferenceScreen());
			assertEquals(s[2], preference.getSummary().toString());
		}
		// Exactly one tracker entry is expected across opening the screen and the three clicks.
		assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalyticsTracker").size());
	}

	@Test
	public void helpAndAboutForAUserWhoIsNotPro() {
		// Without pro, the line invites the upgrade and links to the pro package.
		TextView gopro = Robolectric.buildActivity(Help.class).setup().get().findViewById(R.id.gopro);
		assertEquals("Go Pro!", gopro.getText().toString());
		URLSpan[] link = ((Spanned) gopro.getText()).getSpans(0, gopro.length(), URLSpan.class);
		assertTrue(link[0].getURL().contains("pname:com.beltalin.fullbatteryalarmpro"));

		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("About", ((TextView) about.findViewById(R.id.title0)).getText().toString());
		TextView body = about.findViewById(R.id.body0);
		assertEquals("Full Battery Alarm for Android\n\nVersion 1.0\nChangelog\n\nContact the developer",
				body.getText().toString());
		URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
		// The second link in the body is the contact mail link.
		assertEquals("mailto:appdev%2Bandroid@mail.example", links[1].getURL());
	}

	@Test
	public void helpAndAboutForAProUserOnlyWithTheAppsSignature() {
		// A pro package whose signature differs from the app's is ignored, so About shows the
		// plain version.
		FullBatteryMainTest.installPro(app, "0c0d");
		assertTrue(Robolectric.buildActivity(About.class).setup().get().<TextView>findViewById(R.id.body0)
				.getText().toString().contains("Version 1.0\n"));

		// With the matching signature, Help thanks the user and About adds "Pro".
		FullBatteryMainTest.installPro(app, "0a0b");
		assertEquals("Thanks for going pro!", Robolectric.buildActivity(Help.class).setup().get()
				.<TextView>findViewById(R.id.gopro).getText().toString());
		assertTrue(Robolectric.buildActivity(About.class).setup().get().<TextView>findViewById(R.id.body0)
				.getText().toString().contains("Version 1.0 Pro\n"));
	}
}
