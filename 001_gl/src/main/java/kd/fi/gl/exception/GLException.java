package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Business exception of the ledger module: an error code with its message text.
 */
public class GLException extends KDBizException {

    /**
     * A fixed serial version keeps serialized instances readable after the class changes.
     */
    private static final long serialVersionUID = 1L;

    public GLException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
