/*
 * Remote endpoints: SIGNATURE_URL returns Drive signatures by itag, and VIDEO_URL returns the
 * formats for YouTube requests.
 */
package com.obmeria.playerlibrary.sniffer;

public class UrlConstants {
    public static final String SIGNATURE_URL = "http://api.videoservice.example".concat("/Video/YtbSig");
    public static final String VIDEO_URL = "http://api.videoservice.example".concat("/Video/VE");

}
