/*
 * Serializable envelope that an open API returns: a code string, its message and a typed payload,
 * all set once at construction.
 */
package kd.fi.gl.common;

import java.io.Serializable;

import kd.fi.gl.enums.ResultCode;

/**
 * The answer of an open API: a result code, its message and the data.
 */
public class CommonResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All three fields are final; results other than success are built through the public
     * constructor.
     */
    private final String code;
    private final String message;
    private final T data;

    public CommonResult(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Takes code 200 and message success from ResultCode.SUCCESS and wraps the given data.
     */
    public static <T> CommonResult<T> success(T data) {
        return new CommonResult<>(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMessage(), data);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
