package com.garmedor.image.internal.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Slices of a file are read and slices of an array saved at any offset within their bounds. */
class IOUtilTest {
    @TempDir
    File dir;

    @Test
    void readsAndSavesSlicesAtOffsetsBeyondTheirLength() throws IOException {
        File file = new File(dir, "data");
        byte[] bytes = {1, 2, 3, 4, 5, 6};
        // Saves the 2 bytes from offset 4, that is 5 and 6, where the offset exceeds the length.
        IOUtil.saveData(bytes, file, 4, 2);
        assertArrayEquals(new byte[] {5, 6}, Files.readAllBytes(file.toPath()));
        Files.write(file.toPath(), bytes);
        // Reading 2 bytes from file offset 3 gives 4 and 5.
        assertArrayEquals(new byte[] {4, 5}, IOUtil.readData(file, 3, 2));
        // Offset 1 plus length 6 runs past the 6-byte array.
        assertThrows(IllegalArgumentException.class, () -> IOUtil.saveData(bytes, file, 1, 6));
    }
}
