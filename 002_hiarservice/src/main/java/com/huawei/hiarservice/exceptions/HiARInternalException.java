/*
 * Unchecked exception that carries only the message it is given.
 */
package com.huawei.hiarservice.exceptions;

public class HiARInternalException extends RuntimeException {
    public HiARInternalException(String message) {
        super(message);
    }
}
