/*
 * Checks phone and email strings against precompiled patterns that must match the whole string.
 */
package com.velvora.sssvideo.utils;

import java.util.regex.Pattern;

/**
 * Form checks shared by login and register.
 */
public class ValidateUtil
{
    // 中国大陆11位手机号
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isMobile(String phone)
    {
        return MOBILE.matcher(phone).matches();
    }

    public static boolean isEmail(String email)
    {
        return EMAIL.matcher(email).matches();
    }
}
