/*
 * Builds the player a container asks for. Stubs 2 and 3 force the YouTube or Ijk stub, stub 0
 * decides from the play info, and any other stub gets an inert DefaultPlayer. When deciding from
 * play info, only a YouTube source can get the YouTube stub, depending on its strategy number and
 * on device checks; every other source gets the Ijk stub. Each stub built receives the play info,
 * while a DefaultPlayer does not.
 */
package com.obmeria.playerlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.taldatec.common.app.PackageUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.CommonUtils;
import com.taldatec.common.utils.GlobalConfig;
import com.obmeria.playerlibrary.config.PlayerConfig;
import com.obmeria.playerlibrary.ijkplayer.IjkPlayerStub;
import com.obmeria.playerlibrary.youtube.YouTubePlayerStub;

public class PlayerFactory {

    private boolean isPlayServicesAvailable(Context context) {
        return com.c.a.b.a.a_2.a(context) == com.c.a.b.a.b_2.SUCCESS;
    }

    public Player createPlayer(Activity activity, int playerStub, PlayInfo playInfo) {
        Player player;
        switch (playerStub) {
            case 2:
                player = new YouTubePlayerStub(activity);
                player.setPlayInfo(playInfo);
                break;

            case 0:
                player = createPlayerForInfo(activity, playInfo);
                break;

            case 3:
                player = new IjkPlayerStub(activity);
                player.setPlayInfo(playInfo);
                break;

            default:
                player = new DefaultPlayer(activity);
                break;
        }

        return player;
    }

    public Player createPlayerForInfo(Activity activity, PlayInfo info) {
        if (info == null) {
            return new DefaultPlayer(activity);
        }

        Player player;
        switch (info.source) {
            case YOUTUBE: {
                int strategy = info.strategy;
                // In debug builds, a configured YouTube strategy other than -1 overrides the one
                // in the play info.
                if (GlobalConfig.debug && PlayerConfig.getYoutubeStrategy() != -1) {
                    strategy = PlayerConfig.getYoutubeStrategy();
                }
                // 0: choose automatically, 2: force YouTube, 1: force the other player
                if (strategy == 0) {
                    // The automatic choice falls back to the Ijk stub unless all three checks in
                    // canUseYouTube pass.
                    if (canUseYouTube(activity, info)) {
                        player = new YouTubePlayerStub(activity);
                    } else {
                        player = new IjkPlayerStub(activity);
                    }
                } else if (strategy == 2) {
                    player = new YouTubePlayerStub(activity);
                } else if (strategy == 1) {
                    player = new IjkPlayerStub(activity);
                } else {
                    // Any strategy outside 0 to 2 also gets the Ijk stub.
                    player = new IjkPlayerStub(activity);
                }
                break;
            }

            case GOOGLE_DRIVER: {
                player = new IjkPlayerStub(activity);
                break;
            }

            case GENERAL:
                player = new IjkPlayerStub(activity);
                break;

            default:
                player = new IjkPlayerStub(activity);
                break;
        }

        player.setPlayInfo(info);

        return player;
    }

    /**
     * True only when the YouTube package is installed and CommonUtils.needsUpdate does not flag
     * its version name against "4.2.16".
     */
    public boolean isYouTubeAvailable(Context context) {
        PackageInfo packageInfo = PackageUtils.getPackageInfo(context, "com.google.android.youtube");
        return packageInfo != null && !CommonUtils
                .needsUpdate(packageInfo.versionName, "4.2.16");
    }

    /**
     * Short-circuits in order, so the later checks run only after each earlier one passes.
     */
    public boolean canUseYouTube(Context context, PlayInfo info) {
        return isYouTubeAvailable(context)
                && isYouTubeEnabled(context)
                && isPlayServicesAvailable(context);
    }

    public boolean isYouTubeEnabled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Reached only after isYouTubeAvailable passed in canUseYouTube, so the package exists;
        // getApplicationEnabledSetting throws IllegalArgumentException for an unknown package.
        // Both the default and the explicitly enabled states count as enabled.
        int state = packageManager.getApplicationEnabledSetting("com.google.android.youtube");

        Logger.log(PlayerFactory.class.getSimpleName(), "isYouTubePackageEnabled state=" + state);

        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }


}
