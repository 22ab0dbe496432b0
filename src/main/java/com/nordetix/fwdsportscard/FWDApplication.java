/*
 * Runs once per process before any activity, so every later Parse call finds the client already
 * pointed at the server URL read from the manifest meta-data.
 */
package com.nordetix.fwdsportscard;

import android.app.Application;
import android.content.pm.PackageManager;

import com.parse.Parse;

/**
 * Connects Parse to the backend named in the manifest: com.parse.APPLICATION_ID,
 * com.parse.CLIENT_KEY and com.parse.SERVER_URL.
 */
public class FWDApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String server;
        try {
            server = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.parse.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, so a failure is turned into an unchecked
            // exception that stops startup.
            throw new IllegalStateException(e);
        }
        Parse.initialize(new Parse.Configuration.Builder(this).server(server).build());
    }
}
