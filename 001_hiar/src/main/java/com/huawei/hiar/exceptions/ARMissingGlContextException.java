/*
 * Unchecked exception type with no message or fields of its own.
 */
package com.huawei.hiar.exceptions;

public class ARMissingGlContextException extends RuntimeException {
}
