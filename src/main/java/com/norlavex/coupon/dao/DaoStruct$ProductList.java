package com.norlavex.coupon.dao;

import java.util.List;

/**
 * data stays null until set.
 */
public class DaoStruct$ProductList {
    public int status;
    public List<DaoStruct$Product> data;
    public String message;
}
