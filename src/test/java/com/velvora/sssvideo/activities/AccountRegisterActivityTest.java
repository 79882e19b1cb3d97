/*
 * Walks through the register form, opened from the user tab, and checks that each rule's toast
 * shows up in order before the server is asked. A successful registration finishes the form back
 * to MainActivity with a token stored. The server lives for the whole process, so each test uses
 * its own new phone numbers. The second test forces one HTTP 500 from the register endpoint.
 */
package com.velvora.sssvideo.activities;

import static com.velvora.sssvideo.Launcher.launch;
import static com.velvora.sssvideo.Launcher.perform;
import static com.velvora.sssvideo.Launcher.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.StandInTest;
import com.velvora.sssvideo.utils.StorageUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.TestFaults;

public class AccountRegisterActivityTest extends StandInTest {
    /**
     * Overwrites all four fields on every call, so each case starts from exactly the values given
     * here.
     */
    private void fill(String phone, String email, String password, String password2) throws Exception {
        perform("type 手机号=" + phone);
        perform("type 邮箱=" + email);
        perform("type 密码=" + password);
        perform("type 确认密码=" + password2);
        perform("tap 注册");
    }

    @Test
    public void registerChecksItsRulesInOrderThenTheServer() throws Exception {
        register();
        MainActivity main = launch(MainActivity.class);
        perform("tab 我的");
        perform("tap 注册");
        // Each case breaks the earliest rule that is not yet met, so the toast shows which check
        // comes first: phone, then email, then empty password, then the two passwords matching.
        fill("2391234567", "bad", "", "x");
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        fill("13912345670", "me@example", "", "x");
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        fill("13912345670", "me@example.com", "", "x");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        fill("13912345670", "me@example.com", "pw", "pw2");
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        // phone is the number register() just used, so the local checks pass and the server
        // refuses it as already registered.
        fill(phone, "me@example.com", "pw", "pw");
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof AccountRegisterActivity);

        // A phone that register() has not produced, so the server accepts it.
        fill("13912345670", "me@example.com", "pw", "pw");
        assertTrue(top() == main);
        assertTrue(StorageUtil.getLocalToken(main).length() > 0);
    }

    @Test
    public void anHttpErrorHidesTheOverlayAndKeepsTheForm() throws Exception {
        launch(MainActivity.class);
        perform("tab 我的");
        perform("tap 注册");
        TestFaults.failNext(server, "/account/register", 500);
        // Uses a different number from the one above, because registrations persist across tests
        // on the shared server.
        fill("13912345671", "me@example.com", "pw", "pw");
        assertTrue(top() instanceof AccountRegisterActivity);
        assertFalse(top().findViewById(R.id.loadingWrap).isShown());
    }
}
