/*
 * One stream a sniffer found. Drive results get extension, quality, MIME type, resolution and
 * label from a fixed itag table; YouTube results get only url, extension and label.
 */
package com.obmeria.playerlibrary.sniffer;

@SuppressWarnings("unused")
public class VideoFormat {
    public enum Quality {
        VIDEO,
        _144P,
        _180P,
        _240P,
        _270P,
        _360P,
        _480P,
        _720P,
        _1080P,
        AUDIO,
        HIQAUDIO,
    }

    public String url;
    public String codec;
    public String label;
    public String extension;
    public String mimeType;
    public String resolution;
    public int itag;
    public Quality quality = Quality.VIDEO;
    public String signature;
    public String qualityLabel;
    public String note;
}
