/*
 * Opens VideoDetailActivity by tapping a video on the home page and checks what it shows for a
 * logged-in non-VIP user. The tests cover the favourite toggle, the download flow and its storage
 * permission, credit and link copying, and how failed or late replies are handled. Users,
 * favourites and download credit live on the server from StandInTest. TestFaults and TestBilling
 * change that server's answers between steps.
 */
package com.velvora.sssvideo.activities;

import static com.velvora.sssvideo.Launcher.launch;
import static com.velvora.sssvideo.Launcher.perform;
import static com.velvora.sssvideo.Launcher.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.StandInTest;
import com.velvora.sssvideo.utils.StorageUtil;

import cn.jzvd.JzvdStd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import standin.TestBilling;
import standin.TestFaults;

public class VideoDetailActivityTest extends StandInTest {
    /**
     * Message of the most recent AlertDialog, through which the detail screen reports the trial
     * limit and download outcomes.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsTheVideoAndATrialOffersTheVipTab() throws Exception {
        // Logs in so that the detail request carries a token.
        login();
        MainActivity main = launch(MainActivity.class);
        perform("tap 小雪的视频30");
        VideoDetailActivity detail = (VideoDetailActivity) top();
        assertEquals("小雪的视频30", ((TextView) detail.findViewById(R.id.videoTitle)).getText().toString());
        JzvdStd player = detail.findViewById(R.id.videoPlayer);
        assertTrue(player.isShown());
        // The player's source URL is the server's base URL plus the media path for the id v0030.
        assertEquals(server.getBaseUrl() + "/media/v0030.mp4", player.jzDataSource.getCurrentUrl());
        assertNotNull("cover loaded by Glide", player.thumbImageView.getDrawable());
        assertTrue(detail.findViewById(R.id.collect).isShown());
        assertTrue(detail.findViewById(R.id.download).isShown());
        assertEquals("您不是会员，只能试看一分钟", dialogMessage());

        // The buy button in the trial dialog finishes the detail screen and sends MainActivity to
        // page 1.
        perform("tap 购买会员");
        assertTrue(top() == main);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp)).getCurrentItem());
    }

    @Test
    public void aFailedDetailReplyHidesTheLoadingAndAnExpiredLoginSaysSo() throws Exception {
        login();
        launch(MainActivity.class);
        // Only the next video-src request fails, so the later tap is answered normally.
        TestFaults.failNext(server, "/video/video-src", 500);
        perform("tap 小雪的视频30");
        assertFalse(top().findViewById(R.id.loadingWrap).isShown());
        // A failed detail reply leaves the player hidden as well as the loading view.
        assertFalse(top().findViewById(R.id.videoPlayer).isShown());
        perform("up");
        // A token the server does not know, so the next detail request is answered with the
        // expired-login message.
        StorageUtil.setLocalToken(top(), "expired");
        perform("tap 小雪的视频30");
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(top().findViewById(R.id.loadingWrap).isShown());
    }

    @Test
    public void aDetailReplyAfterLeavingTheScreenIsDropped() throws Exception {
        login();
        // Builds the detail screen directly with its str_id extra, without Launcher, so its
        // lifecycle can be run to destroy at once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("str_id", "v0030");
        // The stand-in answers no request while its lock is held here: the reply comes after the screen is gone.
        synchronized (server) {
            // setup sends the detail request, and the screen is destroyed before the server can
            // answer.
            Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().pause().stop().destroy();
        }
        // Real time for the server to answer once the lock is released; the idle then runs the
        // reply's callback on the main thread.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog was created, so the reply that arrived after destroy was not applied to the
        // gone screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void collectTogglesTheFavourite() throws Exception {
        login();
        MainActivity main = launch(MainActivity.class);
        perform("tap 小雪的视频30");
        // Closes the trial dialog first, because find looks in an open dialog before the screen.
        perform("tap 确定");
        perform("tap 收藏该视频");
        perform("up");
        // The favourites list holds the one video just collected.
        perform("tap 我的收藏");
        assertEquals(1, ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.rv1)).getAdapter().getItemCount());

        perform("tap 小雪的视频30");
        perform("tap 确定");
        perform("tap 已收藏，点击取消");
        assertEquals("收藏该视频", ((Button) top().findViewById(R.id.collect)).getText().toString());
        perform("up");
        // Switching to another list and back makes the favourites load again and show the
        // empty-list tip.
        perform("tap 最热");
        perform("tap 我的收藏");
        assertEquals("暂时没有收藏视频哦~", ((TextView) main.findViewById(R.id.noResultTips)).getText().toString());
    }

    @Test
    public void downloadAsksForStorageThenCreditThenCopiesTheLink() throws Exception {
        login();
        launch(MainActivity.class);
        perform("tap 小雪的视频30");
        perform("tap 确定");
        // Without the storage permission the tap only asks for it, so no download request is sent
        // and the trial dialog is still the latest.
        perform("tap 下载视频");
        assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                shadowOf(top()).getLastRequestedPermission().requestedPermissions);
        assertEquals("no request before the permission", "您不是会员，只能试看一分钟", dialogMessage());

        perform("grant");
        TestFaults.failNext(server, "/video/download", 500);
        // The failed download request leaves no loading overlay.
        perform("tap 下载视频");
        assertFalse(top().findViewById(R.id.loadingWrap).isShown());
        perform("tap 下载视频");
        // With the permission granted, a fresh user has no download credit.
        assertEquals("你没有足够的下载次数", dialogMessage());
        perform("tap 确定");

        // One credit, so the next tap succeeds once.
        TestBilling.grantDownloads(server, phone, 1);
        perform("tap 下载视频");
        String url = server.getBaseUrl() + "/media/v0030.mp4";
        ShadowDownloadManager downloads = shadowOf((DownloadManager) top().getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one DownloadManager request, for the same media URL the player uses.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(url, shadowOf(downloads.getRequest(0)).getUri().toString());
        Button button = top().findViewById(R.id.download);
        assertEquals("如系统未开始下载，请点击复制下载链接地址去迅雷或者浏览器下载", button.getText().toString());

        // The button now carries the copy-link text; tapping it copies the URL and starts no
        // second download, as the count of 1 below shows.
        perform("tap " + button.getText());
        ClipboardManager clipboard = (ClipboardManager) top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("视频链接地址已复制，请去迅雷或者浏览器粘贴链接地址下载", dialogMessage());
        assertEquals(1, downloads.getRequestCount());
    }
}
