/*
 * Both public digests go through digest(): the string's UTF-8 bytes go in, and each byte comes out
 * as a two-digit lower-case hex pair, so MD5 gives 32 characters and SHA-256 gives 64.
 */
package com.taldador.onesdkbranch.utils

import java.security.MessageDigest

/**
 * Digests of a string's UTF-8 bytes, as lower-case hex.
 */
object oneSDKBranchEncryptionUtils {

    fun getMD5Str(str: String): String = digest("MD5", str)

    fun getSHA256Str(str: String): String = digest("SHA-256", str)

    private fun digest(algorithm: String, str: String): String {
        val bytes = MessageDigest.getInstance(algorithm).digest(str.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
