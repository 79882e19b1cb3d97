/*
 * Checks the VIP tab: the charge-config images sized to the screen, and the transfer charge flow.
 * The flow runs from the login and eight-character checks, through the forty-second wait before
 * the server is asked, to a paid transfer that sets the VIP end and removes the viewing trial.
 */
package com.velvora.sssvideo.fragments;

import static com.velvora.sssvideo.Launcher.launch;
import static com.velvora.sssvideo.Launcher.perform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.StandInTest;
import com.velvora.sssvideo.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TestBilling;
import standin.TestFaults;

public class VipFragmentTest extends StandInTest {
    /**
     * Reads the sizes from the layout params, not from a measured layout.
     */
    private static void assertSize(MainActivity main, int id, int width, int height) {
        View image = main.findViewById(id);
        assertEquals(width, image.getLayoutParams().width);
        assertEquals(height, image.getLayoutParams().height);
    }

    @Test
    public void chargeConfigImagesFitTheScreenLessFortyDp() throws Exception {
        // The first launch's request for the charge config gets a 500; the sizes are checked on
        // the second launch, whose request is answered normally.
        TestFaults.failNext(server, "/site/charge-config", 500);
        launch(MainActivity.class);
        MainActivity main = launch(MainActivity.class);
        perform("tab VIP");
        // The stand-in's images are 300x150, 300x300 and 300x100; the screen is 320px at density 1.
        assertSize(main, R.id.vipPriceImage, 280, 140);
        assertSize(main, R.id.wxPayCodeImage, 280, 280);
        assertSize(main, R.id.serviceImage, 280, 93);
    }

    @Test
    public void chargeNeedsALoginAndEightCharactersAndAsksFortySecondsLater() throws Exception {
        MainActivity main = launch(MainActivity.class);
        perform("tab VIP");
        perform("scroll");
        perform("tap 提交充值");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        login();
        // Seven characters are refused with a toast.
        perform("type 请填写转账单号后8位=1234567");
        perform("tap 提交充值");
        assertEquals("转账单号填写错误", ShadowToast.getTextOfLatestToast());
        perform("type 请填写转账单号后8位=TRANS001");
        perform("tap 提交充值");
        assertEquals("充值中请勿关闭页面，耐心等待~", ShadowToast.getTextOfLatestToast());
        // At 39 seconds the loading overlay still shows; one more second brings the server's
        // answer that the transfer is unknown.
        perform("wait 39");
        // The VIP page is the second fragment the manager holds.
        View vipPage = main.getSupportFragmentManager().getFragments().get(1).getView();
        assertTrue("still waiting", vipPage.findViewById(R.id.loadingWrap).isShown());
        perform("wait 1");
        assertEquals("未查到该转账记录，请确认转账后再试", ShadowToast.getTextOfLatestToast());
        EditText transId = main.findViewById(R.id.transId);
        // A refused charge keeps the typed transfer number for another try.
        assertEquals("TRANS001", transId.getText().toString());
        // This attempt gets a 500, and the overlay must still be hidden after the wait.
        TestFaults.failNext(server, "/user/weixin-charge", 500);
        perform("tap 提交充值");
        perform("wait 40");
        assertFalse(vipPage.findViewById(R.id.loadingWrap).isShown());

        // Only now is the transfer recorded as paid; the server removes the mark when a charge
        // succeeds, so each mark serves one charge.
        TestBilling.markTransferPaid(server, "TRANS001");
        perform("tap 年卡会员");
        perform("tap 提交充值");
        perform("wait 40");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .matches("充值成功，VIP将在 \\d{4}-\\d\\d-\\d\\d 到期"));
        assertEquals("", transId.getText().toString());

        perform("tap 确定");
        perform("tab 首页");
        perform("tap 小雪的视频30");
        // For an active VIP the server's video-src reply carries an empty trial value, and no
        // dialog is showing after the tap.
        assertFalse("a VIP gets no trial", ShadowDialog.getLatestDialog().isShowing());
    }
}
