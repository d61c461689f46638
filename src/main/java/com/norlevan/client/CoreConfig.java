/*
 * Turns subscription text made of vless links into a JSON configuration for a proxy core. The
 * configuration has a TUN inbound, a loopback mixed inbound, DNS servers, routing rules and a
 * local control API. parse checks each vless line and keys its outbound by a route tag, requiring
 * both "smart" and "ai". build calls parse, puts both routes behind a selector that starts at the
 * chosen route, and points the rule sets at files in the given directory. object and array are
 * small builders used here and by MainActivity.
 */
package com.norlevan.client;

import android.net.Uri;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoreConfig {
    /**
     * Takes alternating key/value arguments: keys must be Strings and the count must be even, or a
     * ClassCastException or ArrayIndexOutOfBoundsException is thrown. A repeated key keeps the
     * later value.
     */
    static JSONObject object(Object... values) throws Exception {
        JSONObject result = new JSONObject();
        for (int index = 0; index < values.length; index += 2) result.put((String) values[index], values[index + 1]);
        return result;
    }

    static JSONArray array(Object... values) {
        JSONArray result = new JSONArray();
        for (Object value : values) result.put(value);
        return result;
    }

    /**
     * Returns fallback only when the parameter is absent; a parameter that is present but empty
     * comes back empty.
     */
    static String parameter(Uri uri, String name, String fallback) {
        String value = uri.getQueryParameter(name);
        return value == null ? fallback : value;
    }

    /**
     * Builds one outbound per accepted link and returns them keyed by tag; the caller relies on
     * both "smart" and "ai" being present.
     */
    static Map<String, JSONObject> parse(String subscription) throws Exception {
        Map<String, JSONObject> outbounds = new HashMap<>();
        // Splits on LF or CRLF. Blank lines and non-vless schemes are skipped, but any vless line
        // that fails a check aborts the whole parse.
        for (String line : subscription.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            Uri uri = Uri.parse(line.trim());
            if (!"vless".equals(uri.getScheme())) continue;
            String host = uri.getHost();
            String uuid = uri.getUserInfo();
            String sni = parameter(uri, "sni", "");
            String publicKey = parameter(uri, "pbk", "");
            String shortId = parameter(uri, "sid", "");
            // Only dotted-digit hosts are accepted, so hostnames and IPv6 literals are rejected
            // before getByName.
            if (host == null || !host.matches("[0-9.]+"))
                throw new Exception("线路服务器地址无效");
            InetAddress address = InetAddress.getByName(host);
            // Wildcard, loopback, link-local and site-local (private) addresses are refused.
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() ||
                    address.isLinkLocalAddress() ||
                    address.isSiteLocalAddress())
                throw new Exception("线路服务器地址无效");
            // Called only for its exception: user info that is not a well-formed UUID aborts the
            // parse.
            UUID.fromString(uuid);
            // getPort is -1 when the link has no port, which fails the range check. type defaults
            // to tcp, so an absent type passes, but security must be present and equal reality.
            // The public key must be exactly 43 base64url characters, the short id at most 16 hex
            // digits (empty passes), and sni 1 to 253 host characters.
            if (uri.getPort() < 1 || uri.getPort() > 65535 ||
                    !"reality".equals(parameter(uri, "security", "")) ||
                    !"tcp".equals(parameter(uri, "type", "tcp")) ||
                    !publicKey.matches("[A-Za-z0-9_-]{43}") ||
                    !shortId.matches("[0-9a-fA-F]{0,16}") ||
                    !sni.matches("[A-Za-z0-9.-]{1,253}"))
                throw new Exception("线路加密配置无效");
            String fragment = uri.getFragment() == null ? "" :
                    uri.getFragment();
            // Lines whose name holds "AI" as a word of its own, or "兼容", become the "ai" route,
            // all others "smart".
            String tag = fragment.toUpperCase(Locale.ROOT).matches(".*(?<![A-Z])AI(?![A-Z]).*") ||
                    fragment.contains("兼容") ? "ai" : "smart";
            // A later line with the same tag replaces an earlier one, so the last link for each
            // route wins. Every outbound gets the same flow and a chrome uTLS fingerprint.
            outbounds.put(tag, object(
                    "type", "vless", "tag", tag, "server", host, "server_port",
                    uri.getPort(), "uuid", uuid, "flow", "xtls-rprx-vision", "tls",
                    object("enabled", true, "server_name", sni, "utls",
                            object("enabled", true, "fingerprint", "chrome"), "reality",
                            object("enabled", true, "public_key", publicKey,
                                    "short_id", shortId))));
        }
        // Both tags are required because build adds both routes to the selector without checking
        // them.
        if (!outbounds.containsKey("smart") || !outbounds.containsKey("ai")) throw
                new Exception("两条连接线路尚未准备好");
        return outbounds;
    }

    /**
     * parse runs first, so a bad subscription fails before initialRoute is examined. localPort,
     * controllerPort and secret are written as given, with no range check.
     */
    static String build(String subscription, File ruleDirectory, int localPort,
                        int controllerPort, String secret, String initialRoute) throws Exception {
        Map<String, JSONObject> routes = parse(subscription);
        if (!initialRoute.equals("smart") && !initialRoute.equals("ai")) throw
                new Exception("线路选择无效");
        // The list order becomes the emitted order: the "proxy" selector, then smart, ai and
        // direct. The tags here are the names that the rules and DNS servers refer to.
        ArrayList<Object> outbounds = new ArrayList<>();
        outbounds.add(object(
                "type", "selector", "tag", "proxy", "outbounds",
                array("smart", "ai"), "default", initialRoute,
                "interrupt_exist_connections", true));
        outbounds.add(routes.get("smart"));
        outbounds.add(routes.get("ai"));
        outbounds.add(object("type", "direct", "tag", "direct",
            "domain_resolver", "local-dns"));
        // Rules are tried in order. Traffic is sniffed, DNS queries are hijacked, and private
        // addresses, one fixed address and both cn rule sets go direct. Anything unmatched falls
        // to final, the proxy selector, whose route can be switched at runtime through the
        // controller.
        JSONObject rules = object(
                "auto_detect_interface", true, "default_domain_resolver", "remote",
                "rules", array(
                        object("action", "sniff"),
                        object("protocol", "dns", "action", "hijack-dns"),
                        object("ip_is_private", true, "outbound", "direct"),
                        object("ip_cidr", array("203.0.113.80/32"),
                                "outbound", "direct"),
                        object("rule_set", array("cn-domains", "cn-ips"),
                                "outbound", "direct")),
                "rule_set", array(
                        object("type", "local", "tag", "cn-domains", "format",
                                "binary", "path", new File(ruleDirectory,
                                        "cn-domains.srs").getAbsolutePath()),
                        object("type", "local", "tag", "cn-ips", "format", "binary",
                                "path", new File(ruleDirectory,
                                        "cn-ips.srs").getAbsolutePath())),
                "final", "proxy");
        // Names in cn-domains resolve through local-dns, which is sent direct; all other names
        // resolve through remote via the proxy, with IPv4 answers only. Logging is off, and both
        // the mixed inbound and the controller listen only on 127.0.0.1.
        JSONObject document = object(
                "log", object("disabled", true),
                "dns", object(
                        "servers", array(
                                object("type", "https", "tag", "remote", "server",
                                        "1.1.1.1", "detour", "proxy"),
                                object("type", "https", "tag", "local-dns", "server",
                                        "223.5.5.5", "detour", "direct", "tls", object(
                                                "enabled", true, "server_name",
                                                "dns.alidns.com"))),
                        "rules", array(object("rule_set", "cn-domains", "server",
                                "local-dns")),
                        "final", "remote", "strategy", "ipv4_only",
                        "independent_cache", true),
                "inbounds", array(
                        object("type", "tun", "tag", "tun-in", "address",
                                array("172.30.255.1/30", "fdfe:dcba:9876::1/126"),
                                "auto_route", true, "strict_route", true,
                                "stack", "gvisor", "mtu", 1400),
                        object("type", "mixed", "tag", "local", "listen",
                                "127.0.0.1", "listen_port", localPort)),
                "outbounds", array(outbounds.toArray()),
                "route", rules,
                "experimental", object("clash_api", object("external_controller",
                        "127.0.0.1:" + controllerPort, "secret", secret)));
        // Returned as compact JSON text.
        return document.toString();
    }
}
