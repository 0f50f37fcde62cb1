/*
 * Result of a YouTube sniff: the request fields plus the formats parsed from the service reply, in
 * reply order.
 */
package com.obmeria.playerlibrary.sniffer.youtube;

import com.obmeria.playerlibrary.sniffer.SniffingInfo;
import com.obmeria.playerlibrary.sniffer.VideoFormat;

import java.util.ArrayList;
import java.util.List;

public class YoutubeSniffingInfo extends SniffingInfo {
    public List<VideoFormat> formats = new ArrayList<>();
}
