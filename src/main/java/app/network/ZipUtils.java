/*
 * Extracts one named entry from a zip file into a directory, keeping only the last part of its
 * path. extractEntry scans the entries in order, and writeStream copies the matching entry's bytes
 * into a new file.
 */
package app.network;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ZipUtils {
    public static void extractEntry(String sourceZipPath, String targetItem, String outputPath) throws IOException {
        InputStream inputStream = new FileInputStream(sourceZipPath);
        ZipInputStream zin = new ZipInputStream(inputStream);
        try {
            ZipEntry zipEntry = zin.getNextEntry();

            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    String name = zipEntry.getName();

                    // The match needs the exact full entry name, and directory entries are never
                    // matched. If no entry matches, nothing is written and no error is raised.
                    if (targetItem.equals(name)) {
                        String separator = File.separator;
                        // Example: entry "assets/img/a.png" is written as outputPath + "/a.png"
                        // when the separator is "/".
                        int lastSeparator = name.lastIndexOf(separator);
                        if (lastSeparator > -1) {
                            name = name.substring(lastSeparator + 1, name.length());
                        }

                        String outputFilePath = outputPath + separator + name;
                        writeStream(zin, outputFilePath);
                        // Only the first match is extracted.
                        break;
                    }
                }

                zin.closeEntry();
                zipEntry = zin.getNextEntry();
            }
        } finally {
            zin.close();
        }
    }

    public static void writeStream(ZipInputStream inputStream, String outputFilePath) throws IOException {
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFilePath));
        byte[] buffer = new byte[4096];
        int len;

        try {
            // read returns -1 at the end of the current entry, not of the whole archive. An
            // existing output file is overwritten.
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            outputStream.close();
        }
    }
}
