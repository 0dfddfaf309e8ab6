/*
 * Stand-in for the platform's request context: the signed-in user, whom the host sets.
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext current = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
