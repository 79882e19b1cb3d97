/*
 * Hosts three fragments in a ViewPager, a video list, a VIP page and a user page, and keeps the
 * pager and the bottom navigation in step both ways. Navigation taps set the pager page, and page
 * changes check the menu item at the same index. The login state comes from whether a stored token
 * is non-empty at creation and is passed to UserFragment. Login and registration screens are
 * started for a result, and onActivityResult reacts to the result code they return.
 */
package com.velvora.sssvideo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.adapters.ViewPagerAdapter;
import com.velvora.sssvideo.fragments.UserFragment;
import com.velvora.sssvideo.fragments.VideoListFragment;
import com.velvora.sssvideo.fragments.VipFragment;
import com.velvora.sssvideo.utils.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MAIN_ACTIVITY";
    /**
     * Both login and registration use this one request code, so onActivityResult tells the
     * outcomes apart by result code alone.
     */
    private static final int REQUESTCODE = 1;
    /**
     * Set from storage in onCreate, set to true on result code 3 and set to false on logout.
     */
    private boolean ifLogin = false;
    private VideoListFragment videoListFragment;
    private VipFragment vipFragment;

    private UserFragment userFragment;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * The menu item checked last; it stays null until the first page selection or a successful
     * login.
     */
    private MenuItem menuItem;
    private BottomNavigationView bottomNavigationView;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Maps navigation ids to page indexes: home to 0, vip to 1 and user to 2, matching the
            // order of the fragments added in initViewPager.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_user:
                    viewPager.setCurrentItem(2);
                    return true;
                case R.id.navigation_vip:
                    viewPager.setCurrentItem(1);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ifLogin = !StorageUtil.getLocalToken(this).equals("");

        videoListFragment = VideoListFragment.newInstance();
        vipFragment = VipFragment.newInstance();
        // UserFragment receives the login flag once, when it is created.
        userFragment = UserFragment.newInstance(ifLogin);

        bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        viewPager = findViewById(R.id.vp);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "switch position: " + position);
                if (menuItem != null) {
                    menuItem.setChecked(false);
                } else {
                    // Before any selection the first menu item is assumed to be the checked one,
                    // so it is unchecked.
                    bottomNavigationView.getMenu().getItem(0).setChecked(false);
                }

                // The page position is used directly as a menu index, so the menu's item order
                // must match the pager order; for example, page 2 checks menu item 2.
                menuItem = bottomNavigationView.getMenu().getItem(position);
                menuItem.setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter is attached before it has a list; initViewPager then supplies the three
        // fragments, which must already have been created above.
        this.viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(viewPagerAdapter);

        this.initViewPager();

        this.viewPager.setCurrentItem(0);

    }

    private void initViewPager() {
        List<Fragment> list = new ArrayList<>();
        list.add(videoListFragment);
        list.add(vipFragment);
        list.add(userFragment);
        this.viewPagerAdapter.setList(list);
    }

    public void gotoLoginBtnClick(View view) {
        Intent intent = new Intent(this, AccountLoginActivity.class);
        startActivityForResult(intent, REQUESTCODE);
    }

    public void gotoRegisterBtnClick(View view) {
        Intent intent = new Intent(this, AccountRegisterActivity.class);
        startActivityForResult(intent, REQUESTCODE);
    }

    /**
     * Removes the stored token, returns to the first page and clears the flag.
     */
    public void logoutBtnClick(View view) {
        StorageUtil.removeLocalToken(this);
        viewPager.setCurrentItem(0);
        ifLogin = false;
        Log.d(TAG, "Logout....");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "return main activity.");
        // requestCode is not checked. Codes other than 5, 2 and 3 are ignored, including
        // RESULT_CANCELED, which the system back button returns.
        switch (resultCode) {
            case 5:
                viewPager.setCurrentItem(1); // 视频二级页返回时，跳转到VIP页
                Log.d(TAG, "return from video detail.");
                break;
            case 2:
                Log.d(TAG, "no login then back."); // 未执行登录动作，那么回到Activity后，什么都不干
                break;
            case 3:
                Log.d(TAG, "Login success."); // 完成登录动作，则回到首页。
                ifLogin = true;
                viewPager.setCurrentItem(0);
                // The menu item is set directly because ViewPager does not fire onPageSelected
                // when the requested page is already current.
                menuItem = bottomNavigationView.getMenu().getItem(0);
                menuItem.setChecked(true);
                break;
        }
    }
}
