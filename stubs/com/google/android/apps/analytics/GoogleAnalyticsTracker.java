/*
 * Stand-in for the analytics SDK's tracker, whose server can't be had here. It keeps the page views
 * and events it is given and, when dispatched, hands them on to the log in place of the server.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> pending = new ArrayList<String>();
	private String account;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		account = accountId;
	}

	public void trackPageView(String page) {
		pending.add("page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		pending.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public boolean dispatch() {
		for (String hit : pending) {
			Log.i("GoogleAnalyticsTracker", account + " " + hit);
		}
		pending.clear();
		return true;
	}

	public void stop() {
		account = null;
	}
}
