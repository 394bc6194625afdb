package com.raldenor.dhlibrary.dh.sdk;

import android.app.Activity;

/**
 * SDK singleton: holds the host app's Activity and hands SDK messages on to the host's receiver
 * (code 2 carries a JavaScript call, 5 and 6 are notices for the player).
 */
public class RaldeNorSDK {

    public interface MessageReceiver {
        void onMessage(int code, String message);
    }

    private static RaldeNorSDK _ins;
    private Activity activity;
    private MessageReceiver receiver;

    /**
     * Synchronized so concurrent first calls still share one instance.
     */
    public static synchronized RaldeNorSDK getInstance() {
        if (_ins == null) {
            _ins = new RaldeNorSDK();
        }
        return _ins;
    }

    public void init(Activity activity, MessageReceiver receiver) {
        this.activity = activity;
        this.receiver = receiver;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Throws NullPointerException until init has set a receiver.
     */
    public void sendMessage2SDK(int code, String message) {
        receiver.onMessage(code, message);
    }
}
