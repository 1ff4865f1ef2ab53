/*
 * Stand-in for the host platform's request context. The current user comes from the system
 * property host.user.id (0 when unset).
 */
package kd.bos.context;

public final class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.getLong("host.user.id", 0L);
    }
}
