// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// One network interface as the platform describes it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    String name;
    int index, mtu, flags, type;
    boolean metered;
    StringIterator addresses, dnsServer;

    public void setName(String value) { name = value; }
    public void setIndex(int value) { index = value; }
    public void setMTU(int value) { mtu = value; }
    public void setFlags(int value) { flags = value; }
    public void setType(int value) { type = value; }
    public void setMetered(boolean value) { metered = value; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public void setDNSServer(StringIterator value) { dnsServer = value; }
}
