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
    private static int users = 0;

    @Before
    public void pointAppAtStandIn() throws Exception {
        if (server == null) {
            server = new ApiServer(0);
        }
        System.setProperty("api.host", server.getBaseUrl());
    }

    /** Registers a new user at the stand-in and stores its token as login does; returns the phone. */
    protected static String login() throws Exception {
        String phone = String.format("139%08d", ++users);
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", "secret");
        String token = ApiRequest.getApiRequestService().accountRegister(ApiRequest.genRequestBody(params))
                .execute().body().data.getAsJsonObject().get("userInfo").getAsJsonObject().get("token").getAsString();
        StorageUtil.setLocalToken(RuntimeEnvironment.getApplication(), token);
        return phone;
    }
}
