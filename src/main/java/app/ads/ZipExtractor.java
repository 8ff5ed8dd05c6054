/*
 * Extracts a single entry from a zip file into a directory. The entry's full name must equal
 * fileToExtract exactly, and directory entries are skipped. The first match is written under its
 * own file name, without its folders, and the scan stops. When no entry matches, nothing is
 * written and no error is raised.
 */
package app.ads;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
    public static void extractEntry(final String zipFile,final String fileToExtract, final String path) throws IOException
    {
        String outputFilePath = null;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try
        {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null)
            {
                if (ze.isDirectory() || !fileToExtract.equals(ze.getName()))
                {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }

                String name = ze.getName();
                // Cuts the folder part off the entry name: with '/' as the separator, "data/a.bin"
                // becomes "a.bin", written to path + "/a.bin".
                int sep = name.lastIndexOf(File.separator);
                if (sep > -1) name = name.substring(sep + 1, name.length());
                outputFilePath = path + File.separator + name;
                writeStream(zis, outputFilePath);
                break;
            }
        }
        finally
        {
            zis.close();
        }
    }

    public static void writeStream(ZipInputStream zis, String outputFilePath) throws IOException
    {
        // The target directory must already exist, or this throws IOException; an existing file is
        // overwritten.
        BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(outputFilePath));
        byte[] buffer = new byte[4096];
        int len = 0;
        try
        {
            while ((len = zis.read(buffer)) != -1) fout.write(buffer, 0, len);
        }
        finally
        {
            fout.close();
        }
    }
}
