package org.evrator.launcher;

/**
 * The launcher's own error: Main logs its message alone.
 */
public class u30f2 extends RuntimeException {
    public u30f2(final String message) {
        super(message);
    }
}
