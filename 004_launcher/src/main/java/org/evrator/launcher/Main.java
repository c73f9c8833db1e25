/*
 * Turns three command-line arguments into a single line of JVM arguments for starting EvraTor, and
 * writes that line to a file. It reads the launcher config from the caller directory, then finds
 * and reads the task config. Next it makes sure an EvraTor jar sits in that directory, downloading
 * the recorded release if needed. Finally it joins the common JVM args, the task's own args, the
 * classpath, the main class, the task name and a config path.
 */
package org.evrator.launcher;

import com.moandjiezana.toml.Toml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("EvraTor Launcher");

    /**
     * Any Throwable from run, including Errors, is logged and ends the process with status 1; only
     * a normal return gives status 0.
     */
    public static void main(String[] args) {
        try {
            // run.
            run(args);

            // exit.
            System.exit(0);
        }catch (Throwable t) {
            // log.
            LOGGER.error("", t);

            // exit.
            System.exit(1);
        }
    }

    private static void run(String[] args) throws IOException, InterruptedException {
        // parse arguments.
        if(args.length != 3) throw new IllegalArgumentException("Invalid number of arguments: " + args.length);
        // Argument order is fixed: caller directory, task config path or name, then the file that
        // receives the assembled arguments.
        String callerDir = args[0], taskToBeRun = args[1];
        Path outputFilePath = Path.of(args[2]);

        // parse launcher config.
        Path launcherDirPath = Path.of(callerDir);
        // The caller directory serves as the launcher directory: it holds this config, the
        // downloaded jars and the release record, and it anchors relative task paths.
        File launcherConfigFile = launcherDirPath.resolve("evrator-launcher.toml").toFile();

        if(!launcherConfigFile.exists()) throw new FileNotFoundException("Missing launcher config file: " + launcherConfigFile.getAbsolutePath());
        Toml launcherConfig = new Toml();
        try{
            launcherConfig.read(launcherConfigFile);
        }catch (Exception e) {
            throw new RuntimeException("Failed to parse launcher config file: " + launcherConfigFile.getAbsolutePath(), e);
        }

        // parse task to be run.
        if((taskToBeRun = taskToBeRun.trim()).isEmpty()) throw new IllegalArgumentException("Task not defined!");
        Path taskConfigPath = Path.of(taskToBeRun);

        // A relative task path is resolved against the caller directory, not the process working
        // directory.
        if(!taskConfigPath.isAbsolute()) taskConfigPath = launcherDirPath.resolve(taskToBeRun);
        File taskConfigFile = taskConfigPath.toFile();

        // no extension given: fall back to `<name>.toml`.
        if(!taskConfigFile.exists()) {
            String fileName = taskConfigFile.getName();
            int lastDotIdx = fileName.lastIndexOf(".");
            // The .toml fallback applies only when the name has no dot or only a leading one:
            // "build" becomes "build.toml" and ".local" becomes ".local.toml", but "my.task" is
            // kept as is and then fails the existence check below.
            if(lastDotIdx == -1 || lastDotIdx == 0) taskConfigFile = new File(taskConfigFile.getAbsolutePath() + ".toml");
        }

        if(!taskConfigFile.exists()) throw new FileNotFoundException("Task config file does not exist: " + taskConfigFile.getAbsolutePath());

        Toml taskConfig = new Toml();
        try{
            taskConfig.read(taskConfigFile);
        }catch (Exception e) {
            throw new RuntimeException("Failed to parse task config file: " + taskConfigFile.getAbsolutePath(), e);
        }

        Toml taskTable = taskConfig.getTable("launcher");
        if(taskTable == null) throw new IllegalStateException("Missing `[launcher]` table in task config file: " + taskConfigFile.getAbsolutePath());

        String task = taskTable.getString("task");
        if(task == null) throw new IllegalStateException("Missing `task` field in task config file: " + taskConfigFile.getAbsolutePath());
        // The trimmed task name is the value later passed to the EvraTor main class.
        if((task = task.trim()).isEmpty()) throw new IllegalStateException("Missing `task` value in task config file: " + taskConfigFile.getAbsolutePath());

        // setup EvraTor jar file.
        LocalRelease localRelease = LocalRelease.read(launcherDirPath);
        // Stays null unless a jar for the recorded release id already exists on disk, which sends
        // control to the download branch.
        File evraTorJarFile = null;

        // try to reuse local jar file?
        if(localRelease.getId() != -1L) {
            evraTorJarFile = launcherDirPath.resolve(".evrator-" + localRelease.getId() + ".jar").toFile();
            if(!evraTorJarFile.exists()) evraTorJarFile = null;
        }

        if(evraTorJarFile != null) {
            LOGGER.info("Local EvraTor Release: {}", localRelease.getVersion());
        }else{
            LOGGER.info("Downloading EvraTor Release: {}", localRelease.getVersion());
            // fetch release info.
            RemoteRelease fetchedRelease;

            // Both retry loops wait 3 seconds between tries and have no limit, so the launcher
            // blocks until fetch returns non-null and download returns true.
            while((fetchedRelease = RemoteRelease.fetch(localRelease.getVersion())) == null) {
                LOGGER.warn("Failed to fetch EvraTor release {}, trying again in 3 seconds...", localRelease.getVersion());
                Thread.sleep(3000);
            }

            // download into local directory.
            evraTorJarFile = launcherDirPath.resolve(".evrator-" + fetchedRelease.getId() + ".jar").toFile();

            while(!fetchedRelease.download(evraTorJarFile.toPath())) {
                LOGGER.warn("Failed to download EvraTor release {}, trying again in 3 seconds...", localRelease.getVersion());
                Thread.sleep(3000);
            }

            // save release info in the launcher directory.
            new LocalRelease(fetchedRelease.getId(), fetchedRelease.getVersion()).save(launcherDirPath);
        }

        // assemble JVM args.
        StringBuilder jvmArgsBuilder = new StringBuilder();

        // common args.
        List<String> commonJvmArgs = launcherConfig.getList("required_jvm_args");
        // Each entry is trimmed and followed by a space but never quoted, so an entry with spaces
        // splits into several arguments.
        if(commonJvmArgs != null) commonJvmArgs.forEach(a -> jvmArgsBuilder.append(a.trim()).append(" "));

        // task-specific args.
        List<String> taskJvmArgs = taskTable.getList("jvm_args");
        if(taskJvmArgs != null) taskJvmArgs.forEach(a -> jvmArgsBuilder.append(a.trim()).append(" "));

        jvmArgsBuilder.append("-Dcaller.dir=").append(quote(callerDir)).append(" ");
        jvmArgsBuilder.append("-cp ").append(quote(evraTorJarFile.getAbsolutePath())).append(" ");
        // Common and task args come first, then the caller dir property, the classpath, the main
        // class and the task name, with the config path last.
        jvmArgsBuilder.append("org.evrator.Main").append(" ").append(task).append(" ");

        // task config path.
        String configFilePathInTaskTable = taskTable.getString("config_file_path", "").trim();

        if(!configFilePathInTaskTable.isEmpty()) {
            Path configFilePath = Path.of(configFilePathInTaskTable);
            // A relative config_file_path is resolved beside the task config: task "jobs/build"
            // with "data.toml" gives callerDir/jobs/data.toml.
            File configFile = configFilePath.isAbsolute() ? configFilePath.toFile() : taskConfigPath.resolveSibling(configFilePathInTaskTable).toFile();

            if(!configFile.exists()) throw new FileNotFoundException("Task config file does not exist: " + configFile.getAbsolutePath());
            jvmArgsBuilder.append(quote(configFile.getAbsolutePath())).append(" ");
        }else{
            jvmArgsBuilder.append(quote(taskConfigFile.getAbsolutePath())).append(" ");
        }

        // write JVM args to output file.
        Files.writeString(outputFilePath, jvmArgsBuilder.toString(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    // wraps in double quotes when the value contains a space or ends with a backslash.
    private static String quote(String s) {
        String trimmed = s.trim();
        // "/opt/app" is returned unchanged, while "/opt/my app" becomes "\"/opt/my app\""; either
        // way the result is trimmed.
        if(!trimmed.contains(" ") && !trimmed.endsWith("\\")) return trimmed;
        return "\"" + trimmed + "\"";
    }
}
