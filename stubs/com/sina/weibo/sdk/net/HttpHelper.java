/*
 * Stand-in for the Sina Weibo SDK's HTTP layer, shared by SsoHandler, UsersAPI and StatusesAPI:
 * calls the Weibo API with HttpURLConnection on a background thread and hands the answer to the
 * listener on the main thread. The API address is the system property "weibo.api" (default the
 * real https://api.weibo.com/); the launch and the tests point it at the stand-in server.
 */
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpHelper {

    private static final String BOUNDARY = "----WeiboStandInBoundary";

    /**
     * Sends params to {weibo.api}path: "GET" puts them in the query, "POST" sends them as a form,
     * or as multipart/form-data with the PNG file part "pic" when pic is not null. A non-2xx
     * answer or an I/O error reaches listener.onWeiboException.
     */
    public static void request(final String path, final String method, final Map<String, String> params,
                               final Bitmap pic, final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                WeiboException error = null;
                try {
                    String query = encode(params);
                    boolean get = "GET".equals(method);
                    String url = System.getProperty("weibo.api", "https://api.weibo.com/") + path;
                    HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
                    conn.setRequestMethod(method);
                    if (!get) {
                        byte[] data;
                        if (pic == null) {
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            data = query.getBytes("UTF-8");
                        } else {
                            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                            data = multipart(params, pic);
                        }
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(data);
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                    if (code / 100 != 2) {
                        error = new WeiboException(body);
                    }
                } catch (IOException e) {
                    error = new WeiboException(e.toString(), e);
                }
                final String response = body;
                final WeiboException exception = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception != null) {
                            listener.onWeiboException(exception);
                        } else {
                            listener.onComplete(response);
                        }
                    }
                });
            }
        }).start();
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] multipart(Map<String, String> params, Bitmap pic) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : params.entrySet()) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n").getBytes("UTF-8"));
        }
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"pic.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
        pic.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
