/*
 * Reads and writes whole text files, mostly in the app's private files directory. Writes go
 * through writeStream, which puts a string's bytes to a FileChannel in one buffer, opened in
 * either overwrite or append mode. Reads go through readString, which memory-maps the whole file
 * and decodes it as UTF-8. The Context helpers swallow exceptions and return false, 0 or an empty
 * string, so an empty result may mean a missing file or one that could not be read.
 */
package com.taldatec.statistic.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.common.file.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class FileIo {
    private static boolean debug = false;

    /**
     * Maps the whole file read-only and decodes it with a fresh UTF-8 decoder. The decoder reports
     * malformed bytes as a CharacterCodingException, an IOException, rather than replacing them.
     * The channel is closed in finally on both success and failure.
     */
    public static String readString(FileInputStream fin) throws IOException {
        FileChannel channel = null;
        long startTime = 0;

        if (debug) {
            startTime = System.currentTimeMillis();
        }

        long size = 0;

        try {
            channel = fin.getChannel();
            size = channel.size();
            MappedByteBuffer allData = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            final CharBuffer charBuffer = Charset.forName("UTF-8").newDecoder().decode(allData);
            return charBuffer.toString();
        } finally {
            IoUtils.close(channel);
            if (debug) {
                long endTime = System.currentTimeMillis();
                Log.d("StFileIO", "readString take mills: " + (endTime - startTime) + " size=" + size);
            }
        }
    }

    /**
     * Reads to the end of the stream in 1 KiB chunks and decodes the bytes as UTF-8. A null stream
     * or a read error gives an empty string, even if some bytes were read. The input stream is
     * left open for the caller.
     */
    public static String readStream(InputStream in) {
        if (in == null) {
            return "";
        }
        String out = "";
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                outStream.write(buf, 0, len);
            }
            byte[] data = outStream.toByteArray();
            if (data != null) {
                out = new String(data, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(outStream);
        }
        return out;
    }

    /**
     * Encodes with the platform default charset, which is UTF-8 on Android and so matches the
     * readers here; the channel is closed when done.
     */
    public static void writeStream(FileOutputStream out, String data) throws IOException {
        FileChannel channel = null;
        try {
            channel = out.getChannel();
            byte[] bytes = data.getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
            buffer.put(bytes);
            buffer.flip();
            channel.write(buffer);
        } finally {
            IoUtils.close(channel);
        }

    }

    public static boolean fileExists(Context context,String name) {
        return pathExists(context.getFilesDir().getAbsolutePath() + "/" + name);
    }

    /**
     * MODE_PRIVATE replaces any existing content. Returns false on any exception, including a name
     * with a path separator, which openFileOutput rejects.
     */
    public static boolean writeFile( Context context,String path, String value) {
        boolean ok = false;

        FileOutputStream out = null;
        try {
            out = context.openFileOutput(path, Context.MODE_PRIVATE);
            writeStream(out, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(out);
        }
        return ok;
    }

    public static boolean pathExists(String path) {
        boolean ok = false;
        try {
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                ok = f.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * File.length returns 0 for a missing file, so a missing file and an empty one both report 0.
     */
    public static long fileLength(Context context,String path) {
        long length = 0;
        path = context.getFilesDir().getAbsolutePath() + "/" + path;
        try {
            length = new File(path).length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }


    /**
     * Same as writeFile but opened with MODE_APPEND, so value is added after the existing content.
     */
    public static boolean writeFileWithMode(Context context,String path, String value) {
        boolean ok = false;

        FileOutputStream out = null;
        try {
            out = context.openFileOutput(path, Context.MODE_APPEND);

            writeStream(out, value);

            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(out);
        }
        return ok;
    }

    /**
     * Checks that the file exists first so a missing file returns "" without an exception; a
     * decoding or read failure also ends in "".
     */
    public static String readStringFromFile(Context context,String path) {
        if (!fileExists(context,path)) {
            StatLog.logDebug("StFileIO", "readStringFromFile, File[data/data/] is not exist: " + path);
            return "";
        }
        String value = "";
        FileInputStream fin = null;
        try {
            fin = context.openFileInput(path);
            value = FileIo.readString(fin);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(fin);
        }
        return value;
    }
}
