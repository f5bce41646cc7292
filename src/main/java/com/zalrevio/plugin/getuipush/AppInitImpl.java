/*
 * Starts the Getui push SDK when the application is created, with GTPushService as its service and
 * GTIntentService as the receiver of its intents. attachBaseContext does nothing.
 */
package com.zalrevio.plugin.getuipush;

import android.app.Application;
import android.content.Context;

import com.igexin.sdk.PushManager;
import com.zalrevio.core.base.AppInit;

public class AppInitImpl implements AppInit {
    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onCreate(Application app) {
        //getui
        PushManager.getInstance().initialize(app,
                GTPushService.class);
        PushManager.getInstance().registerPushIntentService(app,
                GTIntentService.class);
    }
}
