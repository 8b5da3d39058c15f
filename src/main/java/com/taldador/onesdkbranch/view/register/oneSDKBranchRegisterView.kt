/*
 * Collects an email account and a password typed twice, checks the network, the configured
 * register URL, the email format and the passwords, then sends the registration. doRegister signs
 * the fields, encrypts the whole JSON with the RSA public key and posts it on a new thread. A
 * "200" code hands the raw response to sendLogin, and anything else shows a toast. The companion
 * app field, set in initView and cleared in onDestroy, is the context that the click handler and
 * doRegister use.
 */
package com.taldador.onesdkbranch.view.register

import android.content.Context
import android.graphics.Typeface
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.http.oneSDKBranchHttpManager
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchRSAUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * 用户注册
 */
class oneSDKBranchRegisterView : oneSDKBranchBaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_onesdkbranch_register
    }
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }
    /**
     * Storing this activity in app happens before any click can occur, since the handlers below
     * read app!!.
     */
    override fun initView() {
        oneSDKBranchActivityManager.getInstance().addActivity(this)
        app = this@oneSDKBranchRegisterView
        TAG = "oneSDKBranchRegisterView"
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window.setGravity(Gravity.CENTER)

        val accountText = findViewById<EditText>(R.id.accountText)
        val passwordText1 = findViewById<EditText>(R.id.passwordText1)
        passwordText1.typeface = Typeface.DEFAULT
        passwordText1.transformationMethod = PasswordTransformationMethod()
        val passwordText2 = findViewById<EditText>(R.id.passwordText2)
        passwordText2.typeface = Typeface.DEFAULT
        passwordText2.transformationMethod = PasswordTransformationMethod()

        val registerBtn = findViewById<Button>(R.id.registerBtn)
        // Checks run in order and stop at the first failure: no network, empty registerFuncName
        // (which doRegister posts to as its URL), non-email account, password verification, then
        // mismatched passwords; each shows its own toast, except the verification step, which
        // shows none of its own in this handler.
        registerBtn.setOnClickListener {
            if (!oneSDKBranchUtils.isConnectNetwork(app!!)) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        app!!,
                        R.string.nonetwork
                    )
                )
                return@setOnClickListener
            }
            if (oneSDKBranchPlayerConfig.getInstance().registerFuncName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        app!!,
                        R.string.interfaceNameFailed
                    )
                )
                return@setOnClickListener
            }
            val account = accountText.text.toString()
            val password1 = passwordText1.text.toString()
            val password2 = passwordText2.text.toString()
            if (!oneSDKBranchUtils.isEmail(account)) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        app!!,
                        R.string.mustemail
                    )
                )
                return@setOnClickListener
            }
            if (!oneSDKBranchUtils.verificatPassword(app!!, password1)) {
                if (!oneSDKBranchUtils.verificatPassword(app!!, password2)) {
                    return@setOnClickListener
                }
            }
            // The two entries must match exactly, with no trimming, so "abc" and "abc " are
            // refused.
            if (password1 != password2) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        app!!,
                        R.string.noagreementpassword
                    )
                )
                return@setOnClickListener
            }
            // Only password1 is sent; after the equality check it is the same as password2.
            doRegister(account, password1)
        }

        val closeBtn = findViewById<ImageView>(R.id.backBtn)
        closeBtn.setOnClickListener { finish() }
    }

    /**
     * 注册处理
     */
    fun doRegister(account: String, password: String) {
        val jsonObject = baseJson
        jsonObject.put("account", account)
        jsonObject.put("password", password)
        // sortAndSHA256 runs after account and password are added but before SIGN, version and
        // language, so those three fields are not covered by the sign.
        val newSign = oneSDKBranchUtils.sortAndSHA256(jsonObject)
        oneSDKBranchLogUtils.dClose(TAG, "doRegister newSign is $newSign")
        jsonObject.put("SIGN", newSign)
        jsonObject.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        jsonObject.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(
            app!!
        ))

        val upJson = JSONObject()
        // The server receives a single field, data, holding the RSA-encrypted text of the whole
        // JSON, sign included.
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, jsonObject.toString()))
        // post returns the response as a string, so the request runs on a new thread to keep it
        // off the UI thread; the toasts and sendLogin are called from that thread.
        Thread {
            val url = oneSDKBranchPlayerConfig.getInstance().registerFuncName
            oneSDKBranchLogUtils.dClose(TAG, "doRegister url is $url")
            val response = oneSDKBranchHttpManager.post(url, upJson)
            oneSDKBranchLogUtils.dClose(TAG, "doRegister result is $response")
            // An empty response counts as a failed registration, and so does one that is not JSON
            // or lacks "code" or "msg".
            if (response.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        this@oneSDKBranchRegisterView,
                        R.string.registerFailed
                    )
                )
                return@Thread
            }
            try {
                val responseJson = JSONObject(response)
                val code = responseJson.getString("code")
                // Success is the string "200" in code; the raw response string, not the parsed
                // object, goes to sendLogin.
                if ("200" == code) {
                    oneSDKBranchGameJniHelper.sendLogin(response)
                    return@Thread
                }
                // Any other code shows the server's own msg text as the toast.
                oneSDKBranchGameJniHelper.showToastShort(responseJson.getString("msg"))
            } catch (e: JSONException) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        this@oneSDKBranchRegisterView,
                        R.string.registerFailed
                    )
                )
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the static reference so the companion stops holding the destroyed activity,
        // unless a newer register screen has already taken its place.
        if (app == this) app = null
    }

    /**
     * Holds the current register screen so the click handler and doRegister can use it as a
     * Context through app!!.
     */
    companion object {
        var app: oneSDKBranchRegisterView? = null
    }
}
