package com.taldador.onesdkbranch.utils

import android.util.Base64

/**
 * Base64 without line breaks, the same form oneSDKBranchRSAUtils sends.
 */
object oneSDKBranchBase64Utils {

    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    /**
     * Malformed input throws IllegalArgumentException instead of returning an empty array.
     */
    fun decode(str: String): ByteArray = Base64.decode(str, Base64.NO_WRAP)
}
