package com.zalrevio.plugin.getuipush;

import android.app.IntentService;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.zalrevio.core.L;

/**
 * Receives the Getui SDK's events: the client id it assigns.
 */
public class GTIntentService extends IntentService {
    private static final String TAG = "GTIntentService";

    public GTIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.d(TAG, "clientid: " + intent.getStringExtra(PushManager.EXTRA_CLIENT_ID));
    }
}
