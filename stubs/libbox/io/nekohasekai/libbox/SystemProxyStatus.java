// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// Whether the platform's system proxy can be and is turned on.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    boolean available, enabled;

    public void setAvailable(boolean value) { available = value; }
    public void setEnabled(boolean value) { enabled = value; }
}
