package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlavex.coupon.CouponApp;
import com.norlavex.coupon.dao.DaoStruct.RegistryData;

/**
 * Keeps the sign-in token in the "appdata" preferences, so that it lasts across starts.
 */
public class TokenCache {

    private static SharedPreferences prefs() {
        return CouponApp.instance.getSharedPreferences("appdata", Context.MODE_PRIVATE);
    }

    /**
     * The saved token, or null when none was saved.
     */
    public static RegistryData get() {
        SharedPreferences prefs = prefs();
        String userId = prefs.getString("userId", null);
        String authToken = prefs.getString("authToken", null);
        if (userId == null || authToken == null) {
            return null;
        }
        RegistryData data = new RegistryData();
        data.userId = userId;
        data.authToken = authToken;
        return data;
    }

    public static void save(RegistryData data) {
        prefs().edit().putString("userId", data.userId).putString("authToken", data.authToken).commit();
    }
}
