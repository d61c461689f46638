/*
 * Hosts a locked-down WebView that shows pages from the app assets and gives them a JavaScript
 * bridge for account, payment, guide-link and tunnel actions. Bridge.call runs each request in
 * order on one background thread. reply sends the outcome back on the UI thread by calling
 * window.nativeReply with the request id. Connecting checks the account and subscription, asks for
 * VPN consent if needed, and parks the request in the pending fields. It then hands subscription
 * and route to TunnelService, whose completion callback later answers the same id. The trusted
 * flag gates both incoming calls and outgoing replies.
 */
package com.norlevan.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * The only URL the view may navigate to and the only page treated as trusted; its host is
     * served from the app assets by shouldInterceptRequest.
     */
    private static final String PAGE = "https://appassets."
        + "androidplatform.net/index.html";
    private WebView view;
    private MemberApi api;
    /**
     * A single thread, so bridge actions run one at a time in arrival order and never use api at
     * the same moment.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set at every page start and true only for exactly PAGE. It is read from the bridge thread
     * and the worker, hence volatile.
     */
    private volatile boolean trusted = false;
    private volatile boolean destroyed = false;
    /**
     * Hold a connect request across the VPN consent screen; they are written and read on the UI
     * thread.
     */
    private String pendingId;
    private String pendingSubscription;
    private String pendingRoute;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = MemberApi.shared(this);
        view = new WebView(this);
        setContentView(view);
        // From API 35 the view pads itself by the system bar and cutout insets, which keeps page
        // content out from under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            view.setOnApplyWindowInsetsListener((target, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout());
                target.setPadding(bars.left, bars.top, bars.right,
                        bars.bottom);
                return insets;
            });
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(false);
        // Any page loaded in the view can reach this object, which is why Bridge.call checks
        // trusted before doing anything.
        view.addJavascriptInterface(new Bridge(), "KuaiLianNative");
        view.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView target, String url, Bitmap icon) {
                trusted = PAGE.equals(url);
            }
            // Returning true cancels the navigation, so any link to a URL other than PAGE does
            // nothing.
            public boolean shouldOverrideUrlLoading(WebView target,
                    WebResourceRequest request) { return !PAGE.equals(
                            request.getUrl().toString()); }
            // Every request from the page passes through here. Other schemes or hosts get an empty
            // 403, and the rest are read from the app assets.
            public WebResourceResponse shouldInterceptRequest(WebView target,
                    WebResourceRequest request) {
                Uri resource = request.getUrl();
                if (!"https".equals(resource.getScheme()) ||
                        !"appassets.androidplatform.net".equals(
                                resource.getHost()))
                    return new WebResourceResponse("text/plain", "UTF-8", 403,
                            "Blocked", Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0]));
                String path = resource.getPath();
                if (path == null || path.contains("..")) return null;
                try {
                    // Drops the leading slash, so /index.html opens asset index.html. The type
                    // comes from the extension and defaults to text/html, and a missing asset
                    // throws and becomes an empty 404.
                    String name = path.substring(1);
                    String type = name.endsWith(".js") ? "text/javascript"
                            : name.endsWith(".css") ? "text/css" :
                                name.endsWith(".png") ? "image/png" :
                                name.endsWith(".webp") ? "image/webp" : "text/html";
                    return new WebResourceResponse(type, "UTF-8", getAssets().open(name));
                } catch (Exception error) {
                    return new WebResourceResponse("text/plain", "UTF-8", 404,
                            "Not Found", Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0]));
                }
            }
        });
        view.loadUrl(PAGE);
        // From API 33 notifications need a runtime grant. The result is not awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {
                android.Manifest.permission.POST_NOTIFICATIONS}, 78);
    }

    /**
     * destroyed is checked on both sides because the activity can be torn down between posting and
     * running. The page gets ok true with value (JSON null when absent), or ok false with the
     * error message, using a fixed text when the message is null. The reply is dropped if the
     * current page is not trusted.
     */
    private void reply(String id, Object value, Exception error) {
        if (destroyed) return;
        runOnUiThread(() -> {
            if (destroyed || !trusted) return;
            try {
                JSONObject item = error == null ? CoreConfig.object(
                        "ok", true, "value", value == null ? JSONObject.NULL :
                            value) : CoreConfig.object("ok", false, "error",
                                error.getMessage() == null ? "操作未完成" : error.getMessage());
                view.evaluateJavascript("window.nativeReply("
                        + JSONObject.quote(id) + "," + item + ")", null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Accepts D1 followed by 14 digits and 12 uppercase hex digits, 30 characters in all; checked
     * before the id is placed into a request path.
     */
    private String validOrder(JSONObject data) throws Exception {
        String id = data.getString("order_id");
        if (!id.matches("D1[0-9]{14}[0-9A-F]{12}")) throw new Exception("订单号无效");
        return id;
    }

    /**
     * Runs on the worker. It rejects an unknown route, any tunnel phase other than disconnected,
     * and an account without an available subscription. It parses the downloaded links only to
     * fail early. The UI step either shows the system VPN consent with request code 79 or starts
     * at once if consent was already given. Nothing is replied here on success; the tunnel's
     * completion answers later.
     */
    private void connect(String id, String route) throws Exception {
        if (!route.equals("smart") && !route.equals("ai")) throw new Exception("线路无效");
        if (!TunnelService.phase.equals("disconnected")) throw new Exception("正在连接，请稍后");
        JSONObject member = api.json("account", null);
        JSONObject subscription = member.optJSONObject("subscription");
        if (subscription == null || !subscription.optBoolean("available"))
            throw new Exception("套餐已到期或流量已用尽，请先续费");
        String links = api.subscription();
        CoreConfig.parse(links);
        runOnUiThread(() -> {
            pendingId = id;
            pendingSubscription = links;
            pendingRoute = route;
            Intent prepare = VpnService.prepare(this);
            if (prepare != null) startActivityForResult(prepare, 79);
            else startTunnel();
        });
    }

    /**
     * Runs on the UI thread. A null pendingId means nothing is pending, so a second call does
     * nothing. The completion is set before the service starts so the service can report to this
     * id.
     */
    private void startTunnel() {
        String id = pendingId;
        if (id == null) return;
        TunnelService.completion = (value, error) -> reply(id, value, error);
        Intent intent = new Intent(this, TunnelService.class)
                .putExtra("subscription", pendingSubscription)
                .putExtra("route", pendingRoute);
        pendingId = null;
        pendingSubscription = null;
        try {
            // From API 26 startForegroundService is used. If starting throws, the completion is
            // cleared and the error is replied at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        } catch (Exception error) {
            TunnelService.completion = null;
            reply(id, null, error);
        }
    }

    /**
     * Only request code 79, the VPN consent, is handled. A refusal replies with an error to the
     * pending id and clears it.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 79) return;
        if (result == Activity.RESULT_OK) startTunnel();
        else {
            reply(pendingId, null, new Exception("未允许 VPN 连接"));
            pendingId = null;
            pendingSubscription = null;
        }
    }

    /**
     * destroyed is set first so replies still queued see it. shutdownNow drops bridge calls that
     * have not started and interrupts the running one.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        worker.shutdownNow();
        view.removeJavascriptInterface("KuaiLianNative");
        view.destroy();
        super.onDestroy();
    }

    /**
     * Lets the page handle back first. Only the result string true counts as handled; otherwise
     * the task moves to the background instead of finishing.
     */
    @Override public void onBackPressed() {
        view.evaluateJavascript("window.handleBack&&window.handleBack()",
                result -> { if (!"true".equals(result)) moveTaskToBack(true); });
    }

    /**
     * Its methods run on a WebView thread rather than the UI thread, so all work is handed to
     * worker.
     */
    private final class Bridge {
        @JavascriptInterface public void call(String id, String action, String payload) {
            // Calls from an untrusted page, with a missing id or one over 64 characters, or with a
            // missing payload or one over 65536 characters, are dropped with no reply at all.
            if (!trusted || id == null || id.length() > 64 ||
                    payload == null || payload.length() > 65536) return;
            worker.execute(() -> {
                try {
                    JSONObject data = new JSONObject(payload);
                    JSONObject result = null;
                    // Unparseable payloads, missing fields and a null action all throw inside this
                    // try and come back as an error reply.
                    switch (action) {
                    case "bootstrap":
                        result = api.bootstrap(); break;
                    // After login the account is fetched, so the page gets the account data in the
                    // same reply.
                    case "login":
                        api.json("login", CoreConfig.object("username", data.getString("username"),
                                "password", data.getString("password")));
                        result = api.json("account", null);
                        break;
                    case "account":
                        result = api.json("account", null); break;
                    case "checkout": {
                        String plan = data.getString("plan");
                        if (!plan.matches("monthly|quarterly|yearly"))
                            throw new Exception("套餐选择无效");
                        result = api.json("checkout/" + plan, CoreConfig.object(
                                "username", data.optString("username"), "password",
                                data.optString("password")));
                        // The new order id is stored through api before replying; getString throws
                        // if the response lacks order_id.
                        api.rememberOrder(result.getString("order_id"));
                        break;
                    }
                    case "payment":
                        result = api.json("payment/" + validOrder(data), new JSONObject());
                        break;
                    // A ready payment clears the remembered order and attaches fresh account data.
                    // The listed final statuses also clear it; any other status keeps it for later
                    // polls.
                    case "payment-status": {
                        result = api.json("payment/" + validOrder(data) + "/status", null);
                        if (result.optBoolean("ready")) {
                            api.rememberOrder("");
                            result.put("account", api.json("account", null));
                        } else if (result.optString("status").matches("expired|cancelled|refunded|failed"))
                            api.rememberOrder("");
                        break;
                    }
                    case "open-payment": {
                        String url = data.getString("url");
                        // The URL must pass PaymentActivity.validInitial before the payment screen
                        // is started with it.
                        if (!PaymentActivity.validInitial(url)) throw new Exception("支付地址校验失败");
                        runOnUiThread(() -> startActivity(new Intent(MainActivity.this, PaymentActivity.class)
                                .putExtra("url", url)));
                        break;
                    }
                    case "close-payment":
                        PaymentActivity.closePayment(); break;
                    // connect and switch-route return early and skip the shared reply: their
                    // answer comes later from a callback, or from the catch if they throw first.
                    case "connect":
                        connect(id, data.optString("route", "smart")); return;
                    case "disconnect":
                        if (TunnelService.running != null) TunnelService.running.disconnect();
                        break;
                    case "switch-route":
                        if (TunnelService.running == null) throw new Exception("请先连接");
                        TunnelService.running.switchRoute(data.getString("route"),
                                (value, error) -> reply(id, value, error));
                        return;
                    case "network-status":
                        result = TunnelService.state(); break;
                    // Disconnects first and ignores logout errors, so this action always replies
                    // with success.
                    case "logout":
                        if (TunnelService.running != null) TunnelService.running.disconnect();
                        try { api.logout(); } catch (Exception ignored) {}
                        break;
                    case "change-password":
                        result = api.json("password", CoreConfig.object(
                                "current_password", data.optString("current_password"),
                                "new_password", data.optString("new_password"),
                                "confirmation", data.optString("confirm_password")));
                        // The tunnel is dropped only after a successful password change, since a
                        // failed request throws before this line.
                        if (TunnelService.running != null) TunnelService.running.disconnect();
                        break;
                    case "open-guide": {
                        // Only the listed targets pass, so the opened URL is always one of a fixed
                        // set built here.
                        String target = data.optString("target");
                        if (!target.matches("shadowrocket|windows|android|android-legacy|" +
                                "android-source|mac-arm64|mac-intel")) throw new Exception("链接无效");
                        String url = target.equals("shadowrocket") ? "https://apps.apple.com/us/" +
                                "app/shadowrocket/id932747118" : "https://downloads." +
                                "example/portal/downloads/" + target;
                        runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
                        break;
                    }
                    // Unknown actions are answered with an error reply.
                    default: throw new Exception("操作不受支持");
                    }
                    reply(id, result, null);
                } catch (Exception error) { reply(id, null, error); }
            });
        }
    }
}
