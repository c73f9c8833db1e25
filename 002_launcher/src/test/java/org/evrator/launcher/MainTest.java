/*
 * Runs the launcher's Main in a child JVM and checks its built-in help, its version and update
 * commands, and the command it builds for a named task or a task path. setUp writes a launcher
 * config with two named tasks, hello and help, both pointing at tasks/hello, and the hello task
 * file. Each test begins with an empty script folder and a release server holding release 1
 * (version 1.0.0), which tearDown stops.
 */
package org.evrator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
            + "[[named_tasks]]\nname = \"help\"\npath = \"tasks/hello\"\n");
        fixture.write("tasks/hello.toml", "[launcher]\ntask = \"hello\"\njvm_args = [\"-Xmx512m\"]\n");
    }

    @AfterEach
    void tearDown() {
        fixture.releaseServer.stop(0);
    }

    @Test
    void noArgumentsWritesHelpCommand() throws Exception {
        // With no arguments the launcher runs the help task: the -Xmx256m comes from no config
        // file, and no task file property is passed.
        assertEquals(0, fixture.run(), fixture.log);
        assertEquals("-Xms64m -Xmx256m -Dnotarb.launcher.task=help -Dnotarb.launcher.script.dir=" + scriptDir
            + " -cp " + scriptDir.resolve(".evrator-1.jar") + " org.evrator.Main", Files.readString(fixture.cmdFile));
    }

    @Test
    void reservedNamedTaskIsDropped() throws Exception {
        // The config's named task help is dropped with a warning, so help still means the built-in
        // task and not tasks/hello.
        assertEquals(0, fixture.run("help"), fixture.log);
        assertTrue(fixture.log.contains("Invalid `named_task` entry `name`: help"), fixture.log);
        final String command = Files.readString(fixture.cmdFile);
        assertTrue(command.contains("-Dnotarb.launcher.task=help "), command);
        assertFalse(command.contains("-Dnotarb.launcher.task.file="), command);
    }

    @Test
    void versionLogsLocalAndLatestRelease() throws Exception {
        assertEquals(0, fixture.run("version"), fixture.log);
        // Nothing is recorded in a fresh script folder, so the local release reads None, while the
        // latest is shown as its version with its id in brackets.
        assertTrue(fixture.log.contains("Local EvraTor Release: None"), fixture.log);
        assertTrue(fixture.log.contains("Latest EvraTor Release: 1.0.0 (1)"), fixture.log);
        // version only logs; it writes no command file.
        assertFalse(Files.exists(fixture.cmdFile));
    }

    @Test
    void versionWithoutReleaseServerFails() throws Exception {
        fixture.releaseServer.stop(0);
        assertEquals(1, fixture.run("version"), fixture.log);
        // With the server stopped the latest release can't be fetched, and version exits 1.
        assertTrue(fixture.log.contains("Failed to fetch EvraTor latest release!"), fixture.log);
    }

    @Test
    void updateDownloadsNewerLatestRelease() throws Exception {
        // This first run downloads and records release 1, so the update below has an older local
        // release to replace.
        assertEquals(0, fixture.run("hello"), fixture.log);
        Files.writeString(fixture.releaseDir.resolve("2-2.0.0.jar"), "jar 2");
        assertEquals(0, fixture.run("update"), fixture.log);
        assertTrue(fixture.log.contains("Update complete!"), fixture.log);
        assertEquals("jar 2", Files.readString(scriptDir.resolve(".evrator-2.jar")));
        // The newer id is saved to .evrator-release.toml, and LocalRelease.read gives it back as
        // 2.
        assertEquals(2L, LocalRelease.read(scriptDir).getId());

        // Local and latest ids are now both 2, so a second update has nothing to download.
        assertEquals(0, fixture.run("update"), fixture.log);
        assertTrue(fixture.log.contains("No update required!"), fixture.log);
    }

    @Test
    void namedTaskQuotesForwardedArguments() throws Exception {
        assertEquals(0, fixture.run("hello", "a b", "c"), fixture.log);
        // a b holds a space, so it is quoted in the command; c is not.
        assertEquals("-Xms64m -Xmx512m -Dnotarb.launcher.task=hello -Dnotarb.launcher.task.file="
            + scriptDir.resolve("tasks/hello.toml") + " -Dnotarb.launcher.script.dir=" + scriptDir
            + " -cp " + scriptDir.resolve(".evrator-1.jar") + " org.evrator.Main \"a b\" c", Files.readString(fixture.cmdFile));
    }

    @Test
    void taskByPathJoinsArgumentsWithSpaces() throws Exception {
        fixture.write("tasks/say hello.toml", "[launcher]\ntask = \"say\"\n");
        // tasks/say.toml does not exist, so the first two arguments joined by a space name
        // tasks/say hello.toml and only x is forwarded.
        assertEquals(0, fixture.run("tasks/say", "hello", "x"), fixture.log);
        final String command = Files.readString(fixture.cmdFile);
        assertTrue(command.contains(" -Dnotarb.launcher.task.file=\"" + scriptDir.resolve("tasks/say hello.toml") + "\" "), command);
        assertTrue(command.endsWith(" org.evrator.Main x"), command);
    }

    @Test
    void launcherErrorsLogTheirMessageAlone() throws Exception {
        fixture.write("tasks/bare.toml", "x = 1\n");
        assertEquals(1, fixture.run("nope"), fixture.log);
        // The log shows the LauncherException message and the arguments, with no stack trace
        // lines, which would start with a tab and "at".
        assertTrue(fixture.log.contains("Unknown task!\n-> args=[nope]"), fixture.log);
        assertFalse(fixture.log.contains("\tat "), fixture.log);
        assertEquals(1, fixture.run("tasks/bare"), fixture.log);
        assertTrue(fixture.log.contains("Missing `[launcher]` section"), fixture.log);
    }
}
