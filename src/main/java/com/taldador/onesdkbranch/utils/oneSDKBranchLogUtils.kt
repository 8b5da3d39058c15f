package com.taldador.onesdkbranch.utils

import android.util.Log
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig

/**
 * dOpen always logs. dClose and eClose carry sessions, signatures and server replies, so they log
 * only while the server's config turns isShowrizhi on.
 */
object oneSDKBranchLogUtils {

    fun dOpen(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun dClose(tag: String, msg: String) {
        // The flag is read on every call, so a change applies to the next message. It starts
        // false, so nothing logs until it is set.
        if (oneSDKBranchPlayerConfig.getInstance().isShowrizhi) {
            Log.d(tag, msg)
        }
    }

    fun eClose(tag: String, msg: String) {
        if (oneSDKBranchPlayerConfig.getInstance().isShowrizhi) {
            Log.e(tag, msg)
        }
    }
}
