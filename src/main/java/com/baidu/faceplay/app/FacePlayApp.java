/*
 * Application class that starts the app's libraries once, in the main process only. onCreate saves
 * the instance for getApp, then initModules runs setup in a fixed order: logging, the saved API
 * host, the HTTP client with its per-request parameter hook, the downloader, image loading,
 * statistics, the background service, crash reporting and a Samsung-only clipboard step. Other
 * processes of the app skip all of this and only get the static instance.
 */
package com.baidu.faceplay.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.faceplay.common.net.CommonParams;
import com.baidu.faceplay.common.net.HttpClientHolder;
import com.baidu.faceplay.common.storage.LowStorageListener;
import com.baidu.faceplay.common.storage.NetUtils;
import com.baidu.faceplay.service.FacePlayService;
import com.baidu.faceplay.stat.FlurryTracker;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.fantasy.fancyu.R;
import com.taldatec.common.DebugLog;
import com.taldatec.common.utils.ChannelUtils;
import com.taldatec.common.utils.CommonUtils;
import com.taldatec.download.bridge.AppResources;
import com.taldatec.http.MoboHttp;
import com.taldatec.download2.HttpRequest;
import com.taldatec.download2.RequestInterceptor;
import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.StatConfig;
import com.taldatec.statistic.encrypt.EncryptType;

import java.lang.reflect.Method;

public class FacePlayApp extends Application {

    private static Application app;

    @Override
    public void onCreate() {
        // Assigned first, so getApp returns this instance to code that runs later in startup, such
        // as AppDirs.getCacheDir.
        app = this;
        super.onCreate();

        Context context = getApplicationContext();

        // main process
        if (CommonUtils.isMainProcess(context)) {
            // Every process of the app creates its own Application object, so this guard keeps the
            // libraries and the service from starting again in other processes.
            initModules();
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getApp(){
        return app;
    }

    private void initModules() {
        DebugLog.setDebugEnabled(false);

        DebugLog.init(this);

        // The API host chosen in the debug menu (variant or custom domain), kept across starts
        BuildType.init(this);

        MoboHttp.init(this);
        MoboHttp.setDebugMode(true);

        // Each request sent through MoboHttp passes this hook, which adds the shared parameters
        // from CommonParams before the request goes out.
        MoboHttp.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(HttpRequest request) {
                CommonParams.addCommonParams(FacePlayApp.this.getApplicationContext(), request);
            }
        });

        // 初始化数据下载器
        com.taldatec.download.MoboDownload.ConfigBuilder builder = new com.taldatec.download.MoboDownload.ConfigBuilder();
        // The low-storage listener joins the downloader's interceptor chain, and AppResources
        // supplies the downloader's options.
        builder.addInterceptor(LowStorageListener.getInstance(this));
        builder.setOptions(new AppResources(this));

        com.taldatec.download.MoboDownload.init(this, builder);

        // 初始化图片加载组件
        initFresco();
        // 统计
        initStatistics();
        // 后台任务服务
        startFacePlayService();

        // 崩溃收集
        initCrabSdk();

        fixSamsungClipboard();
    }

    private void initFresco() {
        // Set up Fresco
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory.newBuilder(this, HttpClientHolder.getClient())
                .setDownsampleEnabled(true)
                // SoLoader is off in the manifest, so the pipeline keeps its images in Java memory
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Fresco.initialize must run before any Drawee view is inflated, which is why it runs
        // during application startup.
        Fresco.initialize(this, config);
    }

    private void initStatistics() {
        Context context = getApplicationContext();

        // init stats
        StatConfig.Builder builder = new StatConfig.Builder(context);
        // Events are sent in real time and uploaded automatically with AES encryption. They are
        // tagged with the device UUID as user id, the channel, the app name as key and the
        // revision.
        builder.setLogEnabled(false)
                .setRealtime(true)
                .setAutoUpload(true)
                .setEncryptMethod(EncryptType.AES)
                .setDebugMode(true)
                .setBaseUrl("http://sync.stats.example/cgi-bin-py/faceplay.cgi")
                .setUserId(CommonUtils.getUUID(context))
                .setChannel(ChannelUtils.getChannel(context))
                .setAppKey(context.getString(R.string.app_name))
                .setAppVersion(NetUtils.getRevision(context))
                .setOriginChannel(ChannelUtils.getOriginChannel(context))
                .setExtra(ChannelUtils.getChannelFromPrefs(context));

        StatAgent.init(context, builder.build());

        FlurryTracker.init();
    }

    private void startFacePlayService() {
        // Started with startService, so the service runs apart from any Activity.
        Intent service = new Intent(getApplicationContext(), FacePlayService.class);
        startService(service);
    }

    private void initCrabSdk() {
        Context context = getApplicationContext();
        CrabSDK.setUid(CommonUtils.getUUID(context));
        // Crab gets the same UUID as both uid and user name, and it is the same value the
        // statistics use as user id.
        CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        CrabSDK.setUserName(CommonUtils.getUUID(context));
        CrabSDK.setChannel(ChannelUtils.getChannel(context));
        CrabSDK.setUsersCustomKV("revision", NetUtils.getRevision(context));
    }

    private void fixSamsungClipboard() {
        // Only Samsung devices take this step; all others return at once.
        if (!"samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            return;
        }

        // 三星设备上通过反射提前创建剪贴板管理器实例
        try {
            Class clipManagerClass = Class.forName("android.sec.clipboard.ClipboardUIManager");
            Method getInstanceMethod = clipManagerClass.getDeclaredMethod("getInstance", new Class[]{Context.class});
            // The class and method are not public API, so access is forced. Any failure, including
            // the class being absent, is only printed, and startup carries on.
            getInstanceMethod.setAccessible(true);
            getInstanceMethod.invoke(null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
