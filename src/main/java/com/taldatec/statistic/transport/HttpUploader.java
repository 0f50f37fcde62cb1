/*
 * Uploads statistics files over HTTP POST, one at a time on a single background thread shared by
 * every instance. upload asks the file for its payload on that thread, postData encrypts it
 * through EncryptManager and writes it raw or gzip-compressed depending on
 * StatAgent.getEncryptMode, and the outcome goes back to the UploadListener as empty, success or
 * failure. Success means exactly an HTTP 200 response; the response body is read only for logging.
 */
package com.taldatec.statistic.transport;

import android.text.TextUtils;
import android.util.Log;

import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.encrypt.EncryptManager;
import com.taldatec.statistic.util.FileIo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 目前仅支持指定文件进行发送
 */
public class HttpUploader {

    /**
     * Static, and each constructor reassigns it, so all instances log under the tag of the most
     * recently constructed uploader.
     */
    private static String tag = "Stat-" + HttpUploader.class.getSimpleName();
    /**
     * Read once when the class loads; if StatAgent.init has not run by then, logging stays off for
     * the life of the process because isLogEnabled returns false without a config.
     */
    private static final boolean debugEnabled = StatAgent.isLogEnabled();

    private UploadListener listener;

    // 串行执行 依次进行上传
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public HttpUploader(String tag, UploadListener listener) {
        this.tag = "Stat-" + tag;
        this.listener = listener;
    }

    /**
     * 读取响应内容，gzip 编码时先解压
     *
     * @return 返回读取的内容
     */
    private String readResponse(HttpURLConnection urlConn) {

        InputStream inputStream = null;
        DataInputStream dis = null;
        GZIPInputStream gis = null;
        String data = null;
        try {

            inputStream = urlConn.getInputStream();
            if (inputStream != null) {
                String contentEncoding = urlConn.getHeaderField("Content-Encoding");
                // Any Content-Encoding header containing "gzip" selects decompression; a missing
                // header reads the body as is.
                boolean isGZip = contentEncoding != null && contentEncoding.contains("gzip");
                if (isGZip) {
                    gis = new GZIPInputStream(inputStream);
                    data = FileIo.readStream(gis);
                } else {
                    dis = new DataInputStream(inputStream);
                    data = FileIo.readStream(dis);
                }

            }


        } catch (IOException e) {
            // Read errors are logged and swallowed, so null comes back instead of an exception;
            // postData has already decided success from the status code by then.
            if (debugEnabled) {
                Log.w(tag, "download IOException", e);
            }
        } finally {
            // Each stream is closed separately, and a failure closing one does not stop the others
            // from being closed.
            if (gis != null) {
                try {
                    gis.close();
                } catch (IOException e) {
                    if (debugEnabled) {
                        Log.w(tag, "download close IOException", e);
                    }
                }
            }

            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    if (debugEnabled) {
                        Log.w(tag, "download close IOException", e);
                    }
                }

            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    if (debugEnabled) {
                        Log.w(tag, "download close IOException", e);
                    }
                }
            }
        }

        return data;


    }

    private HttpURLConnection openConnection(String url) throws IOException {
        URL newURL = new URL(url);
        return (HttpURLConnection) newURL.openConnection();
    }

    /**
     * 不进行gzip压缩
     */
    private void writeRaw(HttpURLConnection connection, byte[] data) throws IOException {
        DataOutputStream dos = null;
        ByteArrayInputStream bin = null;
        try {
            dos = new DataOutputStream(connection.getOutputStream());
            bin = new ByteArrayInputStream(data);
            // Copies in 1024-byte chunks; a 2,500-byte body goes out as 1024, 1024 and 452 bytes.
            byte[] tempBuff = new byte[1024];
            int readByte = 0;
            while ((readByte = bin.read(tempBuff)) != -1) {
                dos.write(tempBuff, 0, readByte);
            }

            dos.flush();

        } finally {
            // Closing the DataOutputStream also closes the connection's request stream, ending the
            // request body before getResponseCode is called.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 利用post方式上传数据到服务器
     *
     * @param url  地址
     * @param data 上传数据
     * @return true 表示成功
     */
    private boolean postData(String url, String data) {
        boolean result = false;
        byte[] encryptData;
        HttpURLConnection connection = null;
        try {
            // Encryption runs before the connection opens, so an encryption exception is caught
            // below and reported as failure without any network call.
            encryptData = EncryptManager.getInstance().encrypt(data);
            if (debugEnabled) {
                Log.d(tag, "postData url: " + url);
                Log.d(tag, "postData data: " + data);
                Log.d(tag, "postData encryptData: " + encryptData);
            }

            connection = openConnection(url);
            // 设置是否从HttpURLConnection读入
            connection.setDoInput(true);
            // 设置是否向HttpURLConnection输出
            connection.setDoOutput(true);
            // Post 请求不能使用缓存
            connection.setUseCaches(false);
            //设置请求方式为POST
            connection.setRequestMethod("POST");
            //连接超时时间
            connection.setConnectTimeout(30000);
            //读取超时时间
            connection.setReadTimeout(30000);
            // 设置URLConnection的请求属性
            connection.setRequestProperty("Content-type", "text/html");
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setRequestProperty("contentType", "utf-8");

            // For example debug mode with AES gives mode 4, so the encrypted bytes are
            // gzip-compressed; any mode other than 1, 4 and 5 sends them uncompressed.
            int encryptMode = StatAgent.getEncryptMode();
            if(encryptMode == 1 || encryptMode == 4 || encryptMode == 5) {
                writeGzip(connection, encryptData);
            } else {
                writeRaw(connection, encryptData);
            }

            // Blocks until the server answers, bounded by the 30-second connect and read timeouts
            // set above.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (debugEnabled) {
                    Log.w(tag, "postData HTTP_OK");
                }
                String parseResult = readResponse(connection);
                if (debugEnabled) {
                    Log.w(tag, "postData parseResult=" + parseResult);
                }
                result = true;
            } else {
                if (debugEnabled) {
                    Log.w(tag, "postData response code: " + responseCode);
                }
            }

        } catch (Exception e) {
            // Any exception, including timeouts and unreachable hosts, leaves result false, which
            // upload reports as onFailure.
            e.printStackTrace();
            if (debugEnabled) {
                Log.e(tag, "postData error: " + e.getMessage());
            }
        } finally {
            try {
                // disconnect runs on every path, success or failure.
                if (connection != null) connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private void writeGzip(HttpURLConnection connection, byte[] encryptData) throws IOException {
        DataOutputStream dos = null;
        GZIPOutputStream gos = null;

        ByteArrayInputStream bin = null;
        try {
            dos = new DataOutputStream(connection.getOutputStream());
            // Compression wraps the connection stream and is fed the encrypted bytes, so the body
            // is the gzip of the ciphertext.
            gos = new GZIPOutputStream(dos);
            bin = new ByteArrayInputStream(encryptData);
            byte[] tempBuff = new byte[1024];
            int readByte = 0;
            while ((readByte = bin.read(tempBuff)) != -1) {
                gos.write(tempBuff, 0, readByte);
            }

            gos.flush();
            // finish writes the gzip trailer while the underlying streams are still open.
            gos.finish();

        } finally {

            // Closing the GZIP stream also closes the DataOutputStream and the connection's output
            // stream it wraps.
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * 一次只处理一个文件，异步执行
     *
     * @param url       上传地址
     * @param statFile 日志类型
     */
    public void upload(final String url, final StatFile statFile) {
        // The task captures url and statFile and runs on the shared executor, so upload returns at
        // once and callbacks arrive on that worker thread, not the caller's.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 无数据、成功或失败都会回调
                String data = statFile.buildPayload();
                // A null or empty payload skips the network entirely and reports onEmpty.
                if (TextUtils.isEmpty(data)) {
                    if (listener != null) {
                        listener.onEmpty(statFile);
                    }
                } else {
                    boolean success = postData(url, data); // 上传文件
                    if (success) {
                        if (listener != null) {
                            listener.onSuccess(statFile);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(statFile);
                        }
                    }
                }
            }
        });
    }


    /**
     * All callbacks fire on the upload thread; exactly one fires per upload call unless
     * buildPayload throws.
     */
    public interface UploadListener {

        /**
         * 上传成功
         *
         * @param file 上传成功的文件
         */
        void onSuccess(StatFile file);

        /**
         * 上传失败
         *
         * @param file 上传失败的文件
         */
        void onFailure(StatFile file);

        /**
         * 无数据进行上传
         *
         * @param file 空文件
         */
        void onEmpty(StatFile file);

    }

}
