/*
 * Application subclass that, at start-up, configures analytics with automatic page collection,
 * publishes its Resources and itself through static fields, starts product loading in a shared
 * ProductViewModel and initialises preferences in a lazily created AppDataHolder. Activities reach
 * this state through the static instance.
 */
package com.norlavex.coupon;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.util.Log;

import common.res.ResourceHolder;
import app.util.AppDataHolder;
import c.d.a.play.ProductViewModel;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class CouponApp extends Application {

    public static CouponApp instance;

    public Activity currentActivity;
    public ProductViewModel service;
    public Handler handler = null;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which for an
     * Application is the main thread, so postToMainThread runs its tasks there.
     */
    public CouponApp() {
        this.handler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("CouponApp", "CouponApp init");

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_BOX,null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        ResourceHolder.resources = getResources();

        instance = this;

        this.service = new ProductViewModel();
        this.service.loadProducts();

        if (AppDataHolder.instance == null) {
            AppDataHolder.instance = new AppDataHolder();
        }
        AppDataHolder.instance.initPrefs(this);

    }

    public void postToMainThread(Runnable task) {
        this.handler.post(task);
    }
}
