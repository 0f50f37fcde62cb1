/*
 * Describes one resource type by name, bit mask and the DownloadRecord subclass built for it, with
 * equality over all three.
 */
package com.taldatec.download.manager;

import android.text.TextUtils;

/**
 * 描述：资源类型实体，一些主流的资源类型已经在{@link com.taldatec.download.bridge.DownloadConfig#downloadSources}中填充，<br/>
 * 如果业务需要添加资源类型，需要自行将其填充至{@link com.taldatec.download.bridge.DownloadConfig#downloadSources}中，
 * 在增加资源类型时注意mask应为2的幂 <p>
 */
public class ResType {
    public String name;
    public int mask;
    public Class<? extends DownloadRecord> taskClass;

    public ResType(String name, int mask, Class<? extends DownloadRecord> clazz) {
        this.name = name;
        this.mask = mask;
        this.taskClass = clazz;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null && o instanceof ResType) {
            ResType type = (ResType) o;
            equal = TextUtils.equals(name, type.name)
                    && mask == type.mask
                    && (taskClass == null ? type.taskClass == null : taskClass.equals(type.taskClass));
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Computes ((1*31 + name hash)*31 + mask)*31 + canonical class name hash. This number is
        // what ResDownloadDao stores per row, so changing the name, mask or class makes stored
        // rows stop matching.
        int hash = 1;
        int[] base = {name.hashCode(), mask, taskClass.getCanonicalName().hashCode()};
        for (int i : base) {
            hash = hash * 31 + i;
        }
        return hash;
    }
}
