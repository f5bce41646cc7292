/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves. It starts the app's
 * push service and hands the registered intent service the client id it assigns (extra "clientid").
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String EXTRA_CLIENT_ID = "clientid";
    private static final PushManager INSTANCE = new PushManager();
    private final String clientId = UUID.randomUUID().toString().replace("-", "");

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushService) {
        Log.d("PushManager", "push initialised with " + pushService.getName());
        context.startService(new Intent(context, pushService));
    }

    public void registerPushIntentService(Context context, Class<?> intentService) {
        Log.d("PushManager", "client id " + clientId + " to " + intentService.getName());
        context.startService(new Intent(context, intentService).putExtra(EXTRA_CLIENT_ID, clientId));
    }
}
