package com.norlevan.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client of the member server. The session token, the pending order and the server address live
 * in the app's SharedPreferences; the address defaults to the production server.
 */
final class MemberApi {
    private static MemberApi instance;
    private final SharedPreferences store;

    private MemberApi(Context context) {
        store = context.getApplicationContext().getSharedPreferences("member", Context.MODE_PRIVATE);
    }

    static synchronized MemberApi shared(Context context) {
        if (instance == null) instance = new MemberApi(context);
        return instance;
    }

    /** GET when body is null, else POST of the JSON body. A token in the answer becomes the session. */
    JSONObject json(String path, JSONObject body) throws Exception {
        JSONObject result = new JSONObject(new String(request(path, body), StandardCharsets.UTF_8));
        if (result.has("token")) store.edit().putString("session", result.getString("token")).apply();
        return result;
    }

    String subscription() throws Exception {
        return new String(request("subscription", null), StandardCharsets.UTF_8);
    }

    /** The saved session's account (null when there is none or it is refused) and the pending order. */
    JSONObject bootstrap() throws Exception {
        Object account = JSONObject.NULL;
        if (store.contains("session")) {
            try { account = json("account", null); } catch (Exception refused) {}
        }
        return CoreConfig.object("account", account, "order_id", store.getString("order", ""));
    }

    /** An empty id forgets the pending order. */
    void rememberOrder(String id) { store.edit().putString("order", id).apply(); }

    /** The session and the pending order are dropped whatever the server answers. */
    void logout() throws Exception {
        try { request("logout", new JSONObject()); }
        finally { store.edit().remove("session").remove("order").apply(); }
    }

    private byte[] request(String path, JSONObject body) throws Exception {
        URL url = new URL(store.getString("server", "https://203.0.113.80/api/") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            String session = store.getString("session", null);
            if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) return read(connection.getInputStream(), 1 << 20);
            if (code == 401) store.edit().remove("session").apply();
            String message = "";
            InputStream error = connection.getErrorStream();
            if (error != null) {
                try {
                    message = new JSONObject(new String(read(error, 1 << 16), StandardCharsets.UTF_8)).optString("error");
                } catch (Exception unreadable) {}
            }
            throw new Exception(message.isEmpty() ? "服务器暂时无法处理请求" : message);
        } finally { connection.disconnect(); }
    }

    /** Reads the whole stream and closes it, failing once it passes limit bytes. */
    static byte[] read(InputStream input, int limit) throws Exception {
        try (InputStream source = input) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (result.size() + count > limit) throw new Exception("服务器回复过长");
                result.write(buffer, 0, count);
            }
            return result.toByteArray();
        }
    }
}
