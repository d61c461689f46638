// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// What the core's command server asks of the service that runs it.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean enabled) throws Exception;
    void serviceReload() throws Exception;
    void serviceStop() throws Exception;
    void writeDebugMessage(String message);
}
