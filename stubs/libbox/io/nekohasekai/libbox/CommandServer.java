// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// Runs a configuration plainly: opens the tun through the platform, serves the mixed inbound as an
// HTTP CONNECT proxy that relays straight to the asked host, and answers the controller's
// /traffic and /proxies/{selector}. Rules, DNS, rule sets and the outbounds' protocols are not
// acted on.
package io.nekohasekai.libbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final PlatformInterface platform;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final AtomicLong up = new AtomicLong(), down = new AtomicLong();
    private final InterfaceUpdateListener monitor = (name, index, metered, constrained) -> {};
    private HttpServer controller;
    private boolean running;

    CommandServer(PlatformInterface platform) { this.platform = platform; }

    /**
     * Does nothing in this stub, whereas the library's command server begins listening for command
     * clients when started.
     */
    public void start() {}

    public synchronized void startOrReloadService(String configuration, OverrideOptions options) throws Exception {
        closeService();
        running = true;
        JSONObject document = new JSONObject(configuration);
        JSONArray inbounds = document.getJSONArray("inbounds");
        try {
            for (int index = 0; index < inbounds.length(); index++) {
                JSONObject inbound = inbounds.getJSONObject(index);
                if (inbound.getString("type").equals("tun")) platform.openTun(tun(inbound));
                else if (inbound.getString("type").equals("mixed")) mixed(inbound);
            }
            platform.startDefaultInterfaceMonitor(monitor);
            JSONObject api = document.optJSONObject("experimental");
            if (api != null && api.has("clash_api"))
                controller(api.getJSONObject("clash_api"), document.getJSONArray("outbounds"));
        } catch (Exception error) {
            closeService();
            throw error;
        }
    }

    public synchronized void closeService() throws Exception {
        if (!running) return;
        running = false;
        if (controller != null) controller.stop(0);
        controller = null;
        for (Closeable item : open) try { item.close(); } catch (Exception ignored) {}
        open.clear();
        platform.closeDefaultInterfaceMonitor(monitor);
    }

    public void close() {
        try { closeService(); } catch (Exception ignored) {}
    }

    private static TunOptions tun(JSONObject inbound) throws Exception {
        List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
        JSONArray addresses = inbound.getJSONArray("address");
        for (int index = 0; index < addresses.length(); index++) {
            String[] parts = addresses.getString(index).split("/");
            (parts[0].contains(":") ? inet6 : inet4).add(new RoutePrefix(parts[0], Integer.parseInt(parts[1])));
        }
        // The DNS address is the one after the first IPv4 address, inside its range.
        String[] first = inet4.get(0).address().split("\\.");
        String dns = first[0] + "." + first[1] + "." + first[2] + "." + (Integer.parseInt(first[3]) + 1);
        int mtu = inbound.optInt("mtu", 9000);
        return new TunOptions() {
            public int getMTU() { return mtu; }
            public RoutePrefixIterator getInet4Address() { return prefixes(inet4); }
            public RoutePrefixIterator getInet6Address() { return prefixes(inet6); }
            public Address getDNSServerAddress() { return new Address(dns); }
        };
    }

    private static RoutePrefixIterator prefixes(List<RoutePrefix> values) {
        return new RoutePrefixIterator() {
            int index;
            public boolean hasNext() { return index < values.size(); }
            public RoutePrefix next() { return values.get(index++); }
        };
    }

    private void mixed(JSONObject inbound) throws Exception {
        ServerSocket server = new ServerSocket(inbound.getInt("listen_port"), 50,
                InetAddress.getByName(inbound.getString("listen")));
        open.add(server);
        thread(() -> {
            while (!server.isClosed()) {
                Socket client = server.accept();
                open.add(client);
                thread(() -> connect(client));
            }
        });
    }

    /** Answers one CONNECT request, then relays both ways, counting the bytes. */
    private void connect(Socket client) throws Exception {
        try (client) {
            InputStream input = client.getInputStream();
            OutputStream output = client.getOutputStream();
            String[] request = line(input).split(" ");
            while (!line(input).isEmpty()) {}
            int colon = request.length < 2 ? -1 : request[1].lastIndexOf(':');
            // Serves only HTTP CONNECT and relays straight to the asked host, whereas the
            // library's mixed inbound also takes SOCKS and plain HTTP requests and routes them
            // through the configured outbounds.
            if (!request[0].equals("CONNECT") || colon < 0) {
                output.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Socket remote = new Socket();
            open.add(remote);
            try (remote) {
                try {
                    remote.connect(new InetSocketAddress(request[1].substring(0, colon),
                            Integer.parseInt(request[1].substring(colon + 1))), 5000);
                } catch (Exception error) {
                    output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                output.flush();
                thread(() -> copy(remote.getInputStream(), output, down, client));
                copy(input, remote.getOutputStream(), up, remote);
            } finally { open.remove(remote); }
        } finally { open.remove(client); }
    }

    private static String line(InputStream input) throws Exception {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        int next;
        while ((next = input.read()) != '\n') {
            if (next < 0) throw new Exception("request ended early");
            if (next != '\r') value.write(next);
        }
        return value.toString(StandardCharsets.US_ASCII);
    }

    private static void copy(InputStream input, OutputStream output, AtomicLong counter, Socket peer) throws Exception {
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
                output.flush();
                counter.addAndGet(count);
            }
        } finally { peer.shutdownOutput(); }
    }

    private void controller(JSONObject settings, JSONArray outbounds) throws Exception {
        String[] address = settings.getString("external_controller").split(":");
        String bearer = "Bearer " + settings.optString("secret");
        controller = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address[0]),
                Integer.parseInt(address[1])), 0);
        controller.createContext("/", exchange -> {
            try {
                // Requires the bearer header even when the secret is empty, unlike the Clash API,
                // which skips the check when no secret is set.
                if (!bearer.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                // Answers one JSON object with the byte counts since the last call and resets
                // them, whereas the Clash API's /traffic keeps the response open and streams one
                // line of rates each second.
                if (path.equals("/traffic") && exchange.getRequestMethod().equals("GET")) {
                    byte[] body = (new JSONObject().put("up", up.getAndSet(0)).put("down", down.getAndSet(0))
                            + "\n").getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else if (path.startsWith("/proxies/") && exchange.getRequestMethod().equals("PUT"))
                    exchange.sendResponseHeaders(choose(outbounds, path.substring(9), exchange) ? 204 : 404, -1);
                else exchange.sendResponseHeaders(404, -1);
            } catch (Exception error) {
                exchange.sendResponseHeaders(400, -1);
            } finally { exchange.close(); }
        });
        controller.start();
    }

    /** True when the selector named by tag lists the outbound named in the request body. */
    private static boolean choose(JSONArray outbounds, String tag, HttpExchange exchange) throws Exception {
        String name = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("name");
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.getJSONObject(index);
            if (outbound.optString("type").equals("selector") && outbound.optString("tag").equals(tag)) {
                JSONArray choices = outbound.getJSONArray("outbounds");
                for (int item = 0; item < choices.length(); item++) if (choices.getString(item).equals(name)) return true;
            }
        }
        return false;
    }

    private interface Task { void run() throws Exception; }

    private static void thread(Task task) {
        Thread thread = new Thread(() -> { try { task.run(); } catch (Exception ignored) {} });
        thread.setDaemon(true);
        thread.start();
    }
}
