/*
 * Shows the page named by the "urlPath" extra in a WebView with JavaScript on, and keeps the
 * running screen in the companion's app field. When the screen is destroyed after being opened
 * with a non-empty "oid", doH5PayStatus runs. It signs the base fields plus the user and order
 * ids, encrypts them and posts them on a new thread to the config's pH5CallbackStatusFuncName. A
 * non-empty reply goes to the game as a pay result, and an empty one shows a pay-failed toast
 * instead.
 */
package com.taldador.onesdkbranch.view.openWeb

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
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
import org.json.JSONObject

/**
 * Shows the H5 pay page given under "urlPath". A page opened for an in-game order ("oid") asks the
 * server for that order's state when it closes and hands the reply to the game as a pay result.
 */
class oneSDKBranchOpenWeb : oneSDKBranchBaseActivity() {

    companion object {
        var app: oneSDKBranchOpenWeb? = null
    }

    private var oid: String? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_onesdkbranch_openweb
    }

    /**
     * The context is wrapped with the saved language before any resource is read, so the layout's
     * strings come out in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }

    override fun initView() {
        oneSDKBranchActivityManager.getInstance().addActivity(this)
        app = this
        // TAG belongs to the base class's companion and is shared, so setting it here also changes
        // the tag used by later logs from every SDK screen.
        TAG = "oneSDKBranchOpenWeb"

        // The extras and "urlPath" are required here, and the !! throws when either is missing.
        val bundle = intent.extras!!
        oid = bundle.getString("oid")

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(bundle.getString("urlPath")!!)

        val backBtn = findViewById<ImageView>(R.id.backBtn)
        backBtn.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // app is cleared only if it still points at this screen, so a newer screen that already
        // replaced it keeps its reference.
        if (app == this) app = null
        // With a null or empty oid, no status request is sent.
        oid?.let { if (it.isNotEmpty()) doH5PayStatus(it) }
    }

    private fun doH5PayStatus(orderId: String) {
        val json = baseJson
        json.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
        json.put("order_id", orderId)
        // The signature is taken before SIGN, version and language are added, so those three
        // fields are outside the signed set.
        val newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "doH5PayStatus newSign is $newSign")
        json.put("SIGN", newSign)
        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(this))
        val upJson = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(this, json.toString()))

        // The thread can finish after this screen is gone, so the failure string is read through
        // the application context rather than the activity.
        val context = applicationContext
        Thread {
            val url = oneSDKBranchPlayerConfig.getInstance().pH5CallbackStatusFuncName
            val result = oneSDKBranchHttpManager.post(url, upJson)
            oneSDKBranchLogUtils.dClose(TAG, "doH5PayStatus url is $url result is $result")
            if (result.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(context, R.string.payFailed))
                return@Thread
            }
            oneSDKBranchGameJniHelper.sendPay(result)
        }.start()
    }
}
