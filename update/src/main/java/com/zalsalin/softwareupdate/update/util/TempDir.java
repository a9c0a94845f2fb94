package com.zalsalin.softwareupdate.update.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Creates temporary directories under java.io.tmpdir.
 */
public class TempDir {
    /**
     * Creates a new directory with a generated name that starts with prefix. java.io.tmpdir is read
     * on every call, so a change of it applies to the next directory.
     */
    public static File createGeneratedName(String prefix) throws IOException {
        return Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), prefix).toFile();
    }
}
