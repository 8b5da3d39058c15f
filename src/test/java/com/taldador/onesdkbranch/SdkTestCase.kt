package com.taldador.onesdkbranch

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.facebook.AccessToken
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.always.always
import com.taldador.onesdkbranch.listener.oneSDKBranchListener
import com.taldador.onesdkbranch.oneSDKBranch.oneSDKBranch
import com.taldador.onesdkbranch.payManager.oneSDKBranchPayManager
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.stubserver.StandInSdkServer
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.forcebind.oneSDKBranchForceBindRewardView
import com.taldador.onesdkbranch.view.forcebind.oneSDKBranchForceBindView
import com.taldador.onesdkbranch.view.forget.oneSDKBranchForgetView
import com.taldador.onesdkbranch.view.info.oneSDKBranchUserInfoView
import com.taldador.onesdkbranch.view.login.oneSDKBranchLoginView
import com.taldador.onesdkbranch.view.modifynickname.oneSDKBranchModifyNickName
import com.taldador.onesdkbranch.view.openWeb.oneSDKBranchOpenWeb
import com.taldador.onesdkbranch.view.register.oneSDKBranchRegisterView
import com.taldador.onesdkbranch.view.tips.oneSDKBranchTipsView
import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * Runs each test on the game's manifest (Application, meta-data) against a fresh stand-in SDK
 * server, with the SDK's static state as a new process would have it and English as the SDK's
 * language.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestCase {
    lateinit var app: Application
    lateinit var server: StandInSdkServer
    lateinit var host: Activity
    /**
     * JUnit builds a new test instance for each test, so the recorded callbacks always start
     * empty.
     */
    val game = RecordingListener()
    /**
     * This always reads the singleton rather than keeping a copy, so the fields clearStatics
     * resets are the ones tests read.
     */
    val config: oneSDKBranchPlayerConfig get() = oneSDKBranchPlayerConfig.getInstance()
    /** What a server behind a failing gateway answers instead of JSON. */
    val errorPage = "<html><body>502 Bad Gateway</body></html>"

    @Before
    fun newProcess() {
        // Frames run only as the clock advances, so the SDK's endless loading spin can't hold idle().
        ShadowChoreographer.setPaused(true)
        // Statics must be cleared before the manifest is read, because readManifest writes into
        // the config that clearStatics resets.
        app = RuntimeEnvironment.getApplication()
        clearStatics()
        always.readManifest(app)
        // This is set after clearStatics, which would otherwise put the field back to its default.
        config.version = "2.1.1"
        oneSDKBranchLanguageUtils.saveLanguage(app, "en")
        // Port 0 lets the system pick a free port, so each test's server gets its own address.
        server = StandInSdkServer.start(0)
        // This can only be written once the server has started and its address is known. Any
        // manifest read before this point sees the address of no server.
        metaData().putString("interfaceInfoAddress", server.address("interfaceInfo"))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * This is the mutable package info, so meta-data changed here is seen by later readManifest
     * calls in the same test.
     */
    fun metaData() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .applicationInfo!!.metaData

    /** The game's activity starts the SDK, as GameActivity does, and the interface info arrives. */
    fun initSdk() {
        // This is a plain Activity rather than GameActivity, so only this initSDK call starts the
        // SDK.
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        oneSDKBranch.initSDK(host, game)
        // A non-empty loginFuncName marks that the interface info reply has been applied.
        await { config.loginFuncName.isNotEmpty() }
    }

    /**
     * These are the controllers of the screens opened by open(); idle() destroys the ones that
     * finished.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Runs what is due on the main thread, then destroys the screens that finished, as Android does. */
    fun idle() {
        // This advances the clock by one frame, so with the Choreographer paused each call runs at
        // most one frame.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        // Robolectric does not destroy an activity on finish(), so a finishing screen is taken
        // through pause, stop and destroy here.
        for (screen in screens.filter { it.get().isFinishing && !it.get().isDestroyed }) {
            screen.pause().stop().destroy()
        }
    }

    fun await(what: () -> Boolean) {
        // The limit is 10 s of wall time, because the server replies on its own threads and idle()
        // alone can't bring the reply.
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
        // This runs once more after the condition holds, so whatever the reply scheduled has run
        // before the test goes on.
        idle()
    }

    /**
     * This takes the intent off the queue, and gives null when none is left.
     */
    fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    /** Waits until a screen of this type is started, passing over others started meanwhile. */
    fun awaitStarted(type: Class<out Activity>): Intent {
        var found: Intent? = null
        await {
            // Each intent taken here is gone from the queue, including the ones of other types
            // that are passed over.
            while (found == null) {
                // An empty queue ends the loop, and await tries again after the next idle().
                val started = shadowOf(app).nextStartedActivity ?: break
                if (started.component?.className == type.name) found = started
            }
            found != null
        }
        // This cannot be null: await only returns once found is set, and fails otherwise.
        return found!!
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent = awaitStarted(type)): T {
        assertEquals(type.name, intent.component?.className)
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens.add(controller)
        idle()
        // A screen may finish and be destroyed during setup's idle(), and a destroyed screen must
        // not get window focus.
        if (!controller.get().isDestroyed) {
            controller.windowFocusChanged(true)
            idle()
        }
        return controller.get()
    }

    fun openLogin(): oneSDKBranchLoginView {
        oneSDKBranch.sendLogin()
        return open(oneSDKBranchLoginView::class.java)
    }

    /** The account centre's floating button over the game's activity, if it shows. */
    fun floatButton(): Button? {
        val content = host.findViewById<ViewGroup>(android.R.id.content)
        // The button is found by its label, so this gives null when the SDK has not added it.
        return (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<Button>().firstOrNull { it.text == app.getString(R.string.account) }
    }

    fun openAccountCentre(): oneSDKBranchUserInfoView {
        floatButton()!!.performClick()
        return open(oneSDKBranchUserInfoView::class.java)
    }

    /** On the forget screen: gets a code, then submits it with a new password; waits for the reply. */
    fun sendCodeThenPassword(forget: Activity, reply: String) {
        click(forget, R.id.getBtn)
        // A label such as "29S" shows that the countdown has started.
        await { text(forget, R.id.getBtn).matches(Regex("\\d+S")) }
        await { toast() == "A code was sent to the email" }
        type(forget, R.id.VerificationCode, "123456")
        type(forget, R.id.newPasswordText, "newsecret")
        click(forget, R.id.okBtn)
        await { toast() == reply }
    }

    /** Taps the button, then closes the screen before the server's reply to the endpoint comes. */
    fun closeBeforeTheReply(screen: Activity, button: Int, endpoint: String) {
        // The server holds its reply to this endpoint until countDown() is called.
        val reply = server.holdNext(endpoint)
        click(screen, button)
        screen.finish()
        // This idle() destroys the finished screen before the reply is released.
        idle()
        reply.countDown()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun type(activity: Activity, id: Int, value: String) = activity.findViewById<TextView>(id).setText(value)

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun stored(key: String) = oneSDKBranchUtils.permanentLoad(app, key)

    /** Logs in with account and password from the login screen; returns the game's callback. */
    fun loginWithAccount(): JSONObject {
        val login = openLogin()
        type(login, R.id.accountText, "player@example.com")
        type(login, R.id.passwordText, "secret1")
        // The count is kept because logins from earlier in the test stay recorded.
        val before = game.logins.size
        click(login, R.id.loginSubmitBtn)
        await { game.logins.size > before }
        return game.logins.last()
    }

    private fun clearStatics() {
        // The singleton outlives a test in the same runner, so every own instance field is copied
        // over from a freshly built config.
        val fresh = oneSDKBranchPlayerConfig()
        for (field in oneSDKBranchPlayerConfig::class.java.declaredFields) {
            if (field.declaringClass == oneSDKBranchPlayerConfig::class.java && !java.lang.reflect.Modifier.isStatic(field.modifiers)) {
                field.isAccessible = true
                field.set(config, field.get(fresh))
            }
        }
        // The SDK's static fields also survive between tests; here they are put back to what a new
        // process would have.
        setStatic(always::class.java, "mContext", null)
        setStatic(always::class.java, "listener", null)
        setStatic(always::class.java, "flLoading", null)
        setStatic(oneSDKBranchPayManager::class.java, "mContext", null)
        setStatic(oneSDKBranchPayManager::class.java, "billingClient", null)
        setStatic(oneSDKBranchPayManager::class.java, "isPaying", false)
        for (view in listOf(oneSDKBranchForgetView::class.java, oneSDKBranchForceBindView::class.java)) {
            setStatic(view, "isRunHandle", false)
            // The countdown restarts at 30 for the forget and bind screens.
            setStatic(view, "countDown", 30)
            setStatic(view, "mHandler", null)
        }
        oneSDKBranchLoginView.app = null
        oneSDKBranchRegisterView.app = null
        oneSDKBranchTipsView.app = null
        oneSDKBranchForgetView.app = null
        oneSDKBranchForceBindView.app = null
        oneSDKBranchForceBindRewardView.app = null
        oneSDKBranchUserInfoView.app = null
        oneSDKBranchModifyNickName.app = null
        oneSDKBranchOpenWeb.app = null
        val manager = oneSDKBranchActivityManager.getInstance()
        // Activities tracked by an earlier test would otherwise stay in the manager's list.
        val list = manager.javaClass.getDeclaredField("mList").apply { isAccessible = true }
        (list.get(manager) as MutableList<*>).clear()
        AccessToken.setCurrentAccessToken(null)
        BillingClient.setNextFlowPaid(false)
        ShadowToast.reset()
    }

    private fun setStatic(type: Class<*>, name: String, value: Any?) {
        val field = type.getDeclaredField(name)
        field.isAccessible = true
        field.set(null, value)
    }

    /** The game's listener, recording each callback. */
    class RecordingListener : oneSDKBranchListener {
        val logins = mutableListOf<JSONObject>()
        val events = mutableListOf<String>()
        var last: JSONObject? = null

        /**
         * A login is kept in logins and does not change last; only the other callbacks set last.
         */
        override fun onLoginSuccess(params: JSONObject) {
            logins.add(params)
            events.add("loginSuccess")
        }

        override fun onLoginFailed(params: JSONObject) = record("loginFailed", params)
        override fun onPaySuccess(params: JSONObject) = record("paySuccess", params)
        override fun onPayFailed(params: JSONObject) = record("payFailed", params)
        override fun onSwitchAccountSuccess() = record("switchAccountSuccess", null)
        override fun onSwitchAccountFailed(params: JSONObject) = record("switchAccountFailed", params)
        override fun onDeleteAccountSuccess() = record("deleteAccountSuccess", null)
        override fun onDeleteAccountFailed(params: JSONObject) = record("deleteAccountFailed", params)
        override fun onSwitchLanguage(lang: String) = record("switchLanguage:$lang", null)

        private fun record(event: String, params: JSONObject?) {
            events.add(event)
            // A callback without params sets this to null.
            last = params
        }
    }
}
