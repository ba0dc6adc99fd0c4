/*
 * Delivers messages posted to handler on the main thread, and checks for each one whether
 * MainActivity's current evaluator is still this filter.
 */
package com.tencent.expression;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands a run's messages to MainActivity on the main thread while this filter is its evaluator.
 * A replaced run only reports its end, as Done, so that its output never mixes into the new one.
 */
public class MessageFilter {
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            MainActivity main = MainActivity.instance;
            // For a replaced filter, messages with what 2 are dropped, and every other one becomes
            // an empty what-0 message.
            if (main.evaluator == MessageFilter.this) main.handleOutput(message);
            else if (message.what != 2) main.handleOutput(Message.obtain(null, 0));
        }
    };
}
