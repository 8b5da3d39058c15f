/*
 * Robolectric tests of the SDK's payment path: order validation in sendPay, Google Play purchases,
 * server verdicts on a purchase, the H5 pay page of "apk" builds, the account centre's top-up page
 * and Adjust tracking. Tests start from order(), a filled-in order, and read results from the
 * server's list of request names, the latest toast, the events the game listener received and the
 * lines the Adjust class logs. The BillingClient here ends a purchase flow unpaid unless
 * setNextFlowPaid(true) was called, so that switch decides which outcome a Google test sees.
 */
package com.taldador.onesdkbranch

import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.taldador.onesdkbranch.oneSDKBranch.oneSDKBranch
import com.taldador.onesdkbranch.payManager.oneSDKBranchOrderInfo
import com.taldador.onesdkbranch.view.openWeb.oneSDKBranchOpenWeb
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.net.URL

class PayTest : SdkTestCase() {

    /**
     * Every field the validation checks is filled, so a case that blanks one field gets only that
     * field's toast.
     */
    private fun order() = oneSDKBranchOrderInfo().apply {
        orderNumber = 1
        adPayId = "adjust-pay-event"
        payCode = "gems_100"
        oid = "game-order-1"
        rmb = 6.0
        doller = 0.99
        serverId = "s1"
        serverName = "Server One"
        playerId = "role1"
        playerName = "Hero"
        playerLevel = "10"
        playerVipLevel = "1"
    }

    /**
     * The Adjust class logs lines such as "event adjust-pay-event tracked in sandbox" under this
     * tag, and ShadowLog keeps them for the assertions.
     */
    private fun adjustLog() = ShadowLog.getLogsForTag("Adjust").map { it.msg }

    @Test
    fun anOrderWithAMissingFieldShowsItsToastAndSendsNothing() {
        initSdk()
        // Each case pairs a change to the baseline order with the string resource its toast must
        // show; the price case zeroes both rmb and doller.
        val cases = listOf<Pair<(oneSDKBranchOrderInfo) -> Unit, Int>>(
            { o: oneSDKBranchOrderInfo -> o.payCode = null } to R.string.nopayCode,
            { o: oneSDKBranchOrderInfo -> o.oid = "" } to R.string.nooid,
            { o: oneSDKBranchOrderInfo -> o.playerName = "" } to R.string.noplayerName,
            { o: oneSDKBranchOrderInfo -> o.playerId = null } to R.string.noplayerId,
            { o: oneSDKBranchOrderInfo -> o.serverId = "" } to R.string.noserverId,
            { o: oneSDKBranchOrderInfo -> o.rmb = 0.0; o.doller = 0.0 } to R.string.noPrice,
            { o: oneSDKBranchOrderInfo -> o.orderNumber = 0 } to R.string.orderNumberZero
        )
        for ((change, message) in cases) {
            oneSDKBranch.sendPay(order().also(change))
            idle()
            // toast() gives the latest toast, so checking inside the loop ties each message to its
            // own case.
            assertEquals(app.getString(message), toast())
        }
        // Only the interfaceInfo request made during initSdk reached the server, so no invalid
        // order was posted.
        assertEquals(listOf("interfaceInfo"), server.requests())
    }

    @Test
    fun anUnpaidGooglePurchaseReportsItsStateAndTellsTheGameNothing() {
        initSdk()
        loginWithAccount()
        oneSDKBranch.sendPay(order())
        oneSDKBranch.sendPay(order())
        assertEquals(app.getString(R.string.payingtitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // With no paid flow set, the purchase ends USER_CANCELED, and the SDK reports that state
        // on clientPayCallbackFuncName.
        await { server.requests().contains("clientPayCallbackFuncName") }

        assertEquals(1, server.requests().count { it == "pOrderFuncName" })
        assertEquals(app.getString(R.string.payCancel), toast())
        assertFalse(game.events.any { it.startsWith("pay") })
        assertFalse(server.requests().contains("payCallbackFuncName"))
    }

    @Test
    fun aPaidGooglePurchaseIsConsumedReportedTrackedAndReachesTheGame() {
        initSdk()
        loginWithAccount()
        // The switch is spent by the next flow only, so it is set just before the one sendPay it
        // should affect.
        BillingClient.setNextFlowPaid(true)
        oneSDKBranch.sendPay(order())
        await { game.events.contains("paySuccess") }

        // SDK000001 is the order number the game receives, the same id the H5 URL below carries as
        // txtOrderID.
        assertEquals("SDK000001", game.last!!.getString("order_number"))
        assertTrue(server.requests().containsAll(listOf("pOrderFuncName", "payCallbackFuncName")))
        // The tracked event token is the order's adPayId.
        assertTrue(adjustLog().contains("event adjust-pay-event tracked in sandbox"))
    }

    @Test
    fun aPurchaseTheServerRefusesReachesOnPayFailedWithItsMessage() {
        initSdk()
        loginWithAccount()
        BillingClient.setNextFlowPaid(true)
        server.replyNext("payCallbackFuncName", JSONObject().put("code", "500").put("msg", "not credited"))
        oneSDKBranch.sendPay(order())
        await { game.events.contains("payFailed") }

        assertEquals("not credited", game.last!!.getString("msg"))
        assertEquals("code is 500 msg is not credited", toast())
    }

    /**
     * Plays a player paying in a browser: fetches the pay page, takes its first href and fetches
     * it, resolved against the page's URL.
     */
    private fun payInTheBrowser(url: String) {
        val page = URL(url).readText()
        val paid = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]
        URL(URL(url), paid).readText()
    }

    /** An "apk" build's order opens the in-game H5 pay page. */
    private fun openH5PayPage(): oneSDKBranchOpenWeb {
        initSdk()
        loginWithAccount()
        // packageType is changed after init, and an "apk" order then opens the H5 pay page instead
        // of Google Play.
        config.packageType = "apk"
        oneSDKBranch.sendPay(order())
        return open(oneSDKBranchOpenWeb::class.java)
    }

    @Test
    fun anApkBuildPaysOnTheH5PageAndHearsItsStateWhenThePageCloses() {
        val web = openH5PayPage()
        val url = shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The query is built from the order: playerId role1, serverId s1, payCode gems_100 and the
        // SDK's order number.
        assertEquals(config.gamePayAddress + "txtGameAccount=role1&txtServerID=s1&product_id=gems_100&txtOrderID=SDK000001", url)

        payInTheBrowser(url)
        // Closing the page makes the SDK ask for the payment's state; after paying, the game gets
        // paySuccess.
        click(web, R.id.backBtn)
        await { game.events.contains("paySuccess") }
        assertEquals("SDK000001", game.last!!.getString("order_number"))
    }

    @Test
    fun closingTheH5PageUnpaidTellsTheGameThePaymentFailed() {
        click(openH5PayPage(), R.id.backBtn)
        await { game.events.contains("payFailed") }
        // Closing without paying also asks the server for the state, and the game hears payFailed.
        assertTrue(server.requests().contains("pH5CallbackStatusFuncName"))
    }

    @Test
    fun theAccountCentresPayButtonOpensTheTopUpPageForThePlayer() {
        initSdk()
        loginWithAccount()
        click(openAccountCentre(), R.id.payBtn)
        val web = open(oneSDKBranchOpenWeb::class.java)

        // The top-up page is suspensionPayAddress followed by sdkuid and the logged-in uid.
        assertEquals(config.suspensionPayAddress + "sdkuid=" + config.uid,
            shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        click(web, R.id.backBtn)
        // The sleep and idle give any background check time to run, so the absent
        // pH5CallbackStatusFuncName request shows that closing the top-up page asks for no pay
        // state.
        Thread.sleep(200)
        idle()
        assertFalse(server.requests().contains("pH5CallbackStatusFuncName"))
    }

    @Test
    fun sdkTrackSendsAnAdjustEventUnlessTheTokenIsEmpty() {
        initSdk()
        oneSDKBranch.sendSDKTrack("level-up")
        oneSDKBranch.sendSDKTrack("")
        // Only the non-empty token produced an event line; the empty one logged nothing that
        // starts with "event".
        assertEquals(listOf("event level-up tracked in sandbox"), adjustLog().filter { it.startsWith("event") })
    }

    @Test
    fun theApplicationStartsAdjustInTheEnvironmentOfProducteState() {
        // The application created before the test started Adjust in sandbox; with producteState
        // "2" a second onCreate starts it in production, with the same app token.
        assertTrue(adjustLog().contains("started in sandbox for app token exampleadjusttoken"))
        metaData().putString("producteState", "2")
        app.onCreate()
        assertTrue(adjustLog().contains("started in production for app token exampleadjusttoken"))
    }
}
