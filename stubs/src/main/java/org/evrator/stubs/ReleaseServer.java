/*
 * Stand-in for the EvraTor release server, so the launchers can fetch and download a release here.
 * It serves a folder of release jars named <id>-<version>.jar on loopback, in the releases-API form.
 */
package org.evrator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ReleaseServer {
    private static final Pattern RELEASE_NAME = Pattern.compile("(\\d+)-(.+)\\.jar");

    private record Release(long id, String version, Path jar) {
    }

    private ReleaseServer() {
    }

    /**
     * Serves the releases folder {@code args[0]} at {@code http://127.0.0.1:<args[1]>/releases}.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving releases from " + args[0] + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/releases");
    }

    /**
     * Starts serving the releases folder on the loopback port (0: any free port).
     */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/releases/", exchange -> {
            try (exchange) {
                handle(folder, exchange);
            }
        });
        server.start();
        return server;
    }

    private static void handle(Path folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/releases/".length());
        List<Release> releases = releases(folder);
        Optional<Release> release = Optional.empty();
        if (path.equals("latest")) {
            // Here latest is the highest id in the folder; the releases API this imitates picks
            // the newest published release that is neither a draft nor a prerelease.
            release = releases.stream().max(Comparator.comparingLong(Release::id));
        } else if (path.startsWith("tags/")) {
            release = releases.stream().filter(r -> r.version().equals(path.substring("tags/".length()))).findFirst();
        } else if (path.startsWith("download/")) {
            Path jar = folder.resolve(path.substring("download/".length()));
            if (releases.stream().anyMatch(r -> r.jar().equals(jar))) {
                send(exchange, 200, Files.readAllBytes(jar));
                return;
            }
        }
        if (release.isEmpty()) {
            send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Release found = release.get();
        String name = found.jar().getFileName().toString();
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/releases/download/" + name;
        // The release JSON carries only id, tag_name and one asset's name and
        // browser_download_url, far fewer fields than the public API returns.
        String json = "{\"id\":" + found.id() + ",\"tag_name\":\"" + found.version() + "\",\"assets\":[{\"name\":\""
                + name + "\",\"browser_download_url\":\"" + url + "\"}]}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Release> releases(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> RELEASE_NAME.matcher(file.getFileName().toString()))
                    .filter(Matcher::matches)
                    .map(m -> new Release(Long.parseLong(m.group(1)), m.group(2), folder.resolve(m.group())))
                    .collect(Collectors.toList());
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
