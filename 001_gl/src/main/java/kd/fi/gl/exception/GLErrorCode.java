package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the ledger module. Each message is a format whose %s takes the exception's
 * argument; with no argument the cause's message is shown.
 */
public class GLErrorCode {

    /** 系统异常 */
    public static final ErrorCode SYS_ERR = new ErrorCode("gl.systemError", "%s");

    /** 业务异常 */
    public static final ErrorCode BIZ_ERR = new ErrorCode("gl.bizError", "%s");

    /** 通用异常 */
    public static final ErrorCode common = new ErrorCode("gl.common", "%s");

    /**
     * The class holds only constants, and the private constructor keeps it from being
     * instantiated.
     */
    private GLErrorCode() {
    }
}
