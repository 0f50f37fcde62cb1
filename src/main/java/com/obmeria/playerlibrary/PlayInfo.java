/*
 * What to play: the source kind, the page or stream url, title and id, and the player strategy
 * (0 choose, 1 ijkplayer, 2 YouTube) for YouTube sources.
 */
package com.obmeria.playerlibrary;

public class PlayInfo {
    public PlaySource source;
    public int strategy;
    public String sourceUrl;
    public String url;
    public String title;
    public String videoId;

    @Override
    public String toString() {
        return "PlayInfo{source=" + source + ", strategy=" + strategy + ", sourceUrl=" + sourceUrl
                + ", url=" + url + ", title=" + title + ", videoId=" + videoId + "}";
    }

    public enum PlaySource {
        YOUTUBE,
        GOOGLE_DRIVER,
        GENERAL,
        FACEBOOK,
        INSTAGRAM
    }
}
