package com.taldatec.common.lifecycle;

/**
 * 资源的回收注册器
 */
public interface ReleaseRegistrar {
    /**
     * 注册需要回收的类
     */
    public void register(Object releasable);
}
