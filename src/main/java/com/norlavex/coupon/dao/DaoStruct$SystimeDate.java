package com.norlavex.coupon.dao;

/**
 * Unset numbers stay 0; timestamp is a long so it can exceed the int range.
 */
public class DaoStruct$SystimeDate {
    public long timestamp;
    public int year;
    public int month;
    public int date;
}
