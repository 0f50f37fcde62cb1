/*
 * Stand-in for the crash-reporting SDK's log class com.baidu.crabsdk.crypto.CrabLog (used by
 * AesCipher in the same package). Written from the app's call only: debug lines go to the
 * platform log.
 */
package com.baidu.crabsdk.crypto;

import android.util.Log;

class CrabLog {

    static void debug(String message) {
        Log.d("CrabLog", message);
    }
}
