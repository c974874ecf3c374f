// Stand-in for the maker's utility library (com.deltopia): owner of the process's temporary files.
package com.deltopia.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates temporary files in one private directory. A released file is deleted at once; files
 * that cannot be deleted then, and files never released, are deleted when the JVM exits.
 */
public final class TempFileBoss {

    private static final TempFileBoss INSTANCE = new TempFileBoss();

    private final Set<File> files = ConcurrentHashMap.newKeySet();

    private File dir;

    private TempFileBoss() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::deleteAll, "TempFileBoss cleanup"));
    }

    public static TempFileBoss getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new empty file in the private temporary directory.
     */
    public File createTempFile(String prefix, String suffix) throws IOException {
        final File file;
        synchronized (this) {
            if (dir == null || !dir.isDirectory()) {
                dir = Files.createTempDirectory("tempfiles").toFile();
            }
            file = File.createTempFile(prefix, suffix, dir);
        }
        files.add(file);
        return file;
    }

    /**
     * Deletes a file made by {@link #createTempFile}; if that fails (e.g. it is still open), it is
     * deleted at exit.
     */
    public void release(File file) {
        if (file != null && files.contains(file) && (file.delete() || !file.exists())) {
            files.remove(file);
        }
    }

    private void deleteAll() {
        for (File file : files) {
            file.delete();
        }
        synchronized (this) {
            if (dir != null) {
                dir.delete();
            }
        }
    }
}
