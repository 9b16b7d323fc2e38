package com.norlavex.coupon.dao;

/**
 * data stays null unless set, so check it before reading authToken or userId.
 */
public class DaoStruct$Registry {
    public int status ;
    public DaoStruct$RegistryData data;
    public String message;
}
