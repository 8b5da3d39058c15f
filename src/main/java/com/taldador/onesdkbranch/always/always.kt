/*
 * Acts as the static entry point between a game and the account, payment and reporting services.
 * readManifest validates the app's meta-data into oneSDKBranchPlayerConfig and sets
 * isAllAllocationInManifest; init then stores the context and result listener and registers a
 * main-thread handler with the JNI helper. The order matters, because init and several calls check
 * that flag and only show a toast when it is false. Game calls such as sendLogin, sendPay and
 * sendSwitchAccount start work elsewhere, and replies come back as handler messages carrying a
 * JSON string, where code "200" means success, before they reach the listener. Login state is
 * shared through the config singleton and the persisted onesdkbranch_access_* keys, which a
 * successful login fills and a failed login, switch or deletion clears, while the two report
 * methods sign, encrypt and post a payload on a background thread.
 */
package com.taldador.onesdkbranch.always

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.http.oneSDKBranchHttpManager
import com.taldador.onesdkbranch.listener.oneSDKBranchListener
import com.taldador.onesdkbranch.payManager.oneSDKBranchOrderInfo
import com.taldador.onesdkbranch.payManager.oneSDKBranchPayManager
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchRSAUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchToastUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.forcebind.oneSDKBranchForceBindRewardView
import com.taldador.onesdkbranch.view.forcebind.oneSDKBranchForceBindView
import com.taldador.onesdkbranch.view.forget.oneSDKBranchForgetView
import com.taldador.onesdkbranch.view.info.oneSDKBranchUserInfoView
import com.taldador.onesdkbranch.view.login.oneSDKBranchLoginView
import com.taldador.onesdkbranch.view.modifynickname.oneSDKBranchModifyNickName
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity
import com.taldador.onesdkbranch.view.openWeb.oneSDKBranchOpenWeb
import com.taldador.onesdkbranch.view.register.oneSDKBranchRegisterView
import com.taldador.onesdkbranch.view.suspensionWindow.oneSDKBranchSyFloatView
import com.taldador.onesdkbranch.view.tips.oneSDKBranchTipsView

import org.json.JSONException
import org.json.JSONObject

class always() {

    companion object {

        private val TAG = "always"
        @JvmField
        var mContext: Context? = null
        /**
         * Receives each result reported back to the game; every call goes through ?., so while it
         * is null results are dropped without error.
         */
        private var listener: oneSDKBranchListener? = null
        /**
         * The loading view currently tracked, or null when none is; showLoading adds a new overlay
         * only while this is null, and hideLoading removes it and resets it to null.
         */
        private var flLoading: FrameLayout? = null

        /**
         * Bound to the main looper, so each message is handled on the UI thread whatever thread
         * posted it; the toasts, view changes and activity starts in the callbacks rely on that.
         * Every payload travels as a string under the bundle key value.
         */
        private var mHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(info: Message) {
                super.handleMessage(info)
                oneSDKBranchLogUtils.dClose(TAG, "id ${info.what}")
                // Message codes come from oneSDKBranchGameJniHelper. A code not listed here is
                // dropped without notice.
                // A reply that is not JSON, or lacks a field that is read, is logged and dropped.
                try {
                    if (info.what == oneSDKBranchGameJniHelper.LOGIN_REQUEST) {
                        // A message without a value string reaches the callbacks as the text
                        // "null", because Kotlin's toString on a null String? yields it;
                        // onLoginCallback then cannot parse that as an object, and the catch below
                        // drops it.
                        onLoginCallback(info.data.getString("value").toString())
                    } else if (info.what == oneSDKBranchGameJniHelper.PAY_REQUEST) {
                        onPayCallback(info.data.getString("value").toString())
                    } else if (info.what == oneSDKBranchGameJniHelper.SWITCH_ACCOUNT_REQUEST)  {
                        onSwitchAccountCallback((info.data.getString("value").toString()))
                    }  else if (info.what == oneSDKBranchGameJniHelper.DELETE_ACCOUNT_REQUEST)  {
                        onDeleteAccountCallback((info.data.getString("value").toString()))
                    } else  if (info.what == oneSDKBranchGameJniHelper.SHORT_TOAST) {
                        showToastShort(info.data.getString("value").toString())
                    } else if (info.what == oneSDKBranchGameJniHelper.LONG_TOAST) {
                        showToastLong(info.data.getString("value").toString())
                    } else if (info.what == oneSDKBranchGameJniHelper.SHOW_LOADING) {
                        showLoading()
                    } else if (info.what == oneSDKBranchGameJniHelper.HIDE_LOADING) {
                        hideLoading()
                    } else if (info.what == oneSDKBranchGameJniHelper.SWITCH_LANGUAGE) {
                        onSwitchLanguageCallback((info.data.getString("value").toString()))
                    }
                } catch (e: JSONException) {
                    oneSDKBranchLogUtils.eClose(TAG, "JSON parse error: ${e.message}")
                }
            }
        }

        /**
         * Only the first call takes effect. Once mContext or listener is set, later calls just
         * show the already-initialised toast, even with another context; clearSelf resets mContext
         * but not listener, so a later init still lands in that branch.
         */
        @JvmStatic
        fun init(context: Context, listen: oneSDKBranchListener) {
            if (mContext == null && listener == null) {
                mContext = context
                listener = listen
                // Hands the handler to the JNI helper, which is the route by which replies reach
                // the private callbacks below.
                oneSDKBranchGameJniHelper.init(mHandler)
                // readManifest must already have passed every check. Otherwise pay setup, the
                // activity record and the interface lookup are skipped and a toast is shown, yet
                // mContext and listener stay set, so calling init again does not retry.
                if (oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest) {
                    oneSDKBranchPayManager.initPay(mContext!!)
                    // The context is cast to Activity, so init must be given one; registering it
                    // with the activity manager is what lets addLoadingView find an activity to
                    // draw over.
                    oneSDKBranchActivityManager.getInstance().addActivity(context as Activity)
                    initRootUrl()
                } else {
                    oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.noAllSuccess))
                }
            } else {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.sdkAlreadyInit))
            }
        }

        /**
         * Without a network connection the interface lookup is skipped here. updateSDKUserLogs and
         * updateGameInfo call doSDKInterfaceInfo again when they find their endpoint names still
         * empty.
         */
        private fun initRootUrl() {
            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }
            oneSDKBranchBaseActivity.doSDKInterfaceInfo(mContext!!)
        }

        /**
         * Reads the manifest meta-data and stops at the first missing or invalid entry, showing
         * that entry's own toast and leaving isAllAllocationInManifest false. The config is
         * written only after all eleven values pass, so a failed run stores none of them.
         */
        @JvmStatic
        fun readManifest(context: Context) {
            val APPID = oneSDKBranchUtils.getMetaData(context, "appId")
            val APPKEY = oneSDKBranchUtils.getMetaData(context, "appkey")
            val CHANNEL_ID = oneSDKBranchUtils.getMetaData(context, "channelId")
            val PLATFORM_ID = oneSDKBranchUtils.getMetaData(context, "platformId")
            val token = oneSDKBranchUtils.getMetaData(context, "adjustToken")
            val producteState = oneSDKBranchUtils.getMetaData(context, "producteState")
            val google_client_id = oneSDKBranchUtils.getMetaData(context, "google_client_id")
            val packageType = oneSDKBranchUtils.getMetaData(context, "packageType")

            // These three keys are checked for presence only; nothing below stores them.
            val fbAppId = oneSDKBranchUtils.getMetaData(context, "com.facebook.sdk.ApplicationId")
            val fbScheme = oneSDKBranchUtils.getMetaData(context, "fb_login_protocol_scheme")
            val fbToken = oneSDKBranchUtils.getMetaData(context, "com.facebook.sdk.ClientToken")

            if (APPID.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.noappid))
                return
            }
            if (APPKEY.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.noappkey))
                return
            }
            if (CHANNEL_ID.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.nochannelId))
                return
            }
            if (PLATFORM_ID.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.noplatformId))
                return
            }
            if (token.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.noadjustToken))
                return
            }

            if (producteState.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.noproducteState))
                return
            }

            // Must be exactly "1" or "2": values such as "01" or " 1" fail here, and an empty
            // value was already rejected above.
            if (producteState != "1" && producteState != "2") {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.notproducteState))
                return
            }

            if (google_client_id.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.nogoogleclientid))
                return
            }

            if (packageType.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.noPackageType))
                return
            }

            // Must match one of three exact lowercase values, so "APK" fails. The stored value is
            // what getPackageType returns and what updateSDKUserLogs sends as equipmentType.
            if (packageType != "apk" && packageType != "aab" && packageType != "huawei") {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.notPackageType))
                return
            }

            if (fbAppId.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.nofbAppID))
                return
            }
            if (fbScheme.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.nofbScheme))
                return
            }
            if (fbToken.isEmpty()) {
                oneSDKBranchToastUtils.show(context, oneSDKBranchUtils.getValueFromXML(context, R.string.nofbToken))
                return
            }

            oneSDKBranchLogUtils.dClose(TAG, "APPID is $APPID CHANNEL_ID is $CHANNEL_ID PLATFORM_ID is $PLATFORM_ID adjustToken is $token producteState is $producteState googleID is $google_client_id packageType is $packageType fbAppId is $fbAppId fbScheme is $fbScheme fbToken is $fbToken")
            oneSDKBranchLogUtils.dOpen(TAG, "configuration is APPID is $APPID CHANNEL_ID is $CHANNEL_ID PLATFORM_ID is $PLATFORM_ID adjustToken is $token producteState is $producteState googleID is $google_client_id packageType is $packageType fbAppId is $fbAppId fbScheme is $fbScheme fbToken is $fbToken")

            oneSDKBranchPlayerConfig.getInstance().appId = APPID
            oneSDKBranchPlayerConfig.getInstance().appKey = APPKEY
            oneSDKBranchPlayerConfig.getInstance().channelId = CHANNEL_ID
            oneSDKBranchPlayerConfig.getInstance().platformId = PLATFORM_ID
            // Comes from persistent storage, not the manifest, and is not validated, so an unsaved
            // value does not block setup.
            oneSDKBranchPlayerConfig.getInstance().phoneMd5Code = oneSDKBranchUtils.permanentLoad(context, "onesdkbranch_phone_md5_code")
            oneSDKBranchPlayerConfig.getInstance().adjustToken = token
            oneSDKBranchPlayerConfig.getInstance().producteState = producteState
            oneSDKBranchPlayerConfig.getInstance().googleID = google_client_id
            oneSDKBranchPlayerConfig.getInstance().packageType = packageType
            // Set last, after every field is stored; the gated entry points read only this flag to
            // decide whether setup succeeded.
            oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest = true
        }

        /**
         * Only opens the login screen; the outcome is not returned here but handled by
         * onLoginCallback when a LOGIN_REQUEST message arrives. Each gate that fails shows a
         * toast, except a missing context.
         */
        @JvmStatic
        fun sendLogin() {
            if (mContext == null) {
                return
            }
            if (!oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noAllSuccess))
                return
            }
            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }
            val access_token: String = oneSDKBranchUtils.permanentLoad(mContext!!, "onesdkbranch_access_token")
            val access: String = oneSDKBranchUtils.permanentLoad(mContext!!, "onesdkbranch_access_account")
            oneSDKBranchLogUtils.eClose(TAG, "has access_token is ${access_token.isNotEmpty()} access is $access")

            oneSDKBranchLogUtils.dOpen(TAG, "player Login")
            // Type 2 needs both the saved token and the saved account: a saved token with an empty
            // account still gives type 1. A successful login fills these keys, and loginFailed and
            // clearCache empty them.
            val bundle = Bundle()
            // type 2: a saved session exists, type 1: no saved session
            if (access_token.isEmpty() || access.isEmpty()) {
                bundle.putInt("type", 1)
            } else {
                bundle.putInt("type", 2)
            }
            // A non-null oneSDKBranchLoginView.app makes this call a no-op, so repeated calls
            // while it is set start no second login screen.
            if (oneSDKBranchLoginView.app != null) {
                return
            }
            val intent: Intent = Intent(mContext, oneSDKBranchLoginView::class.java)
            intent.putExtras(bundle)
            mContext!!.startActivity(intent)
        }

        /**
         * Expects a JSON string with "code". "200" means success, anything else is a failure. A
         * non-JSON value or a missing "code" throws from the JSON parser, and mHandler drops it.
         */
        private fun onLoginCallback(value: String) {
            if (mContext == null) {
                return
            }
            if (value.isEmpty()) {
                return
            }
            oneSDKBranchLogUtils.dClose(TAG, "onLoginCallback value is $value")
            oneSDKBranchLogUtils.dOpen(TAG, "onLoginCallback $value")

            // The overlay is hidden before parsing, so it goes away even when the reply then fails
            // to parse.
            oneSDKBranchGameJniHelper.hideLoading()
            val json = JSONObject(value)
            val code: String = json.getString("code")
            // The code is compared as text, but getString converts numbers, so a reply of
            // {"code":200} also counts as success.
            if (code.equals("200")) {
                loginSuccess(json)
            } else {
                loginFailed(json)
            }
        }

        /**
         * Shows the loading overlay and asks the JNI helper to switch with an empty value; the
         * overlay stays up until onSwitchAccountCallback hides it. Unlike sendLogin and sendPay,
         * there is no network check here.
         */
        @JvmStatic
        fun sendSwitchAccount() {
            if (mContext == null) {
                return
            }
            if (!oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noAllSuccess))
                return
            }
            oneSDKBranchGameJniHelper.showLoading()
            oneSDKBranchGameJniHelper.sendSwitchAccount("")
        }

        /**
         * The ten fields read first must all be present: a missing one throws JSONException before
         * anything is stored. A missing activation field throws only after the player fields are
         * already in the config, and in both cases the listener is not told.
         */
        internal fun loginSuccess(json: JSONObject) {
            val pUid: String = json.getString("user_id")
            val unique_id: String = json.getString("unique_id")
            val account: String = json.getString("account")
            val pName: String = json.getString("name")
            val online: String = json.getString("online")
            val pToken: String = json.getString("access_token")
            val registTime: String = json.getString("regist_time")
            val loginType: String = json.getString("type")
            val logintime: String = json.getString("logintime")
            val forceBindBtn: String = json.getString("bind_btn")

            oneSDKBranchPlayerConfig.getInstance().name = pName
            oneSDKBranchPlayerConfig.getInstance().token = pToken
            oneSDKBranchPlayerConfig.getInstance().uid = pUid
            oneSDKBranchPlayerConfig.getInstance().loginTime = logintime
            oneSDKBranchPlayerConfig.getInstance().account = account
            oneSDKBranchPlayerConfig.getInstance().overdueTime = online
            oneSDKBranchPlayerConfig.getInstance().registerTime = registTime
            oneSDKBranchPlayerConfig.getInstance().loginType = loginType
            oneSDKBranchPlayerConfig.getInstance().forceBindBtnIsCanShow = forceBindBtn
            oneSDKBranchPlayerConfig.getInstance().goodsCode = json.getString("activation_code")
            oneSDKBranchPlayerConfig.getInstance().goods = json.getString("activation_config")
            oneSDKBranchPlayerConfig.getInstance().goodsStatus = json.getString("activation_status")

            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_logintype", loginType)
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_nickName", pName)
            // The listener gets a reduced object with renamed keys: access_token becomes token and
            // user_id becomes uid, while account, times and activation data stay inside the SDK.
            val rJson = JSONObject()
            rJson.put("code", json.getString("code"))
            rJson.put("name", pName)
            rJson.put("token", pToken)
            rJson.put("uid", pUid)
            rJson.put("loginType", loginType)
            rJson.put("unique_id", unique_id)

            // The listener is told before the session is saved. The token and account saved below
            // are what the next sendLogin checks when it picks type 2.
            listener?.onLoginSuccess(rJson)
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_token", json.getString("access_token"))
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_account", account)
            // After saving, the device report is sent in the background, the floating view is
            // shown, and then every open SDK screen is finished, including the login screen that
            // produced this result.
            updateSDKUserLogs()
            showSyFloatView()
            closeView()
        }


        /**
         * Empties the saved token and account so the next sendLogin opens as type 1. A reply
         * without msg throws before the listener is told or anything is cleared.
         */
        internal fun loginFailed(json: JSONObject) {
            val msg: String = json.getString("msg")
            val rJson = JSONObject()
            rJson.put("msg", msg)
            rJson.put("code", json.getString("code"))
            listener?.onLoginFailed(rJson)
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_token", "")
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_account", "")
        }

        /**
         * Unlike the other callbacks, the value is not parsed: any message counts as a successful
         * switch. SDK screens are finished only when the value is empty, so any other value,
         * including "null" for a missing one, leaves them open.
         */
        private fun onSwitchAccountCallback(value: String) {
            if (mContext == null) {
                return
            }
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.switchSuccess))
            listener?.onSwitchAccountSuccess()
            clearCache()
            hideFloatView()
            clearSDKAllInfo()
            oneSDKBranchGameJniHelper.hideLoading()
            if (value.equals("")) {
                closeView()
            }
        }

        /**
         * On success this runs the same clean-up as a switch, always finishes the screens, and
         * then tells the listener; any other code passes the whole reply to onDeleteAccountFailed
         * and keeps the session.
         */
        private fun onDeleteAccountCallback(value: String) {
            if (mContext == null) {
                return
            }
            oneSDKBranchGameJniHelper.hideLoading()
            val json = JSONObject(value)
            val code: String = json.getString("code")
            if (code.equals("200")) {
                clearCache()
                hideFloatView()
                clearSDKAllInfo()
                closeView()
                listener?.onDeleteAccountSuccess()
            } else {
                listener?.onDeleteAccountFailed(json);
            }
        }

        /**
         * Null string fields become empty strings so each required one is caught by its own check
         * below; adPayId, playerLevel, playerVipLevel and serverName may stay empty. The checks
         * run in order, and only the first failure's toast is shown.
         */
        @JvmStatic
        fun sendPay(info: oneSDKBranchOrderInfo) {
            if (mContext == null) {
                return
            }
            if (!oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noAllSuccess))
                return
            }
            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }

            val payCode = info.payCode ?: ""
            val oid = info.oid ?: ""
            val adPayId = info.adPayId ?: ""
            val playerId = info.playerId ?: ""
            val playerName = info.playerName ?: ""
            val playerLevel = info.playerLevel ?: ""
            val playerVipLevel = info.playerVipLevel ?: ""
            val serverId = info.serverId ?: ""
            val serverName = info.serverName ?: ""
            val rmb = info.rmb
            val doller = info.doller
            val orderNumber = info.orderNumber
            if (payCode.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nopayCode))
                return
            }
            if (oid.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nooid))
                return
            }
            if (playerName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noplayerName))
                return
            }
            if (playerId.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noplayerId))
                return
            }
            if (serverId.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noserverId))
                return
            }
            // Either price may be zero but not both: rmb 0 with doller 5 passes, while both zero
            // or both negative fails.
            if (rmb <= 0 && doller <= 0) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noPrice))
                return
            }
            if (orderNumber <= 0) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.orderNumberZero))
                return
            }
            // Nothing is reported back here; the outcome of the order reaches onPayCallback when a
            // PAY_REQUEST message arrives.
            oneSDKBranchPayManager.placeOrder(payCode, oid, adPayId, playerId, playerName, playerLevel, playerVipLevel, serverId, serverName, rmb, doller, orderNumber)
        }

        /**
         * On failure the code and msg are shown in a toast before the listener gets the full
         * reply; a failure reply without msg throws, so neither happens.
         */
        private fun onPayCallback(value: String) {
            if (mContext == null) {
                return
            }
            if (value.isEmpty()) {
                return
            }
            oneSDKBranchGameJniHelper.hideLoading()
            oneSDKBranchLogUtils.dClose(TAG, "onPayCallback is $value")
            oneSDKBranchLogUtils.dOpen(TAG, "onPayCallback $value")
            val json = JSONObject(value)
            val code: String = json.getString("code")
            if (code.equals("200")) {
                listener?.onPaySuccess(json);
            } else {
                val msg: String = json.getString("msg")
                oneSDKBranchGameJniHelper.showToastShort("code is $code msg is $msg")
                listener?.onPayFailed(json);
            }
        }

        /**
         * Builds the device and account report, signs and encrypts it on the calling thread, then
         * posts it on a new thread. The outcome is only logged or shown as a toast and never
         * reaches the listener.
         */
        private fun updateSDKUserLogs() {
            if (mContext == null) {
                return
            }
            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }
            if (!oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noAllSuccess))
                return
            }
            // An empty endpoint name aborts this report and starts the interface lookup again;
            // this report itself is not retried.
            if (oneSDKBranchPlayerConfig.getInstance().updateUserLogsFuncName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))
                oneSDKBranchBaseActivity.doSDKInterfaceInfo()
                return
            }
            val mineJson = JSONObject()
            val json = JSONObject()
            json.put("CHANNEL_ID", oneSDKBranchPlayerConfig.getInstance().channelId)
            json.put("phone_md5_code", oneSDKBranchPlayerConfig.getInstance().phoneMd5Code)
            json.put("APPID", oneSDKBranchPlayerConfig.getInstance().appId)
            json.put("PLATFORM_ID", oneSDKBranchPlayerConfig.getInstance().platformId)

            mineJson.put("sdk", oneSDKBranchUtils.getSDK())
            mineJson.put("model", oneSDKBranchUtils.getModel())
            mineJson.put("release", oneSDKBranchUtils.getRelease())
            mineJson.put("totalMemory", oneSDKBranchUtils.getTotalMemory(mContext!!))
            mineJson.put("availMemory", oneSDKBranchUtils.getAvailMemory(mContext!!))
            mineJson.put("totalInternalSize", oneSDKBranchUtils.getTotalInternalSize())
            mineJson.put("availableInternalSize", oneSDKBranchUtils.getAvailableInternalSize())
            mineJson.put("totalSDSize", oneSDKBranchUtils.getTotalSDSize())
            mineJson.put("availableSDSize", oneSDKBranchUtils.getAvailableSDSize())
            mineJson.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
            mineJson.put("account", oneSDKBranchPlayerConfig.getInstance().account)
            mineJson.put("regist_time", oneSDKBranchPlayerConfig.getInstance().registerTime)
            mineJson.put("phone_system", "android")
            mineJson.put("equipmentType", oneSDKBranchPlayerConfig.getInstance().packageType)
            mineJson.put("type", oneSDKBranchPlayerConfig.getInstance().loginType)
            oneSDKBranchLogUtils.dClose(TAG, "updateSDKUserLogs mineJson is $mineJson")

            // The signature is computed over json as it stands here: the four ids plus the Base64
            // Logs. SIGN, version and language are added afterwards and fall outside the digest,
            // so moving any of these puts above this line changes the signature.
            json.put("Logs", oneSDKBranchUtils.base64Encode(mineJson.toString()))
            val newSign: String = oneSDKBranchUtils.sortAndSHA256(json)
            oneSDKBranchLogUtils.dClose(TAG, "updateSDKUserLogs newSign is $newSign")
            json.put("SIGN", newSign)
            json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
            json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(mContext!!))

            val upJson = JSONObject()
            // The whole signed object is encrypted as one string and sent as the single data
            // field.
            upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(mContext!!, json.toString()))

            // The network call runs on a plain background thread; an empty result from
            // oneSDKBranchHttpManager.post counts as failure, and a non-200 code is only logged.
            Thread {
                val url: String = oneSDKBranchPlayerConfig.getInstance().updateUserLogsFuncName
                oneSDKBranchLogUtils.dClose(TAG, "updateSDKUserLogs url is $url")
                val result: String = oneSDKBranchHttpManager.post(url, upJson)
                oneSDKBranchLogUtils.dClose(TAG, "updateSDKUserLogs result is $result")
                if (result.isEmpty()) {
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.updateSDKLogsFailed))
                    return@Thread
                }
                try {
                    val resultJson = JSONObject(result)
                    val code: String = resultJson.getString("code")
                    if (code.equals("200")) {
                        oneSDKBranchLogUtils.dClose(TAG, "updateSDKUserLogs success")
                    } else {
                        oneSDKBranchLogUtils.dClose(TAG, "updateSDKUserLogs failed")
                    }
                } catch (e: JSONException) {
                    // A reply that is not JSON, or has no code, fails as an empty one does.
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.updateSDKLogsFailed))
                }
            }.start()
        }

        /**
         * Follows the same steps as updateSDKUserLogs but carries game role data. All six
         * arguments are required and are checked in order, each with its own toast, after the
         * context, network, manifest and endpoint gates.
         */
        @JvmStatic
        fun updateGameInfo(roleId: String, nickName: String, gameGrade: String, zoneId: String, zoneName: String, sid: String) {
            if (mContext == null) {
                return
            }
            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }
            if (!oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noAllSuccess))
                return
            }
            if (oneSDKBranchPlayerConfig.getInstance().updateGameInfoFuncName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))
                oneSDKBranchBaseActivity.doSDKInterfaceInfo()
                return
            }
            oneSDKBranchLogUtils.dOpen(TAG, "up roleId is $roleId nickName is $nickName gameGrade is $gameGrade zoneId is $zoneId zoneName is $zoneName sid is $sid")
            if (roleId.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noroleId))
                return
            }
            if (nickName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonickName))
                return
            }
            if (gameGrade.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nogameGrade))
                return
            }
            if (zoneId.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nozoneId))
                return
            }
            if (zoneName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nozoneName))
                return
            }
            if (sid.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nosid))
                return
            }

            val json = JSONObject()
            json.put("CHANNEL_ID", oneSDKBranchPlayerConfig.getInstance().channelId)
            json.put("phone_md5_code", oneSDKBranchPlayerConfig.getInstance().phoneMd5Code)
            json.put("APPID", oneSDKBranchPlayerConfig.getInstance().appId)
            json.put("PLATFORM_ID", oneSDKBranchPlayerConfig.getInstance().platformId)

            val mineJson = JSONObject()
            mineJson.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
            mineJson.put("role_id", roleId)
            // The nickname and zone name are URL-encoded before the Base64 step; the other values
            // go in as given.
            mineJson.put("nickName", oneSDKBranchUtils.urlEncode(nickName))
            mineJson.put("game_grade", gameGrade)
            mineJson.put("zoneId", zoneId)
            mineJson.put("zoneName", oneSDKBranchUtils.urlEncode(zoneName))
            mineJson.put("sid", sid)

            oneSDKBranchLogUtils.dClose(TAG, "updateGameInfo mineJson is $mineJson")

            // Uses the same signing order as updateSDKUserLogs: the signature covers the ids and
            // Logs only, and version and language are added afterwards.
            json.put("Logs", oneSDKBranchUtils.base64Encode(mineJson.toString()))
            val newSign: String = oneSDKBranchUtils.sortAndSHA256(json)
            oneSDKBranchLogUtils.dClose(TAG, "updateGameInfo newSign is $newSign")
            json.put("SIGN", newSign)
            json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
            json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(mContext!!))
            val upJson = JSONObject()
            upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(mContext!!, json.toString()))

            Thread {
                val url: String = oneSDKBranchPlayerConfig.getInstance().updateGameInfoFuncName
                oneSDKBranchLogUtils.dClose(TAG, "updateGameInfo url is $url")
                val result: String = oneSDKBranchHttpManager.post(url, upJson)
                oneSDKBranchLogUtils.dClose(TAG, "updateGameInfo result is $result")
                if (result.isEmpty()) {
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.updateUserLogsFailed))
                    return@Thread
                }
                try {
                    val resultJson = JSONObject(result)
                    val code: String = resultJson.getString("code")
                    if (code.equals("200")) {
                        oneSDKBranchLogUtils.dClose(TAG, "updateGameInfo success")
                    } else if (code.equals("505")) {
                        // server asks for the account to be bound
                        val intent: Intent = Intent(mContext!!, oneSDKBranchForceBindView::class.java)
                        mContext!!.startActivity(intent)
                    } else {
                        oneSDKBranchLogUtils.dClose(TAG, "updateGameInfo failed")
                    }
                } catch (e: JSONException) {
                    // A reply that is not JSON, or has no code, fails as an empty one does.
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.updateUserLogsFailed))
                }
            }.start()
        }

        /**
         * Passes the value straight to the Adjust SDK as an event token. An empty value is ignored
         * with no toast, while a failed manifest setup shows one.
         */
        @JvmStatic
        fun sendSDKTrack(value: String) {
            if (mContext == null || value.isEmpty()) {
                return
            }
            if (!oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noAllSuccess))
                return
            }
            oneSDKBranchLogUtils.dOpen(TAG, "sendSDKTrack code is $value")
            oneSDKBranchLogUtils.dClose(TAG, "sendSDKTrack code is $value")
            val adjustEvent = AdjustEvent(value)
            Adjust.trackEvent(adjustEvent)
        }



        /**
         * Returns an empty string both before init and after failed manifest checks; only the
         * second case shows a toast.
         */
        @JvmStatic
        fun getPackageType(): String {
            if (mContext == null) {
                return ""
            }
            if (!oneSDKBranchPlayerConfig.getInstance().isAllAllocationInManifest) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.noAllSuccess))
                return ""
            }
            return oneSDKBranchPlayerConfig.getInstance().packageType
        }

        /**
         * Only saves the language and, unlike onSwitchLanguageCallback, does not notify the
         * listener. The saved value is what getSDKLanguageType returns and what both report
         * methods send as language.
         */
        @JvmStatic
        fun sendSwitchLanguage(str: String) {
            if (mContext == null) {
                return
            }
            if (str.length <= 0) {
                return
            }
            oneSDKBranchLanguageUtils.saveLanguage(mContext!!, str)
        }

        /**
         * Handles a SWITCH_LANGUAGE message: the value is saved first and then passed to the
         * listener; an empty value does neither.
         */
        private fun onSwitchLanguageCallback(language: String) {
            if (mContext == null) {
                return
            }
            if (language.length <= 0) {
                return
            }
            oneSDKBranchLanguageUtils.saveLanguage(mContext!!, language)
            listener?.onSwitchLanguage(language)
        }

        /**
         * Returns an empty string before init, otherwise whatever language was last saved through
         * either language method.
         */
        @JvmStatic
        fun getSDKLanguageType(): String {
            if (mContext == null) {
                return ""
            }
            return oneSDKBranchLanguageUtils.getSavedLanguage(mContext!!)
        }

        /**
         * Finishes each SDK screen whose static app reference is set and skips the rest, so it can
         * be called whether or not any screen is open.
         */
        internal fun closeView() {
            if (oneSDKBranchLoginView.app != null) {
                oneSDKBranchLoginView.app!!.finish()
            }
            if (oneSDKBranchRegisterView.app != null) {
                oneSDKBranchRegisterView.app!!.finish()
            }
            if (oneSDKBranchTipsView.app != null) {
                oneSDKBranchTipsView.app!!.finish()
            }
            if (oneSDKBranchForgetView.app != null) {
                oneSDKBranchForgetView.app!!.finish()
            }
            if (oneSDKBranchForceBindView.app != null) {
                oneSDKBranchForceBindView.app!!.finish()
            }
            if (oneSDKBranchUserInfoView.app != null) {
                oneSDKBranchUserInfoView.app!!.finish()
            }
            if (oneSDKBranchOpenWeb.app != null) {
                oneSDKBranchOpenWeb.app!!.finish()
            }
            if (oneSDKBranchModifyNickName.app != null) {
                oneSDKBranchModifyNickName.app!!.finish()
            }
            if (oneSDKBranchForceBindRewardView.app != null) {
                oneSDKBranchForceBindRewardView.app!!.finish()
            }
        }

        /**
         * Shows the floating view for mContext, then attaches a fresh alwaysSyFloatListener to the
         * instance getInstance returns for that same context.
         */
        internal fun showSyFloatView() {
            if (mContext == null) {
                return
            }
            mContext?.let {
                oneSDKBranchSyFloatView.getInstance(it).show()
            }
            oneSDKBranchSyFloatView.getInstance(mContext!!).setListener(alwaysSyFloatListener())
        }

        /**
         * Called on account switch and deletion to close the floating view that a successful login
         * opened through showSyFloatView.
         */
        internal fun hideFloatView() {
            if (mContext == null) {
                return
            }
            mContext?.let {
                oneSDKBranchSyFloatView.getInstance(it).close()
            }
        }

        /**
         * Clears the eight in-memory login fields; the activation fields, forceBindBtnIsCanShow
         * and the manifest values are kept, so the SDK stays configured for the next login.
         */
        internal fun clearSDKAllInfo() {
            oneSDKBranchPlayerConfig.getInstance().name = ""
            oneSDKBranchPlayerConfig.getInstance().uid = ""
            oneSDKBranchPlayerConfig.getInstance().token = ""
            oneSDKBranchPlayerConfig.getInstance().account = ""
            oneSDKBranchPlayerConfig.getInstance().loginTime = ""
            oneSDKBranchPlayerConfig.getInstance().overdueTime = ""
            oneSDKBranchPlayerConfig.getInstance().registerTime = ""
            oneSDKBranchPlayerConfig.getInstance().loginType = ""
        }

        /**
         * Empties the four persisted session keys; with the token and account empty, the next
         * sendLogin opens as type 1.
         */
        internal fun clearCache() {
            if (mContext == null) {
                return
            }
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_account", "")
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_token", "")
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_logintype", "")
            oneSDKBranchUtils.permanentSave(mContext!!, "onesdkbranch_access_nickName", "")
        }

        /**
         * Does nothing while an overlay is tracked, so nested calls still need only one
         * hideLoading.
         */
        internal fun showLoading() {
            if (flLoading == null) {
                oneSDKBranchLogUtils.eClose(TAG, "showLoading")
                addLoadingView()
            }
        }

        /**
         * Removes the tracked view from its parent and forgets it; with nothing tracked this is a
         * no-op.
         */
        internal fun hideLoading() {
            if (flLoading != null) {
                oneSDKBranchLogUtils.eClose(TAG, "hideLoading")
                val parent: ViewGroup = flLoading!!.parent as ViewGroup
                parent.removeView(flLoading)
                flLoading = null
            }
        }

        /**
         * Inflates the overlay, adds it over the content of the activity manager's current
         * activity, and keeps the inner loadingView element as flLoading, which is what
         * hideLoading later removes.
         */
        private fun addLoadingView() {
            if (mContext == null) {
                return
            }
            val loadingView: View = View.inflate(mContext, R.layout.activity_onesdkbranch_loading, null)
            // The overlay covers the whole content area.
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val activity: Activity? = oneSDKBranchActivityManager.getInstance().getCurrentActivity()
            activity?.addContentView(loadingView, params)
            flLoading = loadingView.findViewById(R.id.loadingView)
            val animateInfo: AnimationSet = AnimationSet(true)
            // Rotates from 0 to 359 degrees around the view's own centre, with both pivots at 0.5
            // of its width and height.
            val rotate = RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            // Each full turn takes 500 ms at constant speed. The animation stops only when the view
            // is removed.
            rotate.repeatCount = Animation.INFINITE
            rotate.startOffset = 0
            rotate.duration = 500
            animateInfo.interpolator = LinearInterpolator()
            animateInfo.addAnimation(rotate)
            // A layout without loadTexture still shows the overlay, just without the spinning
            // image.
            val texture = loadingView.findViewById<ImageView>(R.id.loadTexture)
            if (texture != null) {
                texture.startAnimation(animateInfo)
            }
        }

        /**
         * Only mContext is reset; the listener, the handler registration and the config keep their
         * values, and the methods that check mContext return early from then on.
         */
        internal fun clearSelf() {
            mContext = null
        }

        /**
         * Packs the four values into one JSON string stored in the config; getEmpowerLoginData
         * returns that string without parsing it.
         */
        internal fun setEmpowerLoginData(email: String, id: String, name: String, token: String) {
            val json = JSONObject()
            json.put("email", email)
            json.put("id", id)
            json.put("name", name)
            json.put("token", token)
            oneSDKBranchPlayerConfig.getInstance().empowerLoginData = json.toString()
        }

        internal fun getEmpowerLoginData(): String {
            return oneSDKBranchPlayerConfig.getInstance().empowerLoginData
        }



        /**
         * Shows the SHORT_TOAST messages that mHandler receives on the main thread; it differs
         * from showToastLong only in duration.
         */
        internal fun showToastShort(str: String) {
            if (mContext == null) {
                return
            }
            Toast.makeText(mContext!!, str, Toast.LENGTH_SHORT).show()
        }

        /**
         * Shows LONG_TOAST messages on the main thread and, like showToastShort, does nothing
         * before init.
         */
        internal fun showToastLong(str: String) {
            if (mContext == null) {
                return
            }
            Toast.makeText(mContext!!, str, Toast.LENGTH_LONG).show()
        }
    }
}
