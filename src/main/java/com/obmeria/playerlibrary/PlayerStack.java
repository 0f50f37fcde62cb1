/*
 * A single shared instance keeps players in push order. Pushing suspends the current top before
 * appending the new one. Popping the top removes it and resumes the one beneath, while popping a
 * player lower down just removes it and leaves the top running. The list has no locking.
 */
package com.obmeria.playerlibrary;

import com.taldatec.common.log.Logger;

import java.util.LinkedList;

/** 播放器栈，保证只有一个播放器可以播放 */
public class PlayerStack {
    private static final String TAG = PlayerStack.class.getSimpleName();
    private static PlayerStack instance = new PlayerStack();
    private LinkedList<Suspendable> stack = new LinkedList<>();

    public static PlayerStack getInstance() {
        return instance;
    }

    public void push(Suspendable player) {
        Suspendable lastPlayer = null;
        if (!stack.isEmpty()) {
            lastPlayer = stack.getLast();
        }

        if (lastPlayer != null) {
            Logger.log(TAG, "onPlayerSuspend, videoId=" + lastPlayer.getVideoId());
            lastPlayer.suspend();
        }
        stack.addLast(player);
        Logger.log(TAG, "push stack, videoId=" + player.getVideoId());
    }

    public void pop(Suspendable player) {

        if (stack.isEmpty()) {
            return;
        }

        Suspendable topPlayer = stack.getLast();

        boolean isTopPlayer = false;
        // Compared by identity. Example: with [A, B], pop(B) resumes A, but pop(A) removes A
        // silently and B stays on top.
        if (player == topPlayer) {
            isTopPlayer = true;
            Logger.log(TAG, "pop stack, videoId=" + topPlayer.getVideoId());
            stack.removeLast();
        } else {
            // Removes only the first occurrence if a player was pushed twice; a player not in the
            // stack changes nothing.
            boolean removed = stack.remove(player);
            if (removed) {
                Logger.log(TAG, "force remove from stack, videoId=" + player.getVideoId());
            }
        }

        if (isTopPlayer) {
            topPlayer = null;
            if (!stack.isEmpty()) {
                topPlayer = stack.getLast();
            }
            if (topPlayer != null) {
                Logger.log(TAG, "onPlayerResume, videoId=" + topPlayer.getVideoId());
                topPlayer.resume();
            }
        }
    }

    public interface Suspendable {
        void suspend();

        void resume();

        String getVideoId();
    }
}
