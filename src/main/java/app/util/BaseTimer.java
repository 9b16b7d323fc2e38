/*
 * Repeats a callback through a Handler. tickRunnable sends message 0, and handleMessage calls
 * onTick. While running is true and a callback is set, it reposts tickRunnable after delayMillis.
 * Ticking starts once a caller sets callback and running and posts tickRunnable; stop() ends it.
 */
package app.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BaseTimer {

    public interface TimerCallback {
        void onTick();
    }

    public String tag        = "BaseTimer";
    public TimerCallback callback = null;

    public boolean running     = false;
    public long    delayMillis = 0;
    public boolean timerPending;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the timer, so
     * ticks run on that thread.
     */
    public Handler handler     = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {

                if (callback != null) {
                    try {
                        callback.onTick();
                    } catch (Exception ex) {
                        Log.d(tag, "timerHandler exception: " + ex.toString());
                        // An exception from onTick ends the cycle: nothing is reposted, though
                        // running stays true.
                        return;
                    }
                }

                timerPending = false;
                if (running && callback != null) {
                    // stop() clears the callback, so keep it and restore it for the next tick
                    long delay = delayMillis;
                    TimerCallback savedCallback = callback;

                    // Removing pending tickRunnable posts first keeps at most one tick queued
                    // after the repost.
                    stop();

                    callback = savedCallback;
                    handler.postDelayed(tickRunnable, delay);
                    running = true;
                }

                super.handleMessage(msg);
            } catch (Exception ex) {
                Log.d(tag, "timerHandler exception: " + ex.toString());
            }
        }
    };

    public void stop() {
        running = false;
        try {
            handler.removeCallbacks(tickRunnable);
        } catch (Exception ex) { }
        callback = null;
    }

    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };
}
