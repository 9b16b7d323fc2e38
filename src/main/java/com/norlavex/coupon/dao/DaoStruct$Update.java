package com.norlavex.coupon.dao;

/**
 * data carries the AppInfo and stays null until set.
 */
public class DaoStruct$Update {
    public int status;
    public DaoStruct$AppInfo data;
    public String message;
}
