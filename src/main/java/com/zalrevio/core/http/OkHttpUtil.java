package com.zalrevio.core.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Posts body as contentType to url and returns the response, which the caller closes.
     */
    public static Response postString(String url, String contentType, String body) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse(contentType), body))
                .build();
        return CLIENT.newCall(request).execute();
    }
}
