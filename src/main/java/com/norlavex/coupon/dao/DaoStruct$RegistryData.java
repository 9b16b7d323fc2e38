package com.norlavex.coupon.dao;

/**
 * Both fields stay null until assigned.
 */
public class DaoStruct$RegistryData {
    public String authToken;
    public String userId;
}
