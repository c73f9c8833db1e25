/*
 * Reads the launcher config and a task's TOML file, makes sure an EvraTor release jar exists in
 * the script directory, and writes a Java command line to a file instead of starting the JVM
 * itself. run first maps the first argument to a task file, either through the `named_tasks` table
 * or by treating leading arguments as a path. It then reads the `[launcher]` section, finds the
 * release jar or downloads it, and builds the command text. Both directories come from environment
 * variables, and every failure propagates to main.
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

@SuppressWarnings({"unchecked", "rawtypes"})
public class Main {

  // A single static logger used for both warnings and the final error report.
  private static final Logger logger = LoggerFactory.getLogger("EvraTor Launcher");

  // Turns the outcome of run into the process exit code: 0 on success, and 1 after logging any
  // Throwable, including errors thrown while parsing or downloading.
  public static void main(String[] args) {
    try {
      run(args);
      System.exit(0);
    } catch (Throwable e) {
      logger.error("", e);
      System.exit(1);
    }
  }

  private static void run(String[] args) throws IOException, InterruptedException {
    String scriptDirValue = System.getenv("EVRATOR_LAUNCHER_SCRIPT_DIR");
    if (scriptDirValue == null) {
      throw new IllegalStateException("Missing env: EVRATOR_LAUNCHER_SCRIPT_DIR");
    }
    String cmdFilePathValue = System.getenv("EVRATOR_LAUNCHER_CMD_FILE");
    if (cmdFilePathValue == null) {
      throw new IllegalStateException("Missing env: EVRATOR_LAUNCHER_CMD_FILE");
    }
    Path scriptDir = Path.of(scriptDirValue);
    Path cmdFilePath = Path.of(cmdFilePathValue);
    File launcherConfigFile = scriptDir.resolve("evrator-launcher.toml").toFile();
    if (!launcherConfigFile.exists()) {
      throw new FileNotFoundException("Missing launcher config file: " + launcherConfigFile.getAbsolutePath());
    }
    Toml launcherConfig = new Toml();
    try {
      launcherConfig.read(launcherConfigFile);
    } catch (Exception e) {
      throw new RuntimeException("Failed to parse launcher config file: " + launcherConfigFile.getAbsolutePath(), e);
    }
    Map<String, String> namedTasks = new HashMap<>();
    // A `named_tasks` value that is not a list is ignored, and list items that are not tables are
    // skipped without a warning.
    Object namedTasksObj = launcherConfig.toMap().get("named_tasks");
    if (namedTasksObj instanceof List namedTasksList) {
      namedTasksList.forEach(obj -> {
        if (obj instanceof Map mapping) {
          if (!mapping.containsKey("name")) {
            logger.warn("Entry of `named_tasks` missing `name` field!");
            return;
          }
          if (!mapping.containsKey("path")) {
            logger.warn("Entry of `named_tasks` missing `path` field!");
            return;
          }
          try {
            // The casts throw ClassCastException when name or path is not a string; that entry is
            // then logged and skipped, and loading continues.
            String name = (String) mapping.get("name");
            String path = (String) mapping.get("path");
            // Names are lowercased and trimmed here so that the lookup below matches regardless of
            // case.
            namedTasks.put(name.toLowerCase().trim(), path.trim());
          } catch (Exception e) {
            logger.warn("Failed to load `named_tasks` entry: {}", mapping, e);
          }
        }
      });
    }
    File taskFile = null;
    String[] taskArgs = null;
    String namedTaskPath = namedTasks.get(args[0].toLowerCase());
    boolean isNamedTask = namedTaskPath != null;
    if (!isNamedTask) {
      // The task path may contain spaces, so try ever longer prefixes of the arguments as the path;
      // whatever follows the first existing match is passed on to the task.
      for (int i = 0; i < args.length; i++) {
        Path candidatePath = Path.of(String.join(" ", Arrays.copyOfRange(args, 0, i + 1)));
        if (!candidatePath.isAbsolute()) {
          candidatePath = scriptDir.resolve(candidatePath);
        }
        File candidateFile = candidatePath.toFile();
        // Falls back to the same path with ".toml" appended, so "build" finds "build.toml"; a name
        // already ending in ".toml" gets no second suffix.
        if (!candidateFile.exists() && !candidateFile.getName().endsWith(".toml")) {
          candidateFile = new File(candidateFile.getAbsolutePath() + ".toml");
        }
        if (candidateFile.exists()) {
          taskFile = candidateFile;
          // For args ["my", "task", "-x"], if "my task.toml" exists at i = 1, the task receives
          // ["-x"].
          taskArgs = i == args.length - 1 ? new String[0] : Arrays.copyOfRange(args, i + 1, args.length);
          break;
        }
      }
      if (taskFile == null) {
        throw new IllegalStateException("Unknown task!\n" + Arrays.toString(args));
      }
    } else {
      logger.info("Found named task: {}", namedTaskPath);
      Path candidatePath = Path.of(namedTaskPath);
      if (!candidatePath.isAbsolute()) {
        candidatePath = scriptDir.resolve(candidatePath);
      }
      File namedTaskFile = candidatePath.toFile();
      if (!namedTaskFile.exists() && !namedTaskFile.getName().endsWith(".toml")) {
        namedTaskFile = new File(namedTaskFile.getAbsolutePath() + ".toml");
      }
      if (!namedTaskFile.exists()) {
        throw new FileNotFoundException("Missing task file: " + namedTaskFile.getAbsolutePath());
      }
      taskFile = namedTaskFile;
      // A named task uses exactly one argument, so everything after args[0] goes to the task.
      taskArgs = args.length == 1 ? new String[0] : Arrays.copyOfRange(args, 1, args.length);
    }

    Toml taskConfig = new Toml();
    try {
      taskConfig.read(taskFile);
    } catch (Exception e) {
      throw new RuntimeException("Failed to parse task config file: " + taskFile.getAbsolutePath(), e);
    }
    Toml launcherTable = taskConfig.getTable("launcher");
    if (launcherTable == null) {
      throw new IllegalStateException("Missing `[launcher]` section in task config file: " + taskFile.getAbsolutePath());
    }
    String task = launcherTable.getString("task");
    if (task == null) {
      throw new IllegalStateException("Missing `task` field in task config file: " + taskFile.getAbsolutePath());
    }
    task = task.trim();
    if (task.isEmpty()) {
      throw new IllegalStateException("Missing `task` value in task config file: " + taskFile.getAbsolutePath());
    }

    // An id of -1 skips the jar lookup and forces a download, as does an id whose
    // ".evrator-<id>.jar" file is missing.
    LocalRelease installedRelease = LocalRelease.read(scriptDir);
    File installedReleaseJar = null;
    if (installedRelease.getId() != -1L) {
      installedReleaseJar = scriptDir.resolve(".evrator-" + installedRelease.getId() + ".jar").toFile();
      if (!installedReleaseJar.exists()) {
        installedReleaseJar = null;
      }
    }
    if (installedReleaseJar != null) {
      logger.info("Local EvraTor Release: {}", installedRelease.getVersion());
    } else {
      logger.info("Downloading EvraTor Release: {}", installedRelease.getVersion());
      RemoteRelease remoteRelease;
      // Retries forever with a 3 second pause while fetch returns null, so a network outage blocks
      // the launcher rather than failing it.
      while ((remoteRelease = RemoteRelease.fetch(installedRelease.getVersion())) == null) {
        logger.warn("Failed to fetch EvraTor release {}, trying again in 3 seconds...", installedRelease.getVersion());
        Thread.sleep(3000);
      }
      // The jar is named after the remote id, which can differ from the locally recorded one.
      installedReleaseJar = scriptDir.resolve(".evrator-" + remoteRelease.getId() + ".jar").toFile();
      while (!remoteRelease.download(installedReleaseJar.toPath())) {
        logger.warn("Failed to download EvraTor release {}, trying again in 3 seconds...", installedRelease.getVersion());
        Thread.sleep(3000);
      }
      // The release is recorded only after a successful download, so the next run finds the jar
      // under this id and skips the download.
      new LocalRelease(remoteRelease.getId(), remoteRelease.getVersion()).save(scriptDir);
    }

    StringBuilder sb = new StringBuilder();
    // Global default JVM args come before the task's own jvm_args, so on the command line the
    // task's flags follow the defaults; both are trimmed but not quoted.
    List<String> defaultJvmArgs = launcherConfig.getList("default_jvm_args");
    if (defaultJvmArgs != null) {
      defaultJvmArgs.forEach(arg -> sb.append(arg.trim()).append(" "));
    }
    List<String> jvmArgs = launcherTable.getList("jvm_args");
    if (jvmArgs != null) {
      jvmArgs.forEach(arg -> sb.append(arg.trim()).append(" "));
    }
    // These system properties pass the script dir, task name and task file to org.evrator.Main.
    sb.append("-Dnotarb.launcher.script.dir=").append(quoteArg(scriptDir.toAbsolutePath().toString())).append(" ");
    sb.append("-Dnotarb.launcher.task=").append(quoteArg(task)).append(" ");
    sb.append("-Dnotarb.launcher.task.file=").append(quoteArg(taskFile.getAbsolutePath())).append(" ");
    String taskConfigFileValue = launcherTable.getString("config_file_path", "").trim();
    String taskConfigFilePath;
    if (!taskConfigFileValue.isEmpty()) {
      Path taskConfigFilePathValue = Path.of(taskConfigFileValue);
      // A relative config_file_path is resolved against the task file's directory, not the script
      // directory.
      File taskConfigFile = taskConfigFilePathValue.isAbsolute() ? taskConfigFilePathValue.toFile() : taskFile.toPath().resolveSibling(taskConfigFileValue).toFile();
      if (!taskConfigFile.exists()) {
        throw new FileNotFoundException("Task config file does not exist: " + taskConfigFile.getAbsolutePath());
      }
      taskConfigFilePath = taskConfigFile.getAbsolutePath();
    } else {
      // With no separate config file, the task file itself serves as the task's config.
      taskConfigFilePath = taskFile.getAbsolutePath();
    }
    sb.append("-Dnotarb.launcher.task.config.file=").append(quoteArg(taskConfigFilePath)).append(" ");
    sb.append("-cp ").append(quoteArg(installedReleaseJar.getAbsolutePath())).append(" ");
    sb.append("org.evrator.Main");
    for (String taskArg : taskArgs) {
      sb.append(" ").append(quoteArg(taskArg));
    }
    // Replaces any previous contents of the command file; the release jar is the only classpath
    // entry.
    Files.writeString(cmdFilePath, sb.toString(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
  }

  // Wraps the trimmed value in double quotes if it contains a space or ends with a backslash.
  private static String quoteArg(String s) {
    s = s.trim();
    return s.contains(" ") || s.endsWith("\\") ? "\"" + s + "\"" : s;
  }

}
