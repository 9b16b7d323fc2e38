package com.norlavex.coupon.dao;

import java.io.File;
import java.util.List;

/**
 * The service's response and data types, and the upgrade callbacks.
 */
public class DaoStruct {

    /**
     * Unset fields stay null, and versionCode stays 0.
     */
    public static class AppInfo {
        public String downLink;
        public String versionName;
        public String contentNote;
        public String md5;
        public int versionCode;
        public String[] releaseNote;
    }

    /**
     * data stays null unless set, so check it before reading authToken.
     */
    public static class AuthToken {
        public int status;
        public AuthTokenData data;
        public String message;
    }

    /**
     * authToken stays null until assigned.
     */
    public static class AuthTokenData {
        public String authToken;
    }

    /**
     * Prices and rate are kept as text; sale and coupon counts default to 0.
     */
    public static class Product {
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

    /**
     * data stays null until set.
     */
    public static class ProductList {
        public int status;
        public List<Product> data;
        public String message;
    }

    /**
     * data stays null unless set, so check it before reading authToken or userId.
     */
    public static class Registry {
        public int status ;
        public RegistryData data;
        public String message;
    }

    /**
     * Both fields stay null until assigned.
     */
    public static class RegistryData {
        public String authToken;
        public String userId;
    }

    /**
     * The payload field is named date, not data as in the other response classes.
     */
    public static class Systime {
        public SystimeDate date;
        public int status;
        public String message;
    }

    /**
     * Unset numbers stay 0; timestamp is a long so it can exceed the int range.
     */
    public static class SystimeDate {
        public long timestamp;
        public int year;
        public int month;
        public int date;
    }

    /**
     * data carries the AppInfo and stays null until set.
     */
    public static class Update {
        public int status;
        public AppInfo data;
        public String message;
    }

    /**
     * MainActivity passes 1 when the upgrade button is focused, otherwise 0.
     */
    public interface UpgradeEvent {
        void event(int result);
    }

    /**
     * MainActivity keeps apk and installs it only after the user confirms.
     */
    public interface UpgradeListener {
        void event(File apk, AppInfo appInfo);
    }
}
