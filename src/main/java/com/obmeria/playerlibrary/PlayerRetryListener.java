/*
 * PlayerContainerView's hook for rebuilding its player with retryStub as the strategy.
 */
package com.obmeria.playerlibrary;

public interface PlayerRetryListener {
    void onPlayerRetry(PlayerState.ErrorInfo errorInfo, int oldStub, int retryStub);
}
