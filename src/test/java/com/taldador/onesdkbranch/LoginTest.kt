/*
 * Robolectric tests of the login flows, built on the SdkTestCase helpers: account, guest,
 * register, auto-login, forgotten password, language pick and the sign-in buttons. Each test calls
 * initSdk first and drives the screens by typing and clicking. It then checks the game's
 * callbacks, stored session values, toasts and the exact requests the server saw. Failure cases
 * queue one reply with server.replyNext. closeBeforeTheReply closes the screen before that reply
 * arrives, so failures are shown even with no screen left.
 */
package com.taldador.onesdkbranch

import android.os.Looper
import android.view.View
import android.widget.Spinner
import com.taldador.onesdkbranch.view.forget.oneSDKBranchForgetView
import com.taldador.onesdkbranch.view.login.oneSDKBranchLoginView
import com.taldador.onesdkbranch.view.register.oneSDKBranchRegisterView
import com.taldador.onesdkbranch.view.tips.oneSDKBranchTipsView
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class LoginTest : SdkTestCase() {

    @Test
    fun accountLoginReachesTheGameStoresTheSessionAndClosesTheScreens() {
        initSdk()
        val params = loginWithAccount()

        // The keys are compared as an ordered list, so the order they were put in matters as well
        // as the set.
        assertEquals(listOf("code", "name", "token", "uid", "loginType", "unique_id"), params.keys().asSequence().toList())
        assertEquals("2", params.getString("loginType"))
        assertEquals(params.getString("token"), stored("onesdkbranch_access_token"))
        assertEquals("player1@example.com", stored("onesdkbranch_access_account"))
        assertEquals("2", stored("onesdkbranch_access_logintype"))
        assertEquals(params.getString("name"), stored("onesdkbranch_access_nickName"))
        // The log upload is sent after the login completes, so the test waits for it before
        // checking the full request list.
        await { server.requests().contains("updateUserLogsFuncName") }
        assertEquals(listOf("interfaceInfo", "loginFuncName", "updateUserLogsFuncName"), server.requests())
        // After login, the login screen's app field is cleared and the floating button is shown.
        assertEquals(null, oneSDKBranchLoginView.app)
        assertTrue(floatButton() != null)
    }

    @Test
    fun anErrorPageForTheLogUploadFailsThatUploadAndNotTheLogin() {
        initSdk()
        // An error page for the log upload gives the updateSDKLogsFailed toast, but the floating
        // button still appears, so the login itself succeeded.
        server.replyNext("updateUserLogsFuncName", errorPage)
        loginWithAccount()
        await { toast() == app.getString(R.string.updateSDKLogsFailed) }
        assertTrue(floatButton() != null)
    }

    @Test
    fun anEmptyLoginReplyShowsItsFailureAfterTheScreenClosedToo() {
        initSdk()
        val login = openLogin()
        type(login, R.id.accountText, "player@example.com")
        type(login, R.id.passwordText, "secret1")
        server.replyNext("loginFuncName", "")
        closeBeforeTheReply(login, R.id.loginSubmitBtn, "loginFuncName")
        await { toast() == app.getString(R.string.IDloginFailed) }
        assertTrue(game.logins.isEmpty())
    }

    @Test
    fun aRefusedLoginReachesOnLoginFailedAndClearsTheStoredToken() {
        initSdk()
        // A token stored beforehand is cleared when the login is refused.
        oneSDKBranchUtils.permanentSave(app, "onesdkbranch_access_token", "old")
        server.replyNext("loginFuncName", JSONObject().put("code", "403").put("msg", "wrong password"))
        val login = openLogin()
        type(login, R.id.accountText, "player@example.com")
        type(login, R.id.passwordText, "secret1")
        click(login, R.id.loginSubmitBtn)
        await { game.events.contains("loginFailed") }

        assertEquals("403", game.last!!.getString("code"))
        assertEquals("wrong password", game.last!!.getString("msg"))
        assertEquals("", stored("onesdkbranch_access_token"))
    }

    @Test
    fun theFormSendsNothingUnlessBothTheAccountAndThePasswordPass() {
        initSdk()
        val login = openLogin()
        // The text before "/" is the account and the text after it is the password. Cases without
        // "/" use the valid "secret1", so only the account can fail them. The empty and non-email
        // accounts give mustemail, and "123" gives shortpassword.
        val cases = mapOf(
            "" to R.string.mustemail,
            "not-an-email" to R.string.mustemail,
            "player@example.com/123" to R.string.shortpassword
        )
        for ((input, message) in cases) {
            val account = input.substringBefore("/")
            type(login, R.id.accountText, account)
            type(login, R.id.passwordText, if (input.contains("/")) input.substringAfter("/") else "secret1")
            click(login, R.id.loginSubmitBtn)
            assertEquals(input, app.getString(message), toast())
        }
        // The pause gives any stray request time to arrive before the log is checked to hold only
        // interfaceInfo.
        Thread.sleep(200)
        assertEquals(listOf("interfaceInfo"), server.requests())
    }

    /** The register screen from the login screen, with the account and both passwords typed. */
    private fun openRegister(secondPassword: String): oneSDKBranchRegisterView {
        click(openLogin(), R.id.createAccount)
        val register = open(oneSDKBranchRegisterView::class.java)
        type(register, R.id.accountText, "new@example.com")
        type(register, R.id.passwordText1, "secret1")
        type(register, R.id.passwordText2, secondPassword)
        return register
    }

    @Test
    fun createAccountRegistersAndLogsIn() {
        initSdk()
        val register = openRegister("secret2")
        click(register, R.id.registerBtn)
        // Passwords that differ give noagreementpassword before anything is sent.
        assertEquals(app.getString(R.string.noagreementpassword), toast())

        type(register, R.id.passwordText2, "secret1")
        click(register, R.id.registerBtn)
        await { game.logins.isNotEmpty() }
        assertTrue(server.requests().contains("registerFuncName"))
        assertTrue(register.isFinishing)
    }

    @Test
    fun aBrokenOrEmptyRegisterReplyFailsEvenAfterTheScreenClosed() {
        initSdk()
        val register = openRegister("secret1")
        server.replyNext("registerFuncName", errorPage)
        click(register, R.id.registerBtn)
        // An error page and an empty reply both end in registerFailed. The toast is reset between
        // them so the second wait cannot pass on the first toast.
        await { toast() == app.getString(R.string.registerFailed) }

        ShadowToast.reset()
        server.replyNext("registerFuncName", "")
        closeBeforeTheReply(register, R.id.registerBtn, "registerFuncName")
        await { toast() == app.getString(R.string.registerFailed) }
        assertTrue(game.logins.isEmpty())
    }

    @Test
    fun guestLoginConfirmsOnTheTipsScreenAndLogsIn() {
        initSdk()
        click(openLogin(), R.id.guestLoginBtn)
        val tips = open(oneSDKBranchTipsView::class.java)
        assertEquals(app.getString(R.string.tips1), text(tips, R.id.showText))
        click(tips, R.id.confirmBtn)
        await { game.logins.isNotEmpty() }

        // A guest login reports loginType "1".
        assertEquals("1", game.logins[0].getString("loginType"))
        assertTrue(server.requests().contains("guestFuncName"))
    }

    @Test
    fun anEmptyGuestReplyHidesTheLoadingAndFailsAfterTheScreenClosedToo() {
        initSdk()
        click(openLogin(), R.id.guestLoginBtn)
        val tips = open(oneSDKBranchTipsView::class.java)
        server.replyNext("guestFuncName", "")
        click(tips, R.id.confirmBtn)
        await { toast() == app.getString(R.string.guestloginFailed) }
        // After the failure, the loading overlay is gone from the tips screen.
        assertEquals(0, loadingViews(tips))

        ShadowToast.reset()
        server.replyNext("guestFuncName", "")
        closeBeforeTheReply(tips, R.id.confirmBtn, "guestFuncName")
        await { toast() == app.getString(R.string.guestloginFailed) }
        assertTrue(game.logins.isEmpty())
    }

    @Test
    fun aStoredSessionLogsInAutomatically() {
        initSdk()
        val first = loginWithAccount()
        val auto = openLogin()
        // With a stored session, the login screen opens in auto-login mode: close button shown,
        // nickname and auto-logining text filled in. It then logs in again with the first uid
        // through autologinFuncName.
        assertEquals(View.VISIBLE, auto.findViewById<View>(R.id.closeBtn).visibility)
        assertEquals(first.getString("name"), text(auto, R.id.nickName))
        assertEquals(app.getString(R.string.IDAutoLogining), text(auto, R.id.loginToast))
        await { game.logins.size == 2 }

        assertEquals(first.getString("uid"), game.logins[1].getString("uid"))
        assertTrue(server.requests().contains("autologinFuncName"))
    }

    @Test
    fun closingAutoLoginReturnsToTheFormAndTellsTheGameASwitch() {
        initSdk()
        loginWithAccount()
        config.autologinFuncName = ""
        val auto = openLogin()
        click(auto, R.id.closeBtn)
        await { game.events.contains("switchAccountSuccess") }

        assertEquals(View.VISIBLE, auto.findViewById<View>(R.id.accountText).visibility)
        assertEquals(View.VISIBLE, auto.findViewById<View>(R.id.googleBtn).visibility)
        // Closing auto-login brings back the form and sign-in buttons, hides the close button as
        // INVISIBLE and clears the stored token.
        assertEquals(View.INVISIBLE, auto.findViewById<View>(R.id.closeBtn).visibility)
        assertEquals("", stored("onesdkbranch_access_token"))
    }

    @Test
    fun forgotPasswordSendsACodeThenTheNewPassword() {
        initSdk()
        val login = openLogin()
        type(login, R.id.accountText, "player@example.com")
        click(login, R.id.forgetPassword)
        val forget = open(oneSDKBranchForgetView::class.java)
        assertEquals("player@example.com", text(forget, R.id.accountText))

        sendCodeThenPassword(forget, "The password was changed")

        assertEquals(listOf("interfaceInfo", "forgetPasswordFuncName", "submitForgetPasswordFuncName"), server.requests())
        assertTrue(forget.isFinishing)
    }

    @Test
    fun pickingALanguageSavesItTellsTheGameAndRecreatesTheScreenInIt() {
        initSdk()
        val login = openLogin()
        val spinner = login.findViewById<Spinner>(R.id.spinner)
        assertEquals(View.VISIBLE, spinner.visibility)
        spinner.setSelection(0)
        // The listener is called directly with position 0, which is the zh-rCN choice, so the pick
        // takes effect at once.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 0, 0)
        // As on a device, the game hears of the language and the new screen is made before the
        // old one is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        // The recreated screen is built from the intent the old one started.
        val again = open(oneSDKBranchLoginView::class.java, nextStarted())

        assertEquals("zh-rCN", stored("onesdkbranch_selected_language"))
        assertTrue(game.events.contains("switchLanguage:zh-rCN"))
        assertTrue(login.isDestroyed)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.spinner).visibility)
        assertEquals(Locale.SIMPLIFIED_CHINESE, again.resources.configuration.locales[0])
        // Robolectric's contexts share one AssetManager, so the screen's own configuration is set
        // on it again before its strings are read.
        again.resources.updateConfiguration(again.resources.configuration, again.resources.displayMetrics)
        // The login label now comes from the zh-rCN resources.
        assertEquals("登录", again.getString(R.string.login))

        type(again, R.id.accountText, "player@example.com")
        type(again, R.id.passwordText, "secret1")
        click(again, R.id.loginSubmitBtn)
        await { game.logins.isNotEmpty() }
    }

    @Test
    fun theSignInButtonsFollowTheConfigAndTheLoadingOverlayShowsAndHides() {
        initSdk()
        // With fbBtnIsCanShow off, that button becomes INVISIBLE while the other sign-in buttons
        // stay visible.
        config.fbBtnIsCanShow = false
        val login = openLogin()
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.facebookBtn).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.googleBtn).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.guestLoginBtn).visibility)

        com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper.showLoading()
        // Two showLoading calls leave a single overlay, and one hideLoading removes it.
        com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper.showLoading()
        idle()
        assertEquals(1, loadingViews(login))
        com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper.hideLoading()
        idle()
        assertEquals(0, loadingViews(login))
    }

    /**
     * Counts the direct children of the content view that carry the loadingView id, which is where
     * the overlay is counted.
     */
    private fun loadingViews(activity: android.app.Activity): Int {
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        return (0 until content.childCount).count { content.getChildAt(it).id == R.id.loadingView }
    }
}
