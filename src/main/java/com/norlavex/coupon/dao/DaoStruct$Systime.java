package com.norlavex.coupon.dao;

/**
 * The payload field is named date, not data as in the other response classes.
 */
public class DaoStruct$Systime {
    public DaoStruct$SystimeDate date;
    public int status;
    public String message;
}
