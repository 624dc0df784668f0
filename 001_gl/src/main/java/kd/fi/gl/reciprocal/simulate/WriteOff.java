package kd.fi.gl.reciprocal.simulate;

import kd.bos.context.RequestContext;
import kd.fi.gl.reciprocal.FifoAutoWriteOffService;
import kd.fi.gl.reciprocal.ReciprocalContext;
import kd.fi.gl.reciprocal.ReciprocalScheme;

/**
 * Runs write-off by scheme outside the ordered engine.
 */
public class WriteOff {

    private static final WriteOff INSTANCE = new WriteOff();

    public static WriteOff getWriteOffInstance() {
        return INSTANCE;
    }

    /**
     * BALANCE mode: writes off the scheme's open records first-in first-out, the current user
     * being the writer.
     */
    public void schemeAutoWriteOff(ReciprocalScheme scheme) {
        ReciprocalContext ctx = new ReciprocalContext(scheme, null, RequestContext.get().getCurrUserId(), false);
        new FifoAutoWriteOffService(ctx).autoWriteOff();
    }
}
