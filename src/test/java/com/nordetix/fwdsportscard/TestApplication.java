package com.nordetix.fwdsportscard;

import android.Manifest;

import com.parse.ParseTestAccess;

import static org.robolectric.Shadows.shadowOf;

/** The app under test: Parse needs its network permissions granted before it starts. */
public class TestApplication extends FWDApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ParseTestAccess.reset();
        super.onCreate();
    }
}
