/*
 * Turns a click on a download item into a DownloadManager call chosen by the item's TaskState:
 * start, pause, resume, open the finished file, or offer to download it again. The listener gets
 * onActionRequested before the call and onActionPerformed after it, with one of the ACTION_ codes.
 * Items are matched to records by their title, which is used as the task key. refreshStatus copies
 * the state from ResStateManager and the progress from DownloadManager onto an item.
 */
package com.taldatec.download.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.taldatec.download.downloads.provider.DownloadInstaller;
import com.taldatec.download.util.DisplayUtils;

/**
 * Handle Action
 */
public class TaskActionHandler {
    /**
     * Codes passed to onActionPerformed; a CHECKING click reports 0, which matches none of them.
     */
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_PAUSE = 2;
    public static final int ACTION_RESUME = 3;
    public static final int ACTION_OPEN = 4;
    public static final int ACTION_REDOWNLOAD = 5;
    public interface ActionListener {
        /**
         * Task action triggered
         * 
         * @param status
         *            Current task status
         * @param t
         *            The downloadable task
         * @param v
         *            View
         * @param pos
         *            Position
         */
        void onActionRequested(TaskState status, Downloadable t, View v,
                int pos);

        /**
         * Task action done
         * 
         * @param status
         *            Current task status
         * @param action
         *            The action
         * @param t
         *            The downloadable task
         * @param v
         *            View
         * @param pos
         *            Position
         * 
         */
        void onActionPerformed(TaskState status, int action, Downloadable t, View v,
                int pos);
    }

    protected Context context;
    protected DownloadManager manager;
    protected final ActionListener listener;

    /**
     * Lets the constructor accept a null listener, so no call site has to check listener for null.
     */
    private static final ActionListener NO_OP_LISTENER = new ActionListener() {
        @Override
        public void onActionRequested(TaskState status, Downloadable t, View v, int pos) {
        }

        @Override
        public void onActionPerformed(TaskState status, int action, Downloadable t, View v, int pos) {
        }
    };

    public TaskActionHandler(Context context, ActionListener listener) {
        this.context = context;
        this.listener = listener == null ? NO_OP_LISTENER : listener;
        // The handler holds the DownloadManager singleton for its whole life.
        this.manager = DownloadManager.getInstance(context);
    }

    /**
     * Sync local download state to the downloadable item
     */
    public static void refreshStatus(Context context, Downloadable item) {
        // The title is the lookup key, so an item without one is left unchanged.
        if (item == null || TextUtils.isEmpty(item.getTitle())) {
            return;
        }
        String key = item.getTitle();
        TaskState status = ResStateManager.getInstance(context).getResState(item.getTitle());
        // An unknown state becomes UNDOWNLOAD and keeps its progress; if a key is in both maps,
        // the completed 100 overwrites the active progress.
        item.setStatus(status == null ? TaskState.UNDOWNLOAD : status);
        if (status != null) {
            DownloadManager manager = DownloadManager.getInstance(context);
            DownloadRecord active = manager.getActiveTask(key);
            if (active != null) {
                item.setProgress(active.getProgress());
            }
            DownloadRecord completed = manager.getCompletedTask(key);
            if (completed != null) {
                item.setProgress(100);
            }
        }
    }

    /**
     * Only the positive button forwards to the listener; cancel just dismisses. record.getSize() is
     * read while the message is built.
     */
    public Dialog createBrokenFileDialog(Context context, final DownloadRecord record,
            final DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(String.format("Download file has been broken! Re-Download it (%s)?", DisplayUtils.formatSize(record.getSize())))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(dialog, which);
                    }

                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
    }

    public void handleClick(final View v, final Downloadable item, final int position) {
        if (item == null) {
            return;
        }
        final TaskState status = item.getStatus();
        String key = item.getTitle();
        // The status is read once; every branch except default calls onActionRequested first.
        switch (status) {
            // UNDOWNLOAD and DELETE both start a download through onDeleteAction, which reports
            // ACTION_DELETE.
            case UNDOWNLOAD:
            case DELETE:
                // start the download when the user clicks the download button
                listener.onActionRequested(status, item, v, position);
                onDeleteAction(item, v, position);
                break;
            // A task in any of these four states is paused; onPauseAction does nothing when the
            // title has no active record.
            case STARTUP:
            case WAITING:
            case DOWNLOADING:
            case RESUME:
                listener.onActionRequested(status, item, v, position);
                onPauseAction(item, v, position);
                break;
            // PAUSED and FAILED are the two states DownloadManager.resumeTask accepts.
            case PAUSED:
            case FAILED:
                listener.onActionRequested(status, item, v, position);
                onResumeAction(item, v, position);
                break;
            case FINISH:
                listener.onActionRequested(status, item, v, position);
                // onActionPerformed fires only on open or on the dialog's OK; cancel reports
                // nothing.
                final DownloadRecord completed = manager.getCompletedTask(key);
                // missing or broken file: offer to download it again
                if (completed == null || !completed.isFileAvailable() || completed.isBroken()) {
                    // without a completed task, the item's own record gives the size
                    createBrokenFileDialog(context, completed != null ? completed : item.getRecord(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onRedownloadAction(item, v, position);
                                }
                            }).show();
                } else {
                    onOpenAction(item, v, position);
                }
                break;
            // No manager call is made while the md5 check runs; the click is reported at once with
            // action 0.
            case CHECKING:
                listener.onActionRequested(status, item, v, position);
                listener.onActionPerformed(status, 0, item, v, position);
                break;
            default:
                break;
        }
    }

    protected void onDeleteAction(Downloadable item, View v, int position) {
        TaskState status = item.getStatus();
        // The item's record is started as a new download; the listener then receives
        // ACTION_DELETE.
        DownloadUtils.startDownload(item.getRecord());
        listener.onActionPerformed(status, ACTION_DELETE, item, v, position);
    }

    protected void onPauseAction(Downloadable item, View v, int position) {
        TaskState status = item.getStatus();
        DownloadRecord record = manager.getActiveTask(item.getTitle());
        if (record != null) {
            // pauseTask itself skips records that are not downloading, yet the listener still
            // receives ACTION_PAUSE here.
            manager.pauseTask(record);
            listener.onActionPerformed(status, ACTION_PAUSE, item, v, position);
        }
    }

    protected void onResumeAction(Downloadable item, View v, int position) {
        TaskState status = item.getStatus();
        DownloadRecord record = manager.getActiveTask(item.getTitle());
        if (record != null) {
            // resumeTask skips records that are not PAUSED or FAILED, but ACTION_RESUME is still
            // reported.
            manager.resumeTask(record);
            listener.onActionPerformed(status, ACTION_RESUME, item, v, position);
        }
    }

    protected void onOpenAction(Downloadable item, View v, int position) {
        TaskState status = item.getStatus();
        DownloadRecord record = manager.getCompletedTask(item.getTitle());
        if (record != null) {
            // The completed record's id is passed to the installer; without a completed record
            // nothing is reported.
            DownloadInstaller.install(context, record.getId());
            listener.onActionPerformed(status, ACTION_OPEN, item, v, position);
        }
    }

    protected void onRedownloadAction(Downloadable item, View v, int position) {
        TaskState status = item.getStatus();
        // Starts the item's record the same way as onDeleteAction, but reports ACTION_REDOWNLOAD.
        DownloadUtils.startDownload(item.getRecord());
        listener.onActionPerformed(status, ACTION_REDOWNLOAD, item, v, position);
    }
}
