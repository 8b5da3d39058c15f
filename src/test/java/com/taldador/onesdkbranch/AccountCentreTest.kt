/*
 * Robolectric tests of the account centre and the account actions reached from it, built on the
 * SdkTestCase helpers. Each test calls initSdk first and, most often, logs in with an account. The
 * tests drive screens by clicks and typing, then check the game's callbacks, stored values, toasts
 * and the server's request log. server.replyNext sets the reply to one endpoint's next request,
 * which produces refusals, error pages and empty replies. A following attempt in the same test
 * then gets the normal answer.
 */
package com.taldador.onesdkbranch

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import com.taldador.onesdkbranch.always.always
import com.taldador.onesdkbranch.oneSDKBranch.oneSDKBranch
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.forget.oneSDKBranchForgetView
import com.taldador.onesdkbranch.view.info.oneSDKBranchUserInfoView
import com.taldador.onesdkbranch.view.login.oneSDKBranchLoginView
import com.taldador.onesdkbranch.view.modifynickname.oneSDKBranchModifyNickName
import com.taldador.onesdkbranch.view.tips.oneSDKBranchTipsView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.security.Permission
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class AccountCentreTest : SdkTestCase() {

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private fun visible(activity: oneSDKBranchUserInfoView, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun theCentreShowsTheAccountAndPlacesTheButtonsOfItsLoginType() {
        initSdk()
        val login = loginWithAccount()
        val centre = openAccountCentre()

        // The centre shows a shortened form of the logged-in address, while the copy test below
        // gets it in full.
        assertEquals("player1@example...", text(centre, R.id.accountPromptText))
        assertEquals(login.getString("uid"), text(centre, R.id.idPromptText))
        assertEquals(login.getString("name"), text(centre, R.id.namePrompttText))
        val shown = listOf(R.id.clearBtn, R.id.exitBtn, R.id.payBtn, R.id.switchBtn, R.id.modifyNicknameBtn, R.id.modifyBtn)
        val slots = listOf(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6)
        // zip pairs the buttons with the slots in order: for an account login, clearBtn must sit
        // on btn1 and so on through modifyBtn on btn6, so a changed order fails.
        for ((button, slot) in shown.zip(slots)) {
            assertTrue(visible(centre, button))
            assertEquals(centre.findViewById<View>(slot).x, centre.findViewById<View>(button).x)
            assertEquals(centre.findViewById<View>(slot).y, centre.findViewById<View>(button).y)
        }
        // A non-zero x for btn3 shows layout really ran. If every view sat at 0, the slot
        // comparisons above would pass without it.
        assertTrue(centre.findViewById<View>(R.id.btn3).x > 0)
        for (hidden in listOf(R.id.bindBtn, R.id.forceBindBtn, R.id.unBindBtn)) {
            assertFalse(visible(centre, hidden))
        }
    }

    @Test
    fun copyPutsTheAccountIdAndNicknameOnTheClipboard() {
        initSdk()
        val login = loginWithAccount()
        click(openAccountCentre(), R.id.copyBtn)

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Account:player1@example.com\nID:${login.getString("uid")}\nNickname:${login.getString("name")}",
            clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(clipboard.primaryClip!!.getItemAt(0).text.toString(), oneSDKBranchUtils.pasteText(app))
        // A clip that holds only a URI and no text makes pasteText give an empty string.
        clipboard.setPrimaryClip(ClipData.newRawUri(null, Uri.parse("content://example/1")))
        assertEquals("", oneSDKBranchUtils.pasteText(app))
    }

    @Test
    @Suppress("DEPRECATION")
    fun logoutShowsARefusalOrClearsTheSdkAndEndsTheApp() {
        initSdk()
        loginWithAccount()
        val centre = openAccountCentre()
        // The first logout is refused with code 500. The toast shows the server's msg, and the SDK
        // context stays set.
        server.replyNext("logoutFuncName", JSONObject().put("code", "500").put("msg", "try again later"))
        click(centre, R.id.exitBtn)
        await { toast() == "try again later" }
        assertTrue(always.mContext != null)

        val exits = CopyOnWriteArrayList<Int>()
        // The SecurityManager records the exit status and throws, so the JVM keeps running.
        // checkPermission is emptied so that installing this manager blocks nothing else, and
        // finally removes it for the tests that follow.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit $status")
            }
        })
        try {
            click(centre, R.id.exitBtn)
            await { exits.isNotEmpty() }
        } finally {
            System.setSecurityManager(null)
        }
        // The accepted logout exits with status 0, clears always.mContext and finishes the host
        // activity.
        assertEquals(0, exits[0])
        assertNull(always.mContext)
        assertTrue(host.isFinishing)
    }

    @Test
    fun switchingAccountFromTheCentreOrTheGameClearsTheSession() {
        initSdk()
        loginWithAccount()
        val centre = openAccountCentre()
        click(centre, R.id.switchBtn)
        await { game.events.contains("switchAccountSuccess") }

        assertTrue(centre.isFinishing)
        assertEquals("", stored("onesdkbranch_access_token"))
        assertEquals("", config.uid)
        assertNull(floatButton())
        // After the switch, a new login request opens the login screen with the "type" extra set
        // to 1.
        oneSDKBranch.sendLogin()
        assertEquals(1, nextStarted().getIntExtra("type", 0))

        loginWithAccount()
        oneSDKBranch.sendSwitchAccount()
        // The count must reach two because the switch from the centre already recorded one event.
        await { game.events.count { it == "switchAccountSuccess" } == 2 }
        assertEquals("", stored("onesdkbranch_access_account"))
    }

    @Test
    fun deleteAccountWaitsFifteenSecondsThenReportsTheServersAnswer() {
        initSdk()
        loginWithAccount()
        click(openAccountCentre(), R.id.clearBtn)
        val tips = open(oneSDKBranchTipsView::class.java)
        val confirm = tips.findViewById<Button>(R.id.confirmBtn)
        assertFalse(confirm.isEnabled)
        // The main looper's clock is moved 16 seconds ahead, past the wait, before the confirm
        // button is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue(confirm.isEnabled)

        server.replyNext("clearAccountFuncName", JSONObject().put("code", "500").put("msg", "not now"))
        click(tips, R.id.confirmBtn)
        await { game.events.contains("deleteAccountFailed") }
        assertEquals("500", game.last!!.getString("code"))

        // The second confirm gets the normal reply, because the 500 reply covered only one
        // request.
        click(tips, R.id.confirmBtn)
        await { game.events.contains("deleteAccountSuccess") }
        assertEquals("", stored("onesdkbranch_access_token"))
        assertTrue(tips.isFinishing)
    }

    @Test
    fun modifyNicknameChecksTheNameThenStoresTheOneTheServerSet() {
        initSdk()
        loginWithAccount()
        click(openAccountCentre(), R.id.modifyNicknameBtn)
        val modify = open(oneSDKBranchModifyNickName::class.java)
        // A blank name gets nullNickName, and the three-character "abc" gets the length message;
        // neither reaches the tips screen.
        for ((name, message) in listOf("  " to R.string.nullNickName, "abc" to R.string.nickNameLengthToast)) {
            type(modify, R.id.accountText, name)
            click(modify, R.id.okBtn)
            assertEquals(app.getString(message), toast())
        }
        type(modify, R.id.accountText, "Hero 1")
        click(modify, R.id.okBtn)
        val tips = open(oneSDKBranchTipsView::class.java)
        // The typed "Hero 1" appears as "Hero1" on the confirmation, so the space is removed
        // before sending.
        assertEquals(app.getString(R.string.tips3) + " Hero1", text(tips, R.id.showText))
        server.replyNext("modifyNickNameFuncName", errorPage)
        click(tips, R.id.confirmBtn)
        await { toast() == app.getString(R.string.clearAccountFailed) }

        server.replyNext("modifyNickNameFuncName", JSONObject().put("code", "200").put("name", "Hero1"))
        click(tips, R.id.confirmBtn)
        // The stored nickname is the name in the server's reply.
        await { config.name == "Hero1" }
        assertEquals("Hero1", stored("onesdkbranch_access_nickName"))
        assertEquals(app.getString(R.string.modifyAccountSuccess), toast())
        assertTrue(modify.isFinishing && tips.isFinishing)
    }

    @Test
    fun modifyPasswordIsLockedToTheLoggedInAccount() {
        initSdk()
        loginWithAccount()
        click(openAccountCentre(), R.id.modifyBtn)
        val forget = open(oneSDKBranchForgetView::class.java)
        assertEquals("player1@example.com", text(forget, R.id.accountText))
        // The account field is filled with the logged-in address and cannot take focus, so this
        // flow can only change that account's password.
        assertFalse(forget.findViewById<View>(R.id.accountText).isFocusable)

        sendCodeThenPassword(forget, "The password was changed")
        assertTrue(server.requests().containsAll(listOf("modifyPasswordFuncName", "submitModifyPasswordFuncName")))
    }

    @Test
    fun aGuestBindsAnEmailAndBecomesAnAccountLogin() {
        initSdk()
        click(openLogin(), R.id.guestLoginBtn)
        click(open(oneSDKBranchTipsView::class.java), R.id.confirmBtn)
        await { game.logins.isNotEmpty() }
        val centre = openAccountCentre()
        assertTrue(visible(centre, R.id.bindBtn))
        // A guest login shows the bind button and hides modify-password.
        assertFalse(visible(centre, R.id.modifyBtn))

        click(centre, R.id.bindBtn)
        val forget = open(oneSDKBranchForgetView::class.java)
        type(forget, R.id.accountText, "guest@example.com")
        sendCodeThenPassword(forget, "The email was bound")

        // After binding, the login type becomes "2", the same value an account login reports, and
        // the stored account matches the config.
        assertEquals("2", config.loginType)
        assertEquals(config.account, stored("onesdkbranch_access_account"))
        assertTrue(server.requests().containsAll(listOf("bindFuncName", "submitBindFuncName")))
    }

    @Test
    fun languageAndPackageCallsAnswerOnlyAfterInit() {
        // Before initSdk the language and package queries answer with "", and a language switch
        // leaves the stored language at "en".
        assertEquals("", oneSDKBranch.getSDKLanguageType())
        assertEquals("", oneSDKBranch.getPackageType())
        oneSDKBranch.sendSwitchLanguage("zh-rCN")
        assertEquals("en", stored("onesdkbranch_selected_language"))

        initSdk()
        oneSDKBranch.sendSwitchLanguage("zh-rCN")
        assertEquals("zh-rCN", oneSDKBranch.getSDKLanguageType())
        // After init the switch takes effect at once, but idling shows that no switchLanguage
        // event reaches the game from this call.
        assertEquals("aab", oneSDKBranch.getPackageType())
        idle()
        assertFalse(game.events.any { it.startsWith("switchLanguage") })

        // With isAllAllocationInManifest off, getPackageType answers "" and a noAllSuccess toast
        // is posted.
        config.isAllAllocationInManifest = false
        assertEquals("", oneSDKBranch.getPackageType())
        idle()
        assertEquals(app.getString(R.string.noAllSuccess), toast())
    }
}
