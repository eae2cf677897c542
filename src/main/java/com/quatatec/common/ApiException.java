/*
 * Unchecked business-error exception that carries only a message, so callers need not declare it.
 */
package com.quatatec.common;

/**
 * 业务异常
 */
public class ApiException extends RuntimeException {

    public ApiException(String message) {
        super(message);
    }
}
