package com.norlavex.coupon.dao;

/**
 * authToken stays null until assigned.
 */
public class DaoStruct$AuthTokenData {
    public String authToken;
}
