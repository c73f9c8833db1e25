package org.evrator.launcher;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The EvraTor release recorded in a script folder, in {@code .evrator-release.toml}.
 */
public class LocalRelease {
    private static final String FILE_NAME = ".evrator-release.toml";

    /**
     * -1 means no release has been downloaded yet.
     */
    private final long id;
    private final String version;

    public LocalRelease(long id, String version) {
        this.id = id;
        this.version = version;
    }

    /**
     * Reads the release recorded in the script folder: none recorded is id -1 of version "latest",
     * and a file with only a version pins that release.
     */
    public static LocalRelease read(Path scriptDir) {
        File file = scriptDir.resolve(FILE_NAME).toFile();
        if (!file.exists()) {
            return new LocalRelease(-1L, "latest");
        }
        Toml toml = new Toml().read(file);
        // Each key has its own default, so a file holding only a version gives id -1 with that
        // version, which pins it.
        return new LocalRelease(toml.getLong("id", -1L), toml.getString("version", "latest"));
    }

    /**
     * Recording the installed release replaces a pin's id -1 with the real id.
     */
    public void save(Path scriptDir) throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", id);
        values.put("version", version);
        new TomlWriter().write(values, scriptDir.resolve(FILE_NAME).toFile());
    }

    public long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
