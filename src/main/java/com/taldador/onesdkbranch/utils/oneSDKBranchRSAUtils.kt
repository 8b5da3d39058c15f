/*
 * Encrypts and decrypts UTF-8 text with RSA in PKCS#1-padded ECB mode, passing ciphertext around
 * as unwrapped Base64. Each of the four crypto methods follows the same path. It fetches key text
 * from getRSAKeyFromAssets and parses it with getPublicKey or getPrivateKey. It then feeds the
 * input through one Cipher in fixed-size chunks and joins the outputs. Encryption cuts plaintext
 * into 117-byte pieces and decryption cuts ciphertext into 128-byte pieces, so a round trip works
 * only when each cipher block is 128 bytes. Every failure is printed and returned as null instead
 * of thrown.
 */
package com.taldador.onesdkbranch.utils

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object oneSDKBranchRSAUtils {
    /** RSAKey  */
    const val KEY_ALGORITHM = "RSA"

    private const val PRIVATE_KEY_NAME = "pkcs8_rsa_private_key.pem"
    private const val PUBLIC_KEY_NAME = "android_pkcs8_rsa_public_key.pem"
    /**
     * PKCS#1 v1.5 padding takes 11 bytes, so a 117-byte chunk plus padding fills exactly the
     * 128-byte block that MAX_DECRYPT_BLOCK reads back.
     */
    private const val MAX_ENCRYPT_BLOCK = 117
    private const val MAX_DECRYPT_BLOCK = 128

    /** UTF-8  */
    val CHARSET_UTF8: Charset = StandardCharsets.UTF_8

    /** RSA/ECB/PKCS1Padding  */
    const val ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding"

    /**
     * create public key from a base64 X.509 string
     */
    fun getPublicKey(pubKey: String?): PublicKey? {
        try {
            // The decoded bytes must be a DER X.509 public key encoding; a Base64 or key parse
            // error falls to the catch and yields null.
            val buffer = base64Decode(pubKey)
            val keyFactory = KeyFactory.getInstance(KEY_ALGORITHM)
            val keySpec = X509EncodedKeySpec(buffer)
            return keyFactory.generatePublic(keySpec)
        } catch (e: Exception) {
            handleException(e)
            return null
        }
    }

    /**
     * create private key from a base64 PKCS#8 string
     */
    fun getPrivateKey(prvKey: String?): PrivateKey? {
        try {
            // The decoded bytes must be a DER PKCS#8 private key encoding; bad Base64 or bad key
            // data is caught and yields null.
            val buffer = base64Decode(prvKey)
            val keyFactory = KeyFactory.getInstance(KEY_ALGORITHM)
            val keySpec = PKCS8EncodedKeySpec(buffer)
            return keyFactory.generatePrivate(keySpec)
        } catch (e: Exception) {
            handleException(e)
            return null
        }
    }

    /**
     * deal Exception
     */
    private fun handleException(e: Exception) {
        e.printStackTrace()
    }

    /**
     * encrypt with the public key, block by block, result base64 encoded
     */
    fun encryptByPublicKey(context: Context, data: String): String? {
        try {
            val data1 = data.toByteArray(CHARSET_UTF8)

            val cipher = Cipher.getInstance(ECB_PKCS1_PADDING)
            // Each doFinal below finishes one chunk and returns the cipher to this initialized
            // state, so every chunk is padded and encrypted on its own.
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(getRSAKeyFromAssets(context, PUBLIC_KEY_NAME)))

            val inputLen = data1.size
            val out = ByteArrayOutputStream()
            var offSet = 0
            var cache: ByteArray?
            var i = 0;

            // Worked case: 250 bytes run three times, at offsets 0, 117 and 234 with lengths 117,
            // 117 and 16, and the three cipher blocks are joined in order; empty input skips the
            // loop.
            while ((inputLen - offSet) > 0) {
                if ((inputLen - offSet) > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(data1, offSet, MAX_ENCRYPT_BLOCK)
                } else {
                    cache = cipher.doFinal(data1, offSet, inputLen - offSet)
                }
                out.write(cache, 0, cache.size)
                i++
                offSet = i * MAX_ENCRYPT_BLOCK
            }
            val encryptedData = out.toByteArray()
            out.close()
            // NO_WRAP keeps the Base64 on one line, matching the NO_WRAP decode used by the
            // decrypt methods.
            return base64Encode(encryptedData)
        } catch (e: Exception) {
            handleException(e)
            return null
        }
    }

    /**
     * decrypt
     * @return
     */
    fun decryptByPrivateKey(context: Context, encryptBase64Data: String?): String? {
        try {
            val data1 = base64Decode(encryptBase64Data)

            val cipher = Cipher.getInstance(ECB_PKCS1_PADDING)
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(getRSAKeyFromAssets(context, PRIVATE_KEY_NAME)))

            val inputLen = data1.size
            val out = ByteArrayOutputStream()
            var offSet = 0
            var cache: ByteArray?
            var i = 0

            // Each step must be one whole cipher block: 384 bytes run as doFinal calls at offsets
            // 0, 128 and 256, and a wrong-length block throws, so the method returns null.
            while ((inputLen - offSet) > 0) {
                if ((inputLen - offSet) > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(data1, offSet, MAX_DECRYPT_BLOCK)
                } else {
                    cache = cipher.doFinal(data1, offSet, inputLen - offSet)
                }
                out.write(cache, 0, cache.size)
                i++
                offSet = i * MAX_DECRYPT_BLOCK
            }
            val decryptedData = out.toByteArray()
            out.close()

            // Text is decoded only after all blocks are joined, so a multi-byte UTF-8 character
            // split across two 117-byte chunks still comes back whole.
            return String(decryptedData, CHARSET_UTF8)
        } catch (e: Exception) {
            handleException(e)
            return null
        }
    }

    /**
     * encryt
     *
     * @return
     */
    fun encryptByPrivateKey(context: Context, data: String): String? {
        try {
            val data1 = data.toByteArray(CHARSET_UTF8)
            val cipher = Cipher.getInstance(ECB_PKCS1_PADDING)
            // Uses the same 117-byte chunking as encryptByPublicKey; decryptByPublicKey is the
            // matching reader.
            cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey(getRSAKeyFromAssets(context, PRIVATE_KEY_NAME)))

            val inputLen = data1.size
            val out = ByteArrayOutputStream()
            var offSet = 0
            var cache: ByteArray?
            var i = 0

            while ((inputLen - offSet) > 0) {

                if ((inputLen - offSet) > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(data1, offSet, MAX_ENCRYPT_BLOCK)
                } else {
                    cache = cipher.doFinal(data1, offSet, inputLen - offSet)
                }
                out.write(cache, 0, cache.size)
                i++
                offSet = i * MAX_ENCRYPT_BLOCK
            }
            val encryptedData = out.toByteArray()
            out.close()

            return base64Encode(encryptedData)
        } catch (e: Exception) {
            handleException(e)
            return null
        }
    }

    /**
     * decryption
     *
     * @return
     */
    fun decryptByPublicKey(context: Context, encryptBase64Data: String?): String? {
        try {
            val data1 = base64Decode(encryptBase64Data)

            val cipher = Cipher.getInstance(ECB_PKCS1_PADDING)
            // Reads text written by encryptByPrivateKey, in the same 128-byte steps as
            // decryptByPrivateKey.
            cipher.init(Cipher.DECRYPT_MODE, getPublicKey(getRSAKeyFromAssets(context, PUBLIC_KEY_NAME)))

            val inputLen = data1.size
            val out = ByteArrayOutputStream()
            var offSet = 0
            var cache: ByteArray?
            var i = 0

            while ((inputLen - offSet) > 0) {
                if ((inputLen - offSet) > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(data1, offSet, MAX_DECRYPT_BLOCK)
                } else {
                    cache = cipher.doFinal(data1, offSet, inputLen - offSet)
                }
                out.write(cache, 0, cache.size)
                i++
                offSet = i * MAX_DECRYPT_BLOCK
            }
            val decryptedData = out.toByteArray()
            out.close()

            return String(decryptedData, CHARSET_UTF8)
        } catch (e: Exception) {
            handleException(e)
            return null
        }
    }

    /**
     * returns the embedded key; fileName is not read
     */
    fun getRSAKeyFromAssets(context: Context, fileName: String?): String {
        // Callers passing PRIVATE_KEY_NAME and callers passing PUBLIC_KEY_NAME receive this same
        // string, and context is not used.
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC04KO0hnGTVBdwVtRJ0oymR7dzjaG9I/eLgdpV+Df+NqnflDNlcEDy8E44rQi4iEHIxlAvVpIXGguP2C9eESZDYWWjiiwh8HiejMxRmu/3kck8TcAodnXzCIoq9WNWZFuNGAmqSc3R4zxPH2534EHsB1hxVs28OYxilm9hjW/teQIDAQAB"
    }

    /**
     * base64 decoding
     *
     */
    fun base64Decode(data: String?): ByteArray {
        // Base64.decode throws IllegalArgumentException on malformed text, which the calling
        // methods catch.
        return Base64.decode(data, Base64.NO_WRAP)
    }

    /**
     * encode to String
     */
    fun base64Encode(data: ByteArray?): String {
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * byte[] to int
     */
    fun byte2Int(bytes: ByteArray?): Int {
        // Reads the first four bytes as a big-endian int, ByteBuffer's default order; later bytes
        // are ignored and fewer than four throw BufferUnderflowException.
        val buffer = ByteBuffer.wrap(bytes)
        return buffer.int
    }

    /**
     * int to byte()
     */
    fun int2byte(data: Int): ByteArray {
        // Writes the int big-endian, so 258 becomes bytes 0, 0, 1, 2, which byte2Int reads back as
        // 258.
        val byteBuffer = ByteBuffer.allocate(4)
        byteBuffer.putInt(data)
        return byteBuffer.array()
    }

}
