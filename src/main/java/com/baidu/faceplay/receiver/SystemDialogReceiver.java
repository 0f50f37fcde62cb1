/*
 * Reports Home and Recent Apps presses to one listener. Android signals these as
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcasts with a "reason" extra. register saves the context and
 * listener and registers once. unregister undoes that and drops both references, so it must run
 * before the context goes away.
 */
package com.baidu.faceplay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.taldatec.common.utils.Preconditions;

public class SystemDialogReceiver extends BroadcastReceiver {

    private Context context;
    private boolean registered;
    private Listener listener;


    public void unregister() {
        // A second call only clears the fields, because the flag is already false.
        if(registered) {
            registered = false;
            context.unregisterReceiver(this);
        }
        listener = null;
        context = null;
    }

    public void register(Context context, Listener listener) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(listener, "listener");

        this.context = context;
        this.listener = listener;

        // Calling register again replaces the context and listener but does not register the
        // receiver a second time.
        if(!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            this.context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // The reason extra tells which key closed the dialogs. Reasons with no match,
            // voiceinteraction included, do nothing.
            String reason = intent.getStringExtra("reason");
            if (TextUtils.equals(reason, "homekey")) {
                // The listener is null after unregister, so broadcasts that arrive late are
                // dropped.
                if (listener != null) {
                    listener.onHomeKey();
                }
            } else if (TextUtils.equals(reason, "recentapps")) {
                if (listener != null) {
                    listener.onRecentApps();
                }
            } else if (TextUtils.equals(reason, "voiceinteraction")) {
            }
        }
    }


    public interface Listener {
        void onHomeKey();
        void onRecentApps();
    }

}
