package com.calberio.brobet;

import android.app.Application;

import com.parse.Parse;

/**
 * Sets Parse up against the server that R.string.parse_server_url names. The local datastore is
 * on, so Parse hands out one instance per row and the screens can compare users with equals().
 */
public class BroBetApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }
}
