// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// The owner of a connection, as the platform reports it.
package io.nekohasekai.libbox;

public class ConnectionOwner {}
