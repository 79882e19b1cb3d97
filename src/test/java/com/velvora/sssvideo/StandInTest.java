package com.velvora.sssvideo;

import com.velvora.sssvideo.utils.ApiRequest;
import com.velvora.sssvideo.utils.StorageUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.ApiServer;

/**
 * Runs the app under Robolectric against the API stand-in, started once in this process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected static ApiServer server;
    /** The phone of the user last registered. */
    protected static String phone;
    private static int users = 0;

    @Before
    public void pointAppAtStandIn() throws Exception {
        if (server == null) {
            server = new ApiServer(0);
        }
        System.setProperty("api.host", server.getBaseUrl());
    }

    /** Registers a new user (password "secret") at the stand-in; returns its token. */
    protected static String register() throws Exception {
        phone = String.format("139%08d", ++users);
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", "secret");
        return ApiRequest.getApiRequestService().accountRegister(ApiRequest.genRequestBody(params))
                .execute().body().data.getAsJsonObject().get("userInfo").getAsJsonObject().get("token").getAsString();
    }

    /** Registers a new user and stores its token, as login does. */
    protected static String login() throws Exception {
        String token = register();
        StorageUtil.setLocalToken(RuntimeEnvironment.getApplication(), token);
        return token;
    }
}
