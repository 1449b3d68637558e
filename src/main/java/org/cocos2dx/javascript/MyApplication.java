/*
 * Application that stores itself statically on creation and owns a Handler on the main looper, so
 * code on any thread can queue work onto the UI thread, either now or after a delay.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class MyApplication extends Application {

    private static MyApplication application;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    /**
     * Null before onCreate has run.
     */
    public static MyApplication getApplication() {
        return application;
    }

    // Runs the work on the main thread.
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelay(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
