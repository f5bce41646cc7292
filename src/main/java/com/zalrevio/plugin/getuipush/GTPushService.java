package com.zalrevio.plugin.getuipush;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service in which the Getui SDK runs its push connection.
 */
public class GTPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
