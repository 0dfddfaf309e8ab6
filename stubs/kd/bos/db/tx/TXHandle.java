/*
 * Stand-in for the platform's transaction handle; see TX.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
