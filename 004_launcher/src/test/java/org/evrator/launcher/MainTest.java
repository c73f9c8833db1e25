/*
 * Runs a launcher Main that takes three arguments, the script folder, a task path and the output
 * file, and checks the command it writes there. The task name and the task or config file reach
 * org.evrator.Main as arguments rather than properties, and the config's JVM arguments come from
 * required_jvm_args. Each test starts from an empty script folder and a release server holding
 * release 1, and the output file is the fixture's command file.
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
    private String scriptDir;
    private String outputFile;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new LauncherFixture(tmp);
        scriptDir = fixture.scriptDir.toString();
        outputFile = fixture.cmdFile.toString();
        fixture.write("evrator-launcher.toml", "required_jvm_args = [\"-Xms64m\"]\n");
        fixture.write("tasks/hello.toml", "[launcher]\ntask = \"hello\"\njvm_args = [\"-Xmx512m\"]\n");
    }

    @AfterEach
    void tearDown() {
        fixture.releaseServer.stop(0);
    }

    @Test
    void taskWritesOutputFile() throws Exception {
        // The command ends with the task name and the task file, followed by a trailing space.
        assertEquals(0, fixture.run(scriptDir, "tasks/hello", outputFile), fixture.log);
        assertEquals("-Xms64m -Xmx512m -Dcaller.dir=" + scriptDir + " -cp " + fixture.scriptDir.resolve(".evrator-1.jar")
                + " org.evrator.Main hello " + fixture.scriptDir.resolve("tasks/hello.toml") + " ", Files.readString(fixture.cmdFile));
    }

    @Test
    void configFilePathReplacesTaskFile() throws Exception {
        fixture.write("tasks/cfg.toml", "[launcher]\ntask = \"cfg\"\nconfig_file_path = \"cfg.json\"\n");
        fixture.write("tasks/cfg.json", "{}");
        assertEquals(0, fixture.run(scriptDir, "tasks/cfg", outputFile), fixture.log);
        String output = Files.readString(fixture.cmdFile);
        // config_file_path, resolved in the task file's folder, takes the task file's place as
        // Main's last argument.
        assertTrue(output.endsWith(" org.evrator.Main cfg " + fixture.scriptDir.resolve("tasks/cfg.json") + " "), output);

        // a missing config file fails.
        Files.delete(fixture.scriptDir.resolve("tasks/cfg.json"));
        assertEquals(1, fixture.run(scriptDir, "tasks/cfg", outputFile), fixture.log);
        assertTrue(fixture.log.contains("Task config file does not exist: " + fixture.scriptDir.resolve("tasks/cfg.json")), fixture.log);
    }

    @Test
    void firstRunDownloadsReleaseThenReusesIt() throws Exception {
        // A fresh script folder has no release recorded, so the latest, id 1, is downloaded to
        // .evrator-1.jar.
        assertEquals(0, fixture.run(scriptDir, "tasks/hello", outputFile), fixture.log);
        assertTrue(fixture.log.contains("Downloading EvraTor Release: latest"), fixture.log);
        assertEquals("jar 1", Files.readString(fixture.scriptDir.resolve(".evrator-1.jar")));

        fixture.releaseServer.stop(0);
        // With the server stopped, this run succeeds only from the release the first run recorded.
        assertEquals(0, fixture.run(scriptDir, "tasks/hello", outputFile), fixture.log);
        assertTrue(fixture.log.contains("Local EvraTor Release: 1.0.0"), fixture.log);
    }

    @Test
    void badArgumentsAndTaskFilesFail() throws Exception {
        fixture.write("tasks/bare.toml", "x = 1\n");
        fixture.write("tasks/notask.toml", "[launcher]\n");
        // Leaving out the output file gives 2 arguments, which is rejected.
        assertEquals(1, fixture.run(scriptDir, "tasks/hello"), fixture.log);
        assertTrue(fixture.log.contains("Invalid number of arguments: 2"), fixture.log);
        // A task path of a single space counts as not defined.
        assertEquals(1, fixture.run(scriptDir, " ", outputFile), fixture.log);
        assertTrue(fixture.log.contains("Task not defined!"), fixture.log);
        assertEquals(1, fixture.run(scriptDir, "tasks/nope", outputFile), fixture.log);
        // A missing task file gives the same message as a missing config file, naming
        // tasks/nope.toml.
        assertTrue(fixture.log.contains("Task config file does not exist: " + fixture.scriptDir.resolve("tasks/nope.toml")), fixture.log);
        assertEquals(1, fixture.run(scriptDir, "tasks/bare", outputFile), fixture.log);
        // tasks/bare.toml has no [launcher] table and tasks/notask.toml has one without task; each
        // exits 1.
        assertTrue(fixture.log.contains("Missing `[launcher]` table"), fixture.log);
        assertEquals(1, fixture.run(scriptDir, "tasks/notask", outputFile), fixture.log);
        assertTrue(fixture.log.contains("Missing `task` field"), fixture.log);
    }
}
