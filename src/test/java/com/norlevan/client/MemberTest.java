/*
 * Runs the account calls against a MemberServer on a local address through the Page helper. Each
 * reply passes through MainActivity's bridge, MemberApi's requests and the saved session and
 * pending order. Each test gets a new server and page in @Before and stops the server in @After.
 * The tests use the server's demo, lapsed and newcomer accounts, and they change its orders map
 * between calls to stand for the server's side of a payment.
 */
package com.norlevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import memberserver.MemberServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs, called through MainActivity's bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
    /**
     * Sign-in payload for the demo account; TunnelTest reuses it.
     */
    static final String DEMO = "{\"username\":\"demo\",\"password\":\"demo-pass\"}";
    MemberServer server;
    Page page;

    @Before public void open() throws Exception {
        server = new MemberServer();
        page = new Page(server.address());
    }

    @After public void close() { server.stop(); }

    @Test public void signsInAndRefreshesTheAccount() throws Exception {
        // With no saved session, bootstrap skips the account request, so account is JSON null and
        // order_id the empty string.
        JSONObject before = page.value("bootstrap", "{}");
        assertTrue(before.isNull("account"));
        assertEquals("", before.getString("order_id"));
        // A wrong password and an empty one are refused with different server messages, and each
        // reaches the page as error unchanged.
        page.fails("用户名或密码错误", "login", "{\"username\":\"demo\",\"password\":\"wrong\"}");
        page.fails("请输入用户名和密码", "login", "{\"username\":\"demo\",\"password\":\"\"}");
        JSONObject account = page.value("login", DEMO);
        assertEquals("demo", account.getString("username"));
        assertTrue(account.getJSONObject("subscription").getBoolean("available"));
        // account reuses the token that login saved, and bootstrap now finds a session and returns
        // the account.
        assertEquals("yearly", page.value("account", "{}").getJSONObject("subscription").getString("plan"));
        assertEquals("demo", page.value("bootstrap", "{}").getJSONObject("account").getString("username"));
    }

    @Test public void paysForAnOrder() throws Exception {
        page.value("login", "{\"username\":\"lapsed\",\"password\":\"lapsed-pass\"}");
        // An unknown plan is refused before any order exists.
        page.fails("套餐选择无效", "checkout", "{\"plan\":\"weekly\"}");
        JSONObject order = page.value("checkout", "{\"plan\":\"quarterly\"}");
        String id = order.getString("order_id");
        // Order ids are "D1" followed by 14 digits and 12 uppercase hex digits; the id itself is
        // the failure message.
        assertTrue(id, id.matches("D1[0-9]{14}[0-9A-F]{12}"));
        // checkout remembers the new order, so bootstrap reports it.
        assertEquals(id, page.value("bootstrap", "{}").getString("order_id"));
        String ref = "{\"order_id\":\"" + id + "\"}";
        assertTrue(page.value("payment", ref).getString("url").startsWith("https://"));
        // An id that breaks the order id format is refused with its own message.
        page.fails("订单号无效", "payment", "{\"order_id\":\"D1../account\"}");
        JSONObject unpaid = page.value("payment-status", ref);
        assertFalse(unpaid.getBoolean("ready"));
        assertEquals("pending", unpaid.getString("status"));
        // While the order is pending, the remembered id stays.
        assertEquals(id, page.value("bootstrap", "{}").getString("order_id"));
        // Marking the order paid on the server makes the next status check ready, with the
        // refreshed account carrying the bought plan, and it clears the remembered order.
        server.orders.get(id).put("status", "paid");
        JSONObject paid = page.value("payment-status", ref);
        assertTrue(paid.getBoolean("ready"));
        JSONObject plan = paid.getJSONObject("account").getJSONObject("subscription");
        assertEquals("quarterly", plan.getString("plan"));
        assertTrue(plan.getBoolean("available"));
        assertEquals("", page.value("bootstrap", "{}").getString("order_id"));
    }

    @Test public void failedOrdersAreForgotten() throws Exception {
        // checkout with a username and password makes a new account and signs it in, as bootstrap
        // shows next.
        String id = page.value("checkout", "{\"plan\":\"monthly\",\"username\":\"newcomer\",\"password\":\"p1\"}")
                .getString("order_id");
        assertEquals("newcomer", page.value("bootstrap", "{}").getJSONObject("account").getString("username"));
        // A cancelled order is forgotten too, not only a paid one.
        server.orders.get(id).put("status", "cancelled");
        assertEquals("cancelled", page.value("payment-status", "{\"order_id\":\"" + id + "\"}").getString("status"));
        assertEquals("", page.value("bootstrap", "{}").getString("order_id"));
    }

    @Test public void changesThePasswordAndLogsOut() throws Exception {
        page.value("login", DEMO);
        // A wrong current password and mismatched new passwords each have their own error; only
        // the third call changes the password.
        page.fails("当前密码不正确", "change-password",
                "{\"current_password\":\"nope\",\"new_password\":\"n1\",\"confirm_password\":\"n1\"}");
        page.fails("新密码为空或两次输入不一致", "change-password",
                "{\"current_password\":\"demo-pass\",\"new_password\":\"n1\",\"confirm_password\":\"n2\"}");
        page.value("change-password",
                "{\"current_password\":\"demo-pass\",\"new_password\":\"n1\",\"confirm_password\":\"n1\"}");
        // After logout bootstrap has no account, the old password is refused and the new one
        // works.
        page.value("logout", "{}");
        assertTrue(page.value("bootstrap", "{}").isNull("account"));
        page.fails("用户名或密码错误", "login", DEMO);
        assertEquals("demo", page.value("login", "{\"username\":\"demo\",\"password\":\"n1\"}").getString("username"));
    }

    @Test public void aRefusedSessionIsDropped() throws Exception {
        page.value("login", DEMO);
        // The new server knows no session from the old one, so the saved token is answered with
        // 401.
        server.stop();
        server = new MemberServer();
        page.activity.getSharedPreferences("member", 0).edit().putString("server", server.address()).commit();
        page.fails("请先登录", "account", "{}");
        // MemberApi removes the session on 401, so later bootstrap calls skip the account request.
        assertFalse(page.activity.getSharedPreferences("member", 0).contains("session"));
    }
}
