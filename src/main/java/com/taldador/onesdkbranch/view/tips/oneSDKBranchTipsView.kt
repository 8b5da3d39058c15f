/*
 * Shows one of four confirmation screens, chosen by the "index" extra, and on confirm runs the
 * matching account action: guest login, account clearing, nickname change or account switch.
 * initView reads the extras through getInfo and sets the text. For screens 2 and 4 it also starts
 * a 15-second countdown that keeps the confirm button locked. The three request methods share one
 * pattern: sign the base fields with sortAndSHA256, append version and language, encrypt the whole
 * object into a "data" field, and post it on a new thread to an endpoint held in
 * oneSDKBranchPlayerConfig. onDestroy cancels the timer and releases the static app reference.
 */
package com.taldador.onesdkbranch.view.tips

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.always.always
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
 * The launching intent drives the whole screen, and every branch in initView reads index and
 * value, so both must be filled before the branches run.
 */
class oneSDKBranchTipsView : oneSDKBranchBaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_onesdkbranch_tips
    }

    override fun attachBaseContext(newBase: Context) {
        // The context returned by applyLanguage becomes the base, so the getString and resource
        // lookups in this activity go through it.
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }

    /**
     * Selects the mode: "1" guest login, "2" clear account, "3" modify nickname, "4" switch
     * account; any other value, or null, matches no branch.
     */
    private var index: String? = null
    /**
     * Used only by mode "3", both as the nickname sent to the server and as text appended to the
     * tip.
     */
    private var value: String? = null
    /**
     * Seconds shown on the locked button; decremented once per tick and put back to 15 in
     * onFinish.
     */
    private var countDown: Long = 15
    private var confirmBtn: Button? = null
    /**
     * Created only for modes "2" and "4" and stays null otherwise, which is why onDestroy checks
     * it before cancelling.
     */
    private var timer: CountDownTimer? = null

    override fun initView() {
        oneSDKBranchActivityManager.getInstance().addActivity(this)
        app = this
        TAG = oneSDKBranchTipsView::class.java.simpleName
        // Must run before the when blocks below, which read index and value; bundle!! throws if
        // the activity was started without extras.
        getInfo()

        // 设置窗口属性
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        window.setGravity(Gravity.CENTER)

        confirmBtn = findViewById(R.id.confirmBtn)
        confirmBtn!!.setOnClickListener {
            // The network check comes before the mode switch, so an offline tap does nothing else,
            // not even the account switch of mode "4".
            if (!oneSDKBranchUtils.isConnectNetwork(app!!)) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        app!!, R.string.nonetwork
                    )
                )
                return@setOnClickListener
            }

            // With an unknown or null index no branch matches, and a tap only performs the network
            // check.
            when (index) {
                "1" -> {
                    // If no endpoint name is configured yet, doSDKInterfaceInfo is called and the
                    // tap ends without a request; the user has to tap again.
                    if (oneSDKBranchPlayerConfig.getInstance().guestFuncName.isEmpty()) {
                        oneSDKBranchGameJniHelper.showToastShort(
                            oneSDKBranchUtils.getValueFromXML(
                                app!!, R.string.interfaceNameFailed
                            )
                        )
                        doSDKInterfaceInfo()
                        return@setOnClickListener
                    }
                    doGuestLogin()
                }

                "2" -> {
                    if (oneSDKBranchPlayerConfig.getInstance().clearAccountFuncName.isEmpty()) {
                        oneSDKBranchGameJniHelper.showToastShort(
                            oneSDKBranchUtils.getValueFromXML(
                                app!!, R.string.interfaceNameFailed
                            )
                        )
                        doSDKInterfaceInfo()
                        return@setOnClickListener
                    }
                    doClearAccount()
                }

                "3" -> {
                    if (oneSDKBranchPlayerConfig.getInstance().modifyNickNameFuncName.isEmpty()) {
                        oneSDKBranchGameJniHelper.showToastShort(
                            oneSDKBranchUtils.getValueFromXML(
                                app!!, R.string.interfaceNameFailed
                            )
                        )
                        doSDKInterfaceInfo()
                        return@setOnClickListener
                    }
                    // value!! throws if the intent carried no "value" extra.
                    doModifyNickName(value!!)
                }

                "4" -> {
                    // Unlike the other modes, this one checks no endpoint name and sends no
                    // request from this class.
                    always.sendSwitchAccount()
                }
            }
        }

        val showText = findViewById<TextView>(R.id.showText)
        // Sets the tip for the same index; modes "2" and "4" also lock the button until their
        // timer finishes.
        when (index) {
            "1" -> {
                showText.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.tips1)
            }

            "2" -> {
                showText.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.tips2)
                // 一开始confirmBtn为点不了
                confirmBtn!!.isEnabled = false
                confirmBtn!!.alpha = 0.5f
                // The label reads the Delete string followed by the seconds, e.g. "(15S)" at the
                // start.
                confirmBtn!!.text = getString(R.string.Delete) + '(' + countDown + "S)"
                timer = object : CountDownTimer(15000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // The label uses countDown before decrementing it: with countDown at 15 a
                        // tick shows 15 and leaves 14, so the next tick shows 14.
                        confirmBtn!!.text = getString(R.string.Delete) + '(' + countDown + "S)"
                        confirmBtn?.alpha = 0.5f
                        countDown--
                    }

                    // Unlocks the button and drops the seconds from the label; countDown goes back
                    // to 15 so a new run would start from 15 again.
                    override fun onFinish() {
                        countDown = 15
                        confirmBtn?.alpha = 1f
                        confirmBtn?.isEnabled = true
                        confirmBtn?.setText(R.string.Delete)
                    }
                }
                timer!!.start()
            }

            "3" -> {
                // Example: the tips3 text, a space, then the raw value, such as "<tips3> NewName".
                showText.text =
                    "${oneSDKBranchUtils.getValueFromXML(app!!, R.string.tips3)} $value"
            }

            "4" -> {
                showText.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.tips4)
                // The float setter takes scaled pixels, so this is 18sp.
                showText.textSize = 18f

                // 一开始confirmBtn为点不了
                confirmBtn!!.isEnabled = false
                confirmBtn!!.alpha = 0.5f
                confirmBtn!!.text = getString(R.string.Delete) + '(' + countDown + "S)"
                // Same lock-and-count behaviour as mode "2", with its own timer instance assigned
                // to the shared field.
                timer = object : CountDownTimer(15000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        confirmBtn!!.text = getString(R.string.Delete) + '(' + countDown + "S)"
                        confirmBtn?.alpha = 0.5f
                        countDown--
                    }

                    override fun onFinish() {
                        countDown = 15
                        confirmBtn?.alpha = 1f
                        confirmBtn?.isEnabled = true
                        confirmBtn?.setText(R.string.Delete)
                    }
                }
                timer!!.start()
            }
        }

        val backBtn = findViewById<ImageView>(R.id.backBtn)
        backBtn.setOnClickListener {
            // Closing here leads to onDestroy, which stops any running countdown.
            finish()
        }
    }

    private fun getInfo() {
        val bundle = intent.extras
        // Both extras are read as strings; a missing key gives null.
        index = bundle!!.getString("index")
        value = bundle.getString("value")
    }

    fun doGuestLogin() {
        oneSDKBranchGameJniHelper.showLoading()
        val json = baseJson
        // The signature is computed before SIGN, version and language are added, so those three
        // are not part of the signed content; moving them above this line changes the signature.
        val newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "doGuestLogin newSign is $newSign")
        json.put("SIGN", newSign)
        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))
        val upJson = JSONObject()
        // The whole object, SIGN included, is serialised and RSA-encrypted, and only the
        // ciphertext goes out under "data".
        upJson.put(
            "data", oneSDKBranchRSAUtils.encryptByPublicKey(
                app!!, json.toString()
            )
        )

        // The post runs off the main thread; feedback is given through oneSDKBranchGameJniHelper,
        // not through this activity's views.
        Thread() {
            val url = oneSDKBranchPlayerConfig.getInstance().guestFuncName
            oneSDKBranchLogUtils.dClose(TAG, "doGuestLogin url is $url")
            val result = oneSDKBranchHttpManager.post(url, upJson)
            oneSDKBranchLogUtils.dClose(TAG, "doGuestLogin result is $result")
            // An empty result is treated as failure. The loading is hidden and only a toast is
            // shown; the response is not passed on.
            if (result.isEmpty()) {
                oneSDKBranchGameJniHelper.hideLoading()
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        this@oneSDKBranchTipsView, R.string.guestloginFailed
                    )
                )
                return@Thread
            }
            // A non-empty response goes raw to sendLogin; this method itself does not call
            // hideLoading on that path.
            oneSDKBranchGameJniHelper.sendLogin(result)
        }.start()
    }

    private fun doClearAccount() {
        oneSDKBranchGameJniHelper.showLoading()
        val mineJson = baseJson
        // user_id, loginType and the fixed token "1" are added before signing, so SIGN covers
        // them.
        mineJson.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
        mineJson.put("loginType", oneSDKBranchPlayerConfig.getInstance().loginType)
        mineJson.put("token", "1")
        val newSign = oneSDKBranchUtils.sortAndSHA256(mineJson)
        oneSDKBranchLogUtils.dClose(TAG, "doClearAccount newSign is $newSign")
        mineJson.put("SIGN", newSign)
        mineJson.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        mineJson.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))
        val upJson = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, mineJson.toString()))
        Thread() {
            val url = oneSDKBranchPlayerConfig.getInstance().clearAccountFuncName
            oneSDKBranchLogUtils.dClose(TAG, "doClearAccount url is $url")
            val result = oneSDKBranchHttpManager.post(url, upJson)
            oneSDKBranchLogUtils.dClose(TAG, "doClearAccount result is $result")
            if (result.isEmpty()) {
                oneSDKBranchGameJniHelper.hideLoading()
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        this@oneSDKBranchTipsView, R.string.clearAccountFailed
                    )
                )
                return@Thread
            }
            // The raw response is handed on without being parsed here.
            oneSDKBranchGameJniHelper.sendDeleteAccount(result)
        }.start()
    }

    private fun doModifyNickName(value: String) {
        oneSDKBranchGameJniHelper.showLoading()
        val mineJson = baseJson
        mineJson.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
        // The nickname is URL-encoded before signing, so the signature covers the encoded form,
        // not the raw text.
        mineJson.put("nickname", oneSDKBranchUtils.urlEncode(value))
        val newSign = oneSDKBranchUtils.sortAndSHA256(mineJson)
        oneSDKBranchLogUtils.dClose(TAG, "doModifyNickName newSign is $newSign")
        mineJson.put("SIGN", newSign)
        mineJson.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        mineJson.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))
        val upJson = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, mineJson.toString()))
        Thread() {
            val url = oneSDKBranchPlayerConfig.getInstance().modifyNickNameFuncName
            oneSDKBranchLogUtils.dClose(TAG, "doModifyNickName url is $url")
            val result = oneSDKBranchHttpManager.post(url, upJson)
            oneSDKBranchLogUtils.dClose(TAG, "doModifyNickName result is $result")
            // Loading is hidden once any response, empty or not, arrives.
            oneSDKBranchGameJniHelper.hideLoading()
            if (result.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        this@oneSDKBranchTipsView, R.string.clearAccountFailed
                    )
                )
                return@Thread
            }
            try {
                val json =
                    JSONObject(result)
                // The code is read as a string and compared with "200". A missing "code", "name"
                // or "msg" key fails as an empty result does.
                val code = json.getString("code")
                // Only "200" counts as success; any other code shows the server's "msg" text
                // instead.
                if (code.equals("200")) {
                    // closeView is called first; the name then comes from the response, not from
                    // the requested value.
                    always.closeView()
                    val nickName = json.getString("name")
                    oneSDKBranchPlayerConfig.getInstance().name =
                        nickName
                    // Stored under "onesdkbranch_access_nickName" so the new name outlives this
                    // session, in addition to the in-memory config.
                    oneSDKBranchUtils.permanentSave(
                        this@oneSDKBranchTipsView, "onesdkbranch_access_nickName", nickName
                    )
                    oneSDKBranchGameJniHelper.showToastShort(
                        oneSDKBranchUtils.getValueFromXML(
                            this@oneSDKBranchTipsView, R.string.modifyAccountSuccess
                        )
                    )
                } else {
                    val msg = json.getString("msg")
                    oneSDKBranchGameJniHelper.showToastShort(msg)
                }
            } catch (e: JSONException) {
                oneSDKBranchGameJniHelper.showToastShort(
                    oneSDKBranchUtils.getValueFromXML(
                        this@oneSDKBranchTipsView, R.string.clearAccountFailed
                    )
                )
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing confirmBtn makes any later tick fail on its !! dereference, so the timer must
        // be cancelled in the same call.
        index = null
        confirmBtn = null
        // Cancelling stops further onTick and onFinish calls after the views are gone.
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        // Cleared so the static reference does not keep the destroyed activity alive, unless a
        // newer tips screen has already taken its place.
        if (app == this) app = null
    }

    companion object {
        /**
         * Set in initView and cleared in onDestroy. The request threads use their own activity
         * as their Context, so a reply that arrives after the screen closed still finds one.
         */
        var app: oneSDKBranchTipsView? = null
    }
}
