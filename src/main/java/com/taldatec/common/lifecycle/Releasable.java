package com.taldatec.common.lifecycle;

/**
 * 资源的回收接口
 */
public interface Releasable {

    /**
     * 重复调用无效
     */
    void release();
}
