/*
 * Stand-in for the platform's transactions: the in-memory store writes each save at once, so a
 * transaction only marks a scope.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
