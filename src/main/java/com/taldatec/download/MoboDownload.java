/*
 * Static entry point for the download module: init must be called exactly once, before any getter,
 * because every getter throws IllegalStateException until then and a second init throws too. init
 * keeps the application context, builds the Config from a ConfigBuilder, and hands two named tasks
 * to AppInitializer, one initializing DownloadManager and one, through runPostedDelayed, starting
 * DownloadService. The getters then read the listeners and interceptors held in that Config.
 */
package com.taldatec.download;

import android.content.Context;
import android.content.Intent;

import com.taldatec.common.init.AppInitializer;
import com.taldatec.common.init.ScheduledTask;
import com.taldatec.common.utils.Preconditions;
import com.taldatec.download.bridge.DownloadConfig;
import com.taldatec.download.downloads.provider.DownloadService;
import com.taldatec.download.downloads.storage.DownloadStorage;
import com.taldatec.download.manager.DownloadManager;
import com.taldatec.download.manager.TaskFilterChain;

public final class MoboDownload {

    public static final boolean debug = DownloadConfig.debugEnabled;

    private static Context appContext;
    private static Config config;

    public static Context getAppContext() {
        checkInitialized();
        return appContext;
    }

    public static void init(Context context, ConfigBuilder configBuilder) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(configBuilder, "configBuilder");
        checkNotInitialized();

        // The application context is kept so the static field doesn't hold an activity; a non-null
        // appContext is the only flag both guard methods check.
        appContext = context.getApplicationContext();
        config = configBuilder.build();
        AppInitializer.runPosted(new ScheduledTask("initResDownloader") {
            @Override
            public void execute() {
                DownloadManager.getInstance(appContext).init();
            }
        });
        AppInitializer.runPostedDelayed(new ScheduledTask("startDownloadService") {
            @Override
            public void execute() {
                appContext.startService(new Intent(appContext, DownloadService.class));
            }
        });
    }

    public static Config getConfig() {
        checkInitialized();
        return config;
    }

    public static DownloadListener getDownloadListener() {
        checkInitialized();
        return config.getDownloadListener();
    }

    public static ComponentListener getComponentListener() {
        checkInitialized();
        return config.getComponentListener();
    }

    public static TaskFilterChain getInterceptors() {
        checkInitialized();
        return config.getInterceptors();
    }

    private static void checkInitialized() {
        if (appContext == null) {
            throw new IllegalStateException("MoboDownload must be initialized firstly!");
        }
    }

    private static void checkNotInitialized() {
        if (appContext != null) {
            throw new IllegalStateException("MoboDownload has been initialized!");
        }
    }

    /**
     * Built only through ConfigBuilder, since the constructor is private; package-private fields
     * let the builder write them directly.
     */
    public static class Config {
        String appKey;
        String appSecret;
        String appChannel;
        DownloadListener downloadListener;
        ComponentListener componentListener;
        TaskFilterChain interceptors;
        DownloadStorage storage;

        private Config() {
        }

        public String getAppKey() {
            return appKey;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getAppChannel() {
            return appChannel;
        }

        public DownloadListener getDownloadListener() {
            return downloadListener;
        }

        public ComponentListener getComponentListener() {
            return componentListener;
        }

        public TaskFilterChain getInterceptors() {
            return interceptors;
        }

        public DownloadStorage getStorage() {
            return storage;
        }
    }

    public final static class ConfigBuilder {
        private MoboDownload.Config config = new MoboDownload.Config();

        /**
         * Starts from TaskFilterChain.DEFAULT, so addInterceptor adds filters to that chain object
         * rather than to a new one.
         */
        public ConfigBuilder() {
            config.interceptors = TaskFilterChain.DEFAULT;
        }

        /**
         * Applies at once to the process-wide OptionsHolder rather than to this Config, even if
         * build is never called; a null argument keeps the current options.
         */
        public ConfigBuilder setOptions(DownloadResources options) {
            OptionsHolder.setOptions(options);
            return this;
        }

        public ConfigBuilder addInterceptor(TaskFilterChain.Filter interceptor) {
            config.interceptors.addFilter(interceptor);
            return this;
        }

        /**
         * Replaces unset listeners and storage with defaults so the getters never return null for
         * them; the same Config object is returned every time, so builder calls after build still
         * change it.
         */
        public MoboDownload.Config build() {
            if (config.downloadListener == null) {
                config.downloadListener = DownloadListener.EMPTY;
            }
            if (config.componentListener == null) {
                config.componentListener = ComponentListener.EMPTY;
            }
            if (config.storage == null) {
                config.storage = DownloadStorage.DEFAULT;
            }
            return config;
        }
    }

}
