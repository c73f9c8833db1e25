package org.evrator.launcher;

/**
 * The launcher's own error: Main logs its message alone.
 */
public class LauncherException extends RuntimeException {
    /**
     * No cause is kept, so the message must carry every detail the log needs.
     */
    public LauncherException(final String message) {
        super(message);
    }
}
