/*
 * Stand-in for the host platform's transactions: the in-memory store has none, so the handle does
 * nothing.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
