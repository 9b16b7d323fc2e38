/*
 * When the class is first loaded, creates a shared Handler on the application's main looper for
 * posting work to the main thread.
 */
package app.util;

import android.os.Handler;

import com.norlavex.coupon.CouponApp;

import java.util.concurrent.Executors;

public class ThreadHelper {

    public static Handler mainHandler;

    static {
        Executors.newSingleThreadExecutor();
        Executors.newScheduledThreadPool(4);
        mainHandler = new Handler(CouponApp.instance.getMainLooper());
    }
}
