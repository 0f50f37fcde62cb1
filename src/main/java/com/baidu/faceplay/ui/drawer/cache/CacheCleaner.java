/*
 * Measures the size of a directory tree and, after the user confirms in a dialog, wipes the
 * download records and the video material and downloads directories. showDialog builds its dialog
 * once and reuses it. Confirming queues the deletion on a background thread, then calls the
 * registered CleanCallback and closes the dialog at once, so the callback can run before the files
 * are gone. setCleanCallback must be called before the user can confirm.
 */
package com.baidu.faceplay.ui.drawer.cache;

import android.content.Context;
import android.view.View;

import com.baidu.faceplay.app.AppDirs;
import com.baidu.faceplay.common.format.ByteSizeFormatter;
import com.baidu.faceplay.common.view.widget.CustomDialog;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.fantasy.fancyu.R;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.utils.ThreadUtils;
import com.taldatec.download.manager.DownloadManager;
import com.taldatec.statistic.StatAgent;

import java.io.File;

public class CacheCleaner {

    /**
     * Resolved once, at class load, from AppDirs' root directory.
     */
    public static final String DOWNLOADS_DIR = AppDirs.getRootDir() + "/downloads";

    private CleanCallback cleanCallback;
    private Context context;
    private CustomDialog dialog;

    public CacheCleaner(Context context) {
        this.context = context;
    }

    /**
     * Sums file lengths and recurses into subdirectories; listFiles returns null for a missing
     * path or a plain file, which counts as 0. For example, a directory holding files of 100 and
     * 50 bytes and a subdirectory with 30 bytes gives 180.
     */
    private long calculateSize(File path) {
        long result = 0;
        File[] files = path.listFiles();
        if(files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    result += calculateSize(files[i]);
                } else {
                    result += files[i].length();
                }
            }
        }
        return result;
    }

    // Renames the directory first so its path is free at once, then deletes the renamed copy.
    private void removeDir(String targetPath){
        File sourceDir = new File(targetPath);
        // The current time in milliseconds gives the renamed sibling a name unlikely to clash with
        // existing entries.
        String dirName = String.valueOf(System.currentTimeMillis());
        File targetDir = new File(sourceDir.getParentFile(), dirName);
        sourceDir.renameTo(targetDir);
        FileUtils.deleteRecursively(targetDir);
    }

    /**
     * Formats the recursive byte count, so a path that does not exist reports the formatted value
     * of 0.
     */
    public String getFormattedSize(String path) {
        long cacheSize = calculateSize(new File(path));
        return ByteSizeFormatter.format(cacheSize);
    }

    public void showDialog() {
        if (dialog == null) {
            dialog = new CustomDialog(context, 1);
            dialog.setTitle(R.string.clean_dialog_title);
            dialog.setContent(R.string.clean_dialog_desc);
            dialog.setCancelable(true);
            dialog.setYesButton(R.string.collect_dialog_yes, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The download manager's files and completed records are cleared first, then
                    // both directories are renamed and deleted, all off the main thread.
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager.getInstance(context).deleteFilesAsync();
                            DownloadManager.getInstance(context).clearCompleted();
                            removeDir(VideoMaterial.getCacheDir());
                            removeDir(DOWNLOADS_DIR);
                        }
                    });
                    cleanCallback.onConfirm();
                    StatAgent.append("cc_cfm");
                    dialog.dismiss();
                }
            });
            dialog.setNoButton(R.string.collect_dialog_no, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    public void setCleanCallback(CleanCallback callback) {
        cleanCallback = callback;
    }

    public interface CleanCallback {
        void onConfirm();
    }
}
