/*
 * Unchecked wrapper signalling that writing a response failed; keeps the cause.
 */
package org.xx.armory.rpc;

/**
 * 写入响应失败。
 */
public class ResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResponseException(Throwable cause) {
        super(cause);
    }

}
