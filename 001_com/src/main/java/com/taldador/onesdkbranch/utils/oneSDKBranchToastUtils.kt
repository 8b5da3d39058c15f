package com.taldador.onesdkbranch.utils

import android.content.Context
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
                // When the calling thread has no Looper, makeText throws and the retry below runs.
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // 子线程创建Handler要先调用Looper.prepare();再调用Looper.loop();
                Looper.prepare()
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                Looper.loop()
            }
        }
    }
}
