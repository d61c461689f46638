// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// An address with its prefix length, as the tun inbound gives it.
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) { this.address = address; this.prefix = prefix; }
    public String address() { return address; }
    public int prefix() { return prefix; }
}
