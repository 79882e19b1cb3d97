/*
 * Drives the login screen, opened from MainActivity's user tab, through Launcher steps against the
 * server from StandInTest. Each test checks the toast shown, where the flow ends up and whether a
 * token is stored. A user is registered first so that a correct phone and password exist. The
 * second test makes the next login request fail with HTTP 500.
 */
package com.velvora.sssvideo.activities;

import static com.velvora.sssvideo.Launcher.launch;
import static com.velvora.sssvideo.Launcher.perform;
import static com.velvora.sssvideo.Launcher.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.StandInTest;
import com.velvora.sssvideo.utils.StorageUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.TestFaults;

public class AccountLoginActivityTest extends StandInTest {
    @Test
    public void loginChecksTheFormThenThePasswordAndReturnsHome() throws Exception {
        register();
        MainActivity main = launch(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.vp);
        perform("tab 我的");
        perform("tap 登录");
        // up leaves the login screen and returns to MainActivity, with the pager still on the user
        // page, index 2.
        perform("up");
        assertTrue(top() == main);
        assertEquals("up changes nothing", 2, pager.getCurrentItem());

        perform("tap 登录");
        // Only ten digits, so the format check fails before any request is sent.
        perform("type 手机号=1391234567");
        perform("type 密码=secret");
        perform("tap 登录");
        assertEquals("手机号或者密码格式错误", ShadowToast.getTextOfLatestToast());
        perform("type 手机号=" + phone);
        // An empty password with a valid phone gives the same toast. Resetting toasts first stops
        // the assertion from passing on the previous one.
        perform("type 密码=");
        ShadowToast.reset();
        perform("tap 登录");
        assertEquals("手机号或者密码格式错误", ShadowToast.getTextOfLatestToast());
        // The format is valid, so this reaches the server, which rejects the password and leaves
        // the screen open.
        perform("type 密码=wrong");
        perform("tap 登录");
        assertEquals("手机号或者密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof AccountLoginActivity);

        perform("type 密码=secret");
        perform("tap 登录");
        // A successful login finishes the login screen and returns MainActivity to page 0.
        assertTrue(top() == main);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(StorageUtil.getLocalToken(main).length() > 0);
    }

    @Test
    public void anHttpErrorHidesTheOverlayAndKeepsTheForm() throws Exception {
        register();
        launch(MainActivity.class);
        perform("tab 我的");
        perform("tap 登录");
        perform("type 手机号=" + phone);
        perform("type 密码=secret");
        TestFaults.failNext(server, "/account/login", 500);
        perform("tap 登录");
        assertTrue(top() instanceof AccountLoginActivity);
        assertFalse(top().findViewById(R.id.loadingWrap).isShown());
    }
}
