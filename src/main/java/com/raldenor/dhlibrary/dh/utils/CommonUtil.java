/*
 * Reads the device's ANDROID_ID from secure settings through the given context's content resolver.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.content.Context;
import android.provider.Settings;

public class CommonUtil {

    //设备号
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
