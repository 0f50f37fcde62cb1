package com.taldatec.common.db.dao;

/**
 * Callbacks of the DAO loaders (BaseDao.loadAsync / loadAll).
 */
public class AsyncLoader {

    /**
     * Called on the loading thread for each row read; a null result leaves the row out.
     */
    public interface Transformer<T> {
        T transform(T source);
    }

    /**
     * Called on the main thread once loading ends.
     */
    public interface ResultCallback<R> {
        void onResult(boolean success, R result, Throwable error);
    }
}
