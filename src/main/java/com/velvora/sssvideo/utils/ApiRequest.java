/*
 * Builds the Retrofit service used by the screens and shapes their requests and errors.
 * genRequestBody serializes a string map to a UTF-8 JSON body, and getApiRequestService creates a
 * fresh Gson-backed client on every call. One failed overload logs an API name; the other shows a
 * centered toast.
 */
package com.velvora.sssvideo.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiRequest
{
    /**
     * The base URL can be overridden with the api.host system property; otherwise the built-in
     * default applies.
     */
    private final static String API_HOST = System.getProperty("api.host", "https://api.videoapp.example");
    private final static String TAG = "API_REQUEST_NETWORK";
    public static RequestBody genRequestBody(Map<String, String> params)
    {
        return RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                new Gson().toJson(params)
        );
    }

    public static ApiRequestInterface getApiRequestService()
    {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_HOST)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ApiRequestInterface.class);
    }

    public static void failed(String api)
    {
        Log.d(TAG, "request failed API: " + api);
    }
    public static void failed(Context mContext, String message)
    {
        // An empty message shows nothing at all.
        if (!message.equals("")) {
            Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
