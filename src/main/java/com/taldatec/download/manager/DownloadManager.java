/*
 * Keeps the app's view of downloads: active and completed records in two concurrent maps keyed by
 * task key, plus a map from downloader id to key. The downloader reports status and progress
 * through two inner listeners. Each listener finds the record by id, updates it, forwards the
 * change to ResStateManager and persists it through ResDownloadDao. A FINISH status moves the
 * record to the completed map, after a background md5 check when the record has one. Stored
 * records get their id mapping from init and restoreTasks, and a switch to mobile data schedules a
 * delayed pause of every downloading task.
 */
package com.taldatec.download.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.taldatec.common.db.dao.AsyncLoader;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.bus.BusRegistry;
import com.taldatec.common.task.ExecutorHelper;
import com.taldatec.common.utils.MainThreadHelper;
import com.taldatec.download.MoboDownload;
import com.taldatec.download.OptionsHolder;
import com.taldatec.download.downloads.DownloadBase;
import com.taldatec.download.downloads.DownloadEnqueuer;
import com.taldatec.download.state.dao.ResDownloadDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks download records in two maps keyed by the record's task key: active tasks and completed
 * tasks. keyById maps the downloader's numeric id back to that key so downloader callbacks can
 * find their record.
 */
public class DownloadManager {
	/**
	 * Application context from getInstance; it backs the downloader, the state manager, the store
	 * and the toast shown on a broken file.
	 */
	private final Context context;

	private final ConcurrentHashMap<String, DownloadRecord> activeTasks;
	private final ConcurrentHashMap<String, DownloadRecord> completedTasks;
	private final ConcurrentHashMap<Long, String> keyById;

	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private volatile static DownloadManager instance;
	private final ResStateManager monitor;
	private final DownloadEnqueuer downloader;
	private final DownloadEnqueuer.InfoListener statusListener;
	private final DownloadEnqueuer.ProgressListener progressListener;
	private final ResDownloadDao store;

	/**
	 * Records paused by pauseAllActive; each record is added at most once.
	 */
	private final ArrayList<DownloadRecord> pausedQueue;

	private DownloadManager(Context context) {
		this.context = context;
		activeTasks = new ConcurrentHashMap<String, DownloadRecord>();
		completedTasks = new ConcurrentHashMap<String, DownloadRecord>();
		keyById = new ConcurrentHashMap<Long, String>();
		pausedQueue = new ArrayList<DownloadRecord>();

		// Both listeners are registered on the shared downloader in the constructor, so the
		// singleton registers them once.
		this.downloader = DownloadEnqueuer.getInstance(this.context);
		this.statusListener = new StatusListener();
		this.progressListener = new ProgressListener();
		this.downloader.addInfoListener(statusListener);
		this.downloader.addProgressListener(progressListener);

		this.monitor = ResStateManager.getInstance(this.context);

		this.store = new ResDownloadDao(this.context);
		// networkListener is a field initializer, and Java runs those before the constructor body,
		// so it is already set here.
		BusRegistry.getInstance(context).register(networkListener);
	}

	/**
	 * Progress for an id missing from keyById, or whose record has left activeTasks (for example
	 * after moving to completed), is dropped.
	 */
	private class ProgressListener implements
			DownloadEnqueuer.ProgressListener {
		@Override
		public void onProgress(long id, int progress, long downloadedBytes) {
			if (keyById.containsKey(id)) {
				String resKey = keyById.get(id);
				if (resKey != null) {
					DownloadRecord item = activeTasks.get(resKey);
					if (item != null) {
						item.setProgress(progress);
						item.setDownloadedBytes(downloadedBytes);
						monitor.notifyProgressChange(item);
						// Active time grows only while the app status is DOWNLOADING, so progress
						// reports for waiting or resumed records don't add to it.
						if (item.getStatus() == TaskState.DOWNLOADING) {
							item.accumulateActiveTime();
						}
					}
				}
			}
		}

	}

	/**
	 * Copies the downloader's state into the record and maps the base status to a TaskState;
	 * notifications and persistence run only when that TaskState changed.
	 */
	private class StatusListener implements DownloadEnqueuer.InfoListener {
		@Override
		public void onInfoChanged(long id, DownloadBase base) {
			String key = keyById.get(id);
			if (key != null) {
				DownloadRecord record = activeTasks.get(key);
				if (record != null) {
					// Both old statuses are read before copyFromBase overwrites the record, so the
					// change check and the log compare before with after.
					DownloadBase.TaskStatus oldBaseStatus = record.getBaseStatus();
					TaskState oldStatus = record.getStatus();
					record.copyFromBase(base);
					DownloadBase.TaskStatus newBaseStatus = record.getBaseStatus();
					if (MoboDownload.debug)
						Log.i("DownloadSession", "statusChanged, old:"
								+ oldBaseStatus + " new:" + newBaseStatus + " appState:" + oldStatus
								+ " id:" + record.downloadId + " p:"
								+ record.getTitle());

					switch (newBaseStatus) {
					case PAUSE:
						record.setStatus(TaskState.PAUSED);
						break;
					case FAILED:
						if (MoboDownload.debug)
							Log.d("ResDownloader", record.getTitle() + " Download Failed code:"
									+ record.reason);

						record.setStatus(TaskState.FAILED);
						break;
					case WAITING:
						record.setStatus(TaskState.WAITING);
						break;
					case DOWNLOADING:
						record.setStatus(TaskState.DOWNLOADING);
						break;
					// Progress is forced to 100 and pushed before verifyAndFinish, which sets
					// FINISH at once without an md5, or CHECKING until the background check ends.
					case FINISH:
						if (MoboDownload.debug)
							Log.d("ResDownloader", record.getTitle() + "Download Finish");
						record.setProgress(100);
						record.setStatus(TaskState.FINISH);
						record.setDownloadState(DownloadRecord.DownloadState.DOWNLOADED);
						monitor.notifyProgressChange(record);
						verifyAndFinish(record);
						break;
					// A cancelled record is dropped from activeTasks, keyById and the store, and
					// is not added to the completed map.
					case CANCEL:
						record.setStatus(TaskState.DELETE);
						removeActiveTask(key);
						break;
					default:
						if (MoboDownload.debug)
							Log.e("ResDownloader", record.getTitle()
									+ "resState=UNDOWNLOAD should not happen! ");

						record.setStatus(TaskState.UNDOWNLOAD);
						break;
					}
					TaskState newStatus = record.getStatus();

					if (MoboDownload.debug && oldBaseStatus != newBaseStatus)
						Log.d("ResDownloader", "resKey=" + key + " oldStatus="
								+ oldBaseStatus + " newStatus=" + newBaseStatus
								+ " ResState=" + newStatus);

					// Example: a WAITING record reporting DOWNLOADING gets one updateState, count
					// notice and store update; further DOWNLOADING reports change nothing and skip
					// all three.
					if (newStatus != oldStatus) {
						if (newStatus != null) {
							monitor.updateState(record);
							monitor.notifyCountChange(getActiveCount());
							store.update(record);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the first caller's context is used, and only its application context is kept; later
	 * arguments are ignored.
	 */
	public static DownloadManager getInstance(Context mContext) {
		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager(mContext.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Completed tasks are keyed by task key; records with no key are never moved. A key that is
	 * already completed is not overwritten or saved again.
	 */
	private void moveToCompleted(DownloadRecord record) {
		if (record == null) {
			return;
		}
		final String key = record.getTaskKey();
		if (TextUtils.isEmpty(key)) {
			return;
		}
		// Dropping the id mapping here makes later downloader callbacks for this id find no key
		// and do nothing.
		DownloadRecord removed = activeTasks.remove(key);
		if (removed != null) {
			long id = removed.getId();
			keyById.remove(id);
		}
		if (!completedTasks.containsKey(key)) {
			completedTasks.put(key, record);
			store.insert(record);
		}
	}

	/**
	 * An unknown key does nothing; the store row is deleted only when an active record was
	 * removed.
	 */
	private void removeActiveTask(String key) {
		DownloadRecord record = activeTasks.remove(key);
		if (record != null) {
			long id = record.getId();
			keyById.remove(id);
			store.delete(key);
		}
	}

	public boolean isManaged(DownloadRecord record) {
		return record != null && !TextUtils.isEmpty(record.getTaskKey())
				&& activeTasks.containsKey(record.getTaskKey());
	}

	/**
	 * Completed records always give false, because isManaged looks only in activeTasks.
	 */
	private boolean isDownloading(DownloadRecord record) {
		boolean downloading = false;
		if (isManaged(record)) {
			TaskState status = record.getStatus();
			switch (status) {
			case STARTUP:
			case WAITING:
			case RESUME:
			case DOWNLOADING:
				downloading = true;
				break;
			default:
				break;
			}
		}
		return downloading;
	}

	/**
	 * As with isDownloading, only active records qualify, so a completed record is never resumed.
	 */
	private boolean isResumable(DownloadRecord record) {
		boolean resumable = false;
		if (isManaged(record)) {
			TaskState status = record.getStatus();
			switch (status) {
			case PAUSED:
			case FAILED:
				resumable = true;
				break;
			default:
				break;
			}
		}
		return resumable;
	}

	/**
	 * With an md5 the status stays CHECKING while isMd5Matching runs on ExecutorHelper's
	 * background step; the rest of the completion happens in onPostExecute.
	 */
	private void verifyAndFinish(final DownloadRecord record) {
		if (!record.hasMd5()) {
			record.setBroken(false);
			record.setStatus(TaskState.FINISH);
			moveToCompleted(record);
		} else {
			// check md5
			record.setStatus(TaskState.CHECKING);
			new ExecutorHelper<DownloadRecord, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(DownloadRecord... params) {
					super.doInBackground(params);
					DownloadRecord item = params[0];
					boolean check = false;
					try {
						// An exception during the check leaves check false, so the record is
						// marked broken.
						check = item.isMd5Matching();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return check;
				}

				@Override
				protected void onPostExecute(Boolean check) {
					super.onPostExecute(check);
					if (check) {
						// A failed check marks the record broken; handleClick offers to download a
						// broken FINISH record again.
						record.setBroken(false);
					} else {
						record.setBroken(true);
						String errorText = OptionsHolder.getOptions().getPackageBrokenText(record.getTitle());
						Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
					}
					record.setStatus(TaskState.FINISH);
					// moveToCompleted runs before the notifications, so the count sent already
					// excludes this record.
					moveToCompleted(record);
					monitor.updateState(record);
					monitor.notifyCountChange(getActiveCount());
					store.update(record);
				}
			}.execute(record);
		}
	}

	/** -------------------public callers-------------------- */

	/**
	 * get task by key
	 */
	public DownloadRecord getActiveTask(final String key) {
		// ConcurrentHashMap.get throws on a null key, so a null key returns null here instead.
		DownloadRecord record = null;
		if (key != null) {
			record = activeTasks.get(key);
		}
		return record;
	}

	/**
	 * Look up a download task by key
	 */
	public DownloadRecord getCompletedTask(final String key) {
		DownloadRecord record = null;
		if (key != null) {
			record = completedTasks.get(key);
		}
		return record;
	}

	/**
	 * get download task count
	 */
	public int getActiveCount() {
		// Counts active records only; completed ones are not included.
		return activeTasks.size();
	}

	/**
	 * Initialize the download manager
	 */
	public void init() {
		long time = 0;
		if (MoboDownload.debug) {
			time = System.currentTimeMillis();
		}
		// Restore
		store.loadAll(new AsyncLoader.Transformer<DownloadRecord>() {
			@Override
			public DownloadRecord transform(DownloadRecord data) {
				if (data.isDownloaded()) {
					completedTasks.put(data.getTaskKey(), data);
				} else {
					activeTasks.put(data.getTaskKey(), data);
				}
				return data;
			}
		});

		// restoreTasks rebuilds keyById for the restored active records, so downloader callbacks
		// for them resolve.
		restoreTasks();
		monitor.notifyCountChange(getActiveCount());
		if (MoboDownload.debug)
			Log.d("ResDownloader", "init take millis:" + (System.currentTimeMillis() - time));
	}

	/**
	 * Restore download task and key re-mapping
	 * 
	 */
	public void restoreTasks() {
		// Records whose key is empty are collected and removed after the loop, not during it.
		ArrayList<String> dirties = new ArrayList<String>();
		for (DownloadRecord record : activeTasks.values()) {
			String key = record.getTaskKey();
			if (!TextUtils.isEmpty(key)) {
				keyById.put(record.getId(), key);
				monitor.initResState(key, record.getStatus());
			} else {
				dirties.add(key);
			}
		}
		for (String key : dirties) {
			activeTasks.remove(key);
		}
		for (DownloadRecord record : completedTasks.values()) {
			String key = record.getTaskKey();
			if (!TextUtils.isEmpty(key)) {
				monitor.initResState(key, record.getStatus());
			}
		}
		// Initialization is marked before pending keys are read; each key queried before this
		// point that names a record in either map gets its state and progress pushed.
		monitor.markInitialized();
		List<String> keys = monitor.getPendingKeys();
		if (keys != null && keys.size() > 0) {
			for (String key : keys) {
				DownloadRecord dr = findTask(key);
				if (dr != null) {
					if (MoboDownload.debug)
						Log.d("ResDownloader", "resKey: " + key
								+ " query state before all ready!");

					monitor.updateState(dr);
					monitor.notifyProgressChange(dr);
				}
			}
		}
	}

	/**
	 * Add a record to download queue
	 * 
	 * @param record
	 *            a record come , notify to update UI
	 */
	public void addActiveTask(DownloadRecord record) {
		if (record != null) {
			final String key = record.getTaskKey();
			// Duplicate or empty keys are ignored, so a second add of the same key does not reset
			// the task.
			if (!TextUtils.isEmpty(key) && !activeTasks.containsKey(key)) {
				// The id is mapped at once, so downloader callbacks for a new record resolve
				// immediately.
				activeTasks.put(key, record);
				keyById.put(record.getId(), key);
				store.insert(record);
				monitor.updateState(record);
				monitor.notifyCountChange(getActiveCount());
			}
		}
	}

	/**
	 * Active records are checked first, so a key present in both maps returns the active record.
	 */
	public DownloadRecord findTask(String key) {
		DownloadRecord record = null;
		if (key != null) {
			record = activeTasks.get(key);
			if (record == null) {
				record = completedTasks.get(key);
			}
		}
		return record;
	}

	/**
	 * Pause task
	 * 
	 * @param record
	 *            the task want to be paused
	 */
	public void pauseTask(DownloadRecord record) {
		// Status is set to PAUSED first; when the downloader later reports PAUSE, the status
		// listener sees no change and skips a second update.
		if (isDownloading(record)) {
			record.setStatus(TaskState.PAUSED);
			downloader.pause(new long[] { record.downloadId });
			monitor.updateState(record);
			store.update(record);
		}
	}

	/**
	 * Delete the download record
	 * 
	 * @param key
	 *            record's key
	 * @param removeFile
	 *            if delete file too
	 */
	public void deleteCompletedTask(final String key, boolean removeFile) {
		// The store row goes first, the file only if asked, then DELETE is pushed to the state
		// manager.
		DownloadRecord record = completedTasks.remove(key);
		if (record != null) {
			store.delete(key);
			if (removeFile) {
				record.deleteFile();
			}
			record.setStatus(TaskState.DELETE);
			monitor.updateState(record);
		}
	}

	/**
	 * Removing entries while iterating over values is allowed by ConcurrentHashMap; files stay on
	 * disk, and deleteFilesAsync deletes them separately.
	 */
	public void clearCompleted() {
		if (!completedTasks.isEmpty()) {
			for (DownloadRecord record : completedTasks.values()) {
				record.setStatus(TaskState.DELETE);
				completedTasks.remove(record.getTaskKey());
				monitor.updateState(record);
			}
			store.clearByType(2);
		}
	}

	/**
	 * Downloaded bytes are reset to 0 but progress is not; the status stays RESUME until the
	 * downloader reports a new one.
	 */
	public void resumeTask(DownloadRecord record) {
		if (isResumable(record)) {
			record.setDownloadedBytes(0);
			record.setStatus(TaskState.RESUME);
			downloader.resume(new long[] { record.downloadId });
			monitor.updateState(record);
			store.update(record);
		}
	}

	/**
	 * Only completed records are looked up, and the file is always deleted; an active key is left
	 * alone.
	 */
	public void deleteTask(String key) {
		deleteCompletedTask(key, true);
	}

	/**
	 * Paths are collected on the calling thread before the worker starts; records stay in
	 * completedTasks.
	 */
	public void deleteFilesAsync() {
		final ArrayList<String> fns = new ArrayList<String>();
		for (DownloadRecord record : completedTasks.values()) {
			fns.add(record.filePath);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String path : fns) {
					FileUtils.deleteFile(path);
				}
			}
		}).start();
	}

	/**
	 * The id array has the size of activeTasks taken up front. Tasks that are not downloading
	 * leave a 0 slot, so the downloader receives zeros for them. If the map shrinks during the
	 * loop, the loop ends with the iterator and the remaining slots stay 0.
	 */
	public void pauseAll() {
		final int length = activeTasks.size();
		final long[] ids = new long[length];
		int index = 0;
		Iterator<DownloadRecord> iterator = activeTasks.values().iterator();
		while (index < length && iterator.hasNext()) {
			DownloadRecord record = iterator.next();
			if (isDownloading(record)) {
				ids[index] = record.downloadId;
				record.setStatus(TaskState.PAUSED);
				monitor.updateState(record);
				store.update(record);
			}
			index++;
		}
		downloader.pause(ids);
	}

	/**
	 * isDownloading never accepts a PAUSED record, so changed becomes true exactly when at least
	 * one active record was downloading.
	 */
	public boolean pauseAllActive() {
		boolean changed = false;
		for (DownloadRecord record : activeTasks.values()) {
			if (isDownloading(record)) {
				if (record.getStatus() != TaskState.PAUSED) {
					changed = true;
				}
				pauseTask(record);
				if (!pausedQueue.contains(record)) {
					pausedQueue.add(record);
				}
			}
		}
		return changed;
	}

	/**
	 * --------------private------------------
	 */
	private final Runnable mPauseDownloadRunnable = new Runnable() {
		@Override
		public void run() {
			if (pauseAllActive()) {
				monitor.notifyBurstEvent(1000);
			}
		}
	};

	/**
	 * BusRegistry subscriber -> listen networkStateChanged
	 */
	private final BusRegistry.BusSubscriber networkListener = new BusRegistry.BusSubscriber() {

		@Override
		public void onNetworkConnected(int connType) {

			// Only a mobile connection schedules the pause, 800 ms later on the main thread; other
			// connection types do nothing.
			if (connType == ConnectivityManager.TYPE_MOBILE) {
				if (MoboDownload.debug)
					Log.d("ResDownloader", "onNetworkConnected - mPauseDownloadRunnable");
				MainThreadHelper.postDelayed(mPauseDownloadRunnable, 800);
			}
		}

		// Losing the network leaves tasks as they are.
		@Override
		public void onNetworkLost(int fromType) {
		}

		@Override
		public void onNetworkChanged(int fromType, int toType) {
			// A switch to mobile from any type schedules the same delayed pause as a fresh mobile
			// connection.
			if (toType == ConnectivityManager.TYPE_MOBILE) {
				if (MoboDownload.debug)
					Log.d("ResDownloader", "onNetworkConnected - mPauseDownloadRunnable");
				MainThreadHelper.postDelayed(mPauseDownloadRunnable, 800);
			}
		}
	};
}
