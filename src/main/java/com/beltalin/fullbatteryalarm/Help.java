/*
 * Shows the help screen and logs one analytics page view when the analytics preference is on. The
 * gopro text becomes a thank-you when pro() finds a matching pro package, and a clickable store
 * link otherwise.
 */
package com.beltalin.fullbatteryalarm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Help extends Activity{
	SharedPreferences preferences;
	private GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (preferences.getBoolean("analytics", true)) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-XXXXXXXX-X", getApplicationContext());
			tracker.trackPageView("/Help");
			tracker.dispatch();
		    // The tracker is stopped right after dispatch because this screen sends only one page
		    // view.
		    tracker.stop();
		}
		TextView gopro = (TextView) findViewById(R.id.gopro);
		if(pro()){
			gopro.setText("Thanks for going pro!");
		} else {
			gopro.setText(Html.fromHtml("<a href=\"http://market.android.com/search?q=pname:com.beltalin.fullbatteryalarmpro&referrer=utm_source%3DApplication%26utm_medium%3DLink%26utm_campaign%3DFull%2520Battery%2520Alarm%2520Pro\">Go Pro!</a>"));
		}
		// LinkMovementMethod makes the anchor built by Html.fromHtml respond to taps.
		gopro.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	/**
	 * Works like the main screen's check, but opens the named settings file itself rather than
	 * relying on a static field, and writes the answer under pro on every call.
	 */
	public boolean pro(){
		PackageManager pkgMgr = getPackageManager();
		 int match = pkgMgr.checkSignatures(getPackageName(),
				"com.beltalin.fullbatteryalarmpro");
		 SharedPreferences settings = 
			    	    getApplicationContext().getSharedPreferences("fullbatteryalarm", Context.MODE_PRIVATE);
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
}
