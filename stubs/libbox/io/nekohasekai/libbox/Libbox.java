// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// The library's entry points: setup, the configuration check and the command server.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    static volatile SetupOptions options;

    private Libbox() {}

    public static void setup(SetupOptions value) throws Exception {
        if (value.basePath == null) throw new Exception("base path is not set");
        options = value;
    }

    /** The stand-in keeps no memory budget of its own. */
    public static void setMemoryLimit(boolean enabled) {}

    /** Only the shape is checked: a JSON object with inbounds and outbounds. */
    public static void checkConfig(String configuration) throws Exception {
        JSONObject document = new JSONObject(configuration);
        if (!document.has("inbounds") || !document.has("outbounds"))
            throw new Exception("configuration needs inbounds and outbounds");
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(platform);
    }

    public static WIFIState newWIFIState(String ssid, String bssid) { return new WIFIState(ssid, bssid); }
}
