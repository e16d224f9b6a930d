/*
 * Reports whether a path exists on the filesystem, as a file or a directory.
 */
package com.dorsazo.stepbysteplibrary.utils;

import java.io.File;

public class FileUtils {
    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }
}
