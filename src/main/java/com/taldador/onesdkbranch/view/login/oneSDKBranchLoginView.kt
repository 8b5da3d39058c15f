/*
 * Runs the SDK's login screen. Depending on the "type" extra, it shows either a manual form with
 * account, password and third-party buttons, or a spinning auto-login overlay for a returning
 * player. Each login path (account, stored token, Google, Facebook) starts from baseJson and adds
 * its own fields. It signs them with sortAndSHA256, appends version and language, RSA-encrypts the
 * text into a "data" field and posts it from a worker thread to an endpoint name held in
 * oneSDKBranchPlayerConfig. A non-empty reply is passed unparsed to
 * oneSDKBranchGameJniHelper.sendLogin. The static app reference is shared by callbacks and worker
 * threads; it is set in initView and cleared in onDestroy only while it still points at this
 * instance.
 */
package com.taldador.onesdkbranch.view.login

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.always.always
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.http.oneSDKBranchHttpManager
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchRSAUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.forget.oneSDKBranchForgetView
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity
import com.taldador.onesdkbranch.view.register.oneSDKBranchRegisterView
import com.taldador.onesdkbranch.view.tips.oneSDKBranchTipsView

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Activity that must be started with an extras bundle holding an Int "type". Google and Facebook
 * sign-in results come back to it through onActivityResult.
 */
class oneSDKBranchLoginView : oneSDKBranchBaseActivity(){

    /**
     * 1 selects the manual form and 2 the auto-login overlay. It is read once from the "type"
     * extra in initView, and onWindowFocusChanged only lays out the login buttons when it is 1.
     */
    private var loginType: Int = 0

    override fun getLayoutResId(): Int {
        return R.layout.activity_onesdkbranch_login
    }

    /**
     * Passes the context returned by applyLanguage to the base class before the activity is
     * attached, so string lookups on this activity use the saved language. A language change
     * therefore needs the activity to be recreated, as initSpinner does.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }

    /**
     * Views of the manual form, bound in initView and all nulled in onDestroy, so any later access
     * must be guarded as showView is.
     */
    private var loginBg: ImageView? = null
    private var title: TextView? = null
    private var accountText: EditText? = null
    private var passwordText: EditText? = null
    private var createAccount: TextView? = null
    private var forgetPassword: TextView? = null
    private var loginSubmitBtn: Button? = null
    private var versionCode: TextView? = null
    private var switchLanguageBtn: ImageView? = null
    private var spinner: Spinner? = null

    private var tishi: ImageView? = null
    private var linearLayout: LinearLayout? = null
    private var guestLoginBtn: ImageView? = null
    private var facebookBtn: ImageView? = null
    private var googleBtn: ImageView? = null


    /**
     * Views of the auto-login overlay, made visible by showView(2) and hidden by showView(1).
     */
    private var autoLoginTitleBg: ImageView? = null
    private var nickName: TextView? = null
    private var closeBtn: ImageView? = null
    private var loadTexture: ImageView? = null
    private var loginToast: TextView? = null

    /**
     * Turns true the first time the window gains focus and is never reset, so later calls of
     * showView(1) can rely on linearLayout having a measured width.
     */
    private var isHasFocus = false
    /**
     * Set just before recreateCurrentActivity and cleared by the next onItemSelected in this
     * instance, which is then ignored.
     */
    private var isLanguageChanging = false // 标志：是否正在切换语言

    override fun initView() {

        oneSDKBranchActivityManager.getInstance().addActivity(this)

        // app must be set before initGoogleLogin, which dereferences it with !!, and before any
        // click handler or worker thread reads it.
        app = this
        TAG = "oneSDKBranchLoginView"

        val bundle = intent.extras
        // The extras must exist, or the !! throws here. A "type" other than 1 or 2 leaves both
        // view groups as the layout defines them, because neither initLogin nor initAutoLogin
        // runs.
        loginType = bundle!!.getInt("type")

        // 根据 API 级别选择最优方案
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Android 11.0 及以上，使用新版 API
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() or
                        android.view.WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Android 11.0 以下，使用旧版 fullScreen
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }


        // Both sign-in clients are created before their buttons get listeners. The handlers call
        // gotoGoogleLogin and gotoFaceBookLogin, which need mGoogleSignInClient and the registered
        // callbackManager.
        initGoogleLogin()

        initFacebookLogin()

        facebookBtn = findViewById(R.id.facebookBtn)
        // Logs out any current Facebook profile first, so logInWithReadPermissions runs without a
        // current session.
        facebookBtn!!.setOnClickListener {
            oneSDKBranchLogUtils.dOpen(TAG,"player facebookLogin")
            facebookLogout()
            gotoFaceBookLogin()
        }

        googleBtn = findViewById(R.id.googleBtn)
        googleBtn!!.setOnClickListener {
            oneSDKBranchLogUtils.dOpen(TAG,"player googleLogin")
            googleLogout()
            gotoGoogleLogin()
        }

        guestLoginBtn = findViewById(R.id.guestLoginBtn)
        guestLoginBtn!!.setOnClickListener {
            doGuestLogin()
        }

        linearLayout = findViewById(R.id.btnsLayout)
        loginBg = findViewById(R.id.loginBg)
        title = findViewById(R.id.title)
        accountText = findViewById(R.id.accountText)
        passwordText = findViewById(R.id.passwordText)
        passwordText!!.typeface = Typeface.DEFAULT
        passwordText!!.transformationMethod = PasswordTransformationMethod()
        createAccount = findViewById(R.id.createAccount)
        forgetPassword = findViewById(R.id.forgetPassword)
        loginSubmitBtn = findViewById(R.id.loginSubmitBtn)
        versionCode = findViewById(R.id.VersionCode)
        switchLanguageBtn = findViewById(R.id.switchLanguageBtn)
        spinner = findViewById(R.id.spinner)
        tishi = findViewById(R.id.tishi)

        // Checks run in order: network, then the configured login endpoint, then the account and
        // password validators. The first failing check ends the click without sending a request.
        loginSubmitBtn!!.setOnClickListener {

            if(!oneSDKBranchUtils.isConnectNetwork(app!!)){
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
                return@setOnClickListener
            }

            // An empty endpoint name stops this login and calls doSDKInterfaceInfo. The tap is not
            // retried afterwards, so the player has to press the button again.
            if(oneSDKBranchPlayerConfig.getInstance().loginFuncName == ""){
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
                doSDKInterfaceInfo()
                return@setOnClickListener
            }

            val account = accountText!!.text.toString()
            val password = passwordText!!.text.toString()

            if (!oneSDKBranchUtils.verificatAccount(app!!,account) || !oneSDKBranchUtils.verificatPassword(app!!,password)) {
                return@setOnClickListener
            }
            doIDLogin(account, password)
        }

        forgetPassword!!.setOnClickListener {
            doForgetPassword()
        }

        createAccount!!.setOnClickListener {
            doCreateAccount()
        }

        versionCode?.text = "Ver:" + oneSDKBranchPlayerConfig.getInstance().version

        initSpinner()

        autoLoginTitleBg = findViewById(R.id.autoLoginTitle)
        nickName = findViewById(R.id.nickName)
        closeBtn = findViewById(R.id.closeBtn)
        loadTexture = findViewById(R.id.loadTexture)
        loginToast = findViewById(R.id.loginToast)

        // Leaves the overlay for the manual form and calls sendSwitchAccount with "1". An
        // auto-login request already on its way is not cancelled, so its reply can still reach
        // sendLogin.
        closeBtn!!.setOnClickListener {
            showView(1)
            oneSDKBranchGameJniHelper.sendSwitchAccount("1")
        }

        // Runs last, after every view is bound, because both paths call showView, which touches
        // the views with !!.
        if (loginType == 1) {
            initLogin()
        } else if (loginType == 2) {
            initAutoLogin()
        }

    }

    /**
     * Fills the spinner with three fixed entries and maps their positions to and from the saved
     * codes "zh-rCN", "zh-rTW" and "en". An unknown saved code shows position 1, and an unknown
     * position maps back to "zh-rTW".
     */
    private fun initSpinner() {
        // 定义用于显示的语言列表
        val languages = listOf("简体", "繁体", "English")

        // 创建 ArrayAdapter（使用系统提供的布局）
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, languages)

        // 设置下拉列表项的布局
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // 为 Spinner 设置适配器
        spinner?.adapter = adapter

        // 根据当前的语言动态设置 spinner 的默认选择
        val currentLang = oneSDKBranchLanguageUtils.getSavedLanguage(app!!)

        // 根据当前语言设置默认选项
        val defaultPos = when (currentLang) {
            "zh-rCN" -> 0 // 默认简体中文
            "zh-rTW" -> 1 // 默认繁体中文
            "en" -> 2 // 默认英文
            else -> 1 // 默认设为繁体中文（如果出现异常或未指定）
        }

        // Selecting the saved language's position makes a callback for that position compare equal
        // to the saved code and do nothing. For example, saved "en" gives position 2, which maps
        // back to "en".
        spinner?.setSelection(defaultPos)

        // 设置选择监听器
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Only a selection that differs from the saved code acts: it notifies the game through
            // switchLanguage, then recreates the activity so attachBaseContext applies the new
            // language.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // 防止在语言切换时触发回调，避免重复操作
                if (isLanguageChanging) {
                    isLanguageChanging = false
                    return
                }

                val selectedLang = when (position) {
                    0 -> "zh-rCN"
                    1 -> "zh-rTW"
                    2 -> "en"
                    else -> "zh-rTW"
                }

                // 检查新语言与当前语言是否一致
                if (selectedLang != oneSDKBranchLanguageUtils.getSavedLanguage(app!!)) {
                    // 通知游戏语言变化
                    oneSDKBranchGameJniHelper.switchLanguage(selectedLang)

                    // 设置标志，避免重复调用
                    isLanguageChanging = true

                    // 切换语言并重新创建页面
                    oneSDKBranchLanguageUtils.recreateCurrentActivity(app!!)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // 不做任何操作
            }
        }
    }

    /**
     * Shows the manual form. The login buttons are then laid out from onWindowFocusChanged, since
     * their positions need the measured width.
     */
    fun initLogin(){
        oneSDKBranchLogUtils.dOpen(TAG,"initLogin is 1")
        showView(1)
    }

    /**
     * Shows the overlay, starts the spinner, then replays the stored login method.
     */
    fun initAutoLogin(){
        oneSDKBranchLogUtils.dOpen(TAG,"initAutoLogin is 2")
        showView(2)
        // Passing true makes the set's LinearInterpolator apply to the rotation, so each turn runs
        // at even speed.
        val animateInfo = AnimationSet(true)

        // The rotation goes 0 to 359 degrees, repeats forever, and takes 500 ms per turn around the
        // view centre.
        val rotate = RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.repeatCount = Animation.INFINITE
        rotate.startOffset = 0
        rotate.duration = 500

        animateInfo.interpolator = LinearInterpolator()
        animateInfo.addAnimation(rotate)
        loadTexture!!.startAnimation(animateInfo)

        // This local string shadows the Int field loginType and holds the stored method. "1" and
        // "2" both replay the stored token through gotoAutoLogin (with the guest and account
        // messages respectively), "3" starts Google sign-in and "4" starts Facebook sign-in. Any
        // other value leaves the overlay spinning with no request.
        val loginType = oneSDKBranchUtils.permanentLoad(app!!, "onesdkbranch_access_logintype")

        oneSDKBranchLogUtils.eClose(TAG, "initAutoLogin loginType is $loginType")
        oneSDKBranchLogUtils.dOpen(TAG,"loginType is $loginType")

        if (loginType == "1") {
            gotoAutoLogin()
            loginToast!!.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.guestAutoLogining)
        } else if (loginType == "2") {
            gotoAutoLogin()
            loginToast!!.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.IDAutoLogining)
        } else if (loginType == "3") {
            gotoGoogleLogin()
            loginToast!!.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.googleAutoLogining)
        } else if (loginType == "4") {
            gotoFaceBookLogin()
            loginToast!!.text = oneSDKBranchUtils.getValueFromXML(app!!, R.string.facebookAutoLogining)
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Positions depend on linearLayout.width, which is only measured once the window has
        // focus. isHasFocus records this, in auto login too, so that showView(1) can lay out the
        // buttons again later.
        if (hasFocus) {
            isHasFocus = true
        }
        if (hasFocus && loginType == 1) {
            setThreeBtnStatus(
                oneSDKBranchPlayerConfig.getInstance().fbBtnIsCanShow,
                oneSDKBranchPlayerConfig.getInstance().googleBtnIsCanShow,
                oneSDKBranchPlayerConfig.getInstance().guestBtnIsCanShow
            )
        }
    }

    /**
     * Switches between the manual form (1) and the auto-login overlay (2) on the UI thread, so
     * worker threads such as the one in gotoAutoLogin may call it. Any other value changes
     * nothing.
     */
    private fun showView(type : Int) {
        runOnUiThread {
            // A reply that arrives after the screen closed has no views left to show.
            if (isDestroyed) return@runOnUiThread
            when (type) {
                1 -> {
                    loginBg!!.visibility = View.VISIBLE
                    title!!.visibility = View.VISIBLE
                    accountText!!.visibility = View.VISIBLE
                    passwordText!!.visibility = View.VISIBLE
                    createAccount!!.visibility = View.VISIBLE
                    forgetPassword!!.visibility = View.VISIBLE
                    loginSubmitBtn!!.visibility = View.VISIBLE

                    versionCode!!.visibility = View.VISIBLE

                    if (oneSDKBranchPlayerConfig.getInstance().isShowChangeLanguage) {
                        switchLanguageBtn!!.visibility = View.VISIBLE
                        spinner!!.visibility = View.VISIBLE
                    } else {
                        switchLanguageBtn!!.visibility = View.INVISIBLE
                        spinner!!.visibility = View.INVISIBLE
                    }

                    tishi!!.visibility = View.VISIBLE

                    autoLoginTitleBg!!.visibility = View.INVISIBLE
                    nickName!!.visibility = View.INVISIBLE
                    closeBtn!!.visibility = View.INVISIBLE
                    loadTexture!!.visibility = View.INVISIBLE

                    // Stops the infinite rotation started in initAutoLogin, which hiding the view
                    // alone would leave attached.
                    loadTexture!!.clearAnimation()

                    loginToast!!.visibility = View.INVISIBLE

                    // Before the first focus, linearLayout has no width, so button placement is
                    // left to onWindowFocusChanged.
                    if (isHasFocus) {
                        setThreeBtnStatus(
                            oneSDKBranchPlayerConfig.getInstance().fbBtnIsCanShow,
                            oneSDKBranchPlayerConfig.getInstance().googleBtnIsCanShow,
                            oneSDKBranchPlayerConfig.getInstance().guestBtnIsCanShow
                        )
                    }

                }
                2 -> {
                    loginBg!!.visibility = View.INVISIBLE
                    title!!.visibility = View.INVISIBLE
                    accountText!!.visibility = View.INVISIBLE
                    passwordText!!.visibility = View.INVISIBLE
                    createAccount!!.visibility = View.INVISIBLE
                    forgetPassword!!.visibility = View.INVISIBLE
                    loginSubmitBtn!!.visibility = View.INVISIBLE
                    versionCode!!.visibility = View.INVISIBLE
                    switchLanguageBtn!!.visibility = View.INVISIBLE
                    spinner!!.visibility = View.INVISIBLE
                    tishi!!.visibility = View.INVISIBLE
                    // All three login buttons are hidden here. showView(1) later makes visible
                    // only those whose config flag is on, through setThreeBtnStatus.
                    googleBtn!!.visibility = View.INVISIBLE
                    facebookBtn!!.visibility = View.INVISIBLE
                    guestLoginBtn!!.visibility = View.INVISIBLE

                    autoLoginTitleBg!!.visibility = View.VISIBLE
                    closeBtn!!.visibility = View.VISIBLE
                    loadTexture!!.visibility = View.VISIBLE
                    loginToast!!.visibility = View.VISIBLE
                    // The stored nickname is shown only when non-empty; otherwise nickName keeps
                    // whatever visibility it had.
                    val pName = oneSDKBranchUtils.permanentLoad(app!!, "onesdkbranch_access_nickName")
                    if (pName != "") {
                        nickName!!.visibility = View.VISIBLE
                        nickName!!.text = pName
                    }
                }
            }

        }
    }

    /**
     * Posts an account-and-password login. baseJson plus account and password is signed first, so
     * SIGN covers those fields but not version and language, which are added afterwards. The whole
     * object is then RSA-encrypted into the "data" field of a new JSON.
     */
    private fun doIDLogin(account: String, password: String) {

        oneSDKBranchLogUtils.dOpen(TAG,"idLogin account is $account")

        val json = baseJson
        json.put("account", account)
        json.put("password", password)

        val newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "doIDLogin newSign is $newSign")
        json.put("SIGN", newSign)

        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)

        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, json.toString()))

        // The loading indicator is raised before the worker starts. Within this method, only the
        // empty-reply branch below hides it.
        oneSDKBranchGameJniHelper.showLoading()

        Thread {

            val url = oneSDKBranchPlayerConfig.getInstance().loginFuncName

            oneSDKBranchLogUtils.dClose(TAG, "doIDLogin url is $url")

            val result = oneSDKBranchHttpManager.post(url, upJson)

            oneSDKBranchLogUtils.dClose(TAG, "doIDLogin result is $result")

            // An empty string is treated as a failed request, and the loading is hidden.
            if (result == "") {
                oneSDKBranchGameJniHelper.hideLoading()
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchLoginView, R.string.IDloginFailed))
                return@Thread
            }
            // The raw reply string goes to the game without being parsed; this method does not
            // look at its code.
            oneSDKBranchGameJniHelper.sendLogin(result)

        }.start()

    }

    /**
     * Opens the forget-password screen with "index" "1" and the current account text as "email".
     * That text is not checked here and may be empty.
     */
    private fun doForgetPassword() {

        val intent = Intent(app, oneSDKBranchForgetView::class.java)
        val bundle = Bundle()
        bundle.putString("index", "1")
        bundle.putString("email", accountText!!.text.toString())
        intent.putExtras(bundle)
        startActivity(intent)

    }

    private fun doCreateAccount() {

        val intent = Intent(app, oneSDKBranchRegisterView::class.java)
        startActivity(intent)

    }

    /**
     * Guest login sends no request from this screen. It opens oneSDKBranchTipsView with "index"
     * "1" and an empty "value", started through app.
     */
    private fun doGuestLogin() {

        oneSDKBranchLogUtils.dOpen(TAG,"guestLogin called")

        val bundle = Bundle()
        bundle.putString("index", "1")
        bundle.putString("value", "")
        val intent = Intent(app, oneSDKBranchTipsView::class.java)
        intent.putExtras(bundle)
        app!!.startActivity(intent)

    }

    /**
     * Replays a stored session. It reads the saved access token and account and runs the same
     * network and endpoint checks as the other paths. It then signs and encrypts them as doIDLogin
     * does and posts to autologinFuncName, without raising a loading indicator.
     */
    private fun gotoAutoLogin(){

        if (app == null) {
            return
        }

        val access_token = oneSDKBranchUtils.permanentLoad(app!!, "onesdkbranch_access_token")
        val account = oneSDKBranchUtils.permanentLoad(app!!, "onesdkbranch_access_account")

        oneSDKBranchLogUtils.eClose(TAG,"gotoAutoLogin account is $account")
        oneSDKBranchLogUtils.dOpen(TAG,"autoLogin account is $account")

        if(!oneSDKBranchUtils.isConnectNetwork(app!!)){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
            return
        }

        if(oneSDKBranchPlayerConfig.getInstance().autologinFuncName == ""){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
            doSDKInterfaceInfo()
            return
        }

        val json = baseJson
        json.put("access_token", access_token)
        json.put("account", account)

        val newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "gotoAutoLogin newSign is $newSign")
        json.put("SIGN", newSign)

        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)

        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, json.toString()))

        Thread {

            val url = oneSDKBranchPlayerConfig.getInstance().autologinFuncName

            oneSDKBranchLogUtils.dClose(TAG, "gotoAutoLogin url is $url")

            val result = oneSDKBranchHttpManager.post(url, upJson)

            oneSDKBranchLogUtils.dClose(TAG, "gotoAutoLogin result is $result")

            // An empty reply ends the thread silently, leaving the overlay and its spinner on
            // screen.
            if (result == "") {
                return@Thread
            }

            // A response that is not JSON or lacks "code" is dropped as an empty one is.
            try {
                val resultJson = JSONObject(result)
                // getString also converts a numeric code to text, so both 200 and "200" match
                // below. A missing key throws JSONException and lands in the catch.
                val code = resultJson.getString("code")

                // On any other code, for example "401", the manual form is shown, yet the reply is
                // still passed to sendLogin below.
                if (code != "200") {
                    showView(1)
                }

                oneSDKBranchGameJniHelper.sendLogin(result)
            } catch (e: JSONException) {
                oneSDKBranchLogUtils.eClose(TAG, "JSON parse error: ${e.message}")
            }

        }.start()

    }

    /**
     * Created in initGoogleLogin and released in onDestroy. While it is null, gotoGoogleLogin
     * shows a toast instead of signing in.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null //google登录管理者
    /**
     * Request code given to startActivityForResult. onActivityResult sends only this code to the
     * Google path; any other code goes to callbackManager.
     */
    private val GOOGLE_LOGIN_CODE = 9001
    /**
     * Builds sign-in options that ask for an ID token for the configured googleID client plus the
     * email address, and keeps the resulting client.
     */
    private fun initGoogleLogin(){
        oneSDKBranchLogUtils.dOpen(TAG,"initGoogleLogin ${oneSDKBranchPlayerConfig.getInstance().googleID}")
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(oneSDKBranchPlayerConfig.getInstance().googleID) //谷歌api配置的客户端id
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(app!!,gso)
    }


    //跳转到google登录
    fun gotoGoogleLogin(){
        // Same network and endpoint checks as the other paths. The endpoint is checked before
        // launch even though it is only used after sign-in, in tellToHttpAboutGoogle.
        if(!oneSDKBranchUtils.isConnectNetwork(app!!)){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
            return
        }

        if(oneSDKBranchPlayerConfig.getInstance().googleLoginFuncName == ""){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
            doSDKInterfaceInfo()
            return
        }


        if(mGoogleSignInClient == null){
            oneSDKBranchLogUtils.dOpen(TAG,"googleLogin mGoogleSignInClient is null")
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.noGoogleMamager))
        }else{
            oneSDKBranchLogUtils.dOpen(TAG,"googleLogin ready!!!")
            val signInIntent = mGoogleSignInClient!!.signInIntent
            // The sign-in screen reports back through onActivityResult with GOOGLE_LOGIN_CODE.
            app!!.startActivityForResult(signInIntent,GOOGLE_LOGIN_CODE)
        }
    }

    /**
     * Turns a signed-in account into the request body. Email and id are sent as they are, while
     * name and ID token are base64-encoded. The same four values go to always.setEmpowerLoginData
     * before the request is posted.
     */
    private fun handleGoogle(acct: GoogleSignInAccount) {

        val idToken = acct.idToken
        val personName = acct.displayName
        val personGivenName = acct.givenName
        val personFamilyName = acct.familyName
        val personEmail = acct.email
        val personId = acct.id
        val personPhoto: Uri? = acct.photoUrl

        oneSDKBranchLogUtils.dClose(TAG, "personName is $personName personGivenName is $personGivenName personFamilyName is $personFamilyName personEmail is $personEmail personId is $personId personPhoto is $personPhoto")

        oneSDKBranchLogUtils.dOpen(TAG,"googleLogin result personName is $personName personGivenName is $personGivenName personFamilyName is $personFamilyName personEmail is $personEmail personId is $personId personPhoto is $personPhoto")

        val mineJson = baseJson
        mineJson.put("email", personEmail)
        mineJson.put("id", personId)
        mineJson.put("name", oneSDKBranchUtils.base64Encode(personName!!))
        mineJson.put("token", oneSDKBranchUtils.base64Encode(idToken!!))

        always.setEmpowerLoginData(personEmail!!, personId!!, personName, idToken)

        tellToHttpAboutGoogle(mineJson)

    }

    /**
     * Signs, encrypts and posts the Google body as doIDLogin does, with SIGN computed before
     * version and language are added. It raises no loading indicator and only shows a toast on an
     * empty reply.
     */
    private fun tellToHttpAboutGoogle(mineJson: JSONObject) {

        val newSign = oneSDKBranchUtils.sortAndSHA256(mineJson)
        oneSDKBranchLogUtils.dClose(TAG, "tellToHttpAboutGoogle newSign is $newSign")
        mineJson.put("SIGN", newSign)
        mineJson.put("version", oneSDKBranchPlayerConfig.getInstance().version)

        mineJson.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson = JSONObject()

        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, mineJson.toString()))

        Thread {

            val url = oneSDKBranchPlayerConfig.getInstance().googleLoginFuncName

            oneSDKBranchLogUtils.dClose(TAG, "tellToHttpAboutGoogle url is $url")

            val result = oneSDKBranchHttpManager.post(url, upJson)

            oneSDKBranchLogUtils.dClose(TAG, "tellToHttpAboutGoogle result is $result")

            if (result == "") {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchLoginView, R.string.googleloginFailed))
                return@Thread
            }

            oneSDKBranchGameJniHelper.sendLogin(result)

        }.start()

    }

    internal fun googleLogout(){

        if (app == null) {
            return
        }

    }
    /**
     * Created in initFacebookLogin. onActivityResult forwards every non-Google result to it, which
     * is how the LoginManager callbacks below are reached.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Registers one callback with the shared LoginManager for the life of this activity.
     */
    private fun initFacebookLogin(){

        oneSDKBranchLogUtils.dOpen(TAG,"initFacebookLogin")

        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            // A successful sign-in is followed by a Graph "me" request for id, name and email,
            // whose reply goes to FacebookJsonCallback together with this activity and the login
            // result.
            override fun onSuccess(result: LoginResult) {

                oneSDKBranchLogUtils.dClose(TAG,"faceBookLoginCallback login success")

                oneSDKBranchLogUtils.dOpen(TAG,"facebookLogin is success")

                // email may still be absent if the user declined that permission.
                val meRequest = GraphRequest.newMeRequest(result.accessToken, FacebookJsonCallback(this@oneSDKBranchLoginView, result))

                val parameters = Bundle()
                parameters.putString("fields", "id,name,email")
                meRequest.parameters = parameters
                meRequest.executeAsync()
            }

            override fun onCancel() {
                oneSDKBranchLogUtils.dOpen(TAG,"faceBookLoginCallback cancle")
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.facebooklogincancel))
            }

            override fun onError(error: FacebookException) {
                oneSDKBranchLogUtils.dOpen(TAG,"faceBookLoginCallback error $error")
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.facebookloginfailed)+ ": " + error)
                oneSDKBranchLogUtils.dClose(TAG,oneSDKBranchUtils.getValueFromXML(app!!, R.string.facebookloginfailed)+ ": " + error)
                // On an authorization error while a token is current, that token is logged out, so
                // the next attempt does not start with it.
                if (error is FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut()
                    }
                }

            }
        })
    }

    //跳转到facebook登录
    fun gotoFaceBookLogin(){
        // Asks for public_profile and email. The outcome arrives in the callback registered in
        // initFacebookLogin once onActivityResult forwards it.
        if(!oneSDKBranchUtils.isConnectNetwork(app!!)){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
            return
        }

        if(oneSDKBranchPlayerConfig.getInstance().facebookLoginFuncName == ""){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
            doSDKInterfaceInfo()
            return
        }

        oneSDKBranchLogUtils.dOpen(TAG,"faceBookLogin ready!!!")

        val permissions = mutableListOf("public_profile", "email")

        LoginManager.getInstance().logInWithReadPermissions(app!!, permissions)
    }


    /**
     * optString yields an empty string for any missing field, so email, id or name may be empty
     * here and are still sent. As with Google, name and token are base64-encoded while email and
     * id are sent plain.
     */
    internal fun handleFacebook(result: LoginResult, obj: JSONObject) {

        val token = result.accessToken.token
        val email = obj.optString("email")
        val id = obj.optString("id")
        val name = obj.optString("name")

        oneSDKBranchLogUtils.dClose(TAG, "email is $email id is $id name is $name")

        oneSDKBranchLogUtils.dOpen(TAG,"facebookLogin result email is $email id is $id name is $name")

        val mineJson = baseJson
        mineJson.put("email", email)
        mineJson.put("id", id)
        mineJson.put("name", oneSDKBranchUtils.base64Encode(name))
        mineJson.put("token", oneSDKBranchUtils.base64Encode(token))

        always.setEmpowerLoginData(email, id, name, token)

        tellToHttpAboutFacebook(mineJson)

    }

    /**
     * Same signing, encryption and posting as tellToHttpAboutGoogle, against facebookLoginFuncName
     * and with the Facebook failure toast.
     */
    private fun tellToHttpAboutFacebook(mineJson: JSONObject) {


        val newSign = oneSDKBranchUtils.sortAndSHA256(mineJson)
        oneSDKBranchLogUtils.dClose(TAG, "faceBookLoginCallback newSign is $newSign")

        mineJson.put("SIGN", newSign)
        mineJson.put("version", oneSDKBranchPlayerConfig.getInstance().version)

        mineJson.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson = JSONObject()

        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, mineJson.toString()))

        Thread {

            val url = oneSDKBranchPlayerConfig.getInstance().facebookLoginFuncName

            oneSDKBranchLogUtils.dClose(TAG, "faceBookLoginCallback url is $url")

            val result = oneSDKBranchHttpManager.post(url, upJson)

            oneSDKBranchLogUtils.dClose(TAG, "faceBookLoginCallback result is $result")

            if (result == "") {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchLoginView, R.string.facebookloginFailed))
                return@Thread
            }
            oneSDKBranchGameJniHelper.sendLogin(result)

        }.start()

    }

    /**
     * Logs out only when a current profile exists; with none it only writes a log line.
     */
    internal fun facebookLogout(){

        val profile : Profile? = Profile.getCurrentProfile()
        if (profile != null) {
            LoginManager.getInstance().logOut()
        }else{
            oneSDKBranchLogUtils.dOpen(TAG,"profile is null")
        }
    }

    /**
     * Spreads the enabled login buttons evenly across linearLayout. Each enabled, bound button
     * joins the list in Facebook, Google, guest order, and button i of n gets x = width / (n + 1)
     * * i - 55, with integer division. With width 1080 and all three enabled, 1080 / 4 = 270, so x
     * is 215, 485 and 755. Disabled buttons are not touched.
     */
    internal fun setThreeBtnStatus(fbStatus : Boolean, googleStatus : Boolean, guestStatus : Boolean){

        if (app == null) {
            return
        }


        val array = ArrayList<ImageView>()

        if(fbStatus){
            if(app!!.facebookBtn != null) {
                array.add(app!!.facebookBtn!!)
            }
        }

        if(googleStatus){
            if(app!!.googleBtn != null){
                array.add(app!!.googleBtn!!)
            }
        }

        if(guestStatus){
            if(app!!.guestLoginBtn != null){
                array.add(app!!.guestLoginBtn!!)
            }
        }

        val length = array.size
        oneSDKBranchLogUtils.dClose(TAG,"length is $length")
        if(length > 3){
            return
        }

        // Reads linearLayout's width when this block runs on the UI thread, which is why callers
        // wait for window focus.
        app!!.runOnUiThread {

                    for (i in 1..length) {
                        val btn = array[i - 1]
                        btn.visibility = View.VISIBLE
                        val x =
                            linearLayout!!.width / (length + 1) * i - 40f - 15f
                        oneSDKBranchLogUtils.eClose(
                            TAG,
                            "linearLayout.width is " + linearLayout!!.width + " linearLayout.height is " + linearLayout!!.height + " btn.width is " + btn.width + " x is " + x
                        )
                        btn.x = x
                    }

        }

    }


    /**
     * Routes results by request code. GOOGLE_LOGIN_CODE is read as a sign-in task whose account
     * goes to handleGoogle; every other code goes to callbackManager if it is still set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == GOOGLE_LOGIN_CODE){
            //google登录回调
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
            handleGoogle(account)
        }else{
            //facebook登录回调
            callbackManager?.onActivityResult(requestCode,resultCode,data)
        }

    }



    /**
     * Nulls the views and both login clients. clearAnimation is called before loadTexture is
     * nulled so the infinite rotation stops.
     */
    override fun onDestroy() {
        super.onDestroy()
        loginBg = null
        title = null
        accountText = null
        passwordText = null
        createAccount = null
        forgetPassword = null
        loginSubmitBtn = null
        versionCode = null
        switchLanguageBtn = null
        spinner = null
        tishi = null
        googleBtn = null
        facebookBtn = null
        guestLoginBtn = null
        autoLoginTitleBg = null
        nickName = null
        closeBtn = null
        loadTexture?.clearAnimation()
        loadTexture = null
        loginToast = null
        mGoogleSignInClient = null
        callbackManager = null
        // Clearing the static reference releases this activity, unless a newer login screen (one
        // recreated in another language) has already taken its place. Pending worker threads use
        // their own activity.
        if (app == this) app = null
    }


    /**
     * Holds the current login screen for code that runs outside it; set in initView and cleared in
     * onDestroy.
     */
    companion object{
        var app: oneSDKBranchLoginView? = null
    }
}
