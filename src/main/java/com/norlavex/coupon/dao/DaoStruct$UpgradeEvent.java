package com.norlavex.coupon.dao;

/**
 * MainActivity passes 1 when the upgrade button is focused, otherwise 0.
 */
public interface DaoStruct$UpgradeEvent {
    void event(int result);
}
