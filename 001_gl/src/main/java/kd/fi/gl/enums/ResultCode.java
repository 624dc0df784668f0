/*
 * Each constant carries a code string and an English message: SUCCESS is 200, and EXCEED is 1001
 * for a row count over the query limit.
 */
package kd.fi.gl.enums;

/**
 * Result codes of the module's open APIs.
 */
public enum ResultCode {
    SUCCESS("200", "success"),
    EXCEED("1001", "The number of rows exceeds the query limit.");

    private final String code;
    private final String message;

    ResultCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
