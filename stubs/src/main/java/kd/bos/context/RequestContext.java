// Stand-in for the platform's per-thread request context: the current user and org.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "0";
    private long orgId;

    /** The context bound to this thread; a fresh default one (user 0, org 0) is bound when none is. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Binds ctx to this thread (null unbinds). */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** A new context with the same user and org, for handing to another thread. */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.orgId = orgId;
        return c;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
