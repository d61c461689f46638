package com.norlevan.client;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the payment page of an order. Only one is open at a time. */
public final class PaymentActivity extends Activity {
    private static volatile PaymentActivity open;
    private WebView view;

    /** Only an https address with a host is opened. */
    static boolean validInitial(String url) {
        Uri address = Uri.parse(url);
        return "https".equals(address.getScheme()) && address.getHost() != null &&
                !address.getHost().isEmpty();
    }

    /** Finishes the open payment screen on the UI thread; nothing happens when none is open. */
    static void closePayment() {
        PaymentActivity current = open;
        if (current != null) current.runOnUiThread(current::finish);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String url = getIntent().getStringExtra("url");
        if (url == null || !validInitial(url)) { finish(); return; }
        open = this;
        view = new WebView(this);
        setContentView(view);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        view.setWebViewClient(new WebViewClient());
        view.loadUrl(url);
    }

    @Override protected void onDestroy() {
        if (open == this) open = null;
        if (view != null) view.destroy();
        super.onDestroy();
    }
}
