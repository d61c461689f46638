// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// Options that override parts of a configuration at start; none are set here.
package io.nekohasekai.libbox;

public final class OverrideOptions {}
