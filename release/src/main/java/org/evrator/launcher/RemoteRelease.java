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
        if (baseUrl == null) {
            throw new IllegalStateException("Missing env: EVRATOR_LAUNCHER_RELEASE_URL");
        }
        String url = baseUrl + (version.equals("latest") ? "/latest" : "/tags/" + version);
        try {
            HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return null;
            }
            JsonObject release = JsonParser.parseString(response.body()).getAsJsonObject();
            for (JsonElement element : release.getAsJsonArray("assets")) {
                JsonObject asset = element.getAsJsonObject();
                if (asset.get("name").getAsString().endsWith(".jar")) {
                    return new RemoteRelease(release.get("id").getAsLong(), release.get("tag_name").getAsString(),
                            asset.get("browser_download_url").getAsString());
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Downloads the release jar into the target file; {@code false} when that fails.
     */
    public boolean download(Path target) {
        try {
            HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(URI.create(jarUrl)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                return false;
            }
            Files.write(target, response.body());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
