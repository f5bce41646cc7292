package com.zalrevio.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: Cordova's host, loading the page that config.xml names.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
