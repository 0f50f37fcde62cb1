/*
 * Polls the current player every 500 ms on a handler and writes decoder, frame-rate and cache
 * figures into rows of a table layout. setMediaPlayer starts or stops the polling. Each tick reads
 * the stats, updates or creates one row per label and schedules the next tick. Only an
 * IjkMediaPlayer, used directly or inside a MediaPlayerProxy, is read; any other player ends the
 * polling.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.TableLayout;

import com.obmeria.playerlibrary.PlayerResources;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaPlayerProxy;

public class StatsOverlay {

    /**
     * Row views are keyed by the string resource id of their label, so each label gets one row
     * that is later updated in place.
     */
    private SparseArray<View> infoViews = new SparseArray<>();

    private InfoTableHelper helper;

    private IMediaPlayer player;

    public StatsOverlay(Context context, TableLayout layout) {
        helper = new InfoTableHelper(context, layout);
    }

    private void updateRow(int nameId, String value) {
        
        View row = infoViews.get(nameId);
        if(row == null) {
            row = helper.createRow(nameId, value);
            infoViews.put(nameId, row);
        } else {
            helper.setRowValue(row, value);
        }
    }

    /**
     * The handler is created without a looper, so it runs on the thread that constructs the
     * overlay.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: {

                    // Returning without rescheduling ends the polling until setMediaPlayer is
                    // called again.
                    if(player == null) {
                        return;
                    }

                    IjkMediaPlayer player = StatsOverlay.this.player instanceof IjkMediaPlayer ? (IjkMediaPlayer) StatsOverlay.this.player :
                            StatsOverlay.this.player instanceof MediaPlayerProxy ? ((MediaPlayerProxy)StatsOverlay.this.player).getInternalMediaPlayer() instanceof IjkMediaPlayer ?
                                    (IjkMediaPlayer) ((MediaPlayerProxy)StatsOverlay.this.player).getInternalMediaPlayer() : null : null;

                    if(player == null) {
                        return;
                    }

                    switch (player.getVideoDecoder()) {
                        case IjkMediaPlayer.FFP_PROPV_DECODER_AVCODEC:
                            updateRow(PlayerResources.Strings.vdec, "avcodec");
                            break;
                        case IjkMediaPlayer.FFP_PROPV_DECODER_MEDIACODEC:
                            updateRow(PlayerResources.Strings.vdec, "MediaCodec");

                            break;
                        default:
                            updateRow(PlayerResources.Strings.vdec, "");
                            break;
                    }

                    float outputFps = player.getVideoOutputFramesPerSecond();
                    float decodeFps = player.getVideoDecodeFramesPerSecond();

                    // Shown as decode rate / output rate, for example 29.97 / 30.00.
                    updateRow(PlayerResources.Strings.fps, String.format(Locale.US, "%.2f / %.2f", decodeFps, outputFps));

                    {
                        long vcacheDuration = player.getVideoCachedDuration();
                        long acacheDuration = player.getAudioCachedDuration();
                        long vcacheBytes = player.getVideoCachedBytes();
                        long acacheBytes = player.getAudioCachedBytes();

                        updateRow(PlayerResources.Strings.v_cache, String.format(Locale.US, "%s, %s", formatDuration(vcacheDuration), formatBytes(vcacheBytes)));
                        updateRow(PlayerResources.Strings.a_cache, String.format(Locale.US, "%s, %s", formatDuration(acacheDuration), formatBytes(acacheBytes)));
                    }

                    // Dropping any pending tick before queueing the next keeps a single 500 ms
                    // cycle, even if setMediaPlayer queued an extra one.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                }
                break;
            }
        }
    };

    /**
     * Below one second this shows whole milliseconds, otherwise seconds with two decimals: 999
     * gives "999 msec" and 1500 gives "1.50 sec".
     */
    private static String formatDuration(long duration) {
        if(duration >= 1000) {
            return String.format(Locale.US, "%.2f sec", duration / 1000.0f);
        }

        return String.format(Locale.US, "%d msec", duration);
    }

    /**
     * Uses decimal units: 99 gives "99 B", 5000 gives "5.0 KB" and 250000 gives "0.25 MB".
     * Anything from 100000 up is shown in MB.
     */
    private static String formatBytes(long bytes) {
        if(bytes >= 100 * 1000) {
            return String.format(Locale.US, "%.2f MB", bytes / 1000.0f / 1000.0f);
        } else if(bytes >= 100) {
            return String.format(Locale.US, "%.1f KB", bytes / 1000.0f);
        }

        return String.format(Locale.US, "%d B", bytes);
    }

    /**
     * A non-null player schedules the first tick after 500 ms. Null cancels the pending tick and
     * leaves the rows at their last values.
     */
    public void setMediaPlayer(IMediaPlayer player) {
        this.player = player;
        if(this.player != null) {
            handler.sendEmptyMessageDelayed(1, 500);
        } else {
            handler.removeMessages(1);
        }
    }
}
