package com.taldador.onesdkbranch.view

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.always.always
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.http.oneSDKBranchHttpManager
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchRSAUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Every SDK screen: sets its layout, gets back the page state of a language switch, then builds
 * itself in initView.
 */
abstract class oneSDKBranchBaseActivity : Activity() {

    /**
     * Called by onCreate after the saved extras are restored. The id it returns becomes the
     * content view before initView runs.
     */
    protected abstract fun getLayoutResId(): Int

    protected abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen recreated by oneSDKBranchLanguageUtils gets back the extras it was started with.
        intent.getBundleExtra(PAGE_STATE)?.let { intent.putExtras(it) }
        // The layout must be set before initView, since every subclass looks up its views there.
        setContentView(getLayoutResId())
        initView()
    }

    /**
     * The extras this screen was started with, carried to the recreated screen.
     */
    fun savePageState(): Bundle {
        // Copies the extras, so removing PAGE_STATE leaves the intent itself untouched. A screen
        // started without extras gives an empty bundle. PAGE_STATE is dropped so a state saved at
        // one switch is not nested inside the state saved at the next.
        val state = Bundle(intent.extras ?: Bundle())
        state.remove(PAGE_STATE)
        return state
    }

    companion object {
        private const val PAGE_STATE = "oneSDKBranchLanguageState"

        /**
         * Mutable and shared by all screens. Each screen sets it in initView, so logs from the
         * companion functions carry the name of the last screen built.
         */
        var TAG = "oneSDKBranchBaseActivity"

        /**
         * The fields every request starts with. Each read gives a new object, so one request's
         * fields never reach another request's signature.
         */
        val baseJson: JSONObject
            get() {
                val json = JSONObject()
                json.put("CHANNEL_ID", oneSDKBranchPlayerConfig.getInstance().channelId)
                json.put("phone_md5_code", oneSDKBranchPlayerConfig.getInstance().phoneMd5Code)
                json.put("APPID", oneSDKBranchPlayerConfig.getInstance().appId)
                json.put("PLATFORM_ID", oneSDKBranchPlayerConfig.getInstance().platformId)
                return json
            }

        /**
         * Asks the SDK server for its endpoint addresses and switches. The request goes to the
         * game's "interfaceInfoAddress" meta-data; the reply's keys are the config's field names.
         */
        @JvmStatic
        fun doSDKInterfaceInfo(context: Context) {
            val json = baseJson
            // The signature covers the four base fields only. SIGN, version and language are added
            // after it.
            val newSign = oneSDKBranchUtils.sortAndSHA256(json)
            oneSDKBranchLogUtils.dClose(TAG, "doSDKInterfaceInfo newSign is $newSign")
            json.put("SIGN", newSign)
            json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
            json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(context))
            val upJson = JSONObject()
            upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(context, json.toString()))
            val url = oneSDKBranchUtils.getMetaData(context, "interfaceInfoAddress")

            // The post runs off the main thread. The config fields below are also written from
            // this thread.
            Thread {
                val result = oneSDKBranchHttpManager.post(url, upJson)
                oneSDKBranchLogUtils.dOpen(TAG, "doSDKInterfaceInfo url is $url result is $result")
                if (result.isEmpty()) {
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(context, R.string.interfaceNameFailed))
                    return@Thread
                }
                val resultJson = try {
                    JSONObject(result)
                } catch (e: JSONException) {
                    // A reply that is not JSON fails as an empty one does.
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(context, R.string.interfaceNameFailed))
                    return@Thread
                }
                val config = oneSDKBranchPlayerConfig.getInstance()
                val addresses = listOf(
                    config::loginFuncName, config::registerFuncName, config::guestFuncName,
                    config::facebookLoginFuncName, config::googleLoginFuncName, config::forgetPasswordFuncName,
                    config::modifyPasswordFuncName, config::bindFuncName, config::forceBindFuncName,
                    config::submitForgetPasswordFuncName, config::submitModifyPasswordFuncName,
                    config::submitBindFuncName, config::submitForceBindEmailFuncName, config::logoutFuncName,
                    config::pOrderFuncName, config::payCallbackFuncName, config::updateUserLogsFuncName,
                    config::updateGameInfoFuncName, config::md5CodeFuncName, config::clearAccountFuncName,
                    config::suspensionPayAddress, config::gamePayAddress, config::pH5CallbackStatusFuncName,
                    config::clientPayCallbackFuncName, config::autologinFuncName, config::modifyNickNameFuncName,
                    config::checkPlayerForceBindStateFuncName, config::unForceBindFuncName
                )
                for (address in addresses) {
                    // A key missing from the reply keeps the field's current value. address.name
                    // is the Kotlin property name, so the reply's keys must match it exactly, e.g.
                    // "loginFuncName".
                    address.set(resultJson.optString(address.name, address.get()))
                }
                val flags = listOf(
                    config::guestBtnIsCanShow, config::fbBtnIsCanShow, config::googleBtnIsCanShow,
                    config::isShowPayBtn, config::isShowChangeLanguage, config::isShowrizhi
                )
                for (flag in flags) {
                    // A key missing from the reply keeps the current flag.
                    flag.set(resultJson.optBoolean(flag.name, flag.get()))
                }
            }.start()
        }

        /**
         * The same request, for callers that hold no context: it uses the one the game passed to
         * initSDK.
         */
        @JvmStatic
        fun doSDKInterfaceInfo() {
            // Until initSDK has set a context, nothing is sent and no toast is shown.
            always.mContext?.let { doSDKInterfaceInfo(it) }
        }
    }
}
