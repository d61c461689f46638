// Stand-in for the core library's Go runtime binding (go.Seq), which no registry serves: it only
// keeps the context handed to it.
package go;

public abstract class Seq {
    static volatile Object context;

    public static void setContext(Object value) { context = value; }
}
