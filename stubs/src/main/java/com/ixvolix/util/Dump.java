/*
 * Stand-in replacement of the maker's Dump. It hands the work on to java.nio.file.Files.write.
 */
package com.ixvolix.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Dump {

    public static void toFile(String path, byte[] data) throws IOException {
        Files.write(Paths.get(path), data);
    }
}
