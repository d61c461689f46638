/*
 * Runs a VPN session as an Android foreground service that hosts the libbox core and serves as its
 * platform layer. A start intent moves the shared static phase from disconnected to connecting. A
 * single-threaded worker then sets up the library once, picks two loopback ports and a random API
 * secret, builds and checks the configuration, starts the command server, and probes HTTPS through
 * the core's local proxy before marking the session connected. While connected, the same worker
 * polls traffic every two seconds and re-checks latency and the account every thirty, and it runs
 * route switches and stops in order. Stops and fatal failures go through finish, which tears
 * everything down once and reports to the one-shot completion callback.
 */
package com.norlevan.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import go.Seq;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class TunnelService extends VpnService implements PlatformInterface, CommandServerHandler {
    /**
     * Receives either a state snapshot with a null error, or a null result with the error.
     */
    interface Completion { void done(JSONObject result, Exception error); }

    /**
     * Shared with callers outside the instance. Phase takes the values disconnected, connecting,
     * connected, switching and disconnecting. Selected holds "smart" or "ai".
     */
    static volatile String phase = "disconnected", selected = "smart";
    static volatile String lastError = "";
    /**
     * connectedAt is in seconds since the epoch. Upload and download come from the core's traffic
     * endpoint, and latency is in milliseconds from probe.
     */
    static volatile long connectedAt, upload, download;
    static volatile int latency;
    /**
     * Set in onCreate and cleared in onDestroy, so it points at the live instance only while one
     * exists.
     */
    static volatile TunnelService running;
    /**
     * resolve takes and clears this, so each assignment fires at most once.
     */
    static Completion completion;

    /**
     * All setup, polling, switching and stop work runs here one task at a time, so these steps
     * never overlap each other.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static, so Libbox.setup runs once per process even when the service is recreated.
     */
    private static boolean libraryReady;
    private CommandServer core;
    private ParcelFileDescriptor tunnel;
    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private InterfaceUpdateListener interfaceListener;
    private String configuration, secret;
    /**
     * Counts consecutive failed health checks. A success resets it to zero.
     */
    private int mixedPort, apiPort, failures;
    /**
     * Set once by finish and never cleared in this instance. It turns later finish calls into
     * no-ops and makes the periodic tasks return early.
     */
    private volatile boolean closing;

    /**
     * Passes key and value pairs in turn. "connected" is true only for the exact connected phase,
     * so a session that is switching reports false.
     */
    static synchronized JSONObject state() throws Exception {
        return CoreConfig.object(
            "connected", phase.equals("connected"),
            "phase", phase,
            "route", selected,
            "latency", latency,
            "since", connectedAt,
            "up", upload,
            "down", download,
            "error", lastError
        );
    }

    /**
     * Binding port 0 on loopback lets the OS choose a free port. The socket closes before
     * returning, so the core can bind that number later.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * The cached ConnectivityManager is used by every network helper below.
     */
    @Override public void onCreate() { super.onCreate(); running = this; manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is nothing to start, so the service stops itself.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // The stop is queued on the worker, so it runs after any setup task already in progress.
        if ("STOP".equals(intent.getAction())) { worker.execute(() -> finish(null)); return START_NOT_STICKY; }
        // Only a fully disconnected session may start. In any other phase the request is ignored
        // and completion is left untouched.
        if (!phase.equals("disconnected")) return START_NOT_STICKY;
        phase = "connecting"; lastError = "";
        // Enters the foreground at once with the connecting text, before the slow work on the
        // worker begins.
        foreground();
        String subscription = intent.getStringExtra("subscription"), route = intent.getStringExtra("route");
        worker.execute(() -> {
            try {
                // A non-null intent from prepare means VPN permission is not granted. The thrown
                // error goes to finish.
                if (prepare(this) != null) throw new Exception("请先允许 VPN 连接");
                // The Go bindings need the application context before any libbox call.
                Seq.setContext(getApplicationContext());
                File directory = new File(getFilesDir(), "core");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("无法创建连接目录");
                // The core directory serves as both base and working path. Log lines are capped at
                // zero and debug is off.
                if (!libraryReady) {
                    SetupOptions options = new SetupOptions();
                    options.setBasePath(directory.getAbsolutePath());
                    options.setWorkingPath(directory.getAbsolutePath());
                    options.setTempPath(getCacheDir().getAbsolutePath());
                    options.setLogMaxLines(0);
                    options.setDebug(false);
                    Libbox.setup(options);
                    Libbox.setMemoryLimit(true);
                    libraryReady = true;
                }
                // Rule assets must be in place before the configuration is built and checked.
                Assets.prepareRules(this, directory);
                mixedPort = freePort(); apiPort = freePort();
                // 32 random bytes encode to 44 URL-safe characters, ending in one padding
                // character because NO_PADDING is not set. The core's API requires this as the
                // bearer secret.
                byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw);
                secret = Base64.encodeToString(raw, Base64.NO_WRAP | Base64.URL_SAFE);
                configuration = CoreConfig.build(subscription, directory, mixedPort, apiPort, secret, route);
                // An invalid configuration throws here, before any server starts, and the catch
                // passes it to finish.
                Libbox.checkConfig(configuration);
                // This instance is passed as both the command handler and the platform interface.
                core = Libbox.newCommandServer(this, this);
                core.start();
                core.startOrReloadService(configuration, new OverrideOptions());
                // The probe must pass before the phase changes, or the session ends. The phase is
                // set last, so anyone who sees connected also sees the new latency, route and
                // start time.
                latency = probe(); selected = route; connectedAt = System.currentTimeMillis() / 1000; phase = "connected";
                foreground();
                // Hands the connected state to whichever completion is waiting.
                resolve(null);
                // Traffic polling first runs two seconds after connecting, then two seconds after
                // each previous run ends.
                worker.scheduleWithFixedDelay(this::traffic, 2, 2, TimeUnit.SECONDS);
                // Every 30 seconds, re-probes and requires the account response to hold a
                // subscription object with available set to true. A probe error or an unavailable
                // subscription counts as one failure.
                worker.scheduleWithFixedDelay(() -> {
                    if (closing || !phase.equals("connected")) return;
                    try {
                        latency = probe();
                        JSONObject current = MemberApi.shared(this).json("account", null).optJSONObject("subscription");
                        if (current == null || !current.optBoolean("available")) throw new Exception("套餐已到期或流量已用尽");
                        failures = 0;
                    } catch (Exception error) {
                        // Example: fail, fail, success leaves the count at 0. Three failures in a
                        // row, about 90 seconds, end the session.
                        if (++failures >= 3) finish(new Exception("网络或套餐校验未通过，连接已断开"));
                    }
                }, 30, 30, TimeUnit.SECONDS);
            } catch (Exception error) {
                // Any setup error tears down partial state, records the message in lastError and
                // reports it to completion.
                finish(error);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Rebuilds and reposts the notification, with text based on the current phase and route. It
     * runs at start, after connecting, after a switch and on core notifications. Request codes 0
     * and 1 keep the open and stop PendingIntents separate.
     */
    private void foreground() {
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notifications.createNotificationChannel(new NotificationChannel("connection", "VPN 连接", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TunnelService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder = new Notification.Builder(this, "connection");
        else builder = new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("快连连")
            .setContentText(phase.equals("connected") ? "已连接 · " + (selected.equals("ai") ? "AI 兼容备用" : "智能高速") : "正在连接…")
            .setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null, "断开", stop).build());
        // Reusing the same id replaces the existing notification rather than adding a second one.
        startForeground(31, builder.build());
    }

    /**
     * Requests each of two public HTTPS endpoints through the core's HTTP proxy on mixedPort. The
     * first must answer 204. The second must answer 200 with a body containing "ip=". Redirects
     * are off, so a 3xx fails. Any failure throws, so both must pass. The faster time wins: 180 ms
     * and 240 ms return 180.
     */
    private int probe() throws Exception {
        String[] targets = {"https://www.google.com/generate_204", "https://www.cloudflare.com/cdn-cgi/trace"};
        int best = Integer.MAX_VALUE;
        for (String target : targets) {
            long start = System.nanoTime();
            HttpURLConnection request = (HttpURLConnection) new URL(target).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", mixedPort)));
            try {
                request.setConnectTimeout(6000); request.setReadTimeout(8000); request.setInstanceFollowRedirects(false);
                int code = request.getResponseCode();
                if (target.contains("generate_204")) {
                    if (code != 204) throw new Exception("HTTPS 访问检查失败");
                } else {
                    if (code != 200 || !new String(MemberApi.read(request.getInputStream(), 8192), StandardCharsets.UTF_8).contains("ip=")) throw new Exception("HTTPS 访问检查失败");
                }
                // Elapsed time covers connection setup through the response code, converted from
                // nanoseconds to milliseconds.
                best = Math.min(best, (int) ((System.nanoTime() - start) / 1_000_000));
            } finally { request.disconnect(); }
        }
        return best;
    }

    /**
     * Reads one JSON line from the core's /traffic API on apiPort, authorized with the secret, and
     * skips the proxy. Any error is ignored and the counters keep their last values.
     */
    private void traffic() {
        if (closing || !phase.equals("connected")) return;
        HttpURLConnection request = null;
        try {
            request = (HttpURLConnection) new URL("http://127.0.0.1:" + apiPort + "/traffic").openConnection(Proxy.NO_PROXY);
            request.setConnectTimeout(1500); request.setReadTimeout(2000);
            request.setRequestProperty("Authorization", "Bearer " + secret);
            if (request.getResponseCode() != 200) return;
            BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            // Only the first line is parsed, and only if shorter than 4096 characters. Negative
            // counts are clamped to zero.
            if (line != null && line.length() < 4096) {
                JSONObject value = new JSONObject(line);
                upload = Math.max(0, value.optLong("up")); download = Math.max(0, value.optLong("down"));
            }
            reader.close();
        } catch (Exception ignored) {
        } finally { if (request != null) request.disconnect(); }
    }

    /**
     * Picks a route by sending a PUT with a JSON name to the core's proxy-group endpoint. Any
     * response other than 204 throws.
     */
    private void select(String route) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + apiPort + "/proxies/proxy").openConnection(Proxy.NO_PROXY);
        try {
            request.setRequestMethod("PUT"); request.setConnectTimeout(3000); request.setReadTimeout(4000); request.setDoOutput(true);
            request.setRequestProperty("Authorization", "Bearer " + secret); request.setRequestProperty("Content-Type", "application/json");
            request.getOutputStream().write(CoreConfig.object("name", route).toString().getBytes(StandardCharsets.UTF_8));
            if (request.getResponseCode() != 204) throw new Exception("线路切换未完成");
        } finally { request.disconnect(); }
    }

    /**
     * Queued on the worker, so it never interleaves with health checks or traffic polls. The
     * session must be connected and the route must be "smart" or "ai".
     */
    void switchRoute(String route, Completion result) {
        worker.execute(() -> {
            String previous = selected;
            try {
                if (!phase.equals("connected") || (!route.equals("smart") && !route.equals("ai"))) throw new Exception("请先连接后再切换线路");
                // Switching is set before select so the catch can tell a switch was under way. A
                // failed pre-check leaves the phase connected and skips the restore.
                phase = "switching"; select(route); latency = probe(); selected = route; phase = "connected";
                foreground(); result.done(state(), null);
            } catch (Exception error) {
                // When a switch under way fails, the previous route is restored and re-probed. If
                // that also fails, the session ends. The caller gets the original error either way.
                if (phase.equals("switching")) try { select(previous); latency = probe(); selected = previous; phase = "connected"; } catch (Exception ignored) { finish(new Exception("两条线路均无法使用，连接已断开")); }
                result.done(null, error);
            }
        });
    }

    /**
     * Setting the phase at once makes state report disconnecting, and start requests are ignored
     * until finish resets it.
     */
    void disconnect() { phase = "disconnecting"; worker.execute(() -> finish(null)); }

    /**
     * Synchronized and guarded by closing, so it runs once even when called from the worker, a
     * health check and onDestroy. Core, tunnel and monitor are closed in that order. Close errors
     * are swallowed so the later steps still run.
     */
    private synchronized void finish(Exception error) {
        if (closing) return;
        closing = true;
        if (core != null) { try { core.closeService(); } catch (Exception ignored) {} core.close(); core = null; }
        if (tunnel != null) { try { tunnel.close(); } catch (Exception ignored) {} tunnel = null; }
        closeMonitor();
        // A user stop leaves lastError empty. Otherwise the error's message is kept for state.
        phase = "disconnected"; connectedAt = 0; latency = 0; download = 0; upload = 0; lastError = error == null ? "" : error.getMessage();
        resolve(error);
        stopForeground(true); stopSelf();
    }

    /**
     * Clears the callback before invoking it, so one completion is never called twice. An
     * exception from the callback or from state is ignored.
     */
    private void resolve(Exception error) {
        Completion result = completion; completion = null;
        if (result != null) { try { result.done(error == null ? state() : null, error); } catch (Exception ignored) {} }
    }

    /**
     * When the system revokes the VPN, the session takes the same path as a user disconnect.
     */
    @Override public void onRevoke() { disconnect(); }
    /**
     * finish runs here on the main thread before shutdownNow cancels scheduled tasks and
     * interrupts any running task.
     */
    @Override public void onDestroy() { finish(null); worker.shutdownNow(); running = null; super.onDestroy(); }

    /**
     * Protecting the socket lets the core's own connections bypass the tunnel. Failing to protect
     * one is an error for the core.
     */
    @Override public void autoDetectInterfaceControl(int fd) throws Exception { if (!protect(fd)) throw new Exception("无法保护底层网络连接"); }

    /**
     * Copies the core's IPv4 and IPv6 addresses, routes all traffic of both families into the
     * tunnel and uses the core's DNS server. The current physical network is declared as the
     * underlying network. The descriptor is kept in tunnel so finish can close it.
     */
    @Override public int openTun(TunOptions options) throws Exception {
        Builder builder = new Builder().setSession("快连连").setMtu(options.getMTU()).setBlocking(false);
        RoutePrefixIterator ipv4 = options.getInet4Address();
        while (ipv4.hasNext()) { RoutePrefix address = ipv4.next(); builder.addAddress(address.address(), address.prefix()); }
        RoutePrefixIterator ipv6 = options.getInet6Address();
        while (ipv6.hasNext()) { RoutePrefix address = ipv6.next(); builder.addAddress(address.address(), address.prefix()); }
        builder.addRoute("0.0.0.0", 0); builder.addRoute("::", 0);
        // This app's own traffic, such as the account check, stays off the tunnel. The probe
        // reaches the core through the loopback proxy instead.
        builder.addDisallowedApplication(getPackageName());
        builder.addDnsServer(options.getDNSServerAddress().getValue());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
        Network underlying = physical();
        if (underlying != null) { builder.setUnderlyingNetworks(new Network[]{underlying}); setUnderlyingNetworks(new Network[]{underlying}); }
        tunnel = builder.establish();
        if (tunnel == null) throw new Exception("Android 未建立 VPN 网络接口");
        return tunnel.getFd();
    }

    /**
     * A network counts only if it has internet access and is not a VPN, so the tunnel itself is
     * never chosen.
     */
    private boolean usable(Network network) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }

    /**
     * Prefers the active network, falls back to the first usable one in getAllNetworks order, and
     * returns null if none is found.
     */
    private Network physical() {
        Network active = manager.getActiveNetwork();
        if (active != null && usable(active)) return active;
        for (Network network : manager.getAllNetworks()) if (usable(network)) return network;
        return null;
    }

    /**
     * Reports the physical interface's name, index and metered flag to the core. Null link
     * properties or an unknown interface name throw, and the error is ignored.
     */
    private void updateInterface() {
        Network network = physical();
        if (network == null || interfaceListener == null) return;
        LinkProperties properties = manager.getLinkProperties(network);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        try {
            NetworkInterface value = NetworkInterface.getByName(properties.getInterfaceName());
            interfaceListener.updateDefaultInterface(properties.getInterfaceName(), value.getIndex(), capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), false);
        } catch (Exception ignored) {}
    }

    /**
     * Every callback event re-evaluates through physical instead of trusting the given network, so
     * after onLost another remaining network is reported. The final call sends the current state
     * at once.
     */
    @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        interfaceListener = listener;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { updateInterface(); }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { updateInterface(); }
            @Override public void onLost(Network network) { updateInterface(); }
        };
        manager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback);
        updateInterface();
    }

    /**
     * Safe to call more than once. Both finish and the core's close request use it.
     */
    private void closeMonitor() {
        if (networkCallback != null) { try { manager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {} networkCallback = null; }
        interfaceListener = null;
    }

    @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) { closeMonitor(); }

    /**
     * Lists only non-VPN networks that have a named interface. A scope suffix is dropped from each
     * address: fe80::1%wlan0 with prefix 64 becomes fe80::1/64.
     */
    @Override public NetworkInterfaceIterator getInterfaces() throws Exception {
        List<io.nekohasekai.libbox.NetworkInterface> values = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            if (capabilities == null || properties == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) || properties.getInterfaceName() == null) continue;
            NetworkInterface inner = NetworkInterface.getByName(properties.getInterfaceName());
            if (inner == null) continue;
            io.nekohasekai.libbox.NetworkInterface item = new io.nekohasekai.libbox.NetworkInterface();
            item.setName(inner.getName());
            item.setIndex(inner.getIndex());
            item.setMTU(inner.getMTU());
            item.setFlags(67);
            List<String> addresses = new ArrayList<>();
            for (InterfaceAddress address : inner.getInterfaceAddresses()) addresses.add(address.getAddress().getHostAddress().split("%", 2)[0] + "/" + address.getNetworkPrefixLength());
            item.setAddresses(strings(addresses));
            List<String> dns = new ArrayList<>();
            for (InetAddress address : properties.getDnsServers()) dns.add(address.getHostAddress());
            item.setDNSServer(strings(dns));
            item.setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            // 0 = Wi-Fi, 1 = cellular, 2 = anything else
            item.setType(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0 : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 2);
            values.add(item);
        }
        // Walks the list built above once, in order.
        return new NetworkInterfaceIterator() {
            int index;
            @Override public boolean hasNext() { return index < values.size(); }
            @Override public io.nekohasekai.libbox.NetworkInterface next() { return values.get(index++); }
        };
    }

    /**
     * Fixed answers: no network extension, no full-network inclusion, no DNS cache to clear, debug
     * messages dropped and no procfs lookups.
     */
    @Override public boolean underNetworkExtension() { return false; }
    @Override public boolean includeAllNetworks() { return false; }
    @Override public void clearDNSCache() {}
    @Override public void writeDebugMessage(String message) {}
    @Override public boolean useProcFS() { return false; }

    /**
     * Owner lookups always fail, so the core cannot attribute connections to apps.
     */
    @Override public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception {
        throw new Exception("Process routing is not enabled");
    }

    /**
     * Reports empty Wi-Fi state values.
     */
    @Override public WIFIState readWIFIState() { return Libbox.newWIFIState("", ""); }
    /**
     * With true, the core sends its sockets to autoDetectInterfaceControl for protection.
     */
    @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }

    /**
     * Collects only system CAs by skipping aliases that start with "user:", and PEM-encodes each
     * as a single base64 line. If the store fails, whatever was already collected is returned.
     */
    @Override public StringIterator systemCertificates() {
        List<String> values = new ArrayList<>();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore"); store.load(null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith("user:")) continue;
                Certificate certificate = store.getCertificate(alias);
                if (certificate != null) values.add("-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP) + "\n-----END CERTIFICATE-----\n");
            }
        } catch (Exception ignored) {}
        return strings(values);
    }

    /**
     * The notification's content is ignored. It only refreshes the foreground notification.
     */
    @Override public void sendNotification(io.nekohasekai.libbox.Notification notification) { foreground(); }
    @Override public LocalDNSTransport localDNSTransport() { return null; }
    /**
     * Reports the system proxy as unavailable and disabled. The setter below does nothing.
     */
    @Override public SystemProxyStatus getSystemProxyStatus() { SystemProxyStatus status = new SystemProxyStatus(); status.setAvailable(false); status.setEnabled(false); return status; }
    @Override public void setSystemProxyEnabled(boolean enabled) {}
    /**
     * Reloads with the stored configuration. After finish has cleared core, this does nothing.
     */
    @Override public void serviceReload() throws Exception { if (core != null) core.startOrReloadService(configuration, new OverrideOptions()); }
    /**
     * Stops requested by the core go through the same disconnect path as the user.
     */
    @Override public void serviceStop() { disconnect(); }

    /**
     * len always returns the full size, not the count remaining. The iterator is single-pass.
     */
    static StringIterator strings(List<String> values) {
        return new StringIterator() {
            int index;
            @Override public boolean hasNext() { return index < values.size(); }
            @Override public int len() { return values.size(); }
            @Override public String next() { return values.get(index++); }
        };
    }
}
