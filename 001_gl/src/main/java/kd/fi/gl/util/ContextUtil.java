package kd.fi.gl.util;

import kd.bos.context.RequestContext;

/**
 * The current request's user.
 */
public class ContextUtil {

    /** The current user's id (0 when no user is bound). */
    public static Long getUserId() {
        // The id comes back as a boxed Long, so compare it with equals, not ==.
        return RequestContext.get().getCurrUserId();
    }
}
