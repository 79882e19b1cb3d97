/*
 * Reads the screen width in pixels and turns dp into pixels, rounding to nearest: 7dp at density
 * 1.5 is 10.5, plus 0.5, giving 11.
 */
package com.velvora.sssvideo.utils;

import android.content.Context;

public class ScreenUtil
{
    // 屏幕宽度，单位px
    public static int getScreenWidth(Context mContext)
    {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context mContext, float dpValue)
    {
        return (int) (dpValue * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
