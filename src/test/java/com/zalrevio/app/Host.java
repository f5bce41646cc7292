package com.zalrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's activity under Robolectric, playing the web page's part: it sends plug-in calls through
 * Cordova's PluginManager and reads the PluginResults that reach the web view as "STATUS message",
 * with a "+" after the status of a result that keeps the callback.
 */
public class Host extends MainActivity {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    /** Starts the app with its permissions granted and Bluetooth on. */
    public static Host start() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(PERMISSIONS);
        BluetoothAdapter.getDefaultAdapter().enable();
        return host;
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
                super.sendPluginResult(result, callbackId);
            }
        };
    }

    public void exec(String service, String action, String args) {
        appView.getPluginManager().exec(service, action, service + action, args);
    }

    /** The next result, or null when none comes within timeoutMs; runs the main looper meanwhile. */
    public String next(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        PluginResult result;
        while ((result = results.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return result == null ? null : PluginResult.Status.values()[result.getStatus()]
                + (result.getKeepCallback() ? "+ " : " ") + result.getMessage();
    }

    public static boolean ends(String result) {
        return !result.split(" ", 2)[0].endsWith("+");
    }

    /** The results until one ends the call, or until timeoutMs have passed. */
    public List<String> results(long timeoutMs) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        String result;
        while ((result = next(end - System.currentTimeMillis())) != null) {
            texts.add(result);
            if (ends(result)) {
                break;
            }
        }
        return texts;
    }

    /** Answers the permission request the app made last. */
    public void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(this).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, granted ? 0 : -1);
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }
}
