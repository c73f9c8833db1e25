/*
 * Works out which JVM arguments, classpath and main class should start the EvraTor program, and
 * writes them as one space-separated string into the file named by EVRATOR_LAUNCHER_CMD_FILE
 * instead of starting a process itself. main turns empty args or "--help" into the "help" task and
 * calls run. run reads two environment variables and parses evrator-launcher.toml from the script
 * directory. It then makes sure a release jar is cached there, downloading one if needed. Finally
 * it resolves the task file, builds the argument string and writes it out.
 */
package org.evrator.launcher;

import com.moandjiezana.toml.Toml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOG = LoggerFactory.getLogger("EvraTor Launcher");

    /**
     * Exits with 0 after run returns and with 1 after logging any Throwable. Because empty or null
     * args become {"help"}, run can always read args[0].
     */
    public static void main(String[] args) {
        try {
            if (args == null || args.length == 0 || args[0].equalsIgnoreCase("--help")) {
                args = new String[]{"help"};
            }
            run(args);
            System.exit(0);
        } catch (Throwable e) {
            LOG.error("", e);
            System.exit(1);
        }
    }

    /**
     * Both environment variables must be set, and the config file must exist and parse; otherwise
     * an exception reaches main.
     */
    private static void run(String[] args) throws IOException, InterruptedException {
        String scriptDirEnv = System.getenv("EVRATOR_LAUNCHER_SCRIPT_DIR");
        if (scriptDirEnv == null) {
            throw new IllegalStateException("Missing env: EVRATOR_LAUNCHER_SCRIPT_DIR");
        }
        String cmdFileEnv = System.getenv("EVRATOR_LAUNCHER_CMD_FILE");
        if (cmdFileEnv == null) {
            throw new IllegalStateException("Missing env: EVRATOR_LAUNCHER_CMD_FILE");
        }

        Path scriptDir = Path.of(scriptDirEnv);
        Path cmdFile = Path.of(cmdFileEnv);

        File configFile = scriptDir.resolve("evrator-launcher.toml").toFile();
        if (!configFile.exists()) {
            throw new FileNotFoundException("Missing launcher config file: " + configFile.getAbsolutePath());
        }
        Toml config = new Toml();
        try {
            config.read(configFile);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse launcher config file: " + configFile.getAbsolutePath(), e);
        }

        Map<String, String> namedTasks = new HashMap<>();
        // named_tasks is read as a list of tables. Entries that are not tables are skipped
        // silently; entries missing a field, or whose values are not strings, are logged and
        // skipped. Keys are lowercased and trimmed, so a name of " Bot " is stored as "bot". A
        // later entry with the same key overwrites an earlier one.
        if (config.toMap().get("named_tasks") instanceof List<?> namedTaskList) {
            namedTaskList.forEach(entry -> {
                if (!(entry instanceof Map<?, ?> entryMap)) {
                    return;
                }
                if (!entryMap.containsKey("name")) {
                    LOG.warn("Entry of `named_tasks` missing `name` field!");
                    return;
                }
                if (!entryMap.containsKey("path")) {
                    LOG.warn("Entry of `named_tasks` missing `path` field!");
                    return;
                }
                try {
                    String entryName = (String) entryMap.get("name");
                    String entryPath = (String) entryMap.get("path");
                    namedTasks.put(entryName.toLowerCase().trim(), entryPath.trim());
                } catch (Exception e) {
                    LOG.warn("Failed to load `named_tasks` entry: {}", entryMap, e);
                }
            });
        }

        LocalRelease localRelease = LocalRelease.read(scriptDir);
        // Cached jar path
        File jarFile = null;
        // An id of -1 skips the cache check. Otherwise the jar is expected at .evrator-<id>.jar,
        // and if it is missing the release is downloaded again.
        if (localRelease.getId() != -1L) {
            jarFile = scriptDir.resolve(".evrator-" + localRelease.getId() + ".jar").toFile();
            if (!jarFile.exists()) {
                jarFile = null;
            }
        }

        if (jarFile != null) {
            LOG.info("Local EvraTor Release: {}", localRelease.getVersion());
        } else {
            LOG.info("Downloading EvraTor Release: {}", localRelease.getVersion());

            RemoteRelease remoteRelease;
            // Both loops retry every 3 seconds with no limit, so the launcher blocks until the
            // fetch and the download succeed. The jar is named by the remote id, and the new id
            // and version are saved afterwards so the next run finds the cached jar.
            while ((remoteRelease = RemoteRelease.fetch(localRelease.getVersion())) == null) {
                LOG.warn("Failed to fetch EvraTor release {}, trying again in 3 seconds...", localRelease.getVersion());
                Thread.sleep(3_000);
            }
            // Successfully fetched remote release
            jarFile = scriptDir.resolve(".evrator-" + remoteRelease.getId() + ".jar").toFile();
            while (!remoteRelease.download(jarFile.toPath())) {
                LOG.warn("Failed to download EvraTor release {}, trying again in 3 seconds...", localRelease.getVersion());
                Thread.sleep(3_000);
            }
            // Successfully downloaded remote release
            // Save new release local ID
            new LocalRelease(remoteRelease.getId(), remoteRelease.getVersion()).save(scriptDir);
        }

        StringBuilder builder = new StringBuilder();

        // Default JVM args go first, then the task's own jvm_args, then the system properties.
        // Each arg is trimmed and followed by a space.
        List<String> jvmArgs = config.getList("default_jvm_args");
        if (jvmArgs != null) {
            jvmArgs.forEach(arg -> {
                builder.append(arg.trim()).append(" ");
            });
        }

        String[] taskArgs = new String[0];
        if (!args[0].equalsIgnoreCase("help")) {
            File taskFile = null;
            // Only args[0] is lowercased for the lookup; it is not trimmed, unlike the stored
            // keys.
            String namedTaskPath = namedTasks.get(args[0].toLowerCase());
            if (namedTaskPath != null) {
                LOG.info("Found named task: {}", namedTaskPath);
                Path p = Path.of(namedTaskPath);
                if (!p.isAbsolute()) {
                    p = scriptDir.resolve(p);
                }
                File f = p.toFile();
                // When the path does not exist and lacks the .toml suffix, the suffix is added, so
                // "tasks/bot" is tried as "tasks/bot.toml".
                if (!f.exists() && !f.getName().endsWith(".toml")) {
                    f = new File(f.getAbsolutePath() + ".toml");
                }
                if (!f.exists()) {
                    throw new FileNotFoundException("Missing task file: " + f.getAbsolutePath());
                }
                taskFile = f;

                // Every argument after the task name is passed on to the program.
                if (args.length > 1) {
                    taskArgs = Arrays.copyOfRange(args, 1, args.length);
                }
            } else {
                // Try ever longer space-joined prefixes of the arguments as the task file path
                for (int i = 0; i < args.length; i++) {
                    // Each step tries a longer space-joined prefix as a path. For args
                    // ["my","task","x"] it tries "my", then "my task", then "my task x". The first
                    // prefix that exists wins, and the rest become task args, so a path containing
                    // spaces works unquoted.
                    Path p = Path.of(String.join(" ", Arrays.copyOfRange(args, 0, i + 1)));
                    if (!p.isAbsolute()) {
                        p = scriptDir.resolve(p);
                    }
                    File f = p.toFile();
                    if (!f.exists() && !f.getName().endsWith(".toml")) {
                        f = new File(f.getAbsolutePath() + ".toml");
                    }
                    if (!f.exists()) {
                        continue;
                    }
                    taskFile = f;
                    if (i < (args.length - 1)) {
                        taskArgs = Arrays.copyOfRange(args, i + 1, args.length);
                    }
                    break;
                }
                if (taskFile == null) {
                    throw new IllegalStateException("Unknown task!\n" + Arrays.toString(args));
                }
            }

            Toml taskConfig = new Toml();
            try {
                taskConfig.read(taskFile);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse task config file: " + taskFile.getAbsolutePath(), e);
            }
            // The task file must contain a [launcher] table with a non-blank task string.
            Toml launcher = taskConfig.getTable("launcher");
            if (launcher == null) {
                throw new IllegalStateException("Missing `[launcher]` section in task config file: " + taskFile.getAbsolutePath());
            }
            String task = launcher.getString("task");
            if (task == null) {
                throw new IllegalStateException("Missing `task` field in task config file: " + taskFile.getAbsolutePath());
            }
            String taskName;
            if ((taskName = task.trim()).isEmpty()) {
                throw new IllegalStateException("Missing `task` value in task config file: " + taskFile.getAbsolutePath());
            }

            List<String> taskJvmArgs = launcher.getList("jvm_args");
            if (taskJvmArgs != null) {
                taskJvmArgs.forEach(arg -> {
                    builder.append(arg.trim()).append(" ");
                });
            }
            builder.append("-Dnotarb.launcher.task=").append(quote(taskName)).append(" ");
            builder.append("-Dnotarb.launcher.task.file=").append(quote(taskFile.getAbsolutePath())).append(" ");
        } else {
            // Arguments for the `help` task
            builder.append("-Xmx256m").append(" ");
            builder.append("-Dnotarb.launcher.task=").append("help").append(" ");
        }

        builder.append("-Dnotarb.launcher.script.dir=").append(quote(scriptDir.toAbsolutePath().toString())).append(" ");
        // jarFile is non-null here, because either the cached jar existed or the download branch
        // assigned it.
        builder.append("-cp ").append(quote(jarFile.getAbsolutePath())).append(" ");
        builder.append("org.evrator.Main");

        // Task args come after the main class, so they reach the program's own arguments rather
        // than the JVM's.
        for (String taskArg : taskArgs) {
            builder.append(" ").append(quote(taskArg));
        }


        // TRUNCATE_EXISTING stops a shorter command from leaving the tail of an earlier, longer
        // one in the file.
        Files.writeString(cmdFile, builder.toString(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Trims the value and wraps it in double quotes when it contains a space or ends with a
     * backslash. For example, C:\My Dir becomes "C:\My Dir", while plain values pass through
     * trimmed and unquoted.
     */
    private static String quote(String s) {
        String trimmed = s.trim();
        if (trimmed.contains(" ") || trimmed.endsWith("\\")) {
            return "\"" + trimmed + "\"";
        }
        return trimmed;
    }
}
