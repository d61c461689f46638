// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// A notice the core asks the platform to show.
package io.nekohasekai.libbox;

public class Notification {}
