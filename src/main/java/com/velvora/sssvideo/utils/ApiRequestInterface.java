/*
 * Declares the backend endpoints as Retrofit calls; every one is a POST that returns the shared
 * ApiBaseModel envelope. Methods declared with a token parameter send it as the jwt-token header.
 * All but siteChargeConfig send a RequestBody, which callers build with ApiRequest.genRequestBody.
 */
package com.velvora.sssvideo.utils;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiRequestInterface
{
    /**
     * Each path starts with a slash, so Retrofit resolves it against the host root and drops any
     * path segment given in the base URL.
     */
    @POST("/account/login")
    Call<ApiBaseModel> accountLogin(@Body RequestBody body);

    @POST("/account/register")
    Call<ApiBaseModel> accountRegister(@Body RequestBody body);

    @POST("/anchor/top-list")
    Call<ApiBaseModel> anchorTopList(@Body RequestBody body);

    @POST("/site/charge-config")
    Call<ApiBaseModel> siteChargeConfig();

    @POST("/user/profile")
    Call<ApiBaseModel> userProfile(@Body RequestBody body, @Header("jwt-token") String token);

    @POST("/user/collect-video-list")
    Call<ApiBaseModel> userCollectVideoList(@Body RequestBody body, @Header("jwt-token") String token);

    @POST("/video/list")
    Call<ApiBaseModel> videoList(@Body RequestBody body);

    @POST("/video/video-src")
    Call<ApiBaseModel> videoDetail(@Body RequestBody body, @Header("jwt-token") String token);

    @POST("/user/collect-video")
    Call<ApiBaseModel> userCollectVideo(@Body RequestBody body, @Header("jwt-token") String token);

    @POST("/user/weixin-charge")
    Call<ApiBaseModel> userWeixinCharge(@Body RequestBody body, @Header("jwt-token") String token);

    @POST("/video/download")
    Call<ApiBaseModel> videoDownload(@Body RequestBody body, @Header("jwt-token") String token);
}
