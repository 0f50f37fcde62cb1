package com.baidu.faceplay.facecore.recorder;

public interface OnStopListener {
    void onStop();
}
