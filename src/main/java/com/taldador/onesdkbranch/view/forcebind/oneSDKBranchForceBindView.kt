/*
 * Runs a full-screen email binding dialog: the player asks for a verification code for an email
 * address, then submits the address and code along with stored authorised-login data to bind the
 * account. Both requests build a signed JSON payload, RSA-encrypt it into a "data" field and post
 * it on a worker thread to endpoint names held in the player config. The server's "msg" text is
 * shown as a toast. A 30-second countdown thread locks the code button, and its state lives in the
 * companion object, so a re-created screen picks up a countdown already in progress.
 */
package com.taldador.onesdkbranch.view.forcebind

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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

class oneSDKBranchForceBindView : oneSDKBranchBaseActivity() {
    companion object {
        /**
         * Most recent instance; the countdown thread and both requests use it as their Context,
         * and onDestroy resets shared state only while it still points at the closing screen.
         */
        var app: oneSDKBranchForceBindView? = null
        private var getBtn: Button? = null
        /**
         * Seconds left on the code-button lock; the countdown thread lowers it once a second and
         * sets it back to 30 when it stops, whether it ran out or was stopped.
         */
        private var countDown: Int = 30
        private var mHandler : Handler? = null
        /**
         * True while a countdown runs; it blocks new code requests, and when onDestroy clears it
         * the countdown loop ends at its next check.
         */
        private var isRunHandle = false
    }
    override fun getLayoutResId(): Int {
        return R.layout.activity_onesdkbranch_force_bind
    }
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }
    override fun initView() {
        oneSDKBranchActivityManager.getInstance().addActivity(this)
        app = this
        TAG = "oneSDKBranchForceBindView"
        // Bound to the main looper so the countdown thread's posts change views on the UI thread;
        // a new screen replaces the handler the running thread posts to.
        mHandler = Handler(Looper.getMainLooper())

        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // 设置dialog的重力居中
        window.setGravity(Gravity.CENTER)

        // 通过view来找到xml编写的参数
        val accountText = findViewById<EditText>(R.id.accountText)
        val verificationCode = findViewById<EditText>(R.id.VerificationCode)
        verificationCode.inputType = InputType.TYPE_CLASS_NUMBER;
         getBtn = findViewById<Button>(R.id.getBtn)

        // Checks run in order: network, both endpoint names, then email format. A code is
        // requested only when all pass, and an address that fails isEmail stops here with no
        // request sent.
        getBtn!!.setOnClickListener {
            // 账号
            val nAccount = accountText.text.toString()
            if (!oneSDKBranchUtils.isConnectNetwork(app!!)) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
                return@setOnClickListener
            }
            // Both names are required even though this button posts only to forceBindFuncName; if
            // either is empty the names are fetched again and the user must tap again.
            if (oneSDKBranchPlayerConfig.getInstance().forceBindFuncName.isEmpty() || oneSDKBranchPlayerConfig.getInstance().submitForceBindEmailFuncName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
                doSDKInterfaceInfo() // 重新获取接口
                return@setOnClickListener
            }else {
                // 判断邮箱的正则,如何合法就开始执行
                if (!oneSDKBranchUtils.isEmail(nAccount)) {
                    return@setOnClickListener
                }else{
                    doGetVerificationCode(nAccount)
                }
            }
        }
        // A countdown started on an earlier instance keeps running, and its thread writes to the
        // shared getBtn, which now points at this button. The new button therefore starts locked,
        // showing the seconds left, e.g. "17S".
        if (isRunHandle) {
            getBtn!!.isEnabled = false
            getBtn!!.text = "${countDown}S"
        }

        val okBtn = findViewById<Button>(R.id.okBtn)
        // Same checks as the code button, plus the code format check; the bind request goes out
        // only when all of them pass.
        okBtn.setOnClickListener {
            val nAccount = accountText.text.toString()
            val nVerificationCode = verificationCode.text.toString()
            if (!oneSDKBranchUtils.isConnectNetwork(app!!)) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
                return@setOnClickListener
            }
            if (oneSDKBranchPlayerConfig.getInstance().forceBindFuncName.isEmpty() || oneSDKBranchPlayerConfig.getInstance().submitForceBindEmailFuncName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
                doSDKInterfaceInfo() // 重新获取接口
                return@setOnClickListener
            }else {
                // 判断邮箱的正则,如何合法就开始执行
                if (!oneSDKBranchUtils.isEmail(nAccount)) {
                    return@setOnClickListener
                }
                // 验证验证码是否合法
                if (!oneSDKBranchUtils.verificatCode(app!!,verificationCode.text.toString())) {
                    return@setOnClickListener
                }
                doForceBind(nAccount, nVerificationCode)
            }
        }
        val backBtn = findViewById<ImageView>(R.id.backBtn)
        backBtn.setOnClickListener {
            // 关闭所有定时器
            mHandler?.removeCallbacksAndMessages(null)
            finish()
        }
    }
    // 执行获取验证码的逻辑
     private fun  doGetVerificationCode(account: String) {
         // A second tap before the countdown's first post locks the button sends nothing more.
         if (isRunHandle) return
         // The flag is set before the countdown thread starts, and the lock begins whether or not
         // the request later succeeds.
         isRunHandle = true
         Thread(CountDownRunnable()).start()
         val json = baseJson
         json.put("account",account)
         json.put("type",oneSDKBranchPlayerConfig.getInstance().loginType)
         // The signature covers only the fields put so far; version and language are added after
         // signing and are not part of it.
         val newSign = oneSDKBranchUtils.sortAndSHA256(json)
         oneSDKBranchLogUtils.dClose(TAG,"doGetVerificationCode newSign is $newSign")
         json.put("SIGN",newSign)
         json.put("version",oneSDKBranchPlayerConfig.getInstance().version)
         json.put("language",oneSDKBranchLanguageUtils.getSavedLanguage(app!!))
         val upJson = JSONObject()
         // The whole signed JSON is encrypted and sent as the single "data" field.
         upJson.put("data",oneSDKBranchRSAUtils.encryptByPublicKey(app!!,json.toString()))
         Thread{
             val url  = oneSDKBranchPlayerConfig.getInstance().forceBindFuncName
             oneSDKBranchLogUtils.dClose(TAG,"doGetVerificationCode url is $url")
             // The post runs on this worker thread, off the main thread.
             val result = oneSDKBranchHttpManager.post(url,upJson)
             // An empty response is dropped without any message, and so is one that is not JSON or
             // has no "msg".
             if (result.isEmpty()) return@Thread
             oneSDKBranchLogUtils.dClose(TAG,"doGetVerificationCode result is $result")
             try {
                 val resultJson = JSONObject(result)
                 val msg = resultJson.getString("msg")
                 oneSDKBranchGameJniHelper.showToastShort(msg)
             } catch (e: JSONException) {
                 oneSDKBranchLogUtils.eClose(TAG, "JSON parse error: ${e.message}")
             }
         }.start()
      }
    // 邮箱绑定接口
    private fun doForceBind(account: String, verificationCode: String) {
        // The stored authorised-login JSON must hold email, id, name and token; getString throws
        // JSONException for any missing key, before any request is built.
        val empowerLoginJson = JSONObject(always.getEmpowerLoginData())
        val email = empowerLoginJson.getString("email")
        val id = empowerLoginJson.getString("id")
        val name = empowerLoginJson.getString("name")
        val token = empowerLoginJson.getString("token")
        oneSDKBranchLogUtils.dClose(TAG,"doForceBind email is $email id is $id name is $name")
        val json = baseJson
        json.put("code",verificationCode)
        json.put("account",account)
        json.put("type",oneSDKBranchPlayerConfig.getInstance().loginType)
        // 授权返回的字段
        json.put("email",email)
        // token and name go in Base64-encoded, so the signature covers their encoded form, while
        // email and id are signed as they are.
        json.put("token",oneSDKBranchUtils.base64Encode(token))
        json.put("name",oneSDKBranchUtils.base64Encode(name))
        json.put("id",id)
        val newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG,"doForceBind newSign is $newSign")
        json.put("SIGN",newSign)
        json.put("version",oneSDKBranchPlayerConfig.getInstance().version)
        json.put("language",oneSDKBranchLanguageUtils.getSavedLanguage(app!!))
        val upJson = JSONObject()
        upJson.put("data",oneSDKBranchRSAUtils.encryptByPublicKey(app!!,json.toString()))
        Thread{
            val url  = oneSDKBranchPlayerConfig.getInstance().submitForceBindEmailFuncName
            oneSDKBranchLogUtils.dClose(TAG,"doForceBind url is $url")
            val result = oneSDKBranchHttpManager.post(url,upJson)
            oneSDKBranchLogUtils.dClose(TAG,"doForceBind result is $result")
            if (result.isEmpty()) return@Thread
            try {
                val resultJson = JSONObject(result)
                val code = resultJson.getString("code")
                // Only a "200" code stores the three activation values, stops countdown updates
                // and opens the reward screen; if any activation key is missing, the exception
                // skips both navigation and the toast. The msg toast shows for success and failure
                // alike.
                if (code == "200"){
                    oneSDKBranchPlayerConfig.getInstance().goodsCode = resultJson.getString("activation_code")
                    oneSDKBranchPlayerConfig.getInstance().goods = resultJson.getString("activation_config")
                    oneSDKBranchPlayerConfig.getInstance().goodsStatus = resultJson.getString("activation_status")
                    mHandler?.removeCallbacksAndMessages(null)
                    val intent = Intent(this@oneSDKBranchForceBindView,oneSDKBranchForceBindRewardView::class.java)
                    startActivity(intent)
                }
                val msg = resultJson.getString("msg")
                oneSDKBranchGameJniHelper.showToastShort(msg)
            } catch (e: JSONException) {
                // Dropped as an empty response is.
                oneSDKBranchLogUtils.eClose(TAG, "JSON parse error: ${e.message}")
            }
        }.start()
    }

    /**
     * Runs on its own thread, reading and writing the companion fields it shares with the screen.
     */
    class CountDownRunnable() :Runnable{
        override fun run(){
            // Each pass posts a UI update and sleeps one second before counting down, so from 30
            // the button shows about 30, 29 … 1 over 30 seconds. The posted block reads countDown
            // when it runs, not when it was posted.
            while (isRunHandle &&  countDown>0){
                mHandler?.post {
                    getBtn?.isEnabled = false
                    getBtn?.alpha = 0.5f
                    getBtn?.text = "${countDown}S"
                }
                Thread.sleep(1000)
                countDown --
            }
            // isRunHandle is cleared inside this posted block, so a new code request stays blocked
            // until the button is restored on the main thread.
            mHandler?.post {
                isRunHandle = false
                getBtn?.alpha = 1f
                getBtn?.isEnabled = true
                getBtn?.text = oneSDKBranchUtils.getValueFromXML(app!!,R.string.getCode)
            }

            // 重置状态
            countDown = 30
        }
    }

     override fun onDestroy() {
        super.onDestroy()
         // 清理资源和定时器, unless a newer bind screen has already taken them over
         if (app == this) {
             getBtn = null
             countDown = 30
             mHandler = null
             isRunHandle = false
             app = null
         }
    }
}
