package org.evrator.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.evrator.stubs.ReleaseServer;

/**
 * For the parts' tests: a script folder, a release server over a folder holding release 1.0.0 (id 1),
 * and a part's Main run as its wrapper runs it, in a child JVM on the test class path.
 */
public class LauncherFixture {
    public final Path scriptDir;
    public final Path releaseDir;
    public final Path cmdFile;
    public final HttpServer releaseServer;
    /** The launcher's variables that {@link #run} starts Main with, and no others. */
    public final Map<String, String> env = new HashMap<>();
    /** What the last run printed. */
    public String log;

    public LauncherFixture(Path tmp) throws IOException {
        scriptDir = Files.createDirectories(tmp.resolve("scripts"));
        releaseDir = Files.createDirectories(tmp.resolve("releases"));
        cmdFile = tmp.resolve("cmd");
        // ReleaseServer reads <id>-<version> from this name: release 1.0.0 with id 1.
        Files.writeString(releaseDir.resolve("1-1.0.0.jar"), "jar 1");
        // Port 0 takes any free port; the URL below uses the one actually bound.
        releaseServer = ReleaseServer.start(releaseDir, 0);
        env.put("EVRATOR_LAUNCHER_SCRIPT_DIR", scriptDir.toString());
        env.put("EVRATOR_LAUNCHER_CMD_FILE", cmdFile.toString());
        env.put("EVRATOR_LAUNCHER_RELEASE_URL", "http://127.0.0.1:" + releaseServer.getAddress().getPort() + "/releases");
    }

    /** Writes a file of the script folder. */
    public void write(String name, String text) throws IOException {
        Path file = scriptDir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Runs Main with the arguments and answers its exit code (-1: it did not end within a minute). */
    public int run(String... args) throws IOException, InterruptedException {
        // A child JVM gives each run its own environment and a readable exit code.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "org.evrator.launcher.Main"));
        command.addAll(List.of(args));
        // The log sits beside the command file, outside the script folder, and each run overwrites
        // it.
        Path logFile = cmdFile.resolveSibling("log");
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(logFile.toFile());
        // The test JVM's own launcher variables are dropped, so only env reaches Main, and
        // removing a key from env hides it from the next run.
        builder.environment().keySet().removeIf(name -> name.startsWith("EVRATOR_LAUNCHER_"));
        builder.environment().putAll(env);
        Process process = builder.start();
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        // A hung Main is killed so the test cannot block; its log is still read.
        if (!exited) {
            process.destroyForcibly();
        }
        log = Files.readString(logFile);
        return exited ? process.exitValue() : -1;
    }
}
