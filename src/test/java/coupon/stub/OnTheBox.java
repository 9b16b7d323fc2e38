package coupon.stub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs each test on a freshly booted TV box, with the coupon service stand-in beside it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = ArchivePackageManager.class)
public abstract class OnTheBox {

    protected static CouponService service;
    protected TvBox box;

    @BeforeClass
    public static void startService() throws Exception {
        service = TvBox.serve(600 * 1000L);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void boot() throws Exception {
        box = TvBox.boot();
    }
}
