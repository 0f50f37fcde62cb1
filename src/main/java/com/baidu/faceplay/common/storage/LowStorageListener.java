/*
 * Download filter that rejects a record whose size would not fit in external storage and shows a
 * warning toast on the main thread when it does. getInstance keeps one instance bound to the
 * application context, and isSpaceLow compares the need plus a reserve with the free external
 * space.
 */
package com.baidu.faceplay.common.storage;

import android.content.Context;
import android.widget.Toast;

import com.baidu.faceplay.app.FacePlayApp;
import com.fantasy.fancyu.R;
import com.taldatec.download.manager.DownloadRecord;
import com.taldatec.download.manager.TaskFilterChain;
import com.taldatec.common.utils.ThreadUtils;

public class LowStorageListener implements TaskFilterChain.Filter {

    private static volatile LowStorageListener instance;

    private Context context;

    private LowStorageListener(Context context) {
        this.context = context;
    }


    public static LowStorageListener getInstance(Context context) {
        if (instance == null) {
            synchronized (LowStorageListener.class) {
                if (instance == null) {
                    instance = new LowStorageListener(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static boolean isSpaceLow(long length) {
        return isSpaceLow(length, 0L);
    }

    /**
     * 检测SD卡空间是否不足
     * 
     * @param remain 必需要预留的空间大小
     * @return 需要的空间加预留空间不小于可用空间时返回 true
     */
    public static boolean isSpaceLow(long need, long remain) {
        boolean result = false;
        // 需要的空间长度大0且SD卡存在
        if (need > 0 && StorageUtils.isExternalStorageMounted()) {
            // Example: a need of 100 with a remain of 0 against 100 free bytes counts as low. A
            // failed space query reads as -1, so any positive need then counts as low.
            if (need + remain >= StorageUtils.getAvailableExternalSpace()) {
                result = true;
            }
        }
        return result;
    }

    public boolean notifyLowStorage(final Context context, long need) {
        ThreadUtils.runOnMain(new Runnable() {
            public void run() {
                Toast.makeText(context, R.string.storage_not_enough, Toast.LENGTH_SHORT)
                        .show();
            }
        });
        // Always returns true, so accept yields false after the warning.
        return true;
    }

    @Override
    public boolean accept(DownloadRecord record) {
        // True when space suffices; otherwise the warning is shown and the record is rejected.
        return !isSpaceLow(record.getSize()) || !notifyLowStorage(FacePlayApp.getApp(), record.getSize());
    }

}
