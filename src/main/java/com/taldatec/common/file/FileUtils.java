/*
 * Static helpers that read and write text files, app-private files and assets, delete files and
 * directory trees, pick images and turn their Uris into paths, and zip a single file. Text reads
 * go through readStream, which maps the whole file and decodes it as UTF-8. Text writes go through
 * writeStream, which encodes with the platform default charset and writes through the stream's
 * channel. Most methods catch exceptions, print them and return false, "" or null instead of
 * throwing. readStream, writeStream and zip throw IOException to the caller. Streams are closed
 * through IoUtils.close in finally blocks.
 */
package com.taldatec.common.file;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.GlobalConfig;

import java.io.BufferedInputStream;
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
import java.nio.charset.CharsetDecoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件相关的静态工具类<br>
 * 可直接使用：{@link #readFile(String)}, {@link #writeFile(String, String)}等<br>
 */
public class FileUtils {

    /**
     * Copied once from GlobalConfig.debug when the class loads, so later changes to that flag are
     * not seen here.
     */
    private static boolean debug = GlobalConfig.debug;

    /**
     * A null or empty path gives false without touching the file system, and so does any exception
     * from the check.
     */
    public static boolean fileExists(String file) {
        try {
            if (!TextUtils.isEmpty(file)) {
                return new File(file).exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * File.delete returns false for a missing file or a non-empty directory; use deleteRecursively
     * for directory trees.
     */
    public static boolean deleteFile(String file) {
        try {
            if (!TextUtils.isEmpty(file)) {
                return new File(file).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Replaces any existing content, because the file is opened without append.
     */
    public static boolean writeFile(String path, String data) {
        return writeFileWithMode(path, data, false);
    }

    public static boolean writeFileWithMode(String path, String data, boolean append) {
        FileOutputStream out = null;
        try {
            File file = new File(path);

            // Creates the file or truncates it unless append is true; a missing parent directory
            // makes this throw, and the method then returns false.
            out = new FileOutputStream(file, append);
            writeStream(out, data);//write String
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(out);
        }

        return false;
    }

    /**
     * Encodes with the platform default charset, while readStream decodes UTF-8, so both sides
     * agree only where the default is UTF-8.
     */
    public static void writeStream(FileOutputStream out, String data)
            throws IOException {
        FileChannel chan = null;
        try {
            chan = out.getChannel();

            byte[] bytes = data.getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
            buffer.put(bytes);
            // flip moves the limit to the end of the copied bytes and the position back to 0;
            // without it the channel would see nothing left to write.
            buffer.flip();
            chan.write(buffer);
        } finally {
            IoUtils.close(chan);
        }
    }

    /**
     * MODE_PRIVATE overwrites any existing file of that name in the app's files directory.
     */
    public static boolean writeInternalFile(Context context, String fileName, String data) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            writeStream(out, data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(out);
        }

        return false;
    }

    public static boolean existsInFilesDir(Context context, String fileName) {
        // Builds filesDir + "/" + fileName, the same place that openFileInput and openFileOutput
        // use for a plain name.
        final File file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
        return fileExists(file.getAbsolutePath());
    }

    /**
     * Returns "" both for a missing file and for a failed read, so callers cannot tell those apart
     * from an empty file.
     */
    public static String readInternalFile(Context context, String fileName) {
        if (!existsInFilesDir(context, fileName)) {
            Logger.w("FileIO", "readStringFromFile, File[data/data/] is not exist: " + fileName);
            return "";
        }

        FileInputStream input = null;
        try {
            input = context.openFileInput(fileName);

            return readStream(input);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(input);
        }

        return "";
    }

    /**
     * A null or empty path, a missing file and a read error all give "".
     */
    public static String readFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        File file = new File(path);
        if (!file.exists()) {
            Logger.w("FileIO", "readStringFromFile, File is not exist: " + path);
            return "";
        }

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            return readStream(fin);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(fin);
        }

        return "";
    }

    /**
     * Compares the first two bytes, read low byte first, with GZIP_MAGIC; for example bytes 0x1f,
     * 0x8b give 0x1f | 0x8b00 = 0x8b1f, which matches.
     */
    public static boolean isGzipStream(InputStream istream) {
        InputStream localInputStream;
        // mark and reset need mark support, so the stream is wrapped otherwise. The caller still
        // holds the original stream: a file stream is moved back to where the check began, any
        // other stream loses the bytes buffered by the wrapper.
        FileChannel channel = null;
        if (!istream.markSupported()) {
            localInputStream = new BufferedInputStream(istream);
            if (istream instanceof FileInputStream) {
                channel = ((FileInputStream) istream).getChannel();
            }
        } else {
            localInputStream = istream;
        }
        // Two bytes of mark limit are enough, because only the two magic bytes are read before
        // reset.
        localInputStream.mark(2);

        boolean status;
        try {
            // The buffered wrapper can read ahead much more than two bytes from the file, so the
            // channel position is saved here and restored after the check.
            long start = channel != null ? channel.position() : 0;
            int i = 0;
            int res = localInputStream.read();
            int j = 0xff & res;
            i = localInputStream.read();
            // On an empty stream both reads return -1, giving k = 0xff | 0xff00 = 0xffff, which
            // never equals the magic, so the result is false.
            int k = 0xff & j | i << 8 & 0xff00;
            localInputStream.reset();
            if (channel != null) {
                channel.position(start);
            }
            status = k == GZIPInputStream.GZIP_MAGIC;
        } catch (IOException e) {
            e.printStackTrace(System.err);
            status = false;
        }
        return status;
    }

    /**
     * Returns the asset's bytes decoded as UTF-8, first gunzipping them when they start with the
     * gzip magic; a null context, an empty name or any failure gives "".
     */
    public static String readAssetString(Context context, String fileName) {

        if (TextUtils.isEmpty(fileName) || context == null) {
            return "";
        }

        InputStream io = null;
        ByteArrayOutputStream baos = null;
        GZIPInputStream zis = null;
        try {
            byte[] buff = new byte[1024];
            int opt;
            baos = new ByteArrayOutputStream();
            io = context.getAssets().open(fileName);
            if (isGzipStream(io)) {
                zis = new GZIPInputStream(io);
                while ((opt = zis.read(buff)) != -1) {
                    baos.write(buff, 0, opt);
                }
            } else {//handle normal resp
                while ((opt = io.read(buff)) != -1) {
                    baos.write(buff, 0, opt);
                }
            }
            byte[] result = baos.toByteArray();
            if (result != null) {
                return new String(result, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(io);
            IoUtils.close(baos);
            IoUtils.close(zis);
        }

        return "";
    }

    /**
     * Maps from offset 0 to the channel size, so it reads the whole file whatever the stream's
     * current position is; an empty file gives "".
     */
    public static String readStream(FileInputStream input) throws IOException {
        // read the whole file through a memory-mapped channel
        FileChannel chan = null;
        long start = 0L;
        long size = 0L;
        if (debug) {
            start = System.currentTimeMillis();
        }
        try {
            chan = input.getChannel();
            size = chan.size();
            MappedByteBuffer buffer = chan.map(FileChannel.MapMode.READ_ONLY, 0, size);
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            // This decode reports malformed input as a CharacterCodingException, which is an
            // IOException, instead of replacing bad bytes.
            CharBuffer charBuffer = decoder.decode(buffer);

            return charBuffer.toString();
        } finally {
            IoUtils.close(chan);

            if (debug) {
                Log.d("FileIO", "readString take mills: " + (System.currentTimeMillis() - start) +
                        " size=" + size);
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened or BitmapFactory cannot decode it.
     */
    public static Bitmap readAssetBitmap(Context context, String fileName) {
        Bitmap ret = null;

        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            ret = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(is);
        }

        return ret;
    }

    // delete a file, or a directory with all its content
    public static void deleteRecursively(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }

        // The return values of delete are ignored, so a failed deletion is silent.
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null on an I/O error; the directory delete is still tried, and it
            // fails if children remain.
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Children are removed first, because File.delete cannot remove a non-empty
                    // directory.
                    deleteRecursively(files[i]);
                }
            }
            fileOrDirectory.delete();
        }
    }

    // 选图, Uri 转路径, 压缩

    /**
     * Opens the system image picker; the picked image's Uri comes back in onActivityResult's
     * data.getData().
     */
    public static void pickImage(Activity activity, int requestCode) {
        // Targets the external images collection and narrows the MIME type to images.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The file path behind a file:// Uri, a media content:// Uri or a media documents Uri; null
     * when none is found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris also use the content scheme, so this check must come before the generic
        // content query to map the document id to a MediaStore row.
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // id is "<type>:<row id>", e.g. "image:42"
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // Every type other than "video" falls back to images; for example "image:42" becomes
            // the images collection Uri with /42 appended.
            Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return queryData(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryData(context, uri);
        }
        return null;
    }

    /**
     * Returns the DATA column of the first row, or null when there is no row or the query throws;
     * the cursor is closed in every case.
     */
    private static String queryData(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes the file src as the single entry of a new zip at destZip.
     */
    public static void zip(String src, String destZip) throws IOException {
        File file = new File(src);
        InputStream in = null;
        ZipOutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = new ZipOutputStream(new FileOutputStream(destZip));
            out.putNextEntry(new ZipEntry(file.getName()));
            IoUtils.copy(in, out);
            out.closeEntry();
            // finish completes the zip data before close runs in the finally block.
            out.finish();
        } finally {
            IoUtils.close(in);
            IoUtils.close(out);
        }
    }
}
