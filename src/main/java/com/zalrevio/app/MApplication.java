/*
 * Relays attachBaseContext and onCreate to every AppInit in appInits, each only after the
 * framework's own super call has run.
 */
package com.zalrevio.app;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.plugin.getuipush.AppInitImpl;

/**
 * Hands the application's start to each AppInit of the app's plug-ins.
 */
public class MApplication extends Application {
    /**
     * A plug-in's AppInit added to this array gets both callbacks, in array order.
     */
    private final AppInit[] appInits = {new AppInitImpl()};

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (AppInit appInit : appInits) {
            appInit.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (AppInit appInit : appInits) {
            appInit.onCreate(this);
        }
    }
}
