/*
 * Drives the main screen's video list under Robolectric against the ApiServer, checking paging,
 * reloading after errors, sort tabs, anchor and gender filters, favourites and the login gate on
 * opening a video. Each test launches MainActivity and stores it in the activity field, which
 * list(), text() and assertTitles() read. Gestures, taps and menu picks then go through
 * Launcher.perform. Expected titles, counts and fields follow from the server's fixed catalogue of
 * 30 female and 16 male videos, ordered by hot score or publish day.
 */
package com.velvora.sssvideo.fragments;

import static com.velvora.sssvideo.Launcher.launch;
import static com.velvora.sssvideo.Launcher.perform;
import static com.velvora.sssvideo.Launcher.settle;
import static com.velvora.sssvideo.Launcher.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.StandInTest;
import com.velvora.sssvideo.activities.MainActivity;
import com.velvora.sssvideo.activities.VideoDetailActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TestFaults;

public class VideoListFragmentTest extends StandInTest {
    /**
     * Set by each test from launch() before any helper runs; the helpers read it and have no other
     * way to reach the screen.
     */
    private MainActivity activity;

    private RecyclerView list() {
        return activity.findViewById(R.id.rv1);
    }

    /**
     * RecyclerView holds view holders only for rows near the visible range, so
     * findViewHolderForAdapterPosition gives null for a row far off screen. scrollToPosition takes
     * effect at the next layout, and settle() is called between the scroll and the lookup for that
     * reason.
     */
    private String text(int row, int id) throws InterruptedException {
        list().scrollToPosition(row);
        settle();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(row);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Checks the item count, then only the first and last row, since the step is rows - 1: for 6
     * rows the loop visits 0 and 5 and stops at 10. The title is also the failure message, so a
     * mismatch shows the actual title.
     */
    private void assertTitles(String prefix, int rows) throws InterruptedException {
        assertEquals(rows, list().getAdapter().getItemCount());
        for (int row = 0; row < rows; row += rows - 1) {
            assertTrue(text(row, R.id.title), text(row, R.id.title).matches(prefix));
        }
    }

    @Test
    public void listsTheFirstPageOfHotFemaleVideosWithFittedCovers() throws Exception {
        activity = launch(MainActivity.class);
        // 小雪的视频30 leads because the server scores video i as i * 37 % 101, and i = 30 gives 100,
        // the highest of the 30 female videos.
        assertEquals(20, list().getAdapter().getItemCount());
        View card = list().getChildAt(0);
        assertEquals("小雪的视频30", ((TextView) card.findViewById(R.id.title)).getText().toString());
        // Video 30's duration is 3 + 30 % 7 = 5 minutes and 30 * 13 % 60 = 30 seconds; its publish
        // day is 30 days before the catalogue's base day.
        assertEquals("05:30", ((TextView) card.findViewById(R.id.duration)).getText().toString());
        assertEquals("2026-11-01", ((TextView) card.findViewById(R.id.updateDate)).getText().toString());
        // The stand-in's covers are 320x180; the screen is 320px wide.
        assertEquals(180, card.findViewById(R.id.iv).getLayoutParams().height);
        // The mask matches the fitted cover: the full 320px width, and a height of 180 * 320 / 320
        // = 180.
        assertEquals(320, card.findViewById(R.id.coverMask).getLayoutParams().width);
        assertEquals(180, card.findViewById(R.id.coverMask).getLayoutParams().height);
    }

    @Test
    public void pullingUpAtTheEndAppendsThenPullingDownReloads() throws Exception {
        activity = launch(MainActivity.class);
        perform("pull up");
        // The first page's last card is off screen, so the list can still scroll down, and this
        // pull up asks for nothing.
        assertEquals("not at the end yet", 20, list().getAdapter().getItemCount());
        List<String> inserted = new ArrayList<>();
        // Only ranged inserts reach onItemRangeInserted, so a whole-list change would leave this
        // list empty and fail the check below.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        list().scrollToPosition(19);
        settle();
        perform("pull up");
        assertEquals(30, list().getAdapter().getItemCount());
        // The 30 female videos leave 10 for page two, inserted after the first 20.
        assertEquals(Arrays.asList("20+10"), inserted);
        // Video 11 scores 11 * 37 % 101 = 3, the lowest female score, so it is last in hot order.
        assertEquals("小雪的视频11", text(29, R.id.title));
        list().scrollToPosition(0);
        settle();
        // A pull down reloads page one and replaces the 30 rows rather than adding to them.
        perform("pull down");
        assertEquals(20, list().getAdapter().getItemCount());
        assertEquals("小雪的视频30", text(0, R.id.title));
    }

    @Test
    public void aFailedLoadStopsTheSpinnerAndGivesItsPageBack() throws Exception {
        // Only the next list request, the one made at launch, gets a 500 with no body; later
        // requests are answered normally.
        TestFaults.failNext(server, "/video/list", 500);
        activity = launch(MainActivity.class);
        // The failed load leaves the list empty and must still hide the loading overlay.
        assertEquals(0, list().getAdapter().getItemCount());
        assertFalse(activity.findViewById(R.id.loadingWrap).isShown());
        TestFaults.failNext(server, "/video/list", 500);
        perform("pull down");
        SmartRefreshLayout refreshLayout = activity.findViewById(R.id.refreshLayout);
        // The failed refresh must still end the spinner, so that the next pull down can start a
        // new load.
        assertFalse(refreshLayout.isRefreshing());
        // This pull down is answered normally and loads the first 20.
        perform("pull down");
        list().scrollToPosition(19);
        settle();
        TestFaults.failNext(server, "/video/list", 500);
        perform("pull up");
        // Page two again. Had the failed load kept its page number, this request would ask for
        // page three, which starts at item 40, past the 30 female videos, and the count would stay
        // 20. This pull up also loads only if the failed load ended the load-more state.
        perform("pull up");
        assertEquals(30, list().getAdapter().getItemCount());
        assertEquals("小雪的视频11", text(29, R.id.title));
    }

    @Test
    public void sortTabsReloadInTheirOrderAndColourTheChosenOne() throws Exception {
        activity = launch(MainActivity.class);
        TextView hot = activity.findViewById(R.id.selectSortHot), latest = activity.findViewById(R.id.selectSortNew);
        int primary = activity.getResources().getColor(R.color.colorTextPrimary);
        int other = activity.getResources().getColor(R.color.colorTextMain2);
        perform("tap 最新");
        assertEquals("小雪的视频1", text(0, R.id.title));
        // Under 最新 the newest come first: row 0 is video 1, published one day before the base day,
        // and row 19 is video 20, published 20 days before it.
        assertEquals("2026-11-11", text(19, R.id.updateDate));
        // The chosen tab takes colorTextPrimary and the other colorTextMain2; tapping back to 最热
        // swaps them.
        assertEquals(primary, latest.getCurrentTextColor());
        assertEquals(other, hot.getCurrentTextColor());
        perform("tap 最热");
        assertEquals("小雪的视频30", text(0, R.id.title));
        assertEquals(primary, hot.getCurrentTextColor());
        assertEquals(other, latest.getCurrentTextColor());
    }

    @Test
    public void anchorPickerFiltersAndTheGenderMenuClearsIt() throws Exception {
        activity = launch(MainActivity.class);
        perform("tap 选择主播：全部");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 0 counts every female video, and the anchors follow, largest count first. Videos go
        // by i % 5 to anchors 0, 0, 1, 1, 2, so of 30 female videos 小雪 and 甜甜 have 12 each and 可可
        // has 6. The stable sort keeps catalogue order on the tie, putting 小雪 at 1 and 甜甜 at 2.
        assertEquals("全部 (30个视频)", dialog.getItems()[0].toString());
        assertEquals("小雪 (12个视频)", dialog.getItems()[1].toString());
        assertEquals("可可 (6个视频)", dialog.getItems()[3].toString());
        perform("tap 可可 (6个视频)");
        // All six of 可可's videos fit on the first page of 20.
        assertTitles("可可的视频.*", 6);

        perform("menu 男主播");
        // Switching gender clears the anchor filter and resets the button's label.
        assertEquals("选择主播：全部", ((TextView) activity.findViewById(R.id.selectAnchor)).getText().toString());
        // Male videos 31 to 46 make 16 rows from the three male anchors, all on one page.
        assertTitles("(阿杰|大伟|小明)的视频.*", 16);
        perform("tap 选择主播：全部");
        // The picker now counts the male videos.
        assertEquals("全部 (16个视频)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        perform("tap 全部 (16个视频)");
        perform("menu 女主播");
        // Back to female with no anchor: the first 20 of the 30.
        assertTitles("(小雪|甜甜|可可)的视频.*", 20);
    }

    @Test
    public void favouritesNeedALoginAndSayWhenEmpty() throws Exception {
        activity = launch(MainActivity.class);
        perform("tap 我的收藏");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Without a login the favourites tap only toasts and leaves the list as it was.
        assertEquals(20, list().getAdapter().getItemCount());

        login();
        perform("tap 我的收藏");
        // The new account has no favourites, so the list is empty and the empty tips show.
        assertEquals(0, list().getAdapter().getItemCount());
        TextView tips = activity.findViewById(R.id.noResultTips);
        assertEquals("暂时没有收藏视频哦~", tips.getText().toString());
        assertTrue(tips.isShown());
        perform("menu 男主播");
        assertEquals("favourites ignore the gender menu", 0, list().getAdapter().getItemCount());
        perform("tap 最热");
        // The hot tab leaves favourites and reloads the public list, which hides the tips.
        assertEquals(20, list().getAdapter().getItemCount());
        assertFalse(tips.isShown());
    }

    @Test
    public void tappingACardNeedsALoginThenOpensTheVideo() throws Exception {
        activity = launch(MainActivity.class);
        perform("tap 小雪的视频30");
        assertEquals("请登录后观看视频", ShadowToast.getTextOfLatestToast());
        // Without a login the tap toasts and opens nothing, so MainActivity stays on top.
        assertTrue(top() instanceof MainActivity);

        login();
        perform("tap 小雪的视频30");
        assertTrue(top() instanceof VideoDetailActivity);
        // The card passes its video's id, which the catalogue formats as v%04d, giving v0030 for
        // video 30.
        assertEquals("v0030", top().getIntent().getStringExtra("str_id"));
    }
}
