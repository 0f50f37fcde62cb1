/*
 * Lists directory entries through a native library loaded when the class initializes. Each
 * returned byte array becomes a name, and each name a File under the stored path. A failed library
 * load is only printed; the later native call then throws, and listNames catches that and returns
 * null. listFiles returns null for an empty path, a failed call or an empty listing, never an
 * empty array.
 */
package com.taldatec.common.utils;

import android.text.TextUtils;

import java.io.File;

public class FileList {

    private static final String TAG = FileList.class.getSimpleName();
    private String path;

    static {
        try {
            System.loadLibrary("filelistnative");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public FileList(final File file) {
        path = file.getPath();
    }

    private File[] buildFiles(final String parent, final String[] names) {
        final File[] files;
        if (names == null) {
            files = null;
        } else {
            final int size = names.length;
            files = new File[size];
            for (int i = 0; i < size; i++) {
                final String name = names[i];
                final File f = new File(parent, name);
                files[i] = f;
            }
        }
        return files;
    }

    private String[] listNames(final String path) {
        String[] names = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                final byte[][] result = nativeFileListByte(path);
                if (result != null && result.length > 0) {
                    names = new String[result.length];
                    int i = 0;
                    for (final byte[] bs : result) {
                        // Decodes each name with the platform default charset.
                        names[i++] = new String(bs);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                names = null;
            }
        }
        return names;
    }

    private static native byte[][] nativeFileListByte(String path);

    public File[] listFiles() {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return buildFiles(path, listNames(path));
    }
}
