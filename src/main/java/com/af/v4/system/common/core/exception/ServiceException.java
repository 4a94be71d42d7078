/*
 * Unchecked business exception that carries, beside its message, an error code for the caller; the
 * code may be null.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常，携带返回给调用方的错误码
 */
public class ServiceException extends RuntimeException {
    private final Integer code;

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
