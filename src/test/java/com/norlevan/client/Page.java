package com.norlevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives MainActivity as its page does: the page starts, calls go through the KuaiLianNative
 * bridge, and answers are read from the window.nativeReply script the activity evaluates.
 */
final class Page {
    static final String PAGE = "https://appassets.androidplatform.net/index.html";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView view;
    private final Object bridge;
    private int lastId;

    /** Points MemberApi's server setting at server (when given) and opens the app. */
    Page(String server) throws Exception {
        Context application = RuntimeEnvironment.getApplication();
        if (server != null) application.getSharedPreferences("member", Context.MODE_PRIVATE).edit()
                .putString("server", server).commit();
        // MemberApi keeps one instance per process; each test's application gets a fresh one.
        Field instance = MemberApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).getWebViewClient().onPageStarted(view, PAGE, null);
        bridge = shadowOf(view).getJavascriptInterface("KuaiLianNative");
    }

    /** Sends a call and returns its id without waiting. */
    String send(String action, String payload) throws Exception {
        String id = String.valueOf(++lastId);
        Method call = bridge.getClass().getDeclaredMethod("call", String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, id, action, payload);
        return id;
    }

    /** Idles the main looper until probe gives a value, failing after millis. */
    static <T> T await(String what, long millis, Callable<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null) return value;
        }
        throw new AssertionError("no " + what);
    }

    /** Waits for the reply to id: {ok, value | error}. */
    JSONObject answer(String id) throws Exception {
        String prefix = "window.nativeReply(" + JSONObject.quote(id) + ",";
        String script = await("reply to call " + id, 30000, () -> {
            String last = shadowOf(view).getLastEvaluatedJavascript();
            return last != null && last.startsWith(prefix) ? last : null;
        });
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    JSONObject call(String action, String payload) throws Exception { return answer(send(action, payload)); }

    /** The value of a call that must succeed. */
    JSONObject value(String action, String payload) throws Exception {
        JSONObject reply = call(action, payload);
        assertTrue(action + ": " + reply, reply.getBoolean("ok"));
        return reply.optJSONObject("value");
    }

    /** Asserts that a call fails with message. */
    void fails(String message, String action, String payload) throws Exception {
        JSONObject reply = call(action, payload);
        assertEquals(action + ": " + reply, message, reply.optString("error"));
    }
}
