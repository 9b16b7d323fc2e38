package com.norlavex.coupon.dao;

/**
 * Unset fields stay null, and versionCode stays 0.
 */
public class DaoStruct$AppInfo {
    public String downLink;
    public String versionName;
    public String contentNote;
    public String md5;
    public int versionCode;
    public String[] releaseNote;
}
