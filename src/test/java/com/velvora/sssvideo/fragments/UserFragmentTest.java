/*
 * Checks the user tab's profile page against the server from StandInTest: phone, rights and VIP
 * line for a new user, then again after a paid charge. It also checks the toast for an unknown
 * token, the loading view after a failed profile request, and logout. Charges are made through the
 * API directly, and MainActivity is launched again so that the profile loads anew.
 */
package com.velvora.sssvideo.fragments;

import static com.velvora.sssvideo.Launcher.launch;
import static com.velvora.sssvideo.Launcher.perform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.StandInTest;
import com.velvora.sssvideo.activities.MainActivity;
import com.velvora.sssvideo.utils.ApiRequest;
import com.velvora.sssvideo.utils.StorageUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.TestBilling;
import standin.TestFaults;

public class UserFragmentTest extends StandInTest {
    /**
     * Text of a TextView found anywhere in the activity by id.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void userTabShowsTheProfileOfTheLoggedInUser() throws Exception {
        // Keeps the token so the charge call below can be made as this user.
        String token = login();
        MainActivity main = launch(MainActivity.class);
        perform("tab 我的");
        assertEquals(phone, text(main, R.id.userInfoPhone));
        // A newly registered user has zero downloads and zero videos.
        assertEquals("您的权益：下载视频 <0次> 、观看视频 <0部>", text(main, R.id.userPermit));
        assertEquals("您还不是VIP会员", text(main, R.id.userInfoVip));

        // Marks transfer PAID0001 as paid so the charge call that follows succeeds.
        TestBilling.markTransferPaid(server, "PAID0001");
        Map<String, String> params = new HashMap<>();
        params.put("trans_id", "PAID0001");
        params.put("charge_type", "1");
        // Charges through the API outside the UI; charge_type 1 gives VIP, with unlimited viewing
        // and an expiry date.
        ApiRequest.getApiRequestService().userWeixinCharge(ApiRequest.genRequestBody(params), token).execute();
        // A fresh launch makes the user tab request the profile again.
        main = launch(MainActivity.class);
        perform("tab 我的");
        assertEquals("您的权益：下载视频 <0次> 、观看视频 <无限部>", text(main, R.id.userPermit));
        // Only the date's shape is checked, yyyy-MM-dd, since its value depends on the day the
        // test runs.
        assertTrue(text(main, R.id.userInfoVip).matches("VIP将在 <\\d{4}-\\d\\d-\\d\\d> 到期"));
    }

    @Test
    public void aTokenTheServerDoesNotKnowToastsItsMessage() throws Exception {
        // A token stored locally but unknown to the server.
        StorageUtil.setLocalToken(RuntimeEnvironment.getApplication(), "unknown");
        launch(MainActivity.class);
        perform("tab 我的");
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anHttpErrorHidesTheLoading() throws Exception {
        login();
        MainActivity main = launch(MainActivity.class);
        TestFaults.failNext(server, "/user/profile", 500);
        perform("tab 我的");
        // Searches the UserFragment's own view, since findViewById on the activity returns the
        // first match anywhere in the hierarchy.
        View userPage = main.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof UserFragment).findFirst().get().getView();
        assertFalse(userPage.findViewById(R.id.loadingWrap).isShown());
    }

    @Test
    public void logoutRemovesTheTokenAndTheUserTabAsksForALogin() throws Exception {
        login();
        MainActivity main = launch(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.vp);
        perform("tab 我的");
        perform("tap 退出登录");
        // Logout leaves an empty token and sends the pager back to page 0.
        assertEquals("", StorageUtil.getLocalToken(main));
        assertEquals(0, pager.getCurrentItem());
        perform("tab 我的");
        // When logged out, the user tab has no profile views in the hierarchy.
        assertNull(main.findViewById(R.id.userInfoPhone));
        // find throws if no view shows the login text, so this tap is itself the check that a
        // login is offered.
        perform("tap 登录");
    }
}
