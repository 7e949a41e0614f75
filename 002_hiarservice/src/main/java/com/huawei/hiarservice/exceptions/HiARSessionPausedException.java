/*
 * An unchecked exception type that adds nothing to RuntimeException.
 */
package com.huawei.hiarservice.exceptions;

public class HiARSessionPausedException extends RuntimeException {
}
