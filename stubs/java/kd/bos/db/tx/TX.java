// Stand-in of the host platform: database transactions.
package kd.bos.db.tx;

/**
 * Transaction scopes, one per thread; {@link #required()} inside an open scope joins it.
 */
public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** Opens a scope on this thread, or joins the one open. */
    public static TXHandle required() {
        TXHandle handle = CURRENT.get();
        if (handle == null) {
            handle = new TXHandle();
            CURRENT.set(handle);
        } else {
            handle.join();
        }
        return handle;
    }

    /** Host-side (the store): the scope open on this thread, or null. */
    public static TXHandle current() {
        return CURRENT.get();
    }

    static void end() {
        CURRENT.remove();
    }
}
