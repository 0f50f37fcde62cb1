/*
 * Process-wide registry that maps integer share types to strategy classes and caches one instance
 * per type. findShareByType checks the last strategy it returned, then the cache. Only then does
 * it create an instance by reflection from the registered class. Every caller therefore gets the
 * same object for a given type and shares its fields. Registration happens once, in the private
 * constructor.
 */
package com.baidu.faceplay.share;

import android.util.SparseArray;

import com.baidu.faceplay.common.storage.NetUtils;
import com.baidu.faceplay.share.facebook.FacebookShare;
import com.baidu.faceplay.share.twitter.TwitterShare;
import com.taldatec.common.log.Logger;

/**
 * Msg : manage share all strategy cache in here
 */
class ShareManager {

    private static int shareTypeCount;

    private static final String TAG = ShareManager.class.getSimpleName();

    /**
     * volatile together with the double-checked lock in getInstance makes sure one fully built
     * instance is seen by all threads.
     */
    private static volatile ShareManager instance;
    private ShareStrategy currentShare;
    private SparseArray<ShareStrategy> shareCache = new SparseArray<ShareStrategy>();
    private SparseArray<Class<? extends ShareStrategy>> shareTypes = new SparseArray<Class<? extends ShareStrategy>>();

    private ShareManager () {
        registerShares();
    }

    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 通过一个唯一的key值创建一个ShareImp
     */
    private ShareStrategy createShare(int type) {
        Class<? extends ShareStrategy> shareImp = shareTypes.get(type);
        if (shareImp != null) {
			try {
				// newInstance needs an accessible no-argument constructor. Failures are printed
				// and give null.
				return shareImp.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
        } else {
            // Unknown types are logged and give null, which SharePanel then reports as no
            // implementation found.
            NetUtils.logMessage("share type is wrong : " + type); 
        }
        return null;
    }

    private void registerShares() {
		shareTypes.put(4, FacebookShare.class);
    	    shareTypes.put(1, TwitterShare.class);
    	    shareTypes.put(10, CommonShare.class);
    	    shareTypes.put(11, AppShare.class);
    	    shareTypeCount = shareTypes.size();
    }
    
    /**
     * 通过一个imp实现对象获取一个ShareImp实现类
     */
    public ShareStrategy findShareByType(int key) {
    	    Logger.d(TAG, "findShareByType : " + key);
        // Fast path: asking for the same type as last time returns currentShare without a cache
        // lookup, e.g. two type-1 shares in a row.
        if (currentShare != null && currentShare.getType() == key) {
            return currentShare;
        }
        currentShare = shareCache.get(key);
        // A failed creation is not cached, so a later request for the same type tries again.
        // currentShare stays null after such a failure.
        if (currentShare == null) {
            currentShare = createShare(key);
            if (currentShare != null) {
                shareCache.put(key, currentShare);
            }
        }
        
        return currentShare;
    }
}
