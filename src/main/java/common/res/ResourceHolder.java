package common.res;

import android.content.res.Resources;

/**
 * The application's resources, set once by CouponApp so that code without a context can read them.
 */
public class ResourceHolder {

    public static Resources resources;

    public static int getPixelSize(int id) {
        return resources.getDimensionPixelSize(id);
    }
}
