/*
 * Retrofit interface declaring five GET endpoints, each returning the raw response body for
 * callers to parse. registry sends its third argument as a "mac" HTTP header, while update,
 * productList and refreshAuthToken pass userId and authToken as query parameters.
 */
package com.norlavex.coupon.dao;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface WebApi {


    @GET("/api/systime")
    Call<ResponseBody> systime();

    @GET("/api/registry")
    Call<ResponseBody> registry(@Query("tp") String tp, @Query("token")String token, @Header("mac")String jsonStr);

    @GET("/api/refreshAuthToken")
    Call<ResponseBody> refreshAuthToken(@Query("userId") String userId, @Query("authToken") String authToken);

    @GET("/api/update")
    Call<ResponseBody> update(@Query("userId") String userId, @Query("authToken") String authToken);

    @GET("/api/productList")
    Call<ResponseBody> productList(@Query("userId") String userId, @Query("authToken") String authToken);

}
