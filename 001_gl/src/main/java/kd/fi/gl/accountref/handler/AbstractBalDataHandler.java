package kd.fi.gl.accountref.handler;

import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * A step of an account-table switch that gathers balance rows into the context.
 */
public abstract class AbstractBalDataHandler {

    /**
     * Only fills the context's lists; writing them is left to the save handlers.
     */
    public abstract void handle(SingleAccountRefContext context);
}
