/*
 * Unchecked; the tests expect update4Unity to throw it while paused or unconnected.
 */
package com.huawei.hiar.exceptions;

public class ARSessionPausedException extends RuntimeException {
}
