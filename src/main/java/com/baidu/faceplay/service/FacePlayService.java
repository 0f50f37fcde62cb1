package com.baidu.faceplay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台任务服务: started once by FacePlayApp at start-up; it keeps no work of its own.
 */
public class FacePlayService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
