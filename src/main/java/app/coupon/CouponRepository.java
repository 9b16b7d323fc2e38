/*
 * Loads a shuffled coupon product list from a remote HTTP API and runs a background update check,
 * keeping an auth session along the way. fetchProducts either reuses a token from TokenCache or
 * gets one by fetching server time and registering the device, then requests products and passes
 * them through randomizeProducts. When the server reports one of three expiry codes, both
 * fetchProducts and checkUpdate refresh the token once, save it and retry. The userId and
 * authToken fields carry the session from fetchProducts to checkUpdate, so checkUpdate sends null
 * credentials unless fetchProducts has set them first.
 */
package app.coupon;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import app.cache.TokenCache;
import app.update.UpdateHelper;
import app.util.DeviceMac;

import com.norlavex.coupon.dao.DaoStruct;
import com.norlavex.coupon.dao.DaoStruct.AuthToken;
import com.norlavex.coupon.dao.DaoStruct.Product;
import com.norlavex.coupon.dao.DaoStruct.ProductList;
import com.norlavex.coupon.dao.DaoStruct.Registry;
import com.norlavex.coupon.dao.DaoStruct.RegistryData;
import com.norlavex.coupon.dao.DaoStruct.Systime;
import com.norlavex.coupon.dao.DaoStruct.Update;
import com.norlavex.coupon.dao.WebApi;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 远程数据处理类
 */
public class CouponRepository {

    private static final String TAG = "CouponRepository";

    /**
     * Built once in the constructor; every request in this class goes through this Retrofit proxy.
     */
    public WebApi api;

    /**
     * 认证token
     */
    public String authToken;
    /**
     * 用户编号
     */
    public String userId;

    /**
     * The base URL comes from the coupon.api.url system property when it is set, otherwise from a
     * fixed default. Each method reads responses as raw ResponseBody text and parses them with
     * Gson itself.
     */
    public CouponRepository() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("coupon.api.url", "http://www.coupon-service.example/"))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
        api = retrofit.create(WebApi.class);
    }

    /**
     * 刷新商品列表
     */
    public Single<List<DaoStruct.Product>> fetchProducts() {

        // The lambda runs again on each subscription, on an IO thread because of subscribeOn, and
        // makes blocking execute() calls. Each path through it ends in exactly one onSuccess or
        // onError.
        return Single.create((SingleOnSubscribe<List<DaoStruct.Product>>) s -> {

            try {

                // 1.获取缓存的token
                RegistryData cachedToken = TokenCache.get();
                // A cached session skips registration; without one, control falls through to the
                // systime and registry steps below.
                if (cachedToken != null) {

                    Log.i(TAG, "use cached token");

                    // Copied into the fields so that a later checkUpdate can reuse this session.
                    userId = cachedToken.userId;
                    authToken = cachedToken.authToken;

                    // 2.1.有缓存token：获取商品列表
                    Log.i(TAG, "product list request start");
                    Call<ResponseBody> plcReq = api.productList(cachedToken.userId, cachedToken.authToken);
                    // A null body throws here, and the outer catch turns that into onError.
                    String res = plcReq.execute().body().string();
                    ProductList pl = new Gson().fromJson(res, ProductList.class);
                    if (200 == pl.status) {
                        pl.data = randomizeProducts(pl.data);
                        s.onSuccess(pl.data);
                        Log.i(TAG, "product list request ok");
                        return; // 成功返回
                    }
                    // These three statuses count as an expired token; any other non-200 status
                    // fails without a refresh.
                    if (-4004 == pl.status
                            || -4003 == pl.status
                            || -4002 == pl.status) {

                        // 3.刷新token， 重新登录
                        Log.i(TAG, "product list request error: expire token");

                        Log.i(TAG, "refresh auth token request start");
                        // Only one refresh and one retry are attempted; a second failure ends in
                        // onError rather than looping.
                        Call<ResponseBody> tokenReq = api.refreshAuthToken(cachedToken.userId, cachedToken.authToken);
                        String tokenRes = tokenReq.execute().body().string();
                        AuthToken resToken = new Gson().fromJson(tokenRes, AuthToken.class);
                        if (200 != resToken.status) {
                            s.onError(new Exception("refresh auth token request error: " + resToken.status));
                            return;
                        }

                        // 4.更新token
                        cachedToken.authToken = resToken.data.authToken;
                        Log.i(TAG, "refresh auth token request ok");

                        userId = cachedToken.userId;
                        authToken = cachedToken.authToken;
                        // 缓存新的token
                        if (!TextUtils.isEmpty(userId)
                                && !TextUtils.isEmpty(authToken)) {
                            TokenCache.save(cachedToken);
                        }

                        // 5.重新获取商品列表
                        Log.i(TAG, "product list re-request start");
                        Call<ResponseBody> plcReq2 = api.productList(cachedToken.userId, cachedToken.authToken);
                        String res2 = plcReq2.execute().body().string();
                        ProductList pl2 = new Gson().fromJson(res2, ProductList.class);
                        if (200 == pl2.status) {
                            pl2.data = randomizeProducts(pl2.data);
                            s.onSuccess(pl2.data);
                            Log.i(TAG, "product list re-request ok");
                            return; //成功返回
                        }
                        s.onError(new Exception("product list re-request error: " + pl2.status));
                        return;
                    }
                    s.onError(new Exception("product list request error: " + pl.status));
                    return;
                }
                Log.i(TAG, "no cached token");

                // 2.2.无缓存token
                // 3.系统时间获取请求
                Log.i(TAG, "systime request start");
                Call<ResponseBody> systimeReq = api.systime();
                // The server time is the input for the registration signature below, in place of
                // the device clock.
                String s1 = systimeReq.execute().body().string();
                Systime sys = new Gson().fromJson(s1, Systime.class);
                if (200 != sys.status) {
                    s.onError(new Exception("systime request error: " + sys.status));
                    return;
                }
                long timestamp = sys.date.timestamp;
                Log.i(TAG, "systime request ok");

                // 4.用户注册请求
                Log.i(TAG, "registry request start");
                // The request sends the timestamp as text, DeviceMac.md5Hex of that same timestamp
                // followed by a fixed key string, and DeviceMac.getMacAddress(). For example,
                // timestamp 123 is hashed as "123" with the key appended.
                Call<ResponseBody> reqReg = api.registry(Long.toString(timestamp), DeviceMac.md5Hex(timestamp + "YOUR_APP_KEY"), DeviceMac.getMacAddress());
                String regRes = reqReg.execute().body().string();
                Registry reg = new Gson().fromJson(regRes, Registry.class);
                if (200 != reg.status) {
                    s.onError(new Exception("registry request error: " + reg.status));
                    return;
                }
                RegistryData res = reg.data;
                Log.i(TAG, "registry request ok");

                // The fields are set before the emptiness check, so they hold the registry result
                // even when it is not cached.
                userId = res.userId;
                authToken = res.authToken;
                // 5.缓存token
                if (!TextUtils.isEmpty(userId)
                        && !TextUtils.isEmpty(authToken)) {
                    TokenCache.save(res);
                }

                // 6.商品列表获取请求
                Log.i(TAG, "product list request start");
                Call<ResponseBody> plReq = api.productList(res.userId, res.authToken);
                String plReqRes = plReq.execute().body().string();
                ProductList pl = new Gson().fromJson(plReqRes, ProductList.class);
                if (200 != pl.status) {
                    s.onError(new Exception("product list request error: " + pl.status));
                    return;
                }

                // 7.返回
                pl.data = randomizeProducts(pl.data);
                s.onSuccess(pl.data);
                Log.i(TAG, "product list request ok");

            } catch (Exception e) {
                // 8.发生异常
                s.onError(e);
            }
        })
        .subscribeOn(Schedulers.io());
    }

    /**
     * 随机化列表
     */
    public final List<Product> randomizeProducts(List<Product> inputList) {
        // Builds a random ordering by picking a random index from the shrinking input and removing
        // that item each pass. As a result, the caller's list ends up empty, and the output holds
        // the same Product objects, now carrying realPrice. A null input yields an empty list.
        List<Product> outputList = new ArrayList<>();
        if (inputList != null) {
	        // The count is taken before the loop because inputList shrinks by one on each pass.
	        // nextInt always gets the current size, which stays at least 1 through the last pass.
	        int randomCount = inputList.size();
            Random random = new Random();
            Log.i(TAG, "getRandomList size:" + randomCount);
            for (int i = 0; i < randomCount; i++) {
                int random_int = random.nextInt(inputList.size());
                Product item = inputList.get(random_int);
                String price = item.price;
                int couponAmount = item.couponAmount;
                // realPrice subtracts couponAmount from the integer part only and keeps the text
                // from the dot onward. For example, price "12.50" with couponAmount 3 gives
                // "9.50", and price "20" with 5 gives "15".
                int dotIndex = price.indexOf(".");
                //设置实际价格
                item.realPrice = dotIndex > 0
                        ? Integer.parseInt(price.substring(0, dotIndex)) - couponAmount
                        + price.substring(dotIndex, price.length())
                        : "" + (Integer.parseInt(price) - couponAmount);
                outputList.add(item);
                // Removing the picked item means no product is chosen twice, and the next bound
                // equals the remaining count.
                inputList.remove(random_int);
            }
        }
        return outputList;
    }

    /**
     * 更新检测
     *
     * 需要注册
     */
    public void checkUpdate() {
        // Runs on a new plain thread and returns nothing. Results go to UpdateHelper and failures
        // are only logged. It sends whatever userId and authToken the fields hold at that moment.
        new Thread(() -> {
            try {

                // 获取更新请求
                Log.i(TAG, "update request start");
                Call<ResponseBody> updateReq = api.update(userId, authToken);
                String updateReqRes = updateReq.execute().body().string();
                Update upReq = new Gson().fromJson(updateReqRes, Update.class);
                // Statuses other than 200 and the three expiry codes fall through and end with
                // nothing further done.
                if (200 == upReq.status) {
                    // 更新成功返回
                    Log.i(TAG, "update request ok");
                    UpdateHelper.checkUpdate(upReq.data);
                    return;
                } else if (-4004 == upReq.status
                        || -4003 == upReq.status
                        || -4002 == upReq.status) {

                    // 需要刷新token， 重新登录
                    Log.i(TAG, "update request error: expire token");

                    // 刷新token请求
                    Log.i(TAG, "refresh auth token request start");
                    // Same single refresh and retry as in fetchProducts, but the credentials come
                    // from the fields instead of the cache.
                    Call<ResponseBody> tokenReq = api.refreshAuthToken(userId, authToken);
                    String tokenRes = tokenReq.execute().body().string();
                    AuthToken resToken = new Gson().fromJson(tokenRes, AuthToken.class);
                    if (200 != resToken.status) {
                        // 刷新token请求错误
                        Log.i(TAG, "refresh auth token request error: " + resToken.status);
                        return;
                    }
                    
                    // token刷新成功
                    RegistryData registryData = new RegistryData();
                    registryData.userId = userId;
                    registryData.authToken = resToken.data.authToken;
                    Log.i(TAG, "refresh auth token request ok");

                    userId = registryData.userId;
                    authToken = registryData.authToken;
                    // 缓存新的token
                    if (!TextUtils.isEmpty(userId)
                            && !TextUtils.isEmpty(authToken)) {
                        TokenCache.save(registryData);
                    }

                    // 重新发起更新请求
                    Log.i(TAG, "update re-request start");
                    Call<ResponseBody> updateReq2 = api.update(userId, authToken);
                    String updateReqRes2 = updateReq2.execute().body().string();
                    Update upReq2 = new Gson().fromJson(updateReqRes2, Update.class);
                    if (200 != upReq2.status) {
                        Log.i(TAG, "update re-request error");
                        return;
                    }
                    Log.i(TAG, "update re-request ok");

                    // 更新成功
                    UpdateHelper.checkUpdate(upReq2.data);
                    return;
                }
            } catch (Exception e) {
                // 网络异常
                Log.i(TAG, "update request error");
                e.printStackTrace();
            }
        }).start();

    }

}
