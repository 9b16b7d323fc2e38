package coupon.stub;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs each test on a freshly booted TV box, with the coupon service stand-in beside it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = ArchivePackageManager.class)
public abstract class OnTheBox {

    protected static CouponService service;
    protected TvBox box;
    /** What ended one of the app's own threads; on a device that ends the app. */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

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
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        box = TvBox.boot();
    }

    @After
    public void noThreadCrashed() {
        assertEquals(Collections.emptyList(), crashes);
    }
}
