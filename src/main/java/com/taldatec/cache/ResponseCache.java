/*
 * Stores responses on disk keyed by URL, with a save time per entry that decides expiry. init
 * builds one shared instance on the app cache directory, and getInstance returns it. Each
 * DiskLruCache entry holds two values: index 0 is the save time as eight big-endian bytes and
 * index 1 is the body. beginWrite stamps the time and returns a CacheWriter, which streams the
 * body and must be committed and then closed. beginRead checks the stamp against a time-to-live
 * and returns a CacheReader over the body, which the caller closes.
 */
package com.taldatec.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.taldatec.common.file.IoUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.CommonUtils;
import com.taldatec.common.utils.GlobalConfig;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A directly constructed instance has no disk cache until setupCache is called. While diskCache is
 * null, removeCache does nothing and beginRead and beginWrite return null.
 */
public class ResponseCache {

    /**
     * Lowercase table indexed by a 4-bit value, so each byte becomes two characters.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Null until setupCache succeeds.
     */
    private DiskLruCache diskCache;

    public volatile int hitCount;
    public volatile int missCount;

    private static ResponseCache instance;

    public ResponseCache() {
    }

    /**
     * 获取缓存实例
     */
    public static final synchronized ResponseCache getInstance() {
        // Returns whatever init stored. If creating the cache threw, init only logs the failure,
        // so this stays null and a later init call tries again.
        return instance;
    }

    //如果不执行 init 方法就会为null
    public static final synchronized void init(Context context){
        // Once a cache exists, further init calls do nothing; synchronized keeps two threads from
        // each building a cache.
        if(instance == null){
            try{
                long time = System.currentTimeMillis();
                instance = createDefaultCache(context);
                Logger.d("ResponseCache","create cache take millis:"+(System.currentTimeMillis() - time));
            }catch(Exception e){
                Logger.e("ResponseCache","cant make cache:"+e.getMessage());
            }
        }
    }
    /**
     * Reads the first eight bytes as big-endian, the format longToBytes writes; fewer than eight
     * bytes throws BufferUnderflowException.
     */
    public static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }
    /**
     * Big-endian by ByteBuffer default; for example 1 becomes seven zero bytes followed by 1.
     */
    public static byte[] longToBytes(long longV){
        return ByteBuffer.allocate(8).putLong(longV).array();
    }

    /**
     * 创建一个缓存
     */
    private static ResponseCache createDefaultCache(Context context) throws IOException {
        Logger.d("ResponseCache","newDefaultCache");
        String cachePath = getDefaultCacheDir(context);
        if(TextUtils.isEmpty(cachePath)){
            throw new IOException("getDefaultCacheDir is null!");
        }
        ResponseCache rc = new ResponseCache();
        // A max size of 0 makes setupCache use its 10 MB default.
        rc.setupCache(context,new File(cachePath),0);
        return rc;
    }

    /**
     * 默认缓存路径
     */
    private static String getDefaultCacheDir(Context context){
        String cachePath = null;
        try{
            // If getCacheDir fails, including returning null (which throws here), cachePath stays
            // null and createDefaultCache turns that into an IOException.
            cachePath = context.getCacheDir().getPath() + "/http_cache/"; // /data/data/<application package>/cache
        }catch( Exception e ){
            Logger.e("ResponseCache","cant not get default cache dir");
            e.printStackTrace();
        }
        return cachePath;
    }

    /**
     * 创建缓存key
     */
    private String toCacheKey(String url) {
        try {
            // The MD5 of the UTF-8 URL gives a fixed 32-character lowercase hex key, so any URL
            // fits DiskLruCache keys, which allow only lowercase letters, digits, '_' and '-'.
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            return bytesToHex(mDigest.digest(url.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these catches are treated as
            // impossible.
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * 字节数组录转换
     */
    private static String bytesToHex(byte[] bytes) {
        char[] digits = HEX_DIGITS;
        char[] buf = new char[bytes.length * 2];
        int c = 0;
        for (byte b : bytes) {
            // Shifting then masking with 0xf drops a negative byte's sign extension; for example
            // 0xA3 (-93) gives indexes 10 and 3, producing "a3".
            buf[c++] = digits[(b >> 4) & 0xf];
            buf[c++] = digits[b & 0xf];
        }
        return new String(buf);
    }

    /**
     *
     *  在缓存路径下创建缓存文件
     * @param directory  缓存路径
     * @param maxSize    缓存大小  byte 默认大小
     */
    public void setupCache(Context context,File directory, long maxSize) throws IOException {
        // 1024*1024*10 = 10,485,760 bytes.
        if(maxSize <= 0){maxSize = 1024*1024*10;}//10mb
        // The app version code is the cache version, so after an app update DiskLruCache discards
        // the old entries when it opens.
        int cacheVersion = CommonUtils.getVersionCode(context);
        Logger.d("ResponseCache","setupCache:"+directory+" maxCacheSize:"+maxSize+" cacheVersion:"+cacheVersion);
        // Two values per entry: the timestamp and the body.
        diskCache = DiskLruCache.open(directory, cacheVersion, 2, maxSize);
    }


    /**
     * These accept null so callers can pass the result of beginRead or beginWrite straight
     * through.
     */
    public void closeReader(CacheReader reader){
        if(reader!=null){
            IoUtils.close(reader);
        }
    }
    /**
     * Closing a writer that was never committed aborts its edit.
     */
    public void closeWriter(CacheWriter writer){
        if(writer!=null){
            IoUtils.close(writer);
        }
    }
    public void removeCache(String url){
        Logger.d("ResponseCache","removeCache:"+url+" cache:"+diskCache);
        // An empty URL or a missing cache makes this a no-op; failures from remove are logged, not
        // thrown.
        if(TextUtils.isEmpty(url)){return;}
        if(diskCache==null){return;}
        boolean del = false;
        try {
            String key = toCacheKey(url);
            del = diskCache.remove(key);
            Logger.d("ResponseCache","remove url:"+key+" success:"+del);
        } catch (Exception e) {
            Logger.d("ResponseCache","removeCache exp:"+e.getMessage());
        }
    }
    /**
     * 开始读取缓存
     * @param url   缓存url
     * @param cacheMillis  缓存有效时间 毫秒(如果缓存时间+存活时间>当前时间 则读取缓存，否则移除缓存)
     */
    public CacheReader beginRead(String url,long cacheMillis){
        Logger.d("ResponseCache","beginReadCache:"+url);
        if(TextUtils.isEmpty(url)){return null;}
        String key = toCacheKey(url);
        // A zero TTL turns reading off; this is checked after hashing but before any disk access.
        if(cacheMillis==0){
            Logger.d("ResponseCache","ttl is 0, no need to read cache");
            return null;
        }
        if(TextUtils.isEmpty(key)){
            return null;
        }
        if(diskCache==null){
            Logger.e("ResponseCache","mCache is null");
            return null;
        }
        CacheReader result = null;
        try{
            // get returns null when no readable entry exists for the key.
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if(snapshot==null){
                Logger.e("ResponseCache","no Cache");
            }else{
                CacheReader reader = new CacheReader(snapshot);
                // A reader that could not open the timestamp or the body cannot serve data, so the
                // entry is dropped and null is returned.
                if(reader.error!=null){
                    Logger.e("ResponseCache","create cache reader unsuccessfully!");
                    diskCache.remove(key);
                }else{
                    long cacheTime = reader.getCacheTime();
                    long now = System.currentTimeMillis();
                    Logger.d("ResponseCache","cacheSaveTime:"+cacheTime+" ttl:"+cacheMillis+" current:"+now);
                    // The entry stays valid for cacheMillis after its save time. For example, an
                    // entry saved at 1000 with cacheMillis 500 is removed when now is 1600, which
                    // exceeds 1500; when now is 1400, it passes both checks and the reader is
                    // returned.
                    if(now > cacheTime + cacheMillis){
                        // 已过期删除
                        Logger.e("ResponseCache","Cache expired!!!");
                        diskCache.remove(key);
                    }else if(now < cacheTime){
                        Logger.e("ResponseCache","currentTime < cacheSaveTime, wrong data!");
                        diskCache.remove(key);
                    }else{
                        Logger.d("ResponseCache","read ok, return reader");
                        // The snapshot now belongs to the caller, who must close the reader.
                        result = reader;
                    }
                }
            }
        }catch(Exception e){
            // Any failure is reported to the caller as a cache miss.
            Logger.e("ResponseCache","beginReadCache err:"+e.getMessage());
        }
        return result;
    }

    /**
     * 开始缓存数据
     * @param url   缓存url
     * @param cacheDuration  缓存持续时间
     */
    public CacheWriter beginWrite(String url,long cacheDuration){
        Logger.d("ResponseCache","beginWrite:"+url);

        if(TextUtils.isEmpty(url)){
            return null;
        }
        String key = toCacheKey(url);
        // A zero duration turns writing off. Otherwise the duration is not stored; expiry is
        // decided on read by the cacheMillis given to beginRead.
        if( cacheDuration == 0 ){
            Logger.d("ResponseCache","ttl is 0, no need to write cache");
            return null;
        }
        if(TextUtils.isEmpty(key)){
            return null;
        }
        if(diskCache!=null){
            CacheWriter cw = null;
            OutputStream stream = null;
            try {
                // The old entry is removed first so a stale body never sits under a fresh
                // timestamp.
                boolean r = diskCache.remove(key);
                Logger.d("ResponseCache","remove old:"+r);
                DiskLruCache.Editor editor = diskCache.edit(key);
                // Index 0 gets only the save time. Its stream is closed in finally before the
                // writer is returned, leaving index 1 for CacheWriter.
                stream = editor.newOutputStream(0);
                long cacheTime = System.currentTimeMillis();
                Logger.d("ResponseCache","beginWrite cacheTime:"+cacheTime);
                stream.write(longToBytes(cacheTime));
                stream.flush();
                Logger.d("ResponseCache","ok, renturn writer");
                cw = new CacheWriter(editor,diskCache,key);
            }catch(Exception e){
                e.printStackTrace();
                Logger.e("ResponseCache","beginWrite exp:"+e.getMessage());
            }finally{
                if(stream!=null){
                    IoUtils.close(stream);
                }
            }
            return cw;
        }else{
            Logger.e("ResponseCache","mCache is null");
            return null;
        }
    }

    /**
     * 读取缓存数据
     */
    public static class CacheReader implements Closeable{
        /**
         * Owned by the reader and released in close.
         */
        private DiskLruCache.Snapshot snapshot;
        private InputStream stream;
        /**
         * The constructor stores failures here instead of throwing; beginRead checks this field
         * before handing the reader out.
         */
        private Throwable error;
        private long cacheTime;

        public CacheReader(DiskLruCache.Snapshot snapshot){
            this.snapshot = snapshot;
            InputStream timeStream = null;
            try {
                // Stream 0 is read and closed at once; only cacheTime is kept from it.
                timeStream = snapshot.getInputStream(0);
                byte[] timeBytes = new byte[8];
                timeStream.read(timeBytes);
                cacheTime = bytesToLong(timeBytes);
                Logger.d("ResponseCache","CacheReader cacheTime:"+cacheTime);
            } catch (Exception e) {
                error = e;
                Logger.e("ResponseCache","CacheReader cant get Cache time:"+e.getMessage());
                // Returning leaves stream null, and error is set so read rethrows instead of
                // touching it.
                return;
            }finally{
                if(timeStream!=null){
                    IoUtils.close(timeStream);
                }
            }
            try{
                stream = snapshot.getInputStream(1);
            }catch(Exception e){
                error = e;
                e.printStackTrace();
                Logger.d("ResponseCache","CacheReader ctor err:"+e.getMessage());
            }
        }

        /**
         * Delegates to the body stream and returns its count, or -1 at the end. Once an error is
         * stored, every later call rethrows it; the first failure also closes the stream.
         */
        public int read(byte[] buffer) throws Throwable {
            if(error!=null){
                Logger.e("ResponseCache","error:"+error);
                throw error;
            }
            try{
                return stream.read(buffer);
            }catch(Exception e){
                error = e;
                Logger.e("ResponseCache","CacheReader error:"+e.getMessage());
                IoUtils.close(stream);
                throw error;
            }
        }

        public long getCacheTime() {
            return cacheTime;
        }

        @Override
        public void close() {
            // Closing the snapshot releases its input streams, including the body stream.
            if(snapshot!=null){
                snapshot.close();
            }
        }
    }

    /**
     * Writes the body into index 1 of an entry that beginWrite already stamped. Call write as
     * often as needed, then commit, then close. close aborts the edit if commit never succeeded,
     * so a half-written entry is not published.
     */
    public static class CacheWriter implements Closeable{
        private DiskLruCache.Editor editor;
        private OutputStream writer;
        private DiskLruCache cache;
        private String key;
        /**
         * Holds the first failure; after it, writes are dropped and commit is skipped.
         */
        private Throwable error;

        /**
         * Makes sure the cache entry is removed at most once per writer.
         */
        private boolean entryRemoved = false;
        private boolean committed = false;

        public CacheWriter(DiskLruCache.Editor editor,DiskLruCache cache,String key){
            this.editor = editor;
            this.cache = cache;
            this.key = key;
            try {
                writer = editor.newOutputStream(1);
            } catch (IOException e) {
                error = e;
                // Opening index 1 failed, so the entry is removed right away.
                removeEntry();
                e.printStackTrace();
                Logger.d("ResponseCache","CacheWriter ctor err:"+e.getMessage());
            }
        }

        private void removeEntry(){
            if(GlobalConfig.debug){
                Log.d("ResponseCache","remove entry removed?:"+entryRemoved);
            }
            if(!entryRemoved){
                try {
                    // Removal errors are ignored and the flag is set either way, so removal is not
                    // retried.
                    cache.remove(key);
                } catch (Exception e) {
                }
                entryRemoved = true;
            }
        }

        public void commit(){
            if(writer!=null){
                try {
                    writer.flush();
                } catch (Exception e) { }
                IoUtils.close(writer);
                // Set to null so close does not touch the stream again.
                writer = null;
            }
            if(editor!=null && error==null){
                try {
                    Logger.d("ResponseCache","Writer commit");
                    editor.commit();
                    // Set only if commit returned normally; if it threw, close aborts the editor.
                    committed = true;
                } catch (Exception e) {
                }
            }
        }

        public void write(byte[] buffer,int offset,int count){
            if(error!=null){
                // Once an error is stored, each later write is dropped.
                removeEntry();
                return;
            }
            try{
                writer.write(buffer,offset,count);
            }catch(Exception e){
                error = e;
                Logger.e("ResponseCache","CacheWriter write error:"+e.getMessage());
                removeEntry();
                IoUtils.close(writer);
            }
        }

        @Override
        public void close() throws IOException {
            if(writer!=null){
                try {
                    writer.flush();
                } catch (Exception e) { }
                IoUtils.close(writer);
            }
            // Abort discards the edit in progress.
            if(editor!=null && !committed){
                Logger.d("ResponseCache","Writer abort");
                editor.abort();
            }
        }
    }
}
