/*
 * Start-up tests: the example game's activity initializes the SDK, which reads the manifest
 * meta-data, fetches interfaceInfo to fill the endpoint addresses and then starts the login view.
 * Further tests cover manifest values that are missing or not accepted, a toast asked for from a
 * worker thread and a second initSDK.
 */
package com.taldador.onesdkbranch

import android.content.Intent
import com.taldador.onesdkbranch.always.always
import com.taldador.onesdkbranch.example.GameActivity
import com.taldador.onesdkbranch.oneSDKBranch.oneSDKBranch
import com.taldador.onesdkbranch.utils.oneSDKBranchToastUtils
import com.taldador.onesdkbranch.view.login.oneSDKBranchLoginView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : SdkTestCase() {

    @Test
    fun theGameStartsTheSdkWhichReadsTheManifestAndGetsTheInterfaceInfo() {
        Robolectric.buildActivity(GameActivity::class.java).setup()
        // Endpoint names stay empty until the interfaceInfo reply fills them, so waiting on
        // loginFuncName waits for that reply.
        await { config.loginFuncName.isNotEmpty() }

        assertEquals("10001", config.appId)
        assertEquals("aab", config.packageType)
        // The endpoints point at the test server, which shows they came from the interfaceInfo
        // reply.
        assertEquals(server.address("loginFuncName"), config.loginFuncName)
        assertEquals(server.address("pOrderFuncName"), config.pOrderFuncName)
        assertTrue(config.guestBtnIsCanShow && config.isShowChangeLanguage)
        assertEquals(listOf("interfaceInfo"), server.requests())
        val login: Intent = nextStarted()
        assertEquals(oneSDKBranchLoginView::class.java.name, login.component!!.className)
        // The login view is started with the int extra type set to 1.
        assertEquals(1, login.getIntExtra("type", 0))
    }

    @Test
    fun aMissingOrWrongManifestValueShowsItsToastAndLeavesTheSdkNotReady() {
        // The flag is cleared first, so the asserts show that these readManifest calls leave it
        // false.
        config.isAllAllocationInManifest = false
        metaData().remove("appkey")
        always.readManifest(app)
        assertEquals(app.getString(R.string.noappkey), toast())
        assertFalse(config.isAllAllocationInManifest)

        metaData().putString("appkey", "example-app-key")
        // "ipa" is not an accepted package type, unlike "aab" and "apk", and gets notPackageType.
        metaData().putString("packageType", "ipa")
        always.readManifest(app)
        assertEquals(app.getString(R.string.notPackageType), toast())
        assertFalse(config.isAllAllocationInManifest)

        host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        oneSDKBranch.initSDK(host, game)
        // initSDK with the manifest not fully read shows noAllSuccess, and a later sendLogin posts
        // nothing.
        assertEquals(app.getString(R.string.noAllSuccess), toast())
        oneSDKBranch.sendLogin()
        idle()
        assertEquals(emptyList<String>(), server.requests())
    }

    @Test
    fun aToastAskedForOnAWorkerThreadShowsAndLetsTheThreadEnd() {
        // The worker has no looper of its own; it must end within five seconds, and the toast only
        // shows once the main looper runs.
        val worker = Thread { oneSDKBranchToastUtils.show(app, "from a worker") }
        worker.start()
        worker.join(5000)
        assertFalse(worker.isAlive)
        idle()
        assertEquals("from a worker", toast())
    }

    @Test
    fun aSecondInitShowsSdkAlreadyInit() {
        initSdk()
        // A second init, even with a new listener, is refused with sdkAlreadyInit and fetches
        // interfaceInfo no second time.
        oneSDKBranch.initSDK(host, RecordingListener())
        assertEquals(app.getString(R.string.sdkAlreadyInit), toast())
        assertEquals(listOf("interfaceInfo"), server.requests())
    }
}
