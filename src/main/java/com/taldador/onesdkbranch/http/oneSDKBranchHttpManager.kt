/*
 * Performs blocking HTTP GET and POST calls through HttpURLConnection and returns the response
 * body as a String, so callers must run them off the main thread. Both functions live on the
 * companion object and share no state. GET reads the body line by line. POST sends the JSONObject
 * as the raw request body and reads the reply through dealResponseResult only when the status is
 * 200. I/O failures come back as "get err:" or "post err:" text instead of being thrown, so
 * callers have to inspect the returned string.
 */
package com.taldador.onesdkbranch.http

import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

class oneSDKBranchHttpManager {
    companion object {

        /**
         * get 请求
         * @param urlPath String 请求地址
         * @return String
         */
        fun get(urlPath: String): String {
            oneSDKBranchLogUtils.dClose("get", "url is $urlPath")
            var result: String? = null
            try {
                val url = URL(urlPath)
                val urlConn = url.openConnection() as HttpURLConnection
                // Only the connect phase is bounded to 5000 ms; no read timeout is set, so a
                // server that accepts the connection but stalls keeps this call blocked.
                urlConn.connectTimeout = 5000
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Reading inputStream sends the request; an error status of 400 or above makes
                // HttpURLConnection throw an IOException here, which the catch below turns into an
                // error string.
                val `in` = urlConn.inputStream
                val reader = InputStreamReader(`in`)
                val buffer = BufferedReader(reader)
                result = ""
                var s_readLine: String?
                while (buffer.readLine().also { s_readLine = it } != null) {
                    // Every line gets a newline appended, so a body "a\r\nb" comes back as
                    // "a\nb\n": line endings are normalized and a trailing newline is always
                    // added.
                    result += s_readLine!! + "\n"
                }
                reader.close()
                urlConn.disconnect()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
                // A caller sees something like "get err: timeout" as an ordinary return value and
                // must tell it apart from a real body.
                return "get err: ${e.message}"
            }
            return result!!
        }

        /**
         * post请求
         * @param urlPath String 请求地址
         * @param param JSONObject 请求参数
         * @return String
         */
        fun post(urlPath: String, param: JSONObject): String {
            val TAG = "post"
            oneSDKBranchLogUtils.dClose(TAG, " url is $urlPath param is $param")
            //获取URL对象
            var url: URL? = null
            var str = ""
            try {
                url = URL(urlPath)
                //获取连接对象，此时尚未真正连接
                val urlConnection = url.openConnection() as HttpURLConnection
                //设置连接超时时间
                urlConnection.connectTimeout = 5000
                //设置允许输入、输出，不使用缓存
                urlConnection.doInput = true
                urlConnection.doOutput = true
                //设置值为post的请求
                urlConnection.requestMethod = "POST"
                urlConnection.useCaches = false
                urlConnection.setRequestProperty("accept", "**")
                urlConnection.setRequestProperty("connection", "Keep-Alive")
                urlConnection.setRequestProperty(
                    "user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)"
                )
                //设置入参
                urlConnection.doOutput = true
                urlConnection.doInput = true
                val os = PrintWriter(
                    urlConnection.outputStream
                )
                // PrintWriter.print(Object) writes param.toString(), the compact JSON text, as the
                // body; closing the writer before reading responseCode completes the body.
                os.print(param)
                os.flush()
                os.close()
                //获取响应码 200代表连接成功
                val responseCode = urlConnection.responseCode
                //通过输入流获取服务器返回的数据
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = urlConnection.inputStream
                    str = dealResponseResult(inputStream!!)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return "post err: ${e.message}"
            }
            return str
        }

        /**
         * Drains the stream in 1024-byte chunks into memory and decodes the bytes as UTF-8,
         * Kotlin's default for String(ByteArray); if a read fails midway, the bytes read so far
         * are still returned.
         */
        private fun dealResponseResult(inputStream: InputStream): String {
            var resultData = ""
            //用于保存服务器响应结果
            val byteArrayOutputStream = ByteArrayOutputStream()
            val data = ByteArray(1024)
            var len = 0
            try {
                while (inputStream.read(data).also { len = it } != -1) {
                    byteArrayOutputStream.write(data, 0, len)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            resultData = String(byteArrayOutputStream.toByteArray())
            return resultData
        }
    }
}
