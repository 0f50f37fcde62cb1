/*
 * Extracts every entry of a zip file under a target directory, creating that directory and any
 * parent folders as needed. Each destination is checked with checkInsideDir before it is created
 * or written, so an entry that resolves outside the target aborts extraction with an IOException.
 * Any IOException is rethrown with an "unzip failed" message, and the zip file is closed in every
 * case.
 */
package com.baidu.faceplay.common.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * 解压zip
     */
    @SuppressWarnings("rawtypes")
    public static void unzip(String zipFile, String targetDir) throws IOException {
        int BUFFER = 1024;
        String strEntry;
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(zipFile);
            Enumeration zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[BUFFER];
            File f = new File(targetDir);
            File baseDir = new File(targetDir);

            if (!f.exists()) {
                f.mkdirs();
            }

            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                // fetch entry
                strEntry = ze.getName();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    if (ze.isDirectory()) {
                        strEntry = ze.getName();
                        // Directory entry names end in a separator, so the last character is
                        // dropped before the path is built.
                        strEntry = strEntry.substring(0, strEntry.length() - 1);
                        File decompressDirFile = new File(targetDir + File.separator
                                + strEntry);
                        checkInsideDir(baseDir, decompressDirFile);
                        if (!decompressDirFile.exists()) {
                            decompressDirFile.mkdirs();
                        }
                    } else {
                        // Folders are created for the part before the last backslash and,
                        // separately, for the part before the last slash, which covers archives
                        // written with either separator.
                        int pos = strEntry.lastIndexOf("\\");
                        if (pos != -1) {
                            f = new File(targetDir + File.separator
                                    + strEntry.substring(0, pos));
                            checkInsideDir(baseDir, f);
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                        }
                        pos = strEntry.lastIndexOf("/");
                        if (pos != -1) {
                            f = new File(targetDir + File.separator
                                    + strEntry.substring(0, pos));
                            checkInsideDir(baseDir, f);
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                        }

                        // The entry name is used unchanged for the output path, so the full path
                        // is checked again before the file is created.
                        f = new File(targetDir + File.separator + ze.getName());
                        checkInsideDir(baseDir, f);
                        if (!f.exists()) {
                            f.createNewFile();
                        }

                        // open the entry stream and the output file
                        is = zfile.getInputStream(ze);
                        fos = new FileOutputStream(f);
                        int size = 0;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // entry.
                        while ((size = is.read(buf)) != -1) {
                            fos.write(buf, 0, size);
                        }
                        fos.flush();
                    }
                } finally {
                    // The streams are closed for each entry even when copying fails, before the
                    // next entry is opened.
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Puts the cause's text into a new IOException; the original stack trace is only
            // printed.
            throw new IOException("unzip failed："+e.toString());
        } finally {
            if (zfile != null) {
                try {
                    zfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. Example: base
     * /sd/out and entry ../x give /sd/x, which lacks the prefix /sd/out/ and throws. The trailing
     * separator keeps /sd/outer from passing as inside /sd/out, and the base itself is allowed.
     */
    private static void checkInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("zip entry outside of target dir: " + file.getPath());
        }
    }
}
