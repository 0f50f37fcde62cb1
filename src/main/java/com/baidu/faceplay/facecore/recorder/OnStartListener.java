package com.baidu.faceplay.facecore.recorder;

public interface OnStartListener {
    void onStart();
}
