// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// The Wi-Fi network the device is on.
package io.nekohasekai.libbox;

public final class WIFIState {
    final String ssid, bssid;

    WIFIState(String ssid, String bssid) { this.ssid = ssid; this.bssid = bssid; }
}
