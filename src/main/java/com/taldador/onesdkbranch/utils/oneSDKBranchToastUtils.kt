package com.taldador.onesdkbranch.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class oneSDKBranchToastUtils {
    companion object {
        var toast: Toast? = null

        /**
         * mainThread && subThread
         */
        @JvmStatic
        fun show(context: Context, text: String) {
            try {
                // When the calling thread has no Looper, makeText throws and the toast is shown
                // from the main thread instead.
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
