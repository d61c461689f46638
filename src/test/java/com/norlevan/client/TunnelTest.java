/*
 * Runs connect end to end: the page's call through MainActivity, the TunnelService the activity
 * asks for, Device's VPN builder shadow, the probe server and the member server. Robolectric only
 * records a service start, so connect takes the recorded intent and builds the service before
 * waiting for the reply. TunnelService.phase and Device.Builder's fields are static and outlive a
 * test. That is why open resets VPN consent and the address list, and close destroys the service
 * and stops both servers.
 */
package com.norlevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.net.Socket;

import memberserver.MemberServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Connect, switch route, status and disconnect, from the page's call through TunnelService and the core. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Builder.class)
public class TunnelTest {
    MemberServer server;
    HttpsServer probes;
    Page page;
    ServiceController<TunnelService> service;

    @Before public void open() throws Exception {
        server = new MemberServer();
        probes = Device.probes();
        page = new Page(server.address());
        // A null prepare result means consent was already given, so connect goes straight to the
        // service.
        ShadowVpnService.setPrepareResult(null);
        Device.Builder.addresses.clear();
    }

    @After public void close() {
        if (service != null) service.destroy();
        probes.stop(0);
        server.stop();
    }

    /** The page's connect, the service MainActivity starts, and the reply it gets. */
    JSONObject connect(String account) throws Exception {
        page.value("login", account);
        // send does not wait, since the reply only comes once the service below is built and
        // started.
        String id = page.send("connect", "{\"route\":\"smart\"}");
        Intent started = Page.await("started service", 10000,
                () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // startCommand with flags 0 and start id 1 runs the service's start as the system would.
        service = Robolectric.buildService(TunnelService.class, started).create().startCommand(0, 1);
        return page.answer(id);
    }

    /**
     * Polls network-status until the field's string form matches pattern, giving up after 8 s;
     * toString lets numeric fields be matched too.
     */
    JSONObject waitFor(String field, String pattern) throws Exception {
        return Page.await("network-status with " + field + " " + pattern, 8000, () -> {
            JSONObject state = page.value("network-status", "{}");
            return state.get(field).toString().matches(pattern) ? state : null;
        });
    }

    /**
     * The core's ports are private int fields of the running service, so they are read by
     * reflection.
     */
    int port(String name) throws Exception {
        Field field = TunnelService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(service.get());
    }

    @Test public void connectsSwitchesAndDisconnects() throws Exception {
        JSONObject state = connect(MemberTest.DEMO);
        assertTrue(state.toString(), state.getBoolean("ok"));
        JSONObject value = state.getJSONObject("value");
        assertEquals("connected", value.getString("phase"));
        assertEquals("smart", value.getString("route"));
        assertTrue(value.getLong("since") > 0);
        assertTrue(value.getInt("latency") >= 0);
        // The tun gets this address and prefix, and its descriptor stays open while connected.
        assertTrue(Device.Builder.addresses.contains("172.30.255.1/30"));
        assertTrue(Device.Builder.tun.getFileDescriptor().valid());
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's first action is the disconnect button.
        assertEquals("断开", notice.actions[0].title.toString());
        // up must become a positive count, which needs traffic through the core; down is then
        // checked as well.
        JSONObject traffic = waitFor("up", "[1-9][0-9]*");
        assertTrue(traffic.toString(), traffic.getLong("down") > 0);

        assertEquals("ai", page.value("switch-route", "{\"route\":\"ai\"}").getString("route"));
        // After a good switch, an unknown route is refused and the route stays ai.
        page.fails("请先连接后再切换线路", "switch-route", "{\"route\":\"fast\"}");
        assertEquals("ai", page.value("network-status", "{}").getString("route"));

        // Ports are read before disconnecting; afterwards a connection to each must be refused,
        // showing the core's listeners closed.
        int mixed = port("mixedPort"), api = port("apiPort");
        page.value("disconnect", "{}");
        waitFor("phase", "disconnected");
        assertFalse(Device.Builder.tun.getFileDescriptor().valid());
        for (int port : new int[] {mixed, api}) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                fail("the core still listens on " + port);
            } catch (java.net.ConnectException expected) {}
        }
    }

    @Test public void theNotificationStopsTheTunnel() throws Exception {
        assertTrue(connect(MemberTest.DEMO).getBoolean("ok"));
        // The intent saved in the notification action's PendingIntent, sent to the service as
        // start 2, acts like a tap on the button.
        Intent stop = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent)
                .getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        waitFor("phase", "disconnected");
    }

    @Test public void connectsOnlyWithVpnConsent() throws Exception {
        // A non-null prepare result means the user must be asked, so the activity starts that
        // intent for a result with request code 79.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        page.value("login", MemberTest.DEMO);
        String id = page.send("connect", "{\"route\":\"ai\"}");
        ShadowActivity.IntentForResult asked = Page.await("consent asked", 10000, () -> {
            ShadowActivity.IntentForResult next = shadowOf(page.activity).getNextStartedActivityForResult();
            return next != null && next.requestCode == 79 ? next : null;
        });
        // Cancelling consent ends the pending call with an error and leaves phase disconnected.
        shadowOf(page.activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未允许 VPN 连接", page.answer(id).getString("error"));
        assertEquals("disconnected", TunnelService.phase);
    }

    /** The checks every 30 s end the session only on the third failure in a row, about 90 s in. */
    @Test public void periodicChecksEndALapsedSession() throws Exception {
        // Setting the account's expiry in the past makes later checks fail; the wait allows 120 s,
        // and the end must come at least 85 s in, after three failed 30 s checks.
        assertTrue(connect(MemberTest.DEMO).getBoolean("ok"));
        long start = System.currentTimeMillis();
        server.accounts.get("demo").put("expires_at", "2020-01-01T00:00:00Z");
        Page.await("the session's end", 120000, () -> TunnelService.phase.equals("connected") ? null : true);
        assertTrue(System.currentTimeMillis() - start > 85000);
        assertEquals("网络或套餐校验未通过，连接已断开", waitFor("phase", "disconnected").getString("error"));
    }

    @Test public void refusesAnExpiredAccount() throws Exception {
        // The lapsed account is refused before any service starts, so no intent needs handling and
        // phase stays disconnected.
        page.value("login", "{\"username\":\"lapsed\",\"password\":\"lapsed-pass\"}");
        JSONObject reply = page.call("connect", "{\"route\":\"smart\"}");
        assertEquals("套餐已到期或流量已用尽，请先续费", reply.getString("error"));
        assertEquals("disconnected", TunnelService.phase);
    }

    @Test public void failsWhenTheProbesDoNotAnswer() throws Exception {
        // With the probes stopped connect fails, network-status reports the same error, and the
        // tun descriptor has been closed again.
        probes.stop(0);
        JSONObject reply = connect(MemberTest.DEMO);
        assertFalse(reply.getBoolean("ok"));
        assertEquals("disconnected", TunnelService.phase);
        assertEquals(reply.getString("error"), page.value("network-status", "{}").getString("error"));
        assertFalse(Device.Builder.tun.getFileDescriptor().valid());
    }
}
