/*
 * Checks whether a string is an eleven-digit mobile number made of a 1, then a digit from 3 to 9,
 * then nine more digits.
 */
package com.fenvoro.android.utils;

import android.text.TextUtils;

public class PhoneUtils
{
    /**
     * 验证手机格式
     */
    public static boolean isMobileNO(String mobiles) {
        // matches requires the whole string to fit, so "13912345678" passes, while "12912345678"
        // or any twelfth digit fails.
        String telRegex = "[1][3-9]\\d{9}";
        if (TextUtils.isEmpty(mobiles)) return false;
        else
            return mobiles.matches(telRegex);
    }
}
