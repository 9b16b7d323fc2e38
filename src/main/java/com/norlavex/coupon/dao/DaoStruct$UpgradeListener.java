package com.norlavex.coupon.dao;

import java.io.File;

/**
 * MainActivity keeps apk and installs it only after the user confirms.
 */
public interface DaoStruct$UpgradeListener {
    void event(File apk, DaoStruct$AppInfo appInfo);
}
