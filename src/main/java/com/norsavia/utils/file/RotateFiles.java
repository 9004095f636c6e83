/*
 * Shifts numbered copies of a file up by one, highest first, so none is overwritten before it has
 * moved. With first 1 and last 3, f.2 replaces f.3, f.1 becomes f.2, and then f becomes f.1.
 */
package com.norsavia.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class RotateFiles {

    /**
     * Moves file to file.first, each file.N to file.N+1, and drops file.last
     */
    public static void rotateFile(File file, int first, int last) throws IOException {
        for (int i = last - 1; i >= first; i--) {
            File from = new File(file.getPath() + "." + i);
            if (from.exists()) {
                Files.move(from.toPath(), new File(file.getPath() + "." + (i + 1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (file.exists()) {
            Files.move(file.toPath(), new File(file.getPath() + "." + first).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
