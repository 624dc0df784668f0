// Stand-in for the platform's base runtime exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(cause, errorCode, args), cause);
        this.errorCode = errorCode;
    }

    /** The code's message formatted with args; without args (or a message) the cause's message. */
    static String format(Throwable cause, ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg != null && args != null && args.length > 0) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        if (cause != null && (msg == null || msg.contains("%s"))) {
            return cause.getMessage();
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
