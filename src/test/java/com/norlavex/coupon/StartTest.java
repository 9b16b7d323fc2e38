package com.norlavex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import androidx.viewpager2.widget.ViewPager2;

import com.norlavex.coupon.ui.MainActivity;

import coupon.stub.TvBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartTest {

    @BeforeClass
    public static void noService() {
        System.setProperty("coupon.api.url", "http://127.0.0.1:9/");
    }

    /** With no service to answer, the app starts into its first screen and shows the empty view. */
    @Test
    public void startsIntoTheVerticalPagerAndShowsTheEmptyViewWithoutProducts() throws Exception {
        MainActivity activity = TvBox.boot().activity;

        assertSame(RuntimeEnvironment.getApplication(), CouponApp.instance);
        assertSame(activity, CouponApp.instance.currentActivity);
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, activity.viewPager.getOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(CouponApp.instance.service.products.getValue().isEmpty());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals("暂无商品", activity.emptyView.getText().toString());
    }
}
