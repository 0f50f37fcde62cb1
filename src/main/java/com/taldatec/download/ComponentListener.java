/*
 * Callback interface for component changes: one method passes a ComponentName, the other two pass
 * a component name string with an int status or a boolean active flag. EMPTY is a shared instance
 * whose three methods do nothing, and MoboDownload.ConfigBuilder.build falls back to it when no
 * listener was set.
 */
package com.taldatec.download;

import android.content.ComponentName;
import android.content.Context;

public interface ComponentListener {

    ComponentListener EMPTY = new ComponentListener() {
        @Override
        public void onComponentChanged(Context context, ComponentName component) {

        }

        @Override
        public void onStatusChanged(Context context, String componentName, int status) {

        }

        @Override
        public void onFlagChanged(Context context, String componentName, boolean active) {

        }
    };

    /**
     * 功能模块变化指示器
     * @param component 组件模块
     */
    void onComponentChanged(Context context, ComponentName component);

    /**
     * 组件状态变化通知
     * @param component 功能模块
     * @param status 组件状态
     */
    void onStatusChanged(Context context, String component, int status);

    /**
     * 组件激活状态变化通知
     * @param component 功能模块
     * @param active 组件激活状态
     */
    void onFlagChanged(Context context, String component, boolean active);
}
