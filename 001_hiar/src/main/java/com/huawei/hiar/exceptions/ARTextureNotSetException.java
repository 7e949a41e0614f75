/*
 * Unchecked; the tests expect update4Unity to throw it before a camera texture exists.
 */
package com.huawei.hiar.exceptions;

public class ARTextureNotSetException extends RuntimeException {
}
