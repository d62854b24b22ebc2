/*
 * Shows the About screen: it sets the title, records a page view when the "analytics" preference
 * allows it, reads the installed version name from the package manager, and adds " Pro" when pro()
 * reports a matching pro package. The text is rendered as HTML with links that can be tapped.
 */
package com.beltalin.fullbatteryalarm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class About extends Activity {
	public static boolean preloaded;
	public static String site;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// preloaded is cleared whenever the static site string is null or empty.
		if (site == null || site.equals("")) {
			About.preloaded = false;
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Analytics is on unless turned off, because a missing "analytics" preference reads as
		// true. The tracker is started, dispatched and stopped in one pass, so no session stays
		// open after the screen loads.
		if (prefs.getBoolean("analytics", true)) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-00000000-0", getApplicationContext());
			tracker.trackPageView("/About");
			tracker.dispatch();
			tracker.stop();
		}
		TextView body = (TextView) findViewById(R.id.body0);
		TextView title = (TextView) findViewById(R.id.title0);
		title.setText("About");
		body.setGravity(Gravity.CENTER);
		String version = "";
		try {
			ComponentName comp = new ComponentName(getApplicationContext(),
					About.class);
			PackageInfo pinfo = getApplicationContext().getPackageManager()
					.getPackageInfo(comp.getPackageName(), 0);
			// If the lookup throws NameNotFoundException, version stays empty and the body shows
			// only the " Pro" suffix, if any.
			version = "Version " + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (pro())
			version += " Pro";
		body.setText(Html
				.fromHtml("<b>Full Battery Alarm for Android</b><br /><br />"+version+"<br /><a href=\"http://changelog.example/fullbatteryalarm.log\">Changelog</a><br /><br />" +
						"<a href=\"mailto:appdev%2Bandroid@mail.example\">Contact the developer</a>"));
		// Without LinkMovementMethod the anchors from Html.fromHtml are displayed but don't
		// respond to taps.
		body.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public boolean pro() {
		PackageManager pkgMgr = getPackageManager();
		int sigMatch = pkgMgr.checkSignatures(getPackageName(),
		    "com.beltalin.fullbatteryalarmpro");
		// checkSignatures returns 0 (SIGNATURE_MATCH) only when both packages are installed and
		// share signing certificates; any negative code, including a missing pro package, gives
		// false.
		boolean pro = sigMatch == 0;
		return pro;
	}
}
