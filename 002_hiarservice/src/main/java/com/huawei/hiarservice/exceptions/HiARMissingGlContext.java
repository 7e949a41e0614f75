/*
 * Unchecked exception type with no message or fields of its own.
 */
package com.huawei.hiarservice.exceptions;

public class HiARMissingGlContext extends RuntimeException {
}
