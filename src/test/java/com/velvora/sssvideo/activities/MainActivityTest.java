/*
 * Checks that MainActivity's bottom navigation and its ViewPager stay in step both ways. Picking
 * tabs by title moves the pager to pages 0 to 2, and moving the pager in code checks the matching
 * navigation item.
 */
package com.velvora.sssvideo.activities;

import static com.velvora.sssvideo.Launcher.launch;
import static com.velvora.sssvideo.Launcher.perform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.StandInTest;

import org.junit.Test;

public class MainActivityTest extends StandInTest {
    @Test
    public void bottomNavigationShowsPagesAndFollowsThePager() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.vp);
        assertEquals(0, pager.getCurrentItem());
        perform("tab VIP");
        assertEquals(1, pager.getCurrentItem());
        perform("tab 我的");
        assertEquals(2, pager.getCurrentItem());
        perform("tab 首页");
        assertEquals(0, pager.getCurrentItem());

        // Drives the pager directly rather than through a tab step, so only the
        // pager-to-navigation link can check the user item.
        pager.setCurrentItem(2);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.navigation_user).isChecked());
    }
}
