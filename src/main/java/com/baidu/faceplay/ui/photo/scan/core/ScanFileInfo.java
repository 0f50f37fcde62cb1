/*
 * Plain holder for one found file's name, path, size, time and type.
 */
package com.baidu.faceplay.ui.photo.scan.core;

public class ScanFileInfo {
    public String name;
    public String path;
    public long size;
    public long lastModified;

    public int type;
}
