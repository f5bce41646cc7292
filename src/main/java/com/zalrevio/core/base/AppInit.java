package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

/**
 * A plug-in's part in the application's start.
 */
public interface AppInit {
    void attachBaseContext(Context base);

    void onCreate(Application app);
}
