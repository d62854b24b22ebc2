/*
 * Reads a boolean preference and optionally logs one analytics page view, then starts the
 * BatteryWatcher service when the private "enabled" file contains exactly "true". The analytics
 * step runs only if the "analytics" preference is true, and it defaults to true when unset.
 */
package com.beltalin.fullbatteryalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;

public class StartUpReceiver extends BroadcastReceiver {
    SharedPreferences preferences;
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextWrapper cw = new ContextWrapper(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The tracker is started, dispatched and stopped within this call, so no tracking session
        // outlives onReceive.
        if (this.preferences.getBoolean("analytics", true)) {
            this.tracker = GoogleAnalyticsTracker.getInstance();
            this.tracker.start("UA-00000000-0", context);
            this.tracker.trackPageView("/LaunchedOnStartup");
            this.tracker.dispatch();
            this.tracker.stop();
        }
        // The "enabled" file holds "true" when the watcher should run after boot
        File directory = cw.getFilesDir();
        File file = new File(directory.getPath() + "/enabled");
        if (file.exists()) {
            StringBuffer fileContent = new StringBuffer();
            try {
                FileInputStream fis = cw.openFileInput("enabled");
                while (true) {
                    int ch = fis.read();
                    if (ch == -1) {
                        break;
                    }
                    // Each byte is cast straight to a char, so only single-byte text survives
                    // intact.
                    fileContent.append((char) ch);
                }
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The match is exact, so "true\n" or "TRUE" leaves the service stopped.
            if (fileContent.toString().equals("true")) {
                context.startService(new Intent(context, BatteryWatcher.class));
            }
        }
    }
}
