/*
 * Keeps the last known TaskState for each resource key and passes state, progress, count and burst
 * notifications to registered listeners. Callers on any thread invoke updateState,
 * notifyProgressChange, notifyCountChange or notifyBurstEvent. Each of these captures its values
 * at once and posts a Runnable to the main looper, where the matching listener list is walked
 * under that list's own lock. State and progress listeners are stored in lists parallel to their
 * ResFilter lists, so add and remove must change both at the same index. Until markInitialized is
 * called, getResState also records every key it is asked about, which getPendingKeys returns.
 */
package com.taldatec.download.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldatec.download.MoboDownload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述：下载状态的管理者，应用启动后，统一在这里监听下载资源状态的改变，并通过{@link TaskState}和{@link ResFilter}
 * 通知注册的{@link StateListener}监听者，由于监听者一般在UI线程，所以当出现状态改变时，该管理者会将消息调度到主线程 <p>
 */
public class ResStateManager {

    private static volatile ResStateManager instance;
    private Context context;
    /**
     * Parallel to stateFilters: the listener at index i is filtered by the filter at index i, and
     * both lists are changed only while holding the stateListeners lock; progressListeners and
     * progressFilters follow the same rule under the progressListeners lock.
     */
    private final ArrayList<StateListener> stateListeners;
    private final ArrayList<ResFilter> stateFilters;
    private final ArrayList<ProgressListener> progressListeners;
    private final ArrayList<ResFilter> progressFilters;
    private final ArrayList<CountListener> countListeners;
    private final ArrayList<BurstListener> burstListeners;
    /**
     * Last known state per resource key, written from any thread by updateState and
     * initResState, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, TaskState> resStates;
    /**
     * Created by the first getResState call made before initialization and stays null if no key is
     * queried before markInitialized; a key asked for twice is added twice.
     */
    private ArrayList<String> pendingKeys;

    /**
     * Bound to the main looper, so every listener callback posted by this class runs on the main
     * thread whatever thread the caller is on.
     */
    private final Handler mainHandler;
    /**
     * Volatile so that a markInitialized call on one thread is seen by getResState on another.
     */
    private volatile boolean initialized;

    private ResStateManager(Context context) {
        this.context = context;
        stateListeners = new ArrayList<>();
        stateFilters = new ArrayList<>();
        progressListeners = new ArrayList<>();
        progressFilters = new ArrayList<>();
        countListeners = new ArrayList<>();
        burstListeners = new ArrayList<>();
        resStates = new ConcurrentHashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked locking on the volatile field creates one manager. The application context is
     * kept so the singleton never holds an Activity passed in, and the context argument of later
     * calls is ignored.
     */
    public static ResStateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ResStateManager.class) {
                if (instance == null) {
                    instance = new ResStateManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Runs before each add while that list's lock is held. When more than 30 entries are already
     * present it logs every listener class; when MoboDownload.debug is set it then throws, so the
     * add that triggered it does not happen and the lock is released as the exception leaves the
     * synchronized block.
     */
    private void checkListenerLeak(List<?> list) {
        if (list != null && list.size() > 30) {
            Log.w("ResStateManager", "There may be some leaked listener, attention please!");
            for (Object listener : list) {
                Log.w("ResStateManager", "listener=" + listener.getClass().getName());
            }
            if (MoboDownload.debug) {
                throw new IllegalStateException("There may be some leaked listener, attention please!");
            }
        }
    }

    /**
     * Returns null when neither initResState nor updateState has stored a state for the key.
     */
    public TaskState getResState(String resKey) {
        final TaskState status;
        if (!initialized) {
            // 初始化完成前查询过的key会被记录下来
            if (pendingKeys == null) {
                pendingKeys = new ArrayList<>();
            }
            pendingKeys.add(resKey);
            status = resStates.get(resKey);
        } else {
            status = resStates.get(resKey);
        }
        return status;
    }

    public void markInitialized() {
        initialized = true;
    }

    /**
     * The count is captured by the Runnable, so each call delivers its own value even if several
     * are queued before the main thread runs them.
     */
    public void notifyCountChange(final int count) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                synchronized (countListeners) {
                    if (MoboDownload.debug) {
                        Log.d("ResStateManager", "notifyCountChange downloading count="
                                + count);
                    }
                    for (CountListener listener : countListeners) {
                        listener.onCountChanged(count);
                    }
                }
            }
        };
        mainHandler.post(runnable);
    }

    public void updateState(DownloadRecord task) {
        updateState(task, null);
    }

    /**
     * The map is updated at once on the caller's thread, so getResState sees the new state before
     * listeners are told. Key, type and state are read up front, so later changes to task do not
     * alter what listeners receive.
     */
    public void updateState(DownloadRecord task, final StateListener excludeListener) {
        final String key = task.getResKey();
        final ResType type = task.getSource();
        final TaskState state = task.getStatus();
        resStates.put(key, state);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                synchronized (stateListeners) {
                    if (MoboDownload.debug) {
                        Log.d("ResStateManager", "notifyStateChange resKey=" + key + " state=" + state);
                    }
                    int stateSize = stateListeners.size();
                    for (int i = 0; i < stateSize; i++) {
                        StateListener listener = stateListeners.get(i);
                        ResFilter filter = stateFilters.get(i);
                        // Compared by identity, so the given listener is not called back about
                        // this change; passing null skips nobody, because null listeners are never
                        // registered.
                        if (listener == excludeListener) {
                            continue;
                        }
                        // A null filter accepts every type and state. Otherwise both checks must
                        // pass: a null type or state, or a mask sharing no bit with it, skips the
                        // listener.
                        boolean isListenerTypeMatched = filter == null ? true : filter.matchesResType(type);
                        boolean isListenerStateMatched = filter == null ? true : filter.matchesState(state);
                        if (isListenerTypeMatched && isListenerStateMatched) {
                            listener.onStateChanged(key, state);
                        }
                    }
                }
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Removes the filter at the same index so the two lists stay aligned; a null or unregistered
     * listener is ignored.
     */
    public void removeProgressListener(ProgressListener listener) {
        if (listener != null) {
            synchronized (progressListeners) {
                int index = progressListeners.indexOf(listener);
                if (index != -1) {
                    progressListeners.remove(index);
                    progressFilters.remove(index);
                }
            }
        }
    }

    /**
     * A listener already present is not added again and keeps its first filter; a null filter
     * means no filtering. addStateListener follows the same rules.
     */
    public void addProgressListener(ProgressListener listener, ResFilter filter) {
        if (listener != null) {
            synchronized (progressListeners) {
                if (!progressListeners.contains(listener)) {
                    checkListenerLeak(progressListeners);
                    progressListeners.add(listener);
                    progressFilters.add(filter);
                }
            }
        }
    }

    public void removeStateListener(StateListener listener) {
        if (listener != null) {
            synchronized (stateListeners) {
                int index = stateListeners.indexOf(listener);
                if (index != -1) {
                    stateListeners.remove(index);
                    stateFilters.remove(index);
                }
            }
        }
    }

    public void addStateListener(StateListener listener, ResFilter filter) {
        if (listener != null) {
            synchronized (stateListeners) {
                if (!stateListeners.contains(listener)) {
                    checkListenerLeak(stateListeners);
                    stateListeners.add(listener);
                    stateFilters.add(filter);
                }
            }
        }
    }

    /**
     * 如果需要查询资源状态，则需调用该方法进行数据初始化
     */
    public void initResState(String resKey, TaskState state) {
        // Unlike updateState, this only raises a state: it stores it when the key is new or when
        // its flag is larger than the stored one. Example: a stored flag of 2 is replaced by 8 but
        // kept against 1.
        TaskState existedState = resStates.get(resKey);
        if (existedState == null) {
            resStates.put(resKey, state);
            if (MoboDownload.debug) {
                Log.d("ResStateManager", "initResState= " + resKey + " : " + state);
            }
        } else if (existedState.flag < state.flag) {
            resStates.put(resKey, state);
            if (MoboDownload.debug) {
                Log.d("ResStateManager", "initResState= " + resKey + " : " + state);
            }
        }
    }

    /**
     * Returns the live list, or null if no key was queried before markInitialized.
     */
    public List<String> getPendingKeys() {
        return pendingKeys;
    }

    public void notifyBurstEvent(final int event) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                synchronized (burstListeners) {
                    if (MoboDownload.debug) {
                        Log.d("ResStateManager", "notifyBurstEvent event=" + event);
                    }
                    for (BurstListener listener : burstListeners) {
                        listener.onBurstEvent(event);
                    }
                }
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Only the resource type part of a filter is checked for progress; its state mask is not
     * consulted.
     */
    public void notifyProgressChange(DownloadRecord task) {
        final String key = task.getResKey();
        final ResType type = task.getSource();
        final int percentage = task.getProgress();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                synchronized (progressListeners) {
                    if (MoboDownload.debug) {
                        Log.d("ResStateManager", "notifyProgressChange resKey=" + key + " percentage="
                                + percentage);
                    }
                    int progressSize = progressListeners.size();
                    for (int i = 0; i < progressSize; i++) {
                        ProgressListener listener = progressListeners.get(i);
                        ResFilter filter = progressFilters.get(i);
                        boolean isListenerTypeMatched = filter == null ? true : filter.matchesResType(type);
                        if (isListenerTypeMatched) {
                            listener.onProgressChanged(key, percentage);
                        }
                    }
                }
            }
        };
        mainHandler.post(runnable);
    }

    public interface ProgressListener {
        void onProgressChanged(String resKey, int percentage);
    }

    public interface StateListener {
        void onStateChanged(String resKey, TaskState state);
    }

    public interface CountListener {
        void onCountChanged(int count);
    }

    public interface BurstListener {
        void onBurstEvent(int code);
    }

    /**
     * Both masks start at -1, all bits set, so a new filter matches every type and every state
     * whose flag is non-zero.
     */
    public static class ResFilter {

        private int typeMask = -1;
        private int stateMask = -1;

        /**
         * Replaces the match-all mask with the OR of the given masks: masks 1 and 4 give 5, which
         * matches a type with mask 4 but not one with mask 2. An empty argument list gives 0,
         * matching nothing; a null array leaves the mask unchanged.
         */
        public void setResTypes(ResType... types) {
            if (types != null) {
                typeMask = 0;
                for (ResType type : types) {
                    typeMask |= type.mask;
                }
            }
        }

        public boolean matchesState(TaskState state) {
            return state == null ? false : ((stateMask & state.flag) != 0);
        }

        public boolean matchesResType(ResType resType) {
            return resType == null ? false : ((typeMask & resType.mask) != 0);
        }
    }
}
