package com.calberio.brobet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.ParseTestHelper;

/** The app's Application with Parse's static state reset and its permissions granted first. */
public class TestBroBetApplication extends BroBetApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ParseTestHelper.reset();
        super.onCreate();
    }
}
