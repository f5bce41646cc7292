/*
 * Stand-in for the Leelen door SDK (com.leelen.access), which no registry serves: the QR string of
 * a JSON object, "" for any other text.
 */
package com.leelen.access.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LeelenQRCodeOperation {
    private static final LeelenQRCodeOperation INSTANCE = new LeelenQRCodeOperation();

    public static LeelenQRCodeOperation getInstance(Context context) {
        return INSTANCE;
    }

    public String generateQRCode(String text) {
        try {
            byte[] bytes = new JSONObject(text).toString().getBytes(StandardCharsets.UTF_8);
            return "LL" + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (JSONException e) {
            return "";
        }
    }
}
