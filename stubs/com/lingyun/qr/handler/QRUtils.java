/*
 * Stand-in for the LLing QR library (com.lingyun.qr.handler), which no registry serves: a
 * door-control QR string made of its arguments, or null without an id or keys.
 */
package com.lingyun.qr.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class QRUtils {
    public static String createDoorControlQR(Context context, String llingId, List<String> keys,
                                             int validity, int times, int startDelay, String seed) {
        if (TextUtils.isEmpty(llingId) || keys == null || keys.isEmpty()) {
            return null;
        }
        String content = llingId + "|" + TextUtils.join(",", keys) + "|" + validity + "|" + times
                + "|" + startDelay + "|" + seed;
        return "LY" + Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
