package com.zalrevio.plugin.getuipush;

import android.app.IntentService;
import android.content.Intent;

import com.zalrevio.core.L;

/**
 * Receives the Getui SDK's events, such as the client id it assigns, and logs them.
 */
public class GTIntentService extends IntentService {
    private static final String TAG = "GTIntentService";

    public GTIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.d(TAG, "event: " + intent.getExtras());
    }
}
