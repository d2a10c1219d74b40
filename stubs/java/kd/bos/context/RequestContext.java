// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.context;

import kd.bos.id.ID;

/**
 * The signed-in user of the current request; sign-in is the host's and is not rebuilt (user 0 here).
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(0L));
    private final long userId;
    private final String traceId = Long.toHexString(ID.genLongId());

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
