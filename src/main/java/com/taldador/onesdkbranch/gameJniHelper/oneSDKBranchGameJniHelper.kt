package com.taldador.onesdkbranch.gameJniHelper

import android.os.Bundle
import android.os.Handler
import android.os.Message
import java.time.LocalTime

/**
 * 主要功能：
 * 1. 提供游戏引擎与SDK之间的消息传递机制
 * 2. 定义各种SDK功能的请求码常量
 * 3. 处理登录、支付、账户操作等核心功能的消息发送
 * 4. 管理Handler初始化
 * 5. 提供Toast、Loading等用户界面交互消息
 */
class oneSDKBranchGameJniHelper {
    companion object {
        // JNI request codes
        val LOGIN_REQUEST = 0x5001
        /**
         * Every request code is distinct, so the handler can tell messages apart by what alone.
         */
        val SWITCH_ACCOUNT_REQUEST = 0x5002
        val DELETE_ACCOUNT_REQUEST = 0x5003
        val PAY_REQUEST = 0x5004

        // JNI Toast codes
        val SHORT_TOAST = 0x5005
        /**
         * The toast codes follow the request codes without overlap.
         */
        val LONG_TOAST = 0x5006

        // JNI Loading codes
        val SHOW_LOADING = 0x5007
        val HIDE_LOADING = 0x5008

        /**
         * The value is read from the bundle key "value", the same key as the other messages with
         * text.
         */
        val SWITCH_LANGUAGE = 0x5009
        
        /**
         * Handler that receives the SDK messages
         */
        private var mHandler: Handler? = null
        
        /**
         * Initialize Handler
         * 
         * @param handler Handler that will receive the messages
         * 
         * @note Can only be initialized once; later calls are ignored
         * @note Starts the timer thread
         */
        fun init(handler: Handler) {
            // Avoid repeated initialization
            if (mHandler != null) return
            // Only the first handler is kept; later handlers passed to init are dropped.
            mHandler = handler
            // The thread starts once, because the early return above stops a second start.
            startTimerThread()
        }
        
        /**
         * Start timer thread
         * 
         * @note Reads the current time every 10 seconds; the values are not used
         */
        private fun startTimerThread() {
            Thread {
                // The first read comes ten seconds after init, then one every ten seconds.
                Thread.sleep(10000)
                // The loop has no exit, so the thread runs until the process ends.
                while (true) {
                    val currentTime = LocalTime.now()
                    currentTime.hour
                    currentTime.minute
                    Thread.sleep(10000)
                }
            }.start()
        }
        
        /**
         * Send login request message
         * 
         * @param json Login request information in JSON format
         * 
         * @note Sends message to the handler to process login request
         */
        fun sendLogin(json: String) {
            // Throws if init has not been called, because mHandler is still null.
            val message = mHandler!!.obtainMessage()
            message.what = LOGIN_REQUEST
            val bundle = Bundle()
            bundle.putString("value", json)
            message.data = bundle
            // The message goes to the handler's own thread, so the handler code runs there, not on
            // the caller's thread.
            message.sendToTarget()
        }
        
        /**
         * Send payment request message
         * 
         * @param json Payment request information in JSON format
         * 
         * @note Sends message to the handler to process payment request
         */
        fun sendPay(json: String) {
            val message = mHandler!!.obtainMessage()
            message.what = PAY_REQUEST
            val bundle = Bundle()
            bundle.putString("value", json)
            message.data = bundle
            message.sendToTarget()
        }
        
        /**
         * Send account switching request message
         * 
         * @param json Account switching request information in JSON format
         * 
         * @note Sends message to the handler to process account switching request
         */
        fun sendSwitchAccount(json: String) {
            val message = mHandler!!.obtainMessage()
            message.what = SWITCH_ACCOUNT_REQUEST
            val bundle = Bundle()
            bundle.putString("value", json)
            message.data = bundle
            message.sendToTarget()
        }
        
        /**
         * Send account deletion request message
         * 
         * @param json Account deletion request information in JSON format
         * 
         * @note Sends message to the handler to process account deletion request
         */
        fun sendDeleteAccount(json: String) {
            val message = mHandler!!.obtainMessage()
            message.what = DELETE_ACCOUNT_REQUEST
            val bundle = Bundle()
            bundle.putString("value", json)
            message.data = bundle
            message.sendToTarget()
        }
        
        /**
         * Send short Toast message
         * 
         * @param str Message text to display
         * 
         * @note Used to display short notifications to users
         */
        internal fun showToastShort(str : String) {
            val message = mHandler!!.obtainMessage()
            message.what = SHORT_TOAST
            val bundle = Bundle()
            bundle.putString("value", str)
            message.data = bundle
            message.sendToTarget()
        }
        
        /**
         * Send long Toast message
         * 
         * @param str Message text to display
         * 
         * @note Used to display long notifications to users
         */
        internal fun showToastLong(str : String) {
            val message = mHandler!!.obtainMessage()
            message.what = LONG_TOAST
            val bundle = Bundle()
            bundle.putString("value", str)
            message.data = bundle
            message.sendToTarget()
        }
        
        /**
         * Send show loading animation message
         * 
         * @note Used to display loading animation to users
         */
        internal fun showLoading() {
            // No bundle is attached; the handler gets only the what code.
            val message = mHandler!!.obtainMessage()
            message.what = SHOW_LOADING
            message.sendToTarget()
        }

        /**
         * Send hide loading animation message
         * 
         * @note Used to hide loading animation
         */
        internal fun hideLoading() {
            val message = mHandler!!.obtainMessage()
            message.what = HIDE_LOADING
            message.sendToTarget()
        }
        
        /**
         * Send language switching message
         * 
         * @param str Language code
         * 
         * @note Used to switch SDK language
         */
        internal fun switchLanguage(str : String) {
            val message = mHandler!!.obtainMessage()
            message.what = SWITCH_LANGUAGE
            val bundle = Bundle()
            bundle.putString("value", str)
            message.data = bundle
            message.sendToTarget()
        }
    }
}
