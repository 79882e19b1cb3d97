/*
 * Shows short toasts pinned to the top, center or bottom of the screen with no offset. Each method
 * builds, positions and shows a new toast, so consecutive calls queue up one after another.
 */
package com.velvora.sssvideo.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil
{
    // 提示显示在屏幕上方
    public static void toastAtTop(Context mContext, String message)
    {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    // 提示显示在屏幕中间
    public static void toastAtCenter(Context mContext, String message)
    {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // 提示显示在屏幕下方
    public static void toastAtBottom(Context mContext, String message)
    {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }
}
