/*
 * Stand-in for the host platform's transaction handle; closing it does nothing.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
