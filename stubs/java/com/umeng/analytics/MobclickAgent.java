package com.umeng.analytics;

/**
 * Stand-in for the analytics SDK, which no registry serves: only the members that CouponApp calls.
 * It collects nothing; it only keeps the page collection mode it was given.
 */
public class MobclickAgent {

    public enum PageMode { AUTO }

    public static PageMode pageMode;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }
}
