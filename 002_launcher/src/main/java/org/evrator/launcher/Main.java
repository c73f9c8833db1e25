/*
 * Picks an EvraTor release jar and a task, then writes a Java command line to a file instead of
 * starting a JVM itself. main defaults to help, and run reads two environment variables and the
 * evrator-launcher.toml in the script directory. The first argument chooses the path taken.
 * version and update query the latest remote release, and update then downloads it. help builds a
 * minimal command. Any other value is resolved to a task TOML file through named_tasks or the
 * argument words. The local release jar is downloaded on demand before the command is built.
 */
package org.evrator.launcher;

import com.moandjiezana.toml.Toml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("EvraTor Launcher");

    public static void main(String[] args) {
        try {
            // With no arguments the launcher behaves as if "help" had been given, so args[0] is
            // safe to read in run.
            if (args == null || args.length == 0) {
                args = new String[] { "help" };
            }
            run(args);
            System.exit(0);
        } catch (Throwable t) {
            // LauncherException carries a user-facing message and is logged without a stack trace;
            // any other failure is logged with its trace, and both exit with status 1.
            if (t instanceof LauncherException launcherException) {
                LOGGER.error(launcherException.getMessage());
            } else {
                LOGGER.error("", t);
            }
            System.exit(1);
        }
    }

    private static void run(String[] args) throws IOException, InterruptedException {
        // Both variables are required: the script directory holds the config, the jar and the task
        // files, and the command file is where the result is written.
        final String env_evratorLauncherScriptDir = System.getenv("EVRATOR_LAUNCHER_SCRIPT_DIR");
        if (env_evratorLauncherScriptDir == null) {
            throw new IllegalStateException("Missing env: EVRATOR_LAUNCHER_SCRIPT_DIR");
        }
        final String env_evratorLauncherCmdFile = System.getenv("EVRATOR_LAUNCHER_CMD_FILE");
        if (env_evratorLauncherCmdFile == null) {
            throw new IllegalStateException("Missing env: EVRATOR_LAUNCHER_CMD_FILE");
        }
        final Path evratorLauncherScriptDir = Path.of(env_evratorLauncherScriptDir);
        final Path cmdFile = Path.of(env_evratorLauncherCmdFile);

        final File launcherConfigFile = evratorLauncherScriptDir.resolve("evrator-launcher.toml").toFile();
        if (launcherConfigFile.exists() == false) {
            throw new LauncherException("Missing launcher config file: " + launcherConfigFile.getAbsolutePath());
        }
        final Toml launcherConfig = new Toml();
        try {
            launcherConfig.read(launcherConfigFile);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to parse launcher config file: " + launcherConfigFile.getAbsolutePath(), ex);
        }

        final Map<String, Object> namedTasks = new HashMap<>();
        {
            final Object namedTasksObj = launcherConfig.toMap().get("named_tasks");
            // named_tasks is expected to be an array of tables; anything else is ignored, and
            // non-table entries are skipped silently.
            if (namedTasksObj instanceof List namedTasksList) {
                namedTasksList.forEach(namedTaskObj -> {
                    if (namedTaskObj instanceof Map namedTask) {
                        if (namedTask.containsKey("name") == false) {
                            LOGGER.warn("Entry of `named_tasks` missing `name` field!");
                            return;
                        }
                        if (namedTask.containsKey("path") == false) {
                            LOGGER.warn("Entry of `named_tasks` missing `path` field!");
                            return;
                        }

                        try {
                            // A non-string or null name or path throws here and is only logged, so
                            // one bad entry does not stop the others from loading.
                            final String name = (String) namedTask.get("name");
                            final String taskPath = (String) namedTask.get("path");
                            // Keys are lowercased and trimmed so that a lookup on the lowercased
                            // first argument matches regardless of case.
                            namedTasks.put(name.toLowerCase().trim(), taskPath.trim());
                        } catch (Exception ex) {
                            LOGGER.warn("Failed to load `named_tasks` entry: {}", namedTask, ex);
                        }
                    }
                });
            }

            // These names are handled before any named task lookup, so entries using them could
            // never run and are dropped with a warning.
            for (String reservedName : new String[] { "help", "version", "update" }) {
                if (namedTasks.remove(reservedName) != null) {
                    LOGGER.warn("Invalid `named_task` entry `name`: {}", reservedName);
                }
            }
        }

        LocalRelease localRelease = LocalRelease.read(evratorLauncherScriptDir);

        File localReleaseJar = null;
        // An id of -1 means no release is recorded; a recorded release whose jar file is gone is
        // also treated as missing, which triggers a download below.
        if (localRelease.getId() != -1L) {
            localReleaseJar = evratorLauncherScriptDir.resolve(".evrator-" + localRelease.getId() + ".jar").toFile();
            if (localReleaseJar.exists() == false) {
                localReleaseJar = null;
            }
        }

        final boolean update = args[0].equalsIgnoreCase("update");

        if (update || args[0].equalsIgnoreCase("version")) {
            if (localReleaseJar != null) {
                LOGGER.info("Local EvraTor Release: {} ({})", localRelease.getVersion(), localRelease.getId());
            } else {
                LOGGER.info("Local EvraTor Release: None");
            }
            int tries = 0;
            RemoteRelease latestRelease;
            // Up to 11 fetches with 10 one-second pauses: after the 11th null, tries is 10, so 10
            // < 10 fails and the loop ends.
            while ((latestRelease = RemoteRelease.fetch("latest")) == null && tries++ < 10) {
                Thread.sleep(1000);
            }
            if (latestRelease == null) {
                throw new LauncherException("Failed to fetch EvraTor latest release!");
            } else {
                LOGGER.info("Latest EvraTor Release: {} ({})", latestRelease.getVersion(), latestRelease.getId());
            }

            if (update == false) {
                return;
            }

            // An update is needed when either the id or the version differs from the latest remote
            // release.
            if (localRelease.getId() == latestRelease.getId() &&
                Objects.equals(localRelease.getVersion(), latestRelease.getVersion())) {
                LOGGER.info("No update required!");
                return;
            }

            // Update needed
            localRelease = new LocalRelease(latestRelease.getId(), latestRelease.getVersion());
            // Clearing the jar forces the download branch below to fetch the release that was just
            // chosen.
            localReleaseJar = null;
        }

        if (localReleaseJar != null) {
            LOGGER.info("Local EvraTor Release: {}", localRelease.getVersion());
        } else {
            LOGGER.info("Downloading EvraTor Release: {}", localRelease.getVersion());

            RemoteRelease actualRelease;
            // Unlike the latest-release lookup, this fetch and the download below retry every 3
            // seconds with no limit.
            while ((actualRelease = RemoteRelease.fetch(localRelease.getVersion())) == null) {
                LOGGER.warn("Failed to fetch EvraTor release {}, trying again in 3 seconds...", localRelease.getVersion());
                Thread.sleep(3000);
            }

            // The jar is named from the fetched release id, which matches the name that
            // LocalRelease.read is checked against on the next run.
            localReleaseJar = evratorLauncherScriptDir.resolve(".evrator-" + actualRelease.getId() + ".jar").toFile();
            while (actualRelease.download(localReleaseJar.toPath()) == false) {
                LOGGER.warn("Failed to download EvraTor release {}, trying again in 3 seconds...", localRelease.getVersion());
                Thread.sleep(3000);
            }

            // The release is recorded only after the download has succeeded.
            new LocalRelease(actualRelease.getId(), actualRelease.getVersion()).save(evratorLauncherScriptDir);

            // An update only refreshes the jar and the record; it returns before a command file is
            // written.
            if (update) {
                LOGGER.info("Update complete!");
                return;
            }
        }

        final StringBuilder command = new StringBuilder();

        // Default jvm args
        {
            // Default JVM args come first, ahead of any task-specific ones appended later.
            final List<String> defaultJvmArgs = launcherConfig.getList("default_jvm_args");
            if (defaultJvmArgs != null) {
                defaultJvmArgs.forEach(v -> command.append(v.trim()).append(" "));
            }
        }

        String[] forwardedArgs = new String[0];

        // help needs no task file: it uses a fixed 256 MB heap and forwards no arguments.
        if (args[0].equalsIgnoreCase("help")) {
            // Default JVM arguments
            command.append("-Xmx256m").append(" ");
            command.append("-Dnotarb.launcher.task=").append("help").append(" ");
        } else {
            File taskDefs = null;

            // Named tasks take precedence over resolving the arguments as a path; everything after
            // the first argument is forwarded.
            if (namedTasks.get(args[0].toLowerCase()) instanceof String namedTask) {
                // one of the named tasks is being called
                LOGGER.info("Named task path: {}", namedTask);

                Path namedTaskPath = Path.of(namedTask);
                if (namedTaskPath.isAbsolute() == false) {
                    namedTaskPath = evratorLauncherScriptDir.resolve(namedTaskPath);
                }
                File namedTaskPathFile = namedTaskPath.toFile();
                // The .toml suffix is optional: "build" resolves to "build.toml" when no file
                // named "build" exists.
                if (namedTaskPathFile.exists() == false &&
                    namedTaskPathFile.getName().endsWith(".toml") == false) {
                    namedTaskPathFile = new File(namedTaskPathFile.getAbsolutePath() + ".toml");
                }
                if (namedTaskPathFile.exists() == false) {
                    throw new LauncherException("Missing task file: " + namedTaskPathFile.getAbsolutePath());
                }

                taskDefs = namedTaskPathFile;

                if (args.length > 1) {
                    // task specific arguments
                    forwardedArgs = Arrays.copyOfRange(args, 1, args.length);
                }
            } else {
                // the leading args, joined with spaces, form the task file path (".toml" optional);
                // the remaining args are forwarded to the task
                for (int i = 0; i < args.length; i++) {
                    // Shorter prefixes are tried first: for args ["my", "task", "x"] it checks
                    // "my", then "my task", and with "my task.toml" present, "x" is forwarded.
                    Path taskPath = Path.of(String.join(" ", Arrays.copyOfRange(args, 0, i + 1)));
                    if (taskPath.isAbsolute() == false) {
                        taskPath = evratorLauncherScriptDir.resolve(taskPath);
                    }
                    File taskPathFile = taskPath.toFile();
                    if (taskPathFile.exists() == false &&
                        taskPathFile.getName().endsWith(".toml") == false) {
                        taskPathFile = new File(taskPathFile.getAbsolutePath() + ".toml");
                    }
                    if (taskPathFile.exists() == false) {
                        continue;
                    }

                    taskDefs = taskPathFile;

                    // When every argument is used up by the path, nothing is forwarded.
                    if (i < args.length - 1) {
                        // task specific arguments
                        forwardedArgs = Arrays.copyOfRange(args, i + 1, args.length);
                    }
                    break;
                }

                if (taskDefs == null) {
                    throw new LauncherException("Unknown task!\n-> args=" + Arrays.toString(args));
                }
            }

            final Toml taskConfig = new Toml();
            try {
                taskConfig.read(taskDefs);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to parse task config file: " + taskDefs.getAbsolutePath(), ex);
            }

            // The task file must have a [launcher] table with a non-blank task string; jvm_args in
            // that table is optional.
            final Toml launcherConfigSection = taskConfig.getTable("launcher");
            if (launcherConfigSection == null) {
                throw new LauncherException("Missing `[launcher]` section in task config file: " + taskDefs.getAbsolutePath());
            }

            final String task = launcherConfigSection.getString("task");
            if (task == null) {
                throw new LauncherException("Missing `task` field in task config file: " + taskDefs.getAbsolutePath());
            }
            final String taskFinal = task.trim();
            if (taskFinal.isEmpty()) {
                throw new LauncherException("Missing `task` value in task config file: " + taskDefs.getAbsolutePath());
            }

            // Task specific jvm args
            {
                final List<String> jvmArgs = launcherConfigSection.getList("jvm_args");
                if (jvmArgs != null) {
                    jvmArgs.forEach(v -> command.append(v.trim()).append(" "));
                }
            }

            // Launcher system properties
            command.append("-Dnotarb.launcher.task=").append(quote(taskFinal)).append(" ");
            // The absolute path is passed so the task can reread its own file no matter what the
            // working directory is.
            command.append("-Dnotarb.launcher.task.file=").append(quote(taskDefs.getAbsolutePath())).append(" ");
        }

        command.append("-Dnotarb.launcher.script.dir=").append(quote(evratorLauncherScriptDir.toFile().getAbsolutePath())).append(" ");

        // localReleaseJar is non-null here, since it was either found on disk or assigned before a
        // successful download.
        command.append("-cp ").append(quote(localReleaseJar.getAbsolutePath())).append(" ");
        command.append("org.evrator.Main");

        // Forwarded arguments are quoted one by one so that an argument with spaces stays a single
        // argument.
        for (final String forwardedArg : forwardedArgs) {
            command.append(" ").append(quote(forwardedArg));
        }

        // TRUNCATE_EXISTING keeps a shorter command from leaving the tail of a previous, longer
        // one in the file.
        Files.writeString(
            cmdFile,
            command.toString(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING
        );
    }

    /**
     * The value is always trimmed, so " a b " becomes "\"a b\"" while "x" stays x.
     */
    private static String quote(final String str) {
        final String trimmed = str.trim();
        if (trimmed.contains(" ") || trimmed.endsWith("\\")) {
            // wrap values containing spaces or ending in a backslash in double quotes
            return "\"" + trimmed + "\"";
        }
        return trimmed;
    }
}
