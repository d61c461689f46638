// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// A DNS transport the platform may hand to the core; none is used here.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {}
