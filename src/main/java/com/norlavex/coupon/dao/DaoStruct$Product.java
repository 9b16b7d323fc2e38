package com.norlavex.coupon.dao;

/**
 * Prices and rate are kept as text; sale and coupon counts default to 0.
 */
public class DaoStruct$Product {
    public String id;
    public String title;
    public String description;
    public String pic;
    public String rate;
    public String price;
    public String realPrice;
    public String materialId;
    public String linkUrl;
    public String shareUrl;
    public String shopTitle;
    public String videoUrl;
    public String beginTime;
    public String endTime;
    public int saleValue;
    public int couponAmount;
    public int couponRemainCount;

    public boolean isPlaying;
}
