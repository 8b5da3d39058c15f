/*
 * Runs one screen that serves three account flows, chosen by the "index" extra: "1" resets a
 * forgotten password, "2" changes the current account's password and "3" binds an email. The
 * get-code button validates the account and posts a signed, RSA-encrypted request for a
 * verification code, while a background CountDownRunnable locks the button for 30 seconds. The OK
 * button validates account, code and new password, then posts a second request to the matching
 * submit endpoint. Both requests run on their own threads and show the server's "msg" as a toast.
 * The countdown state lives in the companion object, so a timer started on one instance keeps
 * counting on a reopened screen, and only the instance stored in app resets it on destroy.
 */
package com.taldador.onesdkbranch.view.forget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.http.oneSDKBranchHttpManager
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchRSAUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.info.oneSDKBranchUserInfoView
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity

import org.json.JSONException
import org.json.JSONObject

class oneSDKBranchForgetView : oneSDKBranchBaseActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_onesdkbranch_forget

    /**
     * Shared across all instances. CountDownRunnable reads and writes these from a background
     * thread, and onDestroy of the newest screen resets all of them to their starting values.
     */
    companion object {
        /**
         * The button the countdown thread relabels; it is reassigned on each initView, so a
         * running timer drives the newest screen's button.
         */
        private var getBtn : Button? = null
        /**
         * Seconds left on the timer. It is 30 at rest, counts down to 0 in CountDownRunnable and
         * goes back to 30 when the timer ends, on back, on a successful submit or on destroy.
         */
        private var countDown = 30
        private var mHandler: Handler? = null
        /**
         * True from the moment a code is requested until the timer's restore post runs. While it
         * is true, further requests are refused and a newly opened screen shows the button locked.
         */
        private var isRunHandle = false
        /**
         * The newest screen, used as the Context throughout and checked in onDestroy so that an
         * older screen cannot reset state a newer one owns.
         */
        var app : oneSDKBranchForgetView? = null
    }

    /**
     * Mode from the "index" extra: "1", "2" or "3". Any other value leaves the title as laid out
     * and sends requests to an empty endpoint name.
     */
    private var index : String? = null
    private var nEmail : String? = null

    /**
     * Wraps the base context with the saved language, so getValueFromXML and layout strings
     * resolve in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }

    override fun initView() {

        // 添加当前Activity到栈中
        oneSDKBranchActivityManager.getInstance().addActivity(this)

        app = this

        TAG = "oneSDKBranchForgetView"

        // Main-thread handler through which the countdown thread changes the button, since views
        // may only be touched on the main thread.
        mHandler = Handler(Looper.getMainLooper())

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER) // 居中对齐

        getInfo()

        val accountText: EditText = findViewById(R.id.accountText)

        val verificationCode : EditText = findViewById(R.id.VerificationCode)
        verificationCode.inputType = InputType.TYPE_CLASS_NUMBER

        val passwordText: EditText = findViewById(R.id.newPasswordText)

        val titleText : TextView = findViewById(R.id.titleText)
        // Prefills the account: mode 1 with the email extra, mode 2 with the saved access account
        // (locked against editing), and mode 3 with the saved temporary email.
        if (index == "1") {
            titleText.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.ForgetPassword)
            accountText.setText(nEmail)
        } else if (index == "2") {
            titleText.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.changePasswordTitle)
            val email = oneSDKBranchUtils.permanentLoad(app!!, "onesdkbranch_access_account")
            accountText.setText(email)
            accountText.isFocusable = false
        } else if (index == "3") {
            titleText.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.bind)
            val email = oneSDKBranchUtils.permanentLoad(app!!, "onesdkbranch_temporary_email")
            accountText.setText(email)
        }

        getBtn = findViewById(R.id.getBtn)
        getBtn!!.setOnClickListener(View.OnClickListener {

            val nAccount = accountText.text.toString()

            // The checks run in order and each failure ends the tap: no network, then any of the
            // six endpoint names empty (which also calls doSDKInterfaceInfo), then an invalid
            // account.
            if (!oneSDKBranchUtils.isConnectNetwork(app!!)) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        app!!,
                        R.string.nonetwork
                    )
                )
                return@OnClickListener
            }

            if (oneSDKBranchPlayerConfig.getInstance().forgetPasswordFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().modifyPasswordFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().bindFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().submitForgetPasswordFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().submitModifyPasswordFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().submitBindFuncName.isEmpty()
            ) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!,
                    R.string.interfaceNameFailed))
                oneSDKBranchBaseActivity.doSDKInterfaceInfo()
                return@OnClickListener
            }

            if (!oneSDKBranchUtils.verificatAccount(app!!, nAccount)) {
                return@OnClickListener
            }

            // Mode 1 stores the email extra rather than the typed text. Mode 2 requires the typed
            // account to equal the logged-in one. Mode 3 stores what was typed, so a later bind
            // screen prefills it.
            if (index == "1") {
                oneSDKBranchUtils.permanentSave(app!!,"onesdkbranch_temporary_email", nEmail!!)
            } else if (index == "2") {
                if (nAccount != oneSDKBranchPlayerConfig.getInstance().account) {
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!,
                        R.string.noagreementaccount))
                    return@OnClickListener
                }
            } else if (index == "3") {
                oneSDKBranchUtils.permanentSave(app!!,"onesdkbranch_temporary_email", nAccount)
                oneSDKBranchLogUtils.eClose(TAG, "nAccount is $nAccount onesdkbranch_temporary_email is ${oneSDKBranchUtils.permanentSave(app!!,"onesdkbranch_temporary_email", nAccount)}")
            }

            doGetVerificationCode(nAccount)
        })

        // A timer still running from an earlier screen locks this new button at once, showing the
        // seconds left, for example "17S"; the thread then keeps updating it through getBtn.
        if (isRunHandle) {
            getBtn!!.isEnabled = false
            getBtn!!.text = "${countDown}S"
        }

        val okBtn : Button = findViewById(R.id.okBtn)
        okBtn.setOnClickListener(View.OnClickListener {

            // Runs the same network and endpoint-name checks as the get-code button, so no submit
            // is built unless all six names are set.
            if (!oneSDKBranchUtils.isConnectNetwork(app!!)) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        app!!,
                        R.string.nonetwork
                    )
                )
                return@OnClickListener
            }

            if (oneSDKBranchPlayerConfig.getInstance().forgetPasswordFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().modifyPasswordFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().bindFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().submitForgetPasswordFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().submitModifyPasswordFuncName.isEmpty() ||
                oneSDKBranchPlayerConfig.getInstance().submitBindFuncName.isEmpty()
            ) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!,
                    R.string.interfaceNameFailed))
                oneSDKBranchBaseActivity.doSDKInterfaceInfo()
                return@OnClickListener
            }

            val nAccount = accountText.text.toString()
            val nVerificationCode = verificationCode.text.toString()
            val nPasswordText = passwordText.text.toString()

            if (!checkVerificationCode(nAccount, nVerificationCode, nPasswordText)) {
                return@OnClickListener
            }

            if (index == "2") {
                val account = accountText.text.toString()
                if (account != oneSDKBranchPlayerConfig.getInstance().account) {
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!,
                        R.string.noagreementaccount))
                    return@OnClickListener
                }
            }

            doOkForget(nAccount, nVerificationCode, nPasswordText)
        })

        val backBtn : ImageView = findViewById(R.id.backBtn)
        backBtn.setOnClickListener(View.OnClickListener {
            // Stops the shared timer before closing. Clearing isRunHandle ends its loop after the
            // current sleep, and removing callbacks drops pending button updates.
            if (app != null) {
                isRunHandle = false
                countDown = 30
                mHandler?.removeCallbacksAndMessages(null)
                finish()
            }
        })
    }

    private fun getInfo() {
        // Throws if the screen is started without extras. "index" picks the mode and "email" is
        // read only in mode 1.
        val bundle = intent.extras!!
        index = bundle.getString("index")
        nEmail = bundle.getString("email")
    }

    // 获取验证码
    private fun doGetVerificationCode(account: String) {

        // A second tap before the countdown's first post locks the button sends nothing more.
        if (isRunHandle) return

        // Set before the thread starts, so its loop condition already holds; the timer runs
        // whether or not the request later succeeds.
        isRunHandle = true

        Thread(CountDownRunnable()).start()

        // Signs the base fields plus the account, then adds version and language after the
        // signature is taken, and sends the whole object RSA-encrypted under a single "data" key.
        val json = baseJson

        json.put("account", account)

        val newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "doGetVerificationCode newSign is $newSign")
        json.put("SIGN", newSign)
        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, json.toString()))

        Thread {

            // The endpoint follows the mode; an unknown mode posts to an empty name.
            val url = if (index == "1") {
                oneSDKBranchPlayerConfig.getInstance().forgetPasswordFuncName
            } else if (index == "2") {
                oneSDKBranchPlayerConfig.getInstance().modifyPasswordFuncName
            } else if (index == "3") {
                oneSDKBranchPlayerConfig.getInstance().bindFuncName
            } else {
                ""
            }

            oneSDKBranchLogUtils.dClose(TAG, "doGetVerificationCode url is $url")

            // A blocking call that returns the response body, which is why it runs on this worker
            // thread and not the main thread.
            val result = oneSDKBranchHttpManager.post(url, upJson)
            // An empty response is dropped with no message shown to the user, and so is one that
            // is not JSON or lacks "code" or "msg".
            if (result.isEmpty()) return@Thread

            oneSDKBranchLogUtils.dClose(TAG, "doGetVerificationCode result is $result")

            try {
                val resultJson = JSONObject(result)

                val code = resultJson.getString("code")
                val msg = resultJson.getString("msg")
                // The server's message is shown whatever the code, so both success and failure
                // reach the user this way.
                oneSDKBranchGameJniHelper.showToastShort(msg)
            } catch (e: JSONException) {
                oneSDKBranchLogUtils.eClose(TAG, "JSON parse error: ${e.message}")
            }

        }.start()
    }

    // 点击确认重置或绑定
    fun doOkForget(account: String, verificationCode: String, passwordText: String) {
        val json = baseJson

        json.put("account", account.replace("\\s+".toRegex(), ""))
        json.put("password", passwordText)
        json.put("code", verificationCode)

        val newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "doOkForget newSign is $newSign")
        json.put("SIGN", newSign)
        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, json.toString()))

        Thread {

            val url = if (index == "1") {
                oneSDKBranchPlayerConfig.getInstance().submitForgetPasswordFuncName
            } else if (index == "2") {
                oneSDKBranchPlayerConfig.getInstance().submitModifyPasswordFuncName
            } else if (index == "3") {
                oneSDKBranchPlayerConfig.getInstance().submitBindFuncName
            } else {
                ""
            }

            oneSDKBranchLogUtils.dClose(TAG, "doOkForget url is $url")

            val result = oneSDKBranchHttpManager.post(url, upJson)
            if (result.isEmpty()) return@Thread

            oneSDKBranchLogUtils.dClose(TAG, "doOkForget result is $result")

            try {
                val resultJson = JSONObject(result)

                val code = resultJson.getString("code")
                // Only "200" counts as success: the timer state is reset, an open user-info screen
                // is closed and this screen finishes. Any other code leaves the screen open with
                // the message shown.
                if (code == "200") {
                    isRunHandle = false
                    countDown = 30
                    oneSDKBranchUserInfoView.app?.finish()

                    if (index == "1") {
                        oneSDKBranchUtils.permanentSave(this@oneSDKBranchForgetView,"onesdkbranch_temporary_email", "")
                    }

                    // A successful bind switches the login type to "2", takes the account from the
                    // response, clears the saved token and saves the new account as the access
                    // account, which mode 2 later prefills.
                    if (index == "3") {
                        oneSDKBranchUtils.permanentSave(this@oneSDKBranchForgetView,"onesdkbranch_temporary_email", "")
                        oneSDKBranchPlayerConfig.getInstance().loginType = "2"
                        oneSDKBranchPlayerConfig.getInstance().account = resultJson.getString("account")
                        oneSDKBranchUtils.permanentSave(this@oneSDKBranchForgetView,"onesdkbranch_access_token", "")
                        oneSDKBranchUtils.permanentSave(this@oneSDKBranchForgetView,"onesdkbranch_access_account", oneSDKBranchPlayerConfig.getInstance().account)
                    }

                    mHandler?.removeCallbacksAndMessages(null)

                    finish()
                }

                // Reached after the success branch too, so a successful submit still shows the
                // server's message.
                val msg = resultJson.getString("msg")
                oneSDKBranchGameJniHelper.showToastShort(msg)
            } catch (e: JSONException) {
                // Dropped as an empty response is.
                oneSDKBranchLogUtils.eClose(TAG, "JSON parse error: ${e.message}")
            }
        }.start()
    }

    // 校验用户名密码验证码
    fun checkVerificationCode (account: String, verificationCode: String, passwordText: String) : Boolean {

        // Returns false at the first failing check, in this order: account, the mode-2 account
        // match, code, then password.
        if (!oneSDKBranchUtils.verificatAccount(app!!, account)) return false

        if (index == "2") {
            if (account != oneSDKBranchPlayerConfig.getInstance().account) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this,
                    R.string.noagreementaccount))
                return false
            }
        }


        if (!oneSDKBranchUtils.verificatCode(app!!, verificationCode)) return false

        if (!oneSDKBranchUtils.verificatPassword(app!!, passwordText)) return false

        return true
    }

    /**
     * A nested class, not an inner one, so it holds no screen reference and reaches the button,
     * handler and counters only through the companion object.
     */
    class CountDownRunnable : Runnable {

        override fun run() {

            // Each pass posts a label, then sleeps one second. Starting from 30, it makes 30
            // passes labelled 30S down to 1S, and it exits when countDown reaches 0 or isRunHandle
            // is cleared.
            while (isRunHandle  && countDown > 0) {

                mHandler?.post {
                    getBtn?.isEnabled = false
                    getBtn?.alpha = 0.5f
                    getBtn?.text = "${countDown}S"
                }

                Thread.sleep(1000) // 休息1秒

                countDown --
            }

            // 倒计时结束后在主线程恢复按钮
            mHandler?.post {
                // Cleared only when this post runs on the main thread, so a new request stays
                // blocked until the button is actually restored.
                isRunHandle = false
                getBtn?.alpha = 1f
                getBtn?.isEnabled = true
                getBtn?.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.getCode)
            }

            // Reset on the worker thread right after the restore is queued, ready for the next
            // request.
            countDown = 30
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing mHandler makes later posts from a still-running timer thread do nothing.
        // Clearing isRunHandle ends its loop after the current sleep. A newer forget screen that
        // has already taken this shared state over keeps it.
        if (app == this) {
            getBtn = null
            countDown = 30
            mHandler = null
            isRunHandle = false
            app = null
        }
    }
}
