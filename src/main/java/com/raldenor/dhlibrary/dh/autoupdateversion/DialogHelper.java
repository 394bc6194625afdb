/*
 * Shows msg as a short toast, using the Activity last stored by RaldeNorSDK.init as its context.
 */
package com.raldenor.dhlibrary.dh.autoupdateversion;

import android.widget.Toast;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

public class DialogHelper {

    //自动关闭的提示，在调用线程上显示
    public static void showTipAuto(String msg) {
        Toast.makeText(RaldeNorSDK.getInstance().getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
