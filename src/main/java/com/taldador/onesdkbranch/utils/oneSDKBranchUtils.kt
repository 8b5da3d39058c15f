/*
 * Static helpers, all in the companion object, fall into four groups. Thin wrappers over hashing,
 * Base64 and URL coding throw on empty input. Queries for device, network, memory and storage go
 * through Android system services. Checks on account, password and code report failures as toasts
 * through oneSDKBranchGameJniHelper. JSON is flattened into key=value strings that feed a SHA-256
 * signature built with appId and appKey from oneSDKBranchPlayerConfig. Most validators log through
 * oneSDKBranchLogUtils.eClose and return "" or false on empty input instead of throwing.
 * permanentSave and permanentLoad work as a pair over one SharedPreferences file named "file".
 */
package com.taldador.onesdkbranch.utils

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date
import java.util.TreeMap
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * 各种工具类的封装
 */
class oneSDKBranchUtils {
    companion object {
        val TAG: String = "oneSDKBranchUtils"


        /**
         * The encoding wrappers from here to urlDecode reject empty input with
         * IllegalArgumentException, unlike the validators further down, which log and return a
         * fallback.
         */
        fun getMd5(str: String): String {
            if (str.isEmpty()) throw IllegalArgumentException("getMd5 str cannot be empty")
            return oneSDKBranchEncryptionUtils.getMD5Str(str)
        }
        fun getSHA256(str: String): String {
            if (str.isEmpty()) throw IllegalArgumentException("getSHA256 str cannot be empty")
            return oneSDKBranchEncryptionUtils.getSHA256Str(str)
        }

        fun base64Encode(str: String): String {
            if (str.isEmpty()) throw IllegalArgumentException("base64Encode str cannot be empty")
            // Kotlin's toByteArray() encodes as UTF-8, and base64Decode turns the bytes back with
            // String(bytes), also UTF-8, so the two round-trip non-ASCII text.
            return oneSDKBranchBase64Utils.encode(str.toByteArray())
        }

        fun base64Decode(str: String): String {
            if (str.isEmpty()) throw IllegalArgumentException("base64Decode str cannot be empty")
            return String(oneSDKBranchBase64Utils.decode(str))
        }

        fun urlEncode(url: String): String {
            if (url.isEmpty()) throw IllegalArgumentException("urlEncode url cannot be empty")
            // URLEncoder does form encoding, so a space becomes "+" and "&" becomes "%26": "a b&c"
            // gives "a+b%26c".
            return URLEncoder.encode(url, "UTF-8")
        }

        fun urlDecode(str: String): String {
            if (str.isEmpty()) throw IllegalArgumentException("urlDecode str cannot be empty")
            return URLDecoder.decode(str, "UTF-8")
        }

        fun getTime(): String {
            // Milliseconds since the Unix epoch, written as a decimal string.
            return Date().time.toString()
        }

        fun getCurrentDate(): String {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH counts from 0, hence the +1. No field is zero-padded, so the 5th of
            // March yields "year-3-5", not "year-03-05".
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            return "$year-$month-$day"
        }

        /**
         * An empty key is logged and answered with "" before any package lookup.
         */
        fun getMetaData(context: Context, str: String): String {
            if (str.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "getMetaData str is null")
                return ""
            }
            // A missing meta-data key, or no meta-data at all, falls back to "".
            return context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            ).metaData?.getString(str) ?: ""
        }

        fun isConnectNetwork(context: Context): Boolean {
            // Only Wi-Fi and cellular transports count, so an active network that offers neither,
            // such as Ethernet, reports false.
            return isWifi(context) || isMobile(context)
        }

        fun isWifi(context: Context): Boolean {
            var bRet = false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, activeNetwork is null and getNetworkCapabilities returns
            // null, so the let block is skipped and the result stays false.
            val nc = cm.getNetworkCapabilities(cm.activeNetwork)
            nc?.let {
                if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    bRet = true
                }
            }
            return bRet
        }

        fun isMobile(context: Context): Boolean {
            var bRet = false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val nc = cm.getNetworkCapabilities(cm.activeNetwork)
            nc?.let {
                if (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    bRet = true
                }
            }
            return bRet
        }

        fun getSDK(): Int {
            return Build.VERSION.SDK_INT
        }

        fun getModel(): String {
            return Build.MODEL
        }

        fun getRelease(): String {
            return Build.VERSION.RELEASE
        }

        fun getAvailMemory(context: Context): String {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            // getMemoryInfo fills the passed MemoryInfo in place; availMem is in bytes and is
            // returned as a decimal string.
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo.availMem.toString()
        }

        fun getTotalMemory(context: Context): String {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo.totalMem.toString()
        }

        fun getTotalInternalSize(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            // The size in bytes is block count times block size, e.g. 1,000,000 blocks of 4096
            // bytes give 4,096,000,000.
            return totalBlocks * blockSize
        }

        fun getAvailableInternalSize(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            return availableBlocks * blockSize
        }

        fun isSDCardEnable(): Boolean {
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }

        fun getTotalSDSize(): Long {
            // Stays 0 unless external storage reports MEDIA_MOUNTED; a mounted card gives its size
            // in bytes.
            var size: Long = 0
            if (isSDCardEnable()) {
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                val totalBlocks = stat.blockCountLong
                size = totalBlocks * blockSize
            }
            return size
        }

        fun getAvailableSDSize(): Long {
            var size: Long = 0
            if (isSDCardEnable()) {
                val sdcard = Environment.getExternalStorageState()
                val file = Environment.getExternalStorageDirectory()
                val statFs = StatFs(file.path)
                if (sdcard == Environment.MEDIA_MOUNTED) {
                    val blockSize = statFs.blockSizeLong
                    val blockavailable = statFs.availableBlocksLong
                    // This result is in decimal megabytes, not bytes as in getTotalSDSize, and
                    // integer division truncates: 2,500,000 blocks of 4096 bytes give
                    // 10,240,000,000 bytes, reported as 10240.
                    size = blockSize * blockavailable / 1000 / 1000
                }
            }
            return size
        }

        fun containsSpaces(str: String): Boolean {
            if (str.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "containsSpaces str is null")
                return false
            }
            // Only the ASCII space character counts; a tab or other whitespace returns false.
            return str.contains(" ")
        }

        fun strIsLength(str: String, minLen: Int, maxLen: Int, toast: String): Boolean {
            if (str.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "strIsLength str is null")
                return false
            }
            // Equal bounds are refused as well, so a caller that wants an exact length cannot pass
            // minLen == maxLen.
            if (maxLen <= minLen) {
                oneSDKBranchLogUtils.eClose(TAG, "strIsLength maxLen must be greater than minLen")
                return false
            }
            // Both bounds are inclusive: with minLen 6 and maxLen 20, lengths 6 and 20 pass. Only
            // this out-of-range case shows the toast; empty input is just logged.
            if (str.length < minLen || str.length > maxLen) {
                oneSDKBranchGameJniHelper.showToastShort(toast)
                return false
            }
            return true
        }

        fun isEmail(email: String): Boolean {
            if (email.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "isEmail str is null")
                return false
            }
            val strPattern = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$"
            val p: Pattern = Pattern.compile(strPattern)
            val m: Matcher = p.matcher(email)
            return m.matches()
        }

        fun isMobilePhone(str: String): Boolean {
            if (str.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "isMobilePhone str is null")
                return false
            }
            // matches() needs the whole string to fit, so only exactly 11 digits with a leading 1
            // pass; 10 or 12 digits, spaces or a leading "+" fail.
            val pattern: Pattern = Pattern.compile("1[0-9]{10}")
            val matcher: Matcher = pattern.matcher(str)
            return matcher.matches()
        }

        fun copyText(context: Context, str: String) {
            if (str.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "copyText str is null")
                return
            }
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip gets a null label; only its single text item is set.
            val mClipData = ClipData.newPlainText(null, str)
            cm.setPrimaryClip(mClipData)
        }

        fun pasteText(context: Context): String {
            var result = ""
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = clipboard.primaryClip
            clipData?.let {
                if (it.itemCount > 0) {
                    // A clip item may hold a URI or intent instead of text; then text is null and
                    // the result stays "".
                    val text: CharSequence? = it.getItemAt(0).text
                    // Only the first item of the clip is read.
                    result = text?.toString() ?: ""
                }
            }
            return result
        }

        fun permanentSave(context: Context, key: String, value: String) {
            if (key.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "permanentSave key is null")
                return
            }
            // Each call reopens the same "file" preferences. apply() updates the in-memory copy at
            // once and writes to disk in the background, so permanentLoad sees the value right
            // away.
            val pref: SharedPreferences = context.getSharedPreferences("file", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = pref.edit()
            editor.putString(key, value)
            editor.apply()
        }

        fun permanentLoad(context: Context, key: String): String {
            if (key.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "permanentLoad key is null")
                return ""
            }
            val pref: SharedPreferences = context.getSharedPreferences("file", Context.MODE_PRIVATE)
            // A key never saved yields the "" default.
            return pref.getString(key, "").toString()
        }

        @JvmStatic
        fun getValueFromXML(context: Context, index: Int): String {
            val res: Resources = context.resources
            return res.getString(index)
        }

        fun verificatAccount(context: Context, account: String): Boolean {
            // Each check runs on its own and can toast, so one input may raise several toasts. An
            // empty account shows noaccount, then shortaccount (length 0 < 6), then mustemail,
            // because isEmail("") returns false.
            var bRet = true
            if (account.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(getValueFromXML(context, R.string.noaccount))
                oneSDKBranchLogUtils.eClose(TAG, "verificatAccount account is null")
                bRet = false
            }
            if (account.length > 30) {
                oneSDKBranchGameJniHelper.showToastShort(getValueFromXML(context, R.string.longaccount))
                bRet = false
            }
            if (account.length < 6) {
                oneSDKBranchGameJniHelper.showToastShort(getValueFromXML(context, R.string.shortaccount))
                bRet = false
            }
            if (!isEmail(account)) {
                oneSDKBranchGameJniHelper.showToastShort(getValueFromXML(context, R.string.mustemail))
                bRet = false
            }
            return bRet
        }

        fun verificatPassword(context: Context, password: String): Boolean {
            // An empty password is only logged, with no toast, unlike verificatAccount; otherwise
            // lengths 6 to 20 inclusive pass.
            if (password.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "verificatPassword password is null")
                return false
            }
            var bRet = true
            if (password.length > 20) {
                oneSDKBranchGameJniHelper.showToastShort(getValueFromXML(context, R.string.longpassword))
                bRet = false
            }
            if (password.length < 6) {
                oneSDKBranchGameJniHelper.showToastShort(getValueFromXML(context, R.string.shortpassword))
                bRet = false
            }
            return bRet
        }

        fun verificatCode(context: Context, code: String): Boolean {
            if (code.isEmpty()) {
                oneSDKBranchLogUtils.eClose(TAG, "verificatCode code is null")
                return false
            }
            var bRet = true
            // "[0-9]*" with matches() means digits only. The empty case is already rejected above,
            // so a passing code has at least one digit, but no length limit applies.
            val pattern = Pattern.compile("[0-9]*")
            val matcher: Matcher = pattern.matcher(code)
            if (!matcher.matches()) {
                oneSDKBranchGameJniHelper.showToastShort(getValueFromXML(context, R.string.nonumcode))
                bRet = false
            }
            return bRet
        }

        fun getJsonSort(json: JSONObject): String {
            val keysIterator = json.keys()
            // The TreeMap orders keys by natural String order, which is case-sensitive (uppercase
            // before lowercase). optString turns every value, including nested objects, into text.
            val map: MutableMap<String, String> = TreeMap()
            while (keysIterator.hasNext()) {
                val key = keysIterator.next()
                val value = json.optString(key)
                map[key] = value
            }
            val sb = StringBuilder()
            // The sorted order reaches the output only as far as JSONObject keeps the TreeMap's
            // iteration order when it is rebuilt. {"b":"2","a":"1"} gives "a=1&b=2". Values are
            // appended without URL encoding.
            val jsonObject = JSONObject(map)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                sb.append("&$key")
                sb.append("=" + jsonObject.getString(key))
            }
            // substring(1) drops the leading "&". An empty object leaves the builder empty, and
            // substring(1) then throws StringIndexOutOfBoundsException, which is why sortAndSHA256
            // checks length() first.
            return sb.substring(1)
        }

        fun sortAndSHA256(json: JSONObject): String {
            var result = ""
            if (json.length() == 0) {
                oneSDKBranchLogUtils.eClose(TAG, "sortAndSHA256 json is null")
                return result
            }
            // appId, the sorted string and appKey are joined with no separators before hashing:
            // appId "A", {"b":"2","a":"1"} and appKey "K" hash "Aa=1&b=2K".
            result = getSHA256(oneSDKBranchPlayerConfig.getInstance().appId + getJsonSort(json) + oneSDKBranchPlayerConfig.getInstance().appKey)
            return result
        }

        /**
         * Same key=value&... format as getJsonSort, but in the object's own key order with no
         * sorting; an empty object likewise makes substring(1) throw.
         */
        fun jsonErgodic(jsonInfo: JSONObject): String {
            val sb = StringBuilder()
            val keys = jsonInfo.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                sb.append("&$key")
                sb.append("=" + jsonInfo.getString(key))
            }
            return sb.substring(1)
        }

        fun isHorizontal(context: Context): Boolean {
            var bRet = false
            val configuration = context.resources.configuration
            val ori = configuration.orientation
            // Only ORIENTATION_LANDSCAPE returns true; portrait and undefined orientation both
            // give false.
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                bRet = true
            }
            return bRet
        }

        fun addDotsToEnd(str: String, maxLength: Int): String {
            // The dots are appended even when nothing is cut: ("abc", 5) gives "abc..." and
            // ("abcdef", 3) gives "abc...". The result can therefore be up to maxLength + 3
            // characters long.
            val trimmedStr = if (str.length > maxLength) {
                str.substring(0, maxLength)
            } else {
                str
            }
            return "$trimmedStr..."
        }

        fun getSubstringAfterEquals(str: String, input: String): String {
            var result = ""
            if(str.isEmpty() || input.isEmpty()){
                return result
            }

            // The result starts one character after where the last occurrence of input begins, so
            // ("k=v=w", "=") gives "w". Only a one-character input is skipped completely. If input
            // is absent, "" is returned.
            val equalsIndex = str.lastIndexOf(input)
            if(equalsIndex != -1){
                result = str.substring(equalsIndex + 1)
            }

            return result
        }

        fun sanitizeUserId(rawUserId: String): String {
            // Each character other than an ASCII letter, digit, "_", "-" or "." becomes "_" one
            // for one, so "a b@c" gives "a_b_c" and the length is unchanged before take() caps it
            // at 64 characters.
            val safeUserId = rawUserId.replace("[^a-zA-Z0-9_\\-\\.]".toRegex(), "_")
            val maxLength = 64
            return safeUserId.take(maxLength)
        }
    }
}
