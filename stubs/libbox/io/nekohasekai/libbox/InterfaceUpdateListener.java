// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// Told by the platform which interface is the default one.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean metered, boolean constrained) throws Exception;
}
