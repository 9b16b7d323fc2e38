package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the analytics SDK, which no registry serves: only the members that CouponApp calls.
 * It sends nothing; init only records the device type it was given.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_BOX = 2;

    public static int deviceType;

    public static void init(Context context, int deviceType, String pushSecret) {
        UMConfigure.deviceType = deviceType;
    }
}
