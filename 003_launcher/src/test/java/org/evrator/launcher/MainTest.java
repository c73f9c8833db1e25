/*
 * Runs the launcher's Main in a child JVM and checks the help option, named and path tasks, a
 * pinned release version and failing task lookups. setUp writes a launcher config naming hello and
 * gone, where only hello gets a task file. Each test starts from an empty script folder and a
 * release server holding release 1.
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
    private LauncherFixture fixture;
    private Path scriptDir;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new LauncherFixture(tmp);
        scriptDir = fixture.scriptDir;
        fixture.write("evrator-launcher.toml", "default_jvm_args = [\"-Xms64m\"]\n"
                + "[[named_tasks]]\nname = \"hello\"\npath = \"tasks/hello\"\n"
                + "[[named_tasks]]\nname = \"gone\"\npath = \"tasks/gone\"\n");
        fixture.write("tasks/hello.toml", "[launcher]\ntask = \"hello\"\njvm_args = [\"-Xmx512m\"]\n");
    }

    @AfterEach
    void tearDown() {
        fixture.releaseServer.stop(0);
    }

    @Test
    void helpOptionWritesHelpCommand() throws Exception {
        // --help gives the built-in help command: -Xmx256m comes from no config, and no task file
        // is passed.
        assertEquals(0, fixture.run("--help"), fixture.log);
        assertEquals("-Xms64m -Xmx256m -Dnotarb.launcher.task=help -Dnotarb.launcher.script.dir=" + scriptDir
                + " -cp " + scriptDir.resolve(".evrator-1.jar") + " org.evrator.Main", Files.readString(fixture.cmdFile));
    }

    @Test
    void namedTaskWritesCommand() throws Exception {
        // Hello matches the named task hello, so case doesn't matter in task names.
        assertEquals(0, fixture.run("Hello", "a", "b"), fixture.log);
        assertEquals("-Xms64m -Xmx512m -Dnotarb.launcher.task=hello -Dnotarb.launcher.task.file="
                + scriptDir.resolve("tasks/hello.toml") + " -Dnotarb.launcher.script.dir=" + scriptDir
                + " -cp " + scriptDir.resolve(".evrator-1.jar") + " org.evrator.Main a b", Files.readString(fixture.cmdFile));
    }

    @Test
    void taskByPathJoinsArgumentsWithSpaces() throws Exception {
        fixture.write("tasks/say hello.toml", "[launcher]\ntask = \"say\"\n");
        // tasks/say.toml does not exist, so tasks/say and hello joined by a space name tasks/say
        // hello.toml, leaving x and y z to forward, with y z quoted.
        assertEquals(0, fixture.run("tasks/say", "hello", "x", "y z"), fixture.log);
        String command = Files.readString(fixture.cmdFile);
        assertTrue(command.contains(" -Dnotarb.launcher.task.file=\"" + scriptDir.resolve("tasks/say hello.toml") + "\" "), command);
        assertTrue(command.endsWith(" org.evrator.Main x \"y z\""), command);
    }

    @Test
    void pinnedVersionIsDownloadedAndRecorded() throws Exception {
        Files.writeString(fixture.releaseDir.resolve("2-2.0.0.jar"), "jar 2");
        // A release file with a version and no id pins that version, so 1.0.0 is downloaded
        // although the server's latest is 2.0.0.
        fixture.write(".evrator-release.toml", "version = \"1.0.0\"\n");
        assertEquals(0, fixture.run("hello"), fixture.log);
        assertTrue(fixture.log.contains("Downloading EvraTor Release: 1.0.0"), fixture.log);
        assertEquals("jar 1", Files.readString(scriptDir.resolve(".evrator-1.jar")));
        // The id fetched for 1.0.0 is then written back next to the version.
        assertEquals(1L, LocalRelease.read(scriptDir).getId());
    }

    @Test
    void unknownOrMissingTaskFails() throws Exception {
        assertEquals(1, fixture.run("nope"), fixture.log);
        assertTrue(fixture.log.contains("Unknown task!"), fixture.log);
        // gone is a named task whose file was never written, which fails with the full path of the
        // missing file.
        assertEquals(1, fixture.run("gone"), fixture.log);
        assertTrue(fixture.log.contains("Missing task file: " + scriptDir.resolve("tasks/gone.toml")), fixture.log);
    }
}
