// Stand-in for the core library (io.nekohasekai.libbox), a native proxy engine that no registry
// serves; written from the calls in TunnelService alone.
// The paths and log settings the core is set up with.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath, workingPath, tempPath;
    long logMaxLines;
    boolean debug;

    public void setBasePath(String value) { basePath = value; }
    public void setWorkingPath(String value) { workingPath = value; }
    public void setTempPath(String value) { tempPath = value; }
    public void setLogMaxLines(long value) { logMaxLines = value; }
    public void setDebug(boolean value) { debug = value; }
}
