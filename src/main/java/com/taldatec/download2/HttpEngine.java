/*
 * Runs each HttpRequest through one pipeline in executeInternal: start and prepare callbacks, an
 * optional response-cache read, then opening, configuring and connecting an HttpURLConnection,
 * uploading a POST body, reading the status and streaming the body. Every stage reports through
 * the CallbackDispatcher, and checkCancelled between stages turns a detached engine or a finished
 * request into a cancel. schedule queues work on one of two thread pools, execute runs it on the
 * caller's thread, and executeWithDelay waits on the main looper before scheduling. A request
 * moves from PENDING to RUNNING to FINISHED, and the finally block of executeInternal always sets
 * FINISHED and sends onFinish.
 */
package com.taldatec.download2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;

import com.taldatec.cache.CacheSettings;
import com.taldatec.cache.ResponseCache;
import com.taldatec.common.file.IoUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.GlobalConfig;

/**
 * Runs HTTP requests on pooled threads, streams the response through the dispatcher and can serve
 * or fill the response cache for GET requests with a max age.
 */
public class HttpEngine extends Task
{
    /**
     * Receives every lifecycle event of every request this engine runs, from onStart through
     * onFinish.
     */
    final private CallbackDispatcher dispatcher;
    private static final String TAG = HttpEngine.class.getSimpleName();
    /**
     * Read once when the class is initialised, so later changes to GlobalConfig.debug do not
     * switch this logging on or off.
     */
    private static boolean DEBUG = GlobalConfig.debug;
    private ConnectionFactory connectionFactory;

    /**
     * Must be true for requests to run: checkCancelled aborts while it is false, and only attach
     * sets it.
     */
    private volatile boolean attached = false;
    /**
     * Default only; the constructor replaces it with the Builder's value before the fixed pool is
     * created.
     */
    private int poolSize = 4;
    private ExecutorService networkPool = null;
    private ExecutorService highPriorityPool = null;
    /**
     * Created lazily by executeWithDelay; only delayed requests need it.
     */
    private Handler handler;

    @Override
    public String getName()
    {
        return "okhttp";
    }

    @Override
    public void attach(Context context)
    {
        super.attach(context);
        synchronized (this)
        {
            attached = true;
        }
    }

    @Override
    public void execute(HttpRequest request)
    {
        // Null or already finished requests are ignored without any callback.
        if(request == null || request.isFinished())
            return;
        HttpRequest.TaskState state = request.getState();
        // PENDING continues; RUNNING and FINISHED throw IllegalStateException, and any other state
        // falls through the switch and runs.
        if(request.getState() == HttpRequest.TaskState.PENDING) {
            // do nothing
        } else {
            switch(state) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed " +
                            "(a task can be executed only once)");
            }
        }
        // Marking RUNNING before running makes a second execute or schedule of the same request
        // throw.
        request.setState(HttpRequest.TaskState.RUNNING);
        TaskRunnable runnable = new TaskRunnable(this, request);
        // Runs the whole request, network I/O included, synchronously on the calling thread.
        runnable.run();
    }

    @Override
    public void executeWithDelay(final HttpRequest request, long delay)
    {
        if (delay > 0)
        {
            if (handler == null)
            {
                // Bound to the main looper, so the delayed step runs on the main thread, where
                // schedule only hands the request to a pool.
                handler = new Handler(Looper.getMainLooper());
            }
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    schedule(request);
                }
            };
            handler.postDelayed(runnable, delay);
        } else {
            // A delay of zero or below schedules at once, without touching the handler.
            schedule(request);
        }
    }

    /**
     * Its fields are package-private and have no setters here, so only code in this package can
     * change the defaults of 4 threads and ConnectionFactory.DEFAULT before build.
     */
    public static class Builder
    {
        int poolSize = 4;
        ConnectionFactory connectionFactory = ConnectionFactory.DEFAULT;

        public HttpEngine build()
        {
            return new HttpEngine(this);
        }
    }

    private HttpEngine(Builder builder)
    {
        this.poolSize = builder.poolSize;
        this.connectionFactory = builder.connectionFactory;
        // Both pools are created eagerly; the fixed pool caps concurrent normal requests at
        // poolSize, while the cached pool starts a new thread whenever none is idle.
        networkPool = Executors.newFixedThreadPool(poolSize, new NamedThreadFactory("NetworkPool"));
        highPriorityPool = Executors.newCachedThreadPool(new NamedThreadFactory("NetworkPool-HP"));
        dispatcher = new CallbackDispatcher();
    }

    @Override
    public String getTag()
    {
        return TAG;
    }

    /**
     * Returns true only after the whole cached body has been sent through onData with fromCache
     * true; any false result lets executeInternal go on to the network.
     */
    public boolean readFromResponseCache(HttpRequest request)
    {
        if (!CacheSettings.enabled)
        {
            Logger.info(TAG, "readFromResponseCache " + "global disable");
            return false;
        }
        String url = request.getUrl();

        // Requests without a max age never use the cache.
        if (!request.hasMaxAge())
        {
            Logger.info(TAG, "readFromResponseCache " + "cache disable for:" + url);
            return false;
        }
        if (request.getMethod() != RequestTypes.HttpMethod.METHOD_GET)
        {
            Logger.info(TAG, "readFromResponseCache " + "request method not get");
            return false;
        }
        ResponseCache cache = ResponseCache.getInstance();
        if (cache == null)
        {
            Logger.error(TAG, "response cache null");
            return false;
        }
        // The max age is passed with the url; a null reader counts as a miss.
        ResponseCache.CacheReader reader = cache.beginRead(url, request.getMaxAge());
        // Only this case counts as a miss; the earlier early returns leave missCount unchanged.
        if (reader == null)
        {
            Logger.error(TAG, "response cache reader null");
            cache.missCount++;
            return false;
        }

        dispatcher.onCacheStart(this, request, true);
        try
        {
            byte[] buffer = new byte[8192];
            int byteRead = 0;
            // Stops on a read of 0 or less, so a read returning 0 ends the cached body.
            while ((byteRead = reader.read(buffer)) > 0)
            {
                dispatcher.onData(this, request, buffer, byteRead, true);
            }
            Logger.info(TAG, "read from cache successfully url:" + url);
            cache.hitCount++;
            request.setFromCache(true);
            return true;
        } catch (Throwable e)
        {
            // Removing the entry means the next request for this URL does not read the same
            // failing data.
            cache.removeCache(request.getUrl());
            Logger.info(TAG, "read from cache failed url:" + url);
            e.printStackTrace();
        } finally
        {
            // Runs on success and failure alike, so the reader opened by beginRead is always
            // handed back to the cache.
            cache.closeReader(reader);
        }
        return false;
    }

    /**
     * Returns the cache to write into, or null when caching does not apply: global switch off,
     * non-GET, or no max age.
     */
    public ResponseCache getWriteCache(HttpRequest request)
    {
        if (!CacheSettings.enabled)
        {
            Logger.info(TAG, "needWriteCache, " + "global disable");
            return null;
        }
        if (request.getMethod() != RequestTypes.HttpMethod.METHOD_GET)
        {
            Logger.info(TAG, "needWriteCache, " + "method not get, no need");
            return null;
        }
        if (!request.hasMaxAge())
        {
            Logger.info(TAG, "Write cache, " + " cache disable for:" + request.getUrl());
            return null;
        }
        ResponseCache cache = ResponseCache.getInstance();
        if (cache == null)
        {
            return null;
        }
        return cache;
    }

    public void schedule(HttpRequest request)
    {
        if(request == null || request.isFinished())
            return;
        HttpRequest.TaskState state = request.getState();

        if(request.getState() == HttpRequest.TaskState.PENDING) {
            // do nothing
        } else {
            switch(state) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed " +
                            "(a task can be executed only once)");
            }
        }

        request.setState(HttpRequest.TaskState.RUNNING);
        TaskRunnable runnable = new TaskRunnable(this, request);
        // Only a request whose error count is exactly 1 uses the unbounded high-priority pool;
        // counts of 0 or 2 and above wait for the fixed pool.
        if (request.getErrorCount() == 1)
        {
            if(DEBUG)
                Log.d(TAG, "execute task in mHighPriorityThreadPool, task=" + request.getClass());
            highPriorityPool.execute(runnable);
        }
        else
        {
            networkPool.execute(runnable);
        }
    }

    /**
     * Only 200 and 206 read a body, wrapped in onCacheStart and onCacheEnd with fromCache false;
     * 404 and the listed 5xx codes become ERROR_SERVER, and everything else, such as 204 or 304,
     * becomes ERROR_UNKNOWN_RESPONSE.
     */
    private void handleResponseCode(int code, HttpRequest request) throws TaskException
    {
        switch (code)
        {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_PARTIAL:
        {
            dispatcher.onCacheStart(this, request, false);
            readResponse(request);
            dispatcher.onCacheEnd(this, request, false);
            break;
        }
        case HttpURLConnection.HTTP_NOT_FOUND:
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
        case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
        case HttpURLConnection.HTTP_BAD_GATEWAY:
        case HttpURLConnection.HTTP_UNAVAILABLE:
        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
        {
            throw new TaskException(ErrorType.ERROR_SERVER, "svr err:" + code);
        }
        default:
        {
            throw new TaskException(ErrorType.ERROR_UNKNOWN_RESPONSE, "unknown code:" + code);
        }
        }
    }

    /**
     * The message names the stage reached, so the cancel exception shows how far the request got.
     */
    private void checkCancelled(HttpRequest request, String message) throws TaskException
    {
        // stop when the engine is not attached or the request is already finished
        if(!attached || request.isFinished()){
            throw new TaskException(ErrorType.ERROR_CANCEL, "cancel execute after: " + message);
        }
    }

    /**
     * An entity takes precedence over a byte body; with neither, the output stream is still opened
     * and progress reports 0 of 0.
     */
    private void writeRequestBody(HttpRequest request, boolean isGzip) throws TaskException
    {
        DataOutputStream write = null;
        GZIPOutputStream gos = null;
        try
        {
            HttpURLConnection connection = request.getConnection();
            // Computed before writing; for an entity this is its getContentLength, which is
            // negative when the length is unknown, and that value is reported as is.
            long requestLength = getRequestLength(request);
            if (!isGzip)
            {
                write = new DataOutputStream(connection.getOutputStream());

                if (request.getEntity() != null)
                {
                    request.getEntity().writeTo(write);
                    write.flush();
                }
                else if (request.getBody() != null)
                {
                    write.write(request.getBody());
                    write.flush();
                }
            }
            else
            {
                write = new DataOutputStream(connection.getOutputStream());
                gos = new GZIPOutputStream(write);
                if (request.getEntity() != null)
                {
                    request.getEntity().writeTo(gos);
                    gos.flush();
                    // finish writes the gzip trailer, so the server receives a complete compressed
                    // stream before the streams are closed.
                    gos.finish();
                }
                else if (request.getBody() != null)
                {
                    gos.write(request.getBody());
                    gos.flush();
                    gos.finish();
                }
            }
            // A cancel here throws ERROR_CANCEL, which is not an IOException, so it leaves the
            // method unchanged instead of becoming ERROR_UPLOAD.
            checkCancelled(request, "Post-Upload");
            // Progress is reported once, after the whole body is written, with uploaded and total
            // set to the same length.
            dispatcher.onUploadProgress(this, request, requestLength, requestLength);
        }
        catch (IOException e)
        {
            if(DEBUG)Log.w(TAG, "upload IOException", e);
            throw new TaskException(ErrorType.ERROR_UPLOAD, "upload err:"+e.getMessage(), e);
        }
        finally
        {
            // Each stream is closed separately; close failures are logged in debug mode only and
            // never rethrown.
            if (write != null)
            {
                try
                {
                    write.close();
                }
                catch (IOException e)
                {
                    if(DEBUG)Log.w(TAG, "upload IOException", e);
                }
            }

            if (gos != null)
            {
                try
                {
                    gos.close();
                }
                catch (IOException e)
                {
                    if(DEBUG)Log.w(TAG, "upload IOException", e);
                }
            }
        }
    }

    /**
     * Timeouts apply to every method; only POST gets output enabled and an explicit method, so
     * other methods keep HttpURLConnection's default of GET.
     */
    private void configureConnection(HttpURLConnection connection, HttpRequest request) throws ProtocolException
    {
        connection.setConnectTimeout(request.getConnectTimeout());
        connection.setReadTimeout(request.getReadTimeout());

        if (request.getMethod() == RequestTypes.HttpMethod.METHOD_POST)
        {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // A gzip body's compressed size is not known before writing, so Content-Length is sent
            // only for uncompressed bodies.
            if (!request.isGzipEncoded())
            {
                connection.setRequestProperty("Content-Length", String.valueOf(getRequestLength(request)));
            }
        }
    }

    /**
     * STATE_CONNECTED is sent only after connect succeeds; a failure becomes ERROR_CONNECT and
     * leaves STATE_CONNECTING as the last state event.
     */
    private void connect(HttpURLConnection connection, HttpRequest request) throws TaskException
    {
        dispatcher.onStateChange(this, request, RequestTypes.ConnectionState.STATE_CONNECTING);
        try
        {
            connection.connect();
        }
        catch (IOException e)
        {
            throw new TaskException(ErrorType.ERROR_CONNECT, "cnt_ioe:" + e.getMessage(), e);
        }
        dispatcher.onStateChange(this, request, RequestTypes.ConnectionState.STATE_CONNECTED);
    }

    private int fetchResponseCode(HttpURLConnection connection, HttpRequest request) throws TaskException{
        int responseCode;
        try
        {
            // This call waits for the server's status line, and for GET it is the first point
            // where the network is touched.
            responseCode = connection.getResponseCode();
        }
        catch (IOException e)
        {
            throw new TaskException(ErrorType.ERROR_RESPONSE, "rsp_ioe:" + e.getMessage(), e);
        }
        // Stored on the request before onResponseCode, so listeners can also read the code from
        // the request.
        request.setStatusCode(responseCode);
        if (DEBUG)
        {
            Log.d(TAG, "responseCode:" + responseCode);
        }
        dispatcher.onResponseCode(this, request, responseCode);
        return responseCode;
    }

    private void applyHeaders(HttpRequest request){
        // The interceptor runs before the header map is read, so header changes it makes to the
        // request reach the connection.
        RequestInterceptor interceptor = request.getInterceptor();
        if (interceptor != null)
        {
            interceptor.intercept(request);
        }
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            // addRequestProperty appends, so a key already set on the connection gets a second
            // value instead of being replaced.
            request.getConnection().addRequestProperty(key, value);
        }
    }

    /**
     * Gives the entity's length, else the byte body's length, else 0; for example, a 1024-byte
     * body with no entity gives 1024.
     */
    private long getRequestLength(HttpRequest request)
    {
        long requestLength = 0;
        HttpEntity entity = request.getEntity();
        if (entity != null)
        {
            requestLength = entity.getContentLength();
        }
        else
        {
            byte[] body = request.getBody();
            if (body != null)
            {
                requestLength = body.length;
            }
        }
        return requestLength;
    }

    private void prepareTask(HttpRequest request)
    {
        request.execute();
        dispatcher.onPrepare(this, request);
    }

    private boolean tryReadCache(HttpRequest request){
        boolean read = readFromResponseCache(request);
        //read from cache
        if (read)
        {
            dispatcher.onCacheEnd(this, request, true);
            // onCacheEnd is sent only on a hit; on a miss the request continues to the network
            // with no cache end event.
            return true;
        }
        //try read from cache failed, open connection to download
        return false;
    }

    /**
     * A malformed URL becomes ERROR_MALFORMEDURL and any failure from the factory becomes
     * ERROR_OPEN; the connection is stored on the request because applyHeaders, writeRequestBody
     * and readResponse read it back from there.
     */
    private HttpURLConnection openConnection(HttpRequest request) throws TaskException{
        URL url;
        try
        {
            url = new URL(request.getUrl());
        }
        catch (MalformedURLException e)
        {
            throw new TaskException(ErrorType.ERROR_MALFORMEDURL, "url err:"+e.getMessage(), e);
        }

        //open connection
        try{
            HttpURLConnection connection = connectionFactory.openConnection(url);
            request.setConnection(connection);

            return connection;
        }catch(Exception e){
            throw new TaskException(ErrorType.ERROR_OPEN, "openConnection:"+e.getMessage(), e);
        }
    }

    private void uploadRequest(HttpRequest request) throws TaskException{
        // Only POST writes a body and sends onUploadStart; other methods skip straight to the
        // response.
        if (request.getMethod() == RequestTypes.HttpMethod.METHOD_POST)
        {
            dispatcher.onUploadStart(this, request);
            writeRequestBody(request, request.isGzipEncoded());
        }
    }

    // returns 1 on success, 2 on error, 3 when cancelled
    private int executeInternal(HttpRequest request){
        // Stays null on a cache hit, so the finally block then sends no disconnect and no
        // STATE_DISCONNECT.
        HttpURLConnection connection = null;
        try
        {
            dispatcher.onStart(this, request);
            checkCancelled(request, "TaskStarted");
            prepareTask(request);
            checkCancelled(request, "TaskSetup");
            // A cache hit returns before any connection is opened, but the finally block still
            // marks the request FINISHED and sends onFinish.
            if(tryReadCache(request))
                return 1;

            //2.1 open connection
            connection = openConnection(request);
            //2.2 add timeout config and request method (POST) ...
            configureConnection(connection, request);

            //3. add headers to connection
            applyHeaders(request);
            checkCancelled(request, "ConnectionSetup");

            //4. connect
            connect(connection, request);
            checkCancelled(request, "Connected");

            //5. write body to uploadStream in case http post request
            uploadRequest(request);
            checkCancelled(request, "Uploaded");

            //6. fetch response code
            int code = fetchResponseCode(connection, request);
            checkCancelled(request, "Responded");

            //7. handle response code
            handleResponseCode(code, request);
            return 1;
        }
        catch (TaskException e)
        {
            // A cancel is reported through onCancel only, never through onError.
            if(e.errorType == ErrorType.ERROR_CANCEL)
            {
                dispatcher.onCancel(this, request);
                return 3;
            }
            else
            {
                if(DEBUG)Log.w(TAG, "executeInternal EngineException", e);
                dispatcher.onError(this, request, e.errorType, e);
                return 2;
            }
        }
        catch (Throwable e)
        {
            if(DEBUG)Log.w(TAG, "executeInternal Exception", e);
            dispatcher.onError(this, request, ErrorType.ERROR_UNKNOWN, e);
            return 2;
        }
        finally
        {//do some clean work
            // Exceptions from disconnect are swallowed so that the state change and onFinish below
            // still run.
            if(connection != null){
                try
                {
                    connection.disconnect();
                }
                catch (Throwable ignored)
                {
                }
                dispatcher.onStateChange(this, request, RequestTypes.ConnectionState.STATE_DISCONNECT);
            }
            // Every exit path, success, error, cancel or cache hit, ends with FINISHED and exactly
            // one onFinish.
            request.setState(HttpRequest.TaskState.FINISHED);
            dispatcher.onFinish(this, request);
        }
    }

    private void readResponse(HttpRequest request) throws TaskException
    {
        InputStream is = null;
        ResponseCache.CacheWriter writer = null;
        // Null when caching does not apply, in which case the body is only streamed to the
        // dispatcher.
        ResponseCache cache = getWriteCache(request);
        try
        {
            HttpURLConnection connection = request.getConnection();
            is = connection.getInputStream();

            if (is != null)
            {
                checkCancelled(request, "Pre-Download");
                byte[] buffer = new byte[8192];

                String contentEncoding = connection.getHeaderField("Content-Encoding");
                // Any Content-Encoding containing gzip is decompressed, so onData and the cache
                // both see the decoded bytes.
                if (contentEncoding != null && contentEncoding.contains("gzip"))
                {
                    is = new GZIPInputStream(is);
                }
                if (cache != null)
                {
                    // The writer is opened only after the gzip wrap, so the cache stores the
                    // decoded body under the URL with the request's max age.
                    writer = cache.beginWrite(request.getUrl(), request.getMaxAge());
                }
                int len;
                while ((len = is.read(buffer)) != -1)
                {
                    // The chunk is counted before the cancel check, so a chunk read just before
                    // cancelling is counted but never sent to onData.
                    request.addBytesDownloaded(len);
                    checkCancelled(request, "Downloading");
                    dispatcher.onData(this, request, buffer, len, false);
                    if (writer != null)
                    {
                        writer.write(buffer, 0, len);
                    }
                }
                if (writer != null)
                {
                    // Committed only after the stream ends normally; a cancel during the loop
                    // leaves the writer uncommitted and only closed below.
                    writer.commit();
                }
            }
        }
        catch (IOException e)
        {
            if (DEBUG)
            {
                Log.w(TAG, "download IOException", e);
            }
            if (cache != null)
            {
                // Only an IOException drops the entry; a cancel during download is a TaskException
                // and passes through without removing it.
                cache.removeCache(request.getUrl());
            }
            throw new TaskException(ErrorType.ERROR_DOWNLOAD, "dld_ioe:" + e.getMessage(), e);
        }
        finally
        {

            if (cache != null)
            {
                // Called even when no writer was opened, because the stream failed or was null, so
                // closeWriter may receive null.
                cache.closeWriter(writer);
            }
            if (is != null)
            {
                IoUtils.close(is);
            }
        }
    }

    /**
     * Wraps one request so that execute can run it inline and the pools can run it on their
     * threads; a null engine or request makes it do nothing.
     */
    protected static class TaskRunnable implements Runnable{
        private final HttpEngine engine;
        private final HttpRequest task;

        public TaskRunnable(HttpEngine engine, HttpRequest task) {
            this.engine = engine;
            this.task = task;
        }

        @Override
        public void run() {
            if(engine == null || task == null)
                return;
            engine.executeInternal(task);
        }
    }
}
