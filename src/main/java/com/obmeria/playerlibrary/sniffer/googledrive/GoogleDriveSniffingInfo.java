/*
 * Result of a Drive sniff: page metadata, the requested link as playUrl, the kept MP4 formats, and
 * the fmt_list labels keyed by itag.
 */
package com.obmeria.playerlibrary.sniffer.googledrive;

import android.util.SparseArray;

import com.obmeria.playerlibrary.sniffer.SniffingInfo;
import com.obmeria.playerlibrary.sniffer.VideoFormat;

import java.util.ArrayList;
import java.util.List;

public class GoogleDriveSniffingInfo extends SniffingInfo {
    public String docId;
    public String title;
    public String thumbnailUrl;
    public String lengthSeconds;
    public String playUrl;
    public List<VideoFormat> formats = new ArrayList<>();
    public SparseArray<String> formatLabels = new SparseArray<>();
}
