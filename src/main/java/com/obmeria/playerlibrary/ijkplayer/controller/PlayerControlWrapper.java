/*
 * Forwards every IjkPlayerControl call unchanged to a wrapped target, so code that holds the
 * wrapper keeps working when the target underneath is swapped. It adds no state or logic of its
 * own: each method is a one-line delegation that returns whatever the target returns.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

public class PlayerControlWrapper implements IjkMediaController.IjkPlayerControl {

    /**
     * This field is public and can be reassigned, so callers can send all later calls to another
     * control. While it is null, every method throws NullPointerException.
     */
    public IjkMediaController.IjkPlayerControl target;

    public PlayerControlWrapper(IjkMediaController.IjkPlayerControl target) {
        this.target = target;
    }

    @Override
    public void retry() {
        target.retry();
    }

    @Override
    public void enterFullScreenMode() {
        target.enterFullScreenMode();
    }

    @Override
    public void exitFullScreenMode() {
        target.exitFullScreenMode();
    }

    @Override
    public boolean canPause() {
        return target.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return target.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return target.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return target.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        return target.getBufferPercentage();
    }

    @Override
    public int getCurrentPosition() {
        return target.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return target.getDuration();
    }

    @Override
    public int getInitializeState() {
        return target.getInitializeState();
    }

    @Override
    public boolean isPlaying() {
        return target.isPlaying();
    }

    @Override
    public void pause() {
        target.pause();
    }

    @Override
    public void seekTo(int millis) {
        target.seekTo(millis);
    }

    @Override
    public void start() {
        target.start();
    }
}
