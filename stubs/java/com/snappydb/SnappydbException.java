/*
 * Stand-in for the SnappyDB library's exception (SnappyDB is not served on Maven Central).
 * Own code, written from what FileCacheImpl calls.
 */
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
