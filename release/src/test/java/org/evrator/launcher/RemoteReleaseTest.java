/*
 * Checks that RemoteRelease answers null or false rather than throwing when the server is down, a
 * version is unknown or the jar has gone.
 */
package org.evrator.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.evrator.stubs.ReleaseServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteReleaseTest {
    @Test
    void failuresAnswerNullOrFalse(@TempDir Path releaseDir) throws IOException {
        // The build points EVRATOR_LAUNCHER_RELEASE_URL at a free port: nothing listens there yet.
        assertNull(RemoteRelease.fetch("latest"));

        Files.writeString(releaseDir.resolve("1-1.0.0.jar"), "jar 1");
        // The server takes the port the env names, so fetch reaches it.
        int port = URI.create(System.getenv("EVRATOR_LAUNCHER_RELEASE_URL")).getPort();
        HttpServer releaseServer = ReleaseServer.start(releaseDir, port);
        try {
            // No jar in the folder has version 9.9.9, so the server answers 404.
            assertNull(RemoteRelease.fetch("9.9.9"));
            RemoteRelease release = RemoteRelease.fetch("1.0.0");
            assertNotNull(release);
            // The server lists its folder on each request, so the deleted jar's download now gives
            // 404.
            Files.delete(releaseDir.resolve("1-1.0.0.jar"));
            assertFalse(release.download(releaseDir.resolve("copy.jar")));
        } finally {
            releaseServer.stop(0);
        }
    }
}
