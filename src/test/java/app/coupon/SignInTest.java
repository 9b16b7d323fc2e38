package app.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.cache.TokenCache;

import com.norlavex.coupon.CouponApp;
import com.norlavex.coupon.dao.DaoStruct.Product;
import com.norlavex.coupon.dao.DaoStruct.RegistryData;
import com.norlavex.coupon.ui.MainActivity;

import coupon.stub.OnTheBox;
import coupon.stub.TvBox;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class SignInTest extends OnTheBox {

    static final long TOKEN_LIFE = 4000;

    /** Hides OnTheBox's, so that this class's service gives tokens a short life. */
    @BeforeClass
    public static void startService() throws Exception {
        service = TvBox.serve(TOKEN_LIFE);
    }

    /** The app started again: CouponApp loads the products anew, then the launcher activity. */
    static MainActivity restart() throws Exception {
        CouponApp.instance.onCreate();
        return TvBox.boot().activity;
    }

    @Test
    public void firstStartSignsInAndNextStartUsesTheSavedToken() throws Exception {
        MainActivity activity = box.activity;
        assertEquals(4, activity.pageCount);
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        RegistryData saved = TokenCache.get();
        assertNotNull(saved);

        int registries = service.hitCount("/api/registry");
        int lists = service.hitCount("/api/productList");
        activity = restart();
        assertEquals(registries, service.hitCount("/api/registry"));
        assertEquals(lists + 1, service.hitCount("/api/productList"));
        assertEquals(saved.authToken, TokenCache.get().authToken);
        assertEquals(4, activity.pageCount);
    }

    @Test
    public void expiredTokenIsRefreshedSavedAndTheListFetchedAgain() throws Exception {
        String first = TokenCache.get().authToken;
        Thread.sleep(TOKEN_LIFE + 100);

        int refreshes = service.hitCount("/api/refreshAuthToken");
        MainActivity activity = restart();
        assertEquals(refreshes + 1, service.hitCount("/api/refreshAuthToken"));
        assertNotEquals(first, TokenCache.get().authToken);
        assertEquals(4, activity.pageCount);
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheUpdateCheck() throws Exception {
        Thread.sleep(TOKEN_LIFE + 100);
        int refreshes = service.hitCount("/api/refreshAuthToken");
        assertTrue(box.passUntil(() -> box.activity.upgradePrompt != null, 15));
        assertEquals(refreshes + 1, service.hitCount("/api/refreshAuthToken"));
    }

    @Test
    public void failedRefreshOrAnErrorStatusShowsTheEmptyView() throws Exception {
        RegistryData saved = TokenCache.get();
        // Another client refreshes the token first, so the saved one is replaced and can't be refreshed.
        String answer = get("/api/refreshAuthToken?userId=" + saved.userId + "&authToken=" + saved.authToken);
        assertTrue(answer, answer.contains("\"status\":200"));
        int refreshes = service.hitCount("/api/refreshAuthToken");
        MainActivity activity = restart();
        assertEquals(refreshes + 1, service.hitCount("/api/refreshAuthToken"));
        assertTrue(CouponApp.instance.service.products.getValue().isEmpty());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());

        saved.userId = "nobody";
        TokenCache.save(saved);
        activity = restart();
        assertTrue(CouponApp.instance.service.products.getValue().isEmpty());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
    }

    @Test
    public void realPriceIsPriceLessCouponKeepingTheDecimals() {
        List<Product> in = new ArrayList<>(Arrays.asList(product("59.90", 10), product("30", 5)));
        Map<String, String> real = new HashMap<>();
        for (Product p : new CouponRepository().randomizeProducts(in)) {
            real.put(p.price, p.realPrice);
        }
        assertEquals(2, real.size());
        assertEquals("49.90", real.get("59.90"));
        assertEquals("25", real.get("30"));
    }

    static Product product(String price, int coupon) {
        Product p = new Product();
        p.price = price;
        p.couponAmount = coupon;
        return p;
    }

    static String get(String path) throws Exception {
        try (InputStream in = new URL(service.baseUrl() + path).openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
