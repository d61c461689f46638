// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// What the platform needs to open the tun device.
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();
    RoutePrefixIterator getInet4Address();
    RoutePrefixIterator getInet6Address();
    Address getDNSServerAddress();

    /** A single address as text. */
    final class Address {
        private final String value;

        Address(String value) { this.value = value; }
        public String getValue() { return value; }
    }
}
