package org.evrator.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An EvraTor release on the release server, whose base URL is the env EVRATOR_LAUNCHER_RELEASE_URL.
 * Failures answer {@code null} or {@code false}, since the callers try again.
 */
public class RemoteRelease {
    /**
     * NORMAL follows redirects, except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final long id;
    private final String version;
    private final String jarUrl;

    private RemoteRelease(long id, String version, String jarUrl) {
        this.id = id;
        this.version = version;
        this.jarUrl = jarUrl;
    }

    /**
     * Fetches the release of the given version ({@code "latest"} for the newest one),
     * or {@code null} when it can't be had.
     */
    public static RemoteRelease fetch(String version) {
        String baseUrl = System.getenv("EVRATOR_LAUNCHER_RELEASE_URL");
        // A missing base URL throws rather than answering null, unlike every other failure.
        if (baseUrl == null) {
            throw new IllegalStateException("Missing env: EVRATOR_LAUNCHER_RELEASE_URL");
        }
        // "latest" maps to /latest, any other version to /tags/<version>; 1.0.0 gives
        // <base>/tags/1.0.0.
        String body = get(baseUrl + (version.equals("latest") ? "/latest" : "/tags/" + version),
                HttpResponse.BodyHandlers.ofString());
        if (body == null) {
            return null;
        }
        try {
            JsonObject release = JsonParser.parseString(body).getAsJsonObject();
            // The first asset whose name ends in .jar wins; a release with no jar asset answers
            // null.
            for (JsonElement element : release.getAsJsonArray("assets")) {
                JsonObject asset = element.getAsJsonObject();
                if (asset.get("name").getAsString().endsWith(".jar")) {
                    return new RemoteRelease(release.get("id").getAsLong(), release.get("tag_name").getAsString(),
                            asset.get("browser_download_url").getAsString());
                }
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Downloads the release jar into the target file; {@code false} when that fails.
     */
    public boolean download(Path target) {
        byte[] jar = get(jarUrl, HttpResponse.BodyHandlers.ofByteArray());
        if (jar == null) {
            return false;
        }
        try {
            // The jar is written only after a full 200 answer, so a failed GET leaves the target
            // untouched.
            Files.write(target, jar);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * GETs the URL: its body, or {@code null} when the answer is not 200 or the request fails.
     */
    private static <T> T get(String url, HttpResponse.BodyHandler<T> bodyHandler) {
        try {
            HttpResponse<T> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), bodyHandler);
            // Any other status counts as failure, including a redirect that was not followed.
            return response.statusCode() == 200 ? response.body() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
