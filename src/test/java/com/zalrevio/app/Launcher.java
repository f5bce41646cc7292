package com.zalrevio.app;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The start: launches the app under Robolectric and sends it the one plug-in call that the
 * settings service, action and args (JSON) name, as the web page would, then prints each
 * PluginResult until one ends the call or the setting timeout (ms, 30000) passes. Not a test:
 * surefire's default run leaves it out; run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @BeforeClass
    public static void showLog() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Host host = Host.start();
            String service = System.getProperty("service");
            String action = System.getProperty("action");
            String args = System.getProperty("args", "[]");
            System.out.println(">>> " + service + "." + action + " " + args);
            host.exec(service, action, args);
            long end = System.currentTimeMillis() + Long.getLong("timeout", 30000);
            String result;
            while ((result = host.next(end - System.currentTimeMillis())) != null) {
                System.out.println("<<< " + result);
                if (Host.ends(result)) {
                    return;
                }
            }
            System.out.println("<<< no more results in time");
        } finally {
            server.stop();
        }
    }
}
