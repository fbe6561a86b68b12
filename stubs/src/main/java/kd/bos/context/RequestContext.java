/* Stand-in for the host platform's API. */
package kd.bos.context;

/** The context of the current request; the host sets the current user (system property iep.user, else 1). */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = Long.getLong("iep.user", 1L);

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
