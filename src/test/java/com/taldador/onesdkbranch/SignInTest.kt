/*
 * Robolectric tests of Google and Facebook sign-in, auto-login from a saved session, the account
 * centre's force-bind and unbind, and role reports. A sign-in is played by answering the activity
 * the login screen started for a result with an Intent of account extras; Google uses request code
 * 9001 and Facebook LoginManager.LOGIN_REQUEST_CODE. Results are read from the logins the game
 * listener received, the server's request names, config.empowerLoginData and the latest toast.
 * openGoogleAccountCentre builds on loginWithGoogle and hides the pay button, so the centre shows
 * the buttons the bind tests need.
 */
package com.taldador.onesdkbranch

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.taldador.onesdkbranch.oneSDKBranch.oneSDKBranch
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.forcebind.oneSDKBranchForceBindRewardView
import com.taldador.onesdkbranch.view.forcebind.oneSDKBranchForceBindView
import com.taldador.onesdkbranch.view.info.oneSDKBranchUserInfoView
import com.taldador.onesdkbranch.view.login.oneSDKBranchLoginView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class SignInTest : SdkTestCase() {

    /**
     * Each provider's result uses its own extra names: Google's displayName and idToken,
     * Facebook's name and token.
     */
    private val googleAccount = Intent().putExtra("id", "g-1").putExtra("displayName", "Gina")
        .putExtra("email", "gina@example.com").putExtra("idToken", "google-id-token")
    private val facebookAccount = Intent().putExtra("id", "f-1").putExtra("name", "Fred")
        .putExtra("email", "fred@example.com").putExtra("token", "facebook-token")

    /** Plays the user on the sign-in screen that the login screen started. */
    private fun answer(login: Activity, requestCode: Int, resultCode: Int, account: Intent) {
        // Taking the next started activity removes it from the shadow's list, so each answer
        // consumes one launch; the request code check proves the right provider's sign-in was
        // started.
        val started = shadowOf(login).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        // The result goes to the login screen's onActivityResult, and idle runs the work it posts.
        shadowOf(login).receiveResult(started.intent, resultCode, account)
        idle()
    }

    private fun loginWithGoogle(): JSONObject {
        val login = openLogin()
        click(login, R.id.googleBtn)
        answer(login, 9001, Activity.RESULT_OK, googleAccount)
        // Sign-in ends only when the game's login callback has fired; the JSON it got is returned.
        await { game.logins.isNotEmpty() }
        return game.logins.last()
    }

    private fun openGoogleAccountCentre(): oneSDKBranchUserInfoView {
        initSdk()
        loginWithGoogle()
        // Test mode with the pay button makes seven buttons for the six slots, and unbind, the
        // seventh, is left out.
        config.isShowPayBtn = false
        return openAccountCentre()
    }

    @Test
    fun googleSignInPostsTheAccountAndLogsIn() {
        initSdk()
        val login = openLogin()
        click(login, R.id.googleBtn)
        // Peeking leaves the launch recorded, so answer can still take it below.
        val started = shadowOf(login).peekNextStartedActivityForResult().intent
        assertEquals(GoogleSignIn.SIGN_IN_ACTION, started.action)
        // The client id Google sign-in is started with is the google_client_id meta-data from the
        // manifest.
        assertEquals(metaData().getString("google_client_id"), started.getStringExtra("serverClientId"))
        answer(login, 9001, Activity.RESULT_OK, googleAccount)
        await { game.logins.isNotEmpty() }

        // Google logins report loginType "3", Facebook ones "4".
        assertEquals("3", game.logins[0].getString("loginType"))
        assertTrue(server.requests().contains("googleLoginFuncName"))
        val empower = JSONObject(config.empowerLoginData)
        // empowerLoginData keeps the account as JSON with email, id, name and token, taken here
        // from Google's email, id, displayName and idToken.
        assertEquals("gina@example.com|g-1|Gina|google-id-token",
            listOf("email", "id", "name", "token").joinToString("|") { empower.getString(it) })
    }

    @Test
    fun googleSignInNeedsTheNetworkAndItsEndpoint() {
        initSdk()
        val login = openLogin()
        // With the endpoint blank, the click gives interfaceNameFailed, and the SDK asks for
        // interfaceInfo a second time.
        config.googleLoginFuncName = ""
        click(login, R.id.googleBtn)
        assertEquals(app.getString(R.string.interfaceNameFailed), toast())
        await { server.requests().count { it == "interfaceInfo" } == 2 }

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Empty capabilities leave the active network without internet, so the next click gives
        // the nonetwork toast.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        click(login, R.id.googleBtn)
        assertEquals(app.getString(R.string.nonetwork), toast())
        // Neither failed click started Google sign-in: the next launch recorded is of the login
        // view class.
        assertEquals(oneSDKBranchLoginView::class.java.name, shadowOf(login).peekNextStartedActivityForResult().intent.component?.className)
    }

    @Test
    fun facebookLoginPostsTheMeRequestsFieldsAndLogsIn() {
        initSdk()
        val login = openLogin()
        click(login, R.id.facebookBtn)
        assertEquals(LoginManager.LOGIN_ACTION, shadowOf(login).peekNextStartedActivityForResult().intent.action)
        answer(login, LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, facebookAccount)
        await { game.logins.isNotEmpty() }

        assertEquals("4", game.logins[0].getString("loginType"))
        assertTrue(server.requests().contains("facebookLoginFuncName"))
        assertEquals("fred@example.com", JSONObject(config.empowerLoginData).getString("email"))
    }

    @Test
    fun facebookCancelAndErrorShowTheirToasts() {
        initSdk()
        val login = openLogin()
        click(login, R.id.facebookBtn)
        // A cancelled Facebook result shows facebooklogincancel.
        answer(login, LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, Intent())
        assertEquals(app.getString(R.string.facebooklogincancel), toast())

        click(login, R.id.facebookBtn)
        // An OK result with no account extras is treated as a failure: the toast is
        // facebookloginfailed, ": " and the error text, and no login reaches the game.
        answer(login, LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, Intent())
        assertTrue(toast()!!.startsWith(app.getString(R.string.facebookloginfailed) + ": "))
        assertTrue(game.logins.isEmpty())
    }

    @Test
    fun autoLoginOfAGoogleOrFacebookSessionGoesThroughItsSignIn() {
        initSdk()
        // A saved token, account and login type make the login screen sign in by itself; only the
        // type changes between the two rounds.
        oneSDKBranchUtils.permanentSave(app, "onesdkbranch_access_token", "token")
        oneSDKBranchUtils.permanentSave(app, "onesdkbranch_access_account", "google1")
        for ((type, request) in listOf("3" to 9001, "4" to LoginManager.LOGIN_REQUEST_CODE)) {
            oneSDKBranchUtils.permanentSave(app, "onesdkbranch_access_logintype", type)
            val auto = openLogin()
            val toast = if (type == "3") R.string.googleAutoLogining else R.string.facebookAutoLogining
            assertEquals(app.getString(toast), text(auto, R.id.loginToast))
            // Auto-login shows its type's text and starts that provider's sign-in with its request
            // code.
            assertEquals(request, shadowOf(auto).nextStartedActivityForResult.requestCode)
            // Finishing the screen and idling lets the next round open a fresh login screen.
            auto.finish()
            idle()
        }
    }

    @Test
    fun forceBindOpensTheBindScreenThenTheRewardOfTheBoundEmail() {
        val centre = openGoogleAccountCentre()
        assertEquals(View.VISIBLE, centre.findViewById<View>(R.id.forceBindBtn).visibility)
        click(centre, R.id.forceBindBtn)
        val bind = open(oneSDKBranchForceBindView::class.java)

        type(bind, R.id.accountText, "gina@example.com")
        click(bind, R.id.getBtn)
        // After the code request the get button counts down, showing digits followed by S.
        await { text(bind, R.id.getBtn).matches(Regex("\\d+S")) }
        await { toast() == "A code was sent to the email" }
        // A code with a letter is refused on the device with nonumcode, before anything is posted.
        type(bind, R.id.VerificationCode, "12a")
        click(bind, R.id.okBtn)
        assertEquals(app.getString(R.string.nonumcode), toast())
        type(bind, R.id.VerificationCode, "123456")
        click(bind, R.id.okBtn)
        val reward = open(oneSDKBranchForceBindRewardView::class.java)

        // Binding finishes the bind screen and opens the reward screen.
        assertTrue(bind.isFinishing)
        assertEquals("GIFT-1001", text(reward, R.id.code))
        // Each reward slot shows its number and one item from config.goods; slots with no item,
        // like reward4 here, stay invisible.
        assertEquals("1: 100 gems|2: 1 sword|3: 3 potions", listOf(R.id.reward1, R.id.reward2, R.id.reward3).joinToString("|") { text(reward, it) })
        assertEquals(View.INVISIBLE, reward.findViewById<View>(R.id.reward4).visibility)
        assertEquals(View.INVISIBLE, reward.findViewById<View>(R.id.claimed).visibility)
        click(reward, R.id.copyBtn)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("GIFT-1001", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // config.goods is read when the reward screen opens, so six items now fill reward5; the
        // account is already bound, so the button opens the reward screen straight away.
        config.goods = "1 gem;2 gems;3 gems;4 gems;5 gems;6 gems"
        click(centre, R.id.forceBindBtn)
        val again = open(oneSDKBranchForceBindRewardView::class.java)
        assertEquals("5: 5 gems", text(again, R.id.reward5))
    }

    @Test
    fun aBindThatSucceedsAfterItsScreenClosedStillOpensTheReward() {
        val centre = openGoogleAccountCentre()
        click(centre, R.id.forceBindBtn)
        val bind = open(oneSDKBranchForceBindView::class.java)
        type(bind, R.id.accountText, "gina@example.com")
        type(bind, R.id.VerificationCode, "123456")
        // The helper takes the screen, the button and the endpoint whose reply comes after the
        // screen has closed; the reward screen must open all the same.
        closeBeforeTheReply(bind, R.id.okBtn, "submitForceBindEmailFuncName")
        awaitStarted(oneSDKBranchForceBindRewardView::class.java)
    }

    @Test
    fun theBindStateIsFollowedAfterTheCentreClosed() {
        val centre = openGoogleAccountCentre()
        // The centre closes before the bind state arrives, and the bind screen must still open.
        closeBeforeTheReply(centre, R.id.forceBindBtn, "checkPlayerForceBindStateFuncName")
        awaitStarted(oneSDKBranchForceBindView::class.java)
    }

    @Test
    fun testModeWithThePayButtonPlacesTheFirstSixOfSevenButtons() {
        initSdk()
        loginWithGoogle()
        val centre = openAccountCentre()
        // openGoogleAccountCentre is not used, so the pay button stays on and takes a slot.
        for (id in listOf(R.id.clearBtn, R.id.exitBtn, R.id.payBtn, R.id.switchBtn, R.id.modifyNicknameBtn, R.id.forceBindBtn)) {
            assertEquals(View.VISIBLE, centre.findViewById<View>(id).visibility)
        }
        assertEquals(View.INVISIBLE, centre.findViewById<View>(R.id.unBindBtn).visibility)
    }

    @Test
    fun unbindPostsAndShowsTheServersMessage() {
        val centre = openGoogleAccountCentre()
        // With the pay button hidden, unbind gets a slot and is visible.
        assertEquals(View.VISIBLE, centre.findViewById<View>(R.id.unBindBtn).visibility)
        click(centre, R.id.unBindBtn)
        await { toast() == "The email was unbound" }
        assertTrue(server.requests().contains("unForceBindFuncName"))
    }

    @Test
    fun roleReportsCheckEachFieldAndABindReplyOpensTheBindScreen() {
        initSdk()
        // The six values in updateGameInfo's argument order, each paired with the toast shown when
        // it is blank.
        val full = listOf("role1", "Hero", "10", "z1", "Zone One", "s1")
        val messages = listOf(R.string.noroleId, R.string.nonickName, R.string.nogameGrade, R.string.nozoneId, R.string.nozoneName, R.string.nosid)
        for (i in full.indices) {
            // Each round blanks exactly one field of a full copy.
            val args = full.toMutableList().also { it[i] = "" }
            oneSDKBranch.updateGameInfo(args[0], args[1], args[2], args[3], args[4], args[5])
            idle()
            assertEquals(app.getString(messages[i]), toast())
        }
        // No role report with a blank field reached the server.
        assertEquals(listOf("interfaceInfo"), server.requests())

        loginWithGoogle()
        // With no account logged in before, the report is now posted; the error page makes this
        // one fail with updateUserLogsFailed.
        server.replyNext("updateGameInfoFuncName", errorPage)
        oneSDKBranch.updateGameInfo(full[0], full[1], full[2], full[3], full[4], full[5])
        await { toast() == app.getString(R.string.updateUserLogsFailed) }
        // The next report gets the server's usual reply, which opens the force-bind screen.
        oneSDKBranch.updateGameInfo(full[0], full[1], full[2], full[3], full[4], full[5])
        awaitStarted(oneSDKBranchForceBindView::class.java)
        assertTrue(server.requests().contains("updateGameInfoFuncName"))
    }
}
