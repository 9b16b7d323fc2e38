package com.norlavex.coupon.dao;

/**
 * data stays null unless set, so check it before reading authToken.
 */
public class DaoStruct$AuthToken {
    public int status;
    public DaoStruct$AuthTokenData data;
    public String message;
}
