/*
 * Checks the payment screen and the outside links through the bridge. open-payment checks the
 * address and starts PaymentActivity, close-payment finishes the open screen, and open-guide turns
 * a known target into a view intent.
 */
package com.norlevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The payment screen and the outside links, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    static final String PAY = "https://pay.norlevan.example/order/D12026121600000000AB12CD34EF56";

    @Test public void opensAndClosesThePaymentPage() throws Exception {
        Page page = new Page(null);
        // Plain http and an https address with no host are both refused before any activity is
        // started.
        page.fails("支付地址校验失败", "open-payment", "{\"url\":\"http://pay.norlevan.example/order\"}");
        page.fails("支付地址校验失败", "open-payment", "{\"url\":\"https:///order\"}");
        page.value("open-payment", "{\"url\":\"" + PAY + "\"}");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the test builds the activity from the recorded
        // intent itself.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, started).setup().get();
        WebView view = (WebView) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PAY, shadowOf(view).getLastLoadedUrl());
        assertFalse(payment.isFinishing());
        page.value("close-payment", "{}");
        // closePayment posts finish to the UI thread, so the main looper must idle before
        // isFinishing turns true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payment.isFinishing());
    }

    @Test public void refusesAPaymentScreenWithABadAddress() {
        // A non-https address makes onCreate finish at once, before any WebView is made.
        Intent intent = new Intent().putExtra("url", "javascript:alert(1)");
        assertTrue(Robolectric.buildActivity(PaymentActivity.class, intent).setup().get().isFinishing());
    }

    @Test public void opensGuides() throws Exception {
        Page page = new Page(null);
        page.value("open-guide", "{\"target\":\"android\"}");
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The android target opens this address; an unknown target is refused.
        assertEquals("https://downloads.example/portal/downloads/android", view.getDataString());
        page.fails("链接无效", "open-guide", "{\"target\":\"linux\"}");
    }
}
