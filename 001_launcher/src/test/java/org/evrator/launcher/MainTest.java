/*
 * Runs the launcher's Main in a child JVM through LauncherFixture and checks the command file it
 * writes and the log it prints. setUp pads the default JVM argument and the first task name with
 * spaces, and adds a named task with no path next to the hello task file. Each test starts from an
 * empty script folder and a release server holding release 1.
 */
package org.evrator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @TempDir
  Path tmp;
  LauncherFixture f;
  Path dir;

  @BeforeEach
  void setUp() throws Exception {
    f = new LauncherFixture(tmp);
    dir = f.scriptDir;
    // The padded " -Xms64m " and " Hello " test trimming, and the entry named broken has no path
    // field.
    f.write("evrator-launcher.toml", "default_jvm_args = [\" -Xms64m \"]\n"
        + "[[named_tasks]]\nname = \" Hello \"\npath = \"tasks/hello\"\n[[named_tasks]]\nname = \"broken\"\n");
    f.write("tasks/hello.toml", "[launcher]\ntask = \"hello\"\njvm_args = [\"-Xmx512m\"]\n");
  }

  @AfterEach
  void tearDown() {
    f.releaseServer.stop(0);
  }

  @Test
  void namedTaskWritesCommand() throws Exception {
    // HELLO finds the task named " Hello ", so names are matched after trimming and without regard
    // to case; a and b are forwarded after the main class.
    assertEquals(0, f.run("HELLO", "a", "b"), f.log);
    String t = dir.resolve("tasks/hello.toml").toString();
    // With no config_file_path the task file also serves as the config file, and the jar is
    // .evrator-1.jar because id 1 is the newest release the server holds.
    assertEquals("-Xms64m -Xmx512m -Dnotarb.launcher.script.dir=" + dir + " -Dnotarb.launcher.task=hello"
        + " -Dnotarb.launcher.task.file=" + t + " -Dnotarb.launcher.task.config.file=" + t
        + " -cp " + dir.resolve(".evrator-1.jar") + " org.evrator.Main a b", Files.readString(f.cmdFile));
    // The entry with no path draws this warning, yet the run still exits 0.
    assertTrue(f.log.contains("Entry of `named_tasks` missing `path` field!"), f.log);
  }

  @Test
  void taskByPathJoinsArgsWithSpaces() throws Exception {
    f.write("tasks/say hello.toml", "[launcher]\ntask = \"say\"\n");
    // tasks/say.toml does not exist, so the first two arguments joined by one space must name
    // tasks/say hello.toml, leaving x and y z to forward.
    assertEquals(0, f.run("tasks/say", "hello", "x", "y z"), f.log);
    String c = Files.readString(f.cmdFile);
    // A path holding a space is wrapped in double quotes in the command, as is the forwarded
    // argument y z.
    assertTrue(c.contains(" -Dnotarb.launcher.task.file=\"" + dir.resolve("tasks/say hello.toml") + "\" "), c);
    assertTrue(c.endsWith(" org.evrator.Main x \"y z\""), c);
  }

  @Test
  void configFilePathNamesTheConfigFile() throws Exception {
    f.write("tasks/cfg.toml", "[launcher]\ntask = \"cfg\"\nconfig_file_path = \"cfg.json\"\n");
    f.write("tasks/cfg.json", "{}");
    assertEquals(0, f.run("tasks/cfg"), f.log);
    String c = Files.readString(f.cmdFile);
    // config_file_path is resolved against the task file's folder: cfg.json under tasks gives
    // tasks/cfg.json.
    assertTrue(c.contains(" -Dnotarb.launcher.task.config.file=" + dir.resolve("tasks/cfg.json") + " "), c);

    Files.delete(dir.resolve("tasks/cfg.json"));
    assertEquals(1, f.run("tasks/cfg"), f.log);
    assertTrue(f.log.contains("Task config file does not exist"), f.log);
  }

  @Test
  void firstRunDownloadsLatestThenReusesIt() throws Exception {
    Files.writeString(f.releaseDir.resolve("2-2.0.0.jar"), "jar 2");
    // With release 2 added, latest resolves to id 2, whose jar is saved as .evrator-2.jar.
    assertEquals(0, f.run("hello"), f.log);
    assertTrue(f.log.contains("Downloading EvraTor Release: latest"), f.log);
    assertEquals("jar 2", Files.readString(dir.resolve(".evrator-2.jar")));

    f.releaseServer.stop(0);
    // The server is stopped, so this run can only succeed from the release the first run recorded
    // and downloaded.
    assertEquals(0, f.run("hello"), f.log);
    assertTrue(f.log.contains("Local EvraTor Release: 2.0.0"), f.log);
    assertTrue(Files.readString(f.cmdFile).contains(" -cp " + dir.resolve(".evrator-2.jar") + " "));
  }

  @Test
  void errorsExitOne() throws Exception {
    f.write("tasks/bare.toml", "x = 1\n");
    f.write("tasks/notask.toml", "[launcher]\njvm_args = []\n");
    assertEquals(1, f.run("nope"), f.log);
    assertTrue(f.log.contains("Unknown task!"), f.log);
    assertEquals(1, f.run("tasks/bare"), f.log);
    assertTrue(f.log.contains("Missing `[launcher]` section"), f.log);
    assertEquals(1, f.run("tasks/notask"), f.log);
    assertTrue(f.log.contains("Missing `task` field"), f.log);

    Files.delete(dir.resolve("evrator-launcher.toml"));
    // f.log holds only the latest run, since each run overwrites the log file.
    assertEquals(1, f.run("hello"), f.log);
    assertTrue(f.log.contains("Missing launcher config file"), f.log);
    f.env.remove("EVRATOR_LAUNCHER_CMD_FILE");
    // The config file is still deleted here, so with both faults present the missing env is the
    // one reported.
    assertEquals(1, f.run("hello"), f.log);
    assertTrue(f.log.contains("Missing env: EVRATOR_LAUNCHER_CMD_FILE"), f.log);
  }
}
