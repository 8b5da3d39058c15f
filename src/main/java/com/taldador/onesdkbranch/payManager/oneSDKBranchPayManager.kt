/*
 * Runs in-app payments for the game and reports each step to a server. placeOrder posts a signed,
 * RSA-encrypted order on a worker thread. On a "200" reply it stores the returned order number and
 * then either opens a web payment page ("apk" packages) or starts a Google Play Billing flow
 * ("aab" packages). Billing results arrive in purchasesUpdatedListener, which consumes each new
 * purchase, acknowledges it and reports it through payCallback; the server's reply goes to the
 * game through the JNI helper, and every billing result is also reported by getPayStatus. All
 * state lives in companion fields shared by these paths, and initPay must run first, because the
 * other entry points return or skip their work while mContext or billingClient is null.
 */
package com.taldador.onesdkbranch.payManager

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.http.oneSDKBranchHttpManager
import com.taldador.onesdkbranch.oneSDKBranch.oneSDKBranch
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchRSAUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchToastUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity
import com.taldador.onesdkbranch.view.openWeb.oneSDKBranchOpenWeb
import org.json.JSONException
import org.json.JSONObject

/**
 * All state and entry points live in the companion object, so the class is used without instances
 * and one set of fields serves the whole process.
 */
class oneSDKBranchPayManager {

    companion object {

        val TAG = oneSDKBranchPayManager::class.java.simpleName
        /**
         * Set once by initPay and never replaced; entry points check it for null before doing
         * anything, and pay casts it to Activity, so it must be an Activity whenever the billing
         * flow is launched.
         */
        private var mContext: Context? = null

        /**
         * Built in initPay with purchasesUpdatedListener attached; while it is null, pay,
         * handlePurchase and queryPurchasesAsync skip their billing calls.
         */
        private var billingClient: BillingClient? = null

        /**
         * Cleared by each placeOrder and sent with the purchase data under the key googleBuyStr.
         */
        private var buyStr = ""
        /**
         * Server order number for the latest placeOrder; it is emptied when an order starts and
         * refilled only on a "200" reply, and payCallback refuses to report a purchase while it is
         * empty.
         */
        private var oneSDKOrder = ""
        /**
         * adPayId of the latest placeOrder, passed to sendSDKTrack when a purchase is reported.
         */
        private var adjustCode = ""
        /**
         * Set by placeOrder and cleared only in purchasesUpdatedListener; while it is true,
         * placeOrder shows a dialog and returns without ordering.
         */
        private var isPaying = false

        /**
         * Receives the result of each launchBillingFlow. On OK with a list, every purchase that is
         * not yet acknowledged goes to handlePurchase; a cancel or any other code shows a toast
         * instead. Whatever the outcome, it clears isPaying and sends the result to getPayStatus.
         */
        private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null
            ) {
                oneSDKBranchLogUtils.eClose(TAG, "google pay success " + purchases!!.size)

                for (purchase in purchases) { // getPurchaseToken() 和 getSignature() 都是 Android 内购(In-App Purchase, IAP) API 中 Purchase 对象的方法，主要用于内购的验证和交易管理。
                    oneSDKBranchLogUtils.eClose(TAG, "purchasesUpdatedListener getPurchaseToken: ${purchase.purchaseToken}")
                    oneSDKBranchLogUtils.eClose(TAG, "purchasesUpdatedListener getSignature: ${purchase.signature}")

                    oneSDKBranchLogUtils.dOpen(TAG,"purchaseToken: is ${purchase.purchaseToken} signature is ${purchase.signature}")

                    // A purchase that is already acknowledged has already been handled, so it is
                    // skipped and only new ones are consumed and reported.
                    val isConsumed = purchase.isAcknowledged
                    if (!isConsumed) {
                        // 消耗内购商品
                        handlePurchase(purchase)
                    }
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {

                // A cancel is not logged as an error; it shows its own toast and then falls
                // through to the same isPaying reset and status report as every other result.
                oneSDKBranchToastUtils.show(mContext!!, oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.payCancel))

            } else { // 处理其他错误代码

                oneSDKBranchLogUtils.eClose(TAG, "pay failed " + billingResult.debugMessage + " code is " + billingResult.responseCode)
                oneSDKBranchLogUtils.dOpen(TAG, "pay failed " + billingResult.debugMessage + " code is " + billingResult.responseCode)

                oneSDKBranchToastUtils.show(mContext!!, oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.payFailed) + " code is " + billingResult.responseCode)
            }

            // Cleared for every result, including failures and cancels, so placeOrder accepts the
            // next order.
            isPaying = false

            // The report runs for success, cancel and failure alike, carrying
            // billingResult.toString() base64-encoded as Logs.
            getPayStatus(billingResult)

        }

        /**
         * On OK it queries the owned in-app purchases again, so anything still unconsumed gets
         * another pass through handlePurchase; a failed acknowledgement is only logged.
         */
        private val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // 确认成功
                oneSDKBranchLogUtils.eClose(TAG, "pay success and googs is called")
                oneSDKBranchLogUtils.dOpen(TAG, "pay success and googs is called")

                queryPurchasesAsync()

            } else {
                // 确认失败
                oneSDKBranchLogUtils.eClose(TAG, "pay confirm failed " + billingResult.debugMessage + " code is " + billingResult.responseCode)
                oneSDKBranchLogUtils.dOpen(TAG, "pay confirm failed " + billingResult.debugMessage + " code is " + billingResult.responseCode)
            }
        }

        /**
         * Adds order_id and Logs to baseJson, signs and encrypts it, and posts it to
         * clientPayCallbackFuncName on a new thread with up to three attempts. It returns without
         * posting when offline or when the endpoint name is empty, and the empty case also calls
         * doSDKInterfaceInfo.
         */
        private fun getPayStatus(billingResult: BillingResult) {

            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {

                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))

                return
            }

            if (oneSDKBranchPlayerConfig.getInstance().clientPayCallbackFuncName.isEmpty()) {

                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))

                oneSDKBranchBaseActivity.doSDKInterfaceInfo()

                return
            }

            var orderNumber = ""

            // An empty stored order number is sent as "0", so a billing result that arrives before
            // any order succeeded still has an order_id.
            if (oneSDKBranchPlayerConfig.getInstance().orderNumber.length <= 0) {

                orderNumber = "0"

            } else {

                orderNumber = oneSDKBranchPlayerConfig.getInstance().orderNumber
            }

            val json = oneSDKBranchBaseActivity.baseJson

            json.put("order_id", orderNumber)

            json.put("Logs", oneSDKBranchUtils.base64Encode(billingResult.toString()))


            // The signature is computed from json as it stands here; SIGN, version and language
            // are put afterwards, so they are not among its inputs.
            val newSign = oneSDKBranchUtils.sortAndSHA256(json)

            oneSDKBranchLogUtils.dClose(TAG, "getPayState newSign is $newSign")

            json.put("SIGN", newSign)

            json.put("version", oneSDKBranchPlayerConfig.getInstance().version)

            json.put("language",oneSDKBranchLanguageUtils.getSavedLanguage(mContext!!))

            val upJson = JSONObject()

            // The whole signed object is encrypted with the public key and sent as the single
            // field data.
            upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(mContext!!,json.toString()))

            // Attempt counter shared with the thread lambda below; it is read and written only on
            // that thread once the thread starts.
            var requestTimes = 0

            // 最多请求 3 次，失败后间隔 5 秒重试
            val requestThread = Thread {
                // Each non-200 reply, parse error or other exception counts one attempt and sleeps
                // 5 s before the next try, except after the third. For example, replies 500, 500,
                // 200 mean three posts and about 10 s of sleep. A "200" or an empty reply ends the
                // loop early, and an interrupt caught in the try ends the thread at once.
                while (requestTimes < 3) {
                    try {
                        val url = oneSDKBranchPlayerConfig.getInstance().clientPayCallbackFuncName
                        oneSDKBranchLogUtils.dClose(TAG, "getPayState url is $url")
                        val result = oneSDKBranchHttpManager.post(url, upJson)
                        oneSDKBranchLogUtils.dClose(TAG, "getPayState result is $result")

                        // An empty reply is not retried: it shows the failure toast and ends the
                        // thread.
                        if (result.isEmpty()) {
                            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.clientPayFailed))
                            return@Thread
                        }

                        val rJson = JSONObject(result)
                        val code = rJson.getString("code")

                        // Counted only after the reply has parsed and yielded a code; a reply that
                        // fails to parse is counted once, in the JSONException branch instead.
                        requestTimes++

                        if (code != "200") {
                            // There is no sleep after the third attempt, because the loop
                            // condition ends the loop right after it.
                            if (requestTimes < 3) {
                                Thread.sleep(5000) // 休眠 5 秒
                            }
                            continue
                        }

                        // 请求成功结束线程
                        requestTimes = 0
                    } catch (e: JSONException) {
                        oneSDKBranchLogUtils.eClose(TAG, "JSON parse error: ${e.message}")
                        requestTimes++
                        if (requestTimes < 3) {
                            Thread.sleep(5000)
                        }
                        continue
                    } catch (e: InterruptedException) {
                        oneSDKBranchLogUtils.eClose(TAG, "Thread interrupted: ${e.message}")
                        return@Thread // 如果线程中断，直接退出线程
                    } catch (e: Exception) {
                        oneSDKBranchLogUtils.eClose(TAG, "Unexpected error: ${e.message}")
                        requestTimes++
                        if (requestTimes < 3) {
                            Thread.sleep(5000)
                        }
                        continue
                    }

                    // Reached only after a "200" reply; every other path through the try or the
                    // catches either continues or returns.
                    break
                }

                oneSDKBranchLogUtils.dClose(TAG, "Thread exit normally")
            }

            requestThread.start()
        }


        /**
         * Only the first call has any effect; later calls return at once and keep the first
         * context and client. The listener passed to startConnection takes over once the
         * connection is set up.
         */
        fun initPay(context: Context) {

            if (mContext != null) {
                return
            }

            mContext = context

            // Initialize BillingClient
            billingClient = BillingClient.newBuilder(mContext!!).setListener(purchasesUpdatedListener).enablePendingPurchases().build()

            // Connect to Google Play; once set up, purchases left unconsumed are handled.
            billingClient!!.startConnection(oneSDKBranchPayManagerInitPayListener())
        }

        /**
         * Lists the owned in-app purchases and sends each one to handlePurchase, which consumes,
         * acknowledges and reports it. It does nothing before initPay, and shows a toast if the
         * client is not connected yet. Within this file it runs after each successful
         * acknowledgement.
         */
        fun queryPurchasesAsync() {

            if (billingClient != null) {

                if (!billingClient!!.isReady) {

                    oneSDKBranchLogUtils.dClose(TAG, "BillingClient is not ready")
                    oneSDKBranchLogUtils.dOpen(TAG, "BillingClient is not ready")

                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.billingClientNoReady))

                    return
                }

                billingClient!!.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { billingResult, purchases ->

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                        oneSDKBranchLogUtils.eClose(TAG, "already pay purchases ${purchases.size}")

                        oneSDKBranchLogUtils.dOpen(TAG, "already pay purchases ${purchases.size}")

                        if (purchases.size > 0) {

                            for (purchase in purchases) {

                                handlePurchase(purchase)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Consumes the purchase, so the same product can be bought again. Only when the consume
         * succeeds does it request an acknowledgement from the billing client and report the
         * purchase through acknowledgePurchase and payCallback. On a failed consume the purchase
         * stays owned, so a later queryPurchasesAsync lists it again.
         */
        private fun handlePurchase(purchase: Purchase) {

            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

            val listener = ConsumeResponseListener { billingResult, purchaseToken ->

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    oneSDKBranchLogUtils.dClose(TAG, "handlePurchase getPurchaseToken: ${purchase.purchaseToken}")
                    oneSDKBranchLogUtils.dClose(TAG, "handlePurchase getSignature: ${purchase.signature}")

                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

                    // acknowledgePurchase 完成后，将执行 acknowledgePurchaseResponseListener 中定义的回调方法。
                    billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)

                    // The server report starts here, right after the acknowledgement request is
                    // sent, without waiting for acknowledgePurchaseResponseListener.
                    acknowledgePurchase(purchase)

                }

            }

            // Without a billing client the purchase is neither consumed nor reported.
            if (billingClient != null) {

                billingClient!!.consumeAsync(consumeParams, listener)
            }
        }

        /**
         * Makes no billing call itself: it packs the purchase's token, payload, order id, raw
         * JSON, package name and buyStr into JSON, base64-encodes the result and passes it to
         * payCallback, where it becomes pay_log.
         */
        private fun acknowledgePurchase(purchase: Purchase) {

            val token = purchase.purchaseToken
            //一个额外的字符串，用来标识该笔交易的一些特别信息，由开发者在创建购买请求时附加
            val payload = purchase.developerPayload

            //Google Play 内部生成的唯一标识，用于识别单笔交易
            val orderId = purchase.orderId

            //包含该交易数据的原始JSON字符串，所有的购买详情都在这个字符串中
            val originalJson = purchase.originalJson

            val packageName = purchase.packageName

            val mineJson = JSONObject()

            mineJson.put("googleToken", token)
            mineJson.put("googlePayload", payload)
            mineJson.put("googleOrderId", orderId)
            mineJson.put("googleOriginalJson", originalJson)
            mineJson.put("googlePackageName", packageName)
            mineJson.put("googleBuyStr", buyStr)

            payCallback(oneSDKBranchUtils.base64Encode(mineJson.toString()))
        }

        /**
         * Reports a consumed purchase to payCallbackFuncName and forwards any non-empty reply to
         * the game through sendPay. It returns without retrying when there is no context, no
         * network, no endpoint name or no order from placeOrder in this process; sendSDKTrack
         * fires only after all of these checks pass.
         */
        private fun payCallback(json: String) {

            if (mContext == null) {
                return
            }

            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {

                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))

                return
            }

            if (oneSDKBranchPlayerConfig.getInstance().payCallbackFuncName.isEmpty()) {

                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))

                return
            }

            if (oneSDKOrder.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.googlepayorderfailed))

                return
            }

            // Tracking uses the adPayId of the latest placeOrder and fires before the post,
            // whatever the server later replies.
            oneSDKBranch.sendSDKTrack(adjustCode)

            val mineJson = JSONObject()

            mineJson.put("APPID", oneSDKBranchPlayerConfig.getInstance().appId)
            mineJson.put("CHANNEL_ID", oneSDKBranchPlayerConfig.getInstance().channelId)
            mineJson.put("PLATFORM_ID", oneSDKBranchPlayerConfig.getInstance().platformId)
            mineJson.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
            // Here order_sign is the fixed value "android", whereas placeOrder sends the caller's
            // oid in the same field.
            mineJson.put("order_sign", "android")
            mineJson.put("sdk_order_id", oneSDKOrder)
            mineJson.put("pay_log", json)

            // As in the other requests, SIGN is computed from the fields put above; version and
            // language are added after it.
            val newSign = oneSDKBranchUtils.sortAndSHA256(mineJson)

            oneSDKBranchLogUtils.dClose(TAG, "payCallback newSign is $newSign")

            mineJson.put("SIGN", newSign)

            mineJson.put("version", oneSDKBranchPlayerConfig.getInstance().version)

            mineJson.put("language",oneSDKBranchLanguageUtils.getSavedLanguage(mContext!!))

            val upJson = JSONObject()

            upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(mContext!!,mineJson.toString()))

            // A single post with no retry; the toast and sendPay calls run on this worker thread,
            // not the caller's.
            Thread {

                val url = oneSDKBranchPlayerConfig.getInstance().payCallbackFuncName

                oneSDKBranchLogUtils.dClose(TAG, "payCallback url is $url")

                val result = oneSDKBranchHttpManager.post(url, upJson)

                oneSDKBranchLogUtils.dClose(TAG, "payCallback result is $result")

                if (result.isEmpty()) {
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.payFailed))

                    return@Thread
                }

                if (result.isEmpty()) {
                    return@Thread
                }

                oneSDKBranchGameJniHelper.sendPay(result)

            }.start()

        }

        /**
         * Entry point for a purchase. It refuses a second order while isPaying is set, then posts
         * the signed, encrypted order to pOrderFuncName on a worker thread. On "200" it stores
         * order_number and routes by packageType: "apk" opens the web page, "aab" starts billing,
         * and any other value does nothing further. rmb, doller and orderNumber are sent as their
         * toString forms, so 6.0 becomes "6.0" and 2 becomes "2".
         */
        fun placeOrder(
            payCode: String,
            oid: String,
            adPayId: String,
            playerId: String,
            playerName: String,
            playerLevel: String,
            playerVipLevel: String,
            serverId: String,
            serverName: String,
            rmb: Double,
            doller: Double,
            orderNumber: Int
        ) {

            oneSDKBranchLogUtils.eClose(TAG, "placeOrder is called")

            oneSDKBranchLogUtils.eClose(TAG, "payCode is $payCode")
            oneSDKBranchLogUtils.eClose(TAG, "oid is $oid")
            oneSDKBranchLogUtils.eClose(TAG, "adPayId is $adPayId")
            oneSDKBranchLogUtils.eClose(TAG, "playerId is $playerId")
            oneSDKBranchLogUtils.eClose(TAG, "playerName is $playerName")
            oneSDKBranchLogUtils.eClose(TAG, "playerLevel is $playerLevel")
            oneSDKBranchLogUtils.eClose(TAG, "playerVipLevel is $playerVipLevel")
            oneSDKBranchLogUtils.eClose(TAG, "serverId is $serverId")
            oneSDKBranchLogUtils.eClose(TAG, "serverName is $serverName")
            oneSDKBranchLogUtils.eClose(TAG, "rmb is $rmb")
            oneSDKBranchLogUtils.eClose(TAG, "doller is $doller")
            oneSDKBranchLogUtils.eClose(TAG, "orderNumber is $orderNumber")

            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder payCode is $payCode")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder oid is $oid")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder adPayId is $adPayId")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder playerId is $playerId")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder playerName is $playerName")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder playerLevel is $playerLevel")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder playerVipLevel is $playerVipLevel")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder serverId is $serverId")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder serverName is $serverName")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder rmb is $rmb")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder doller is $doller")
            oneSDKBranchLogUtils.dOpen(TAG, "placeOrder orderNumber is $orderNumber")

            // Before initPay there is no context, so the call is silently ignored and isPaying is
            // left untouched.
            if (mContext == null) {
                return
            }

            if (isPaying) {

                val payingTitle = oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.payingtitle)
                val payingStr = oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.payingstr)

                AlertDialog.Builder(mContext!!).setTitle(payingTitle).setMessage(payingStr).setPositiveButton("OK") { dialog, which ->
                        dialog.dismiss()

                    }.create().show()

                return
            }

            isPaying = true

            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }

            if (oneSDKBranchPlayerConfig.getInstance().pOrderFuncName.isEmpty()) {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))

                oneSDKBranchBaseActivity.doSDKInterfaceInfo()

                return
            }

            val mineNewJson = JSONObject()
            mineNewJson.put("uid", playerId)
            // Free-text names are URL-encoded before packing; ids and levels are sent as given.
            mineNewJson.put("nickname", oneSDKBranchUtils.urlEncode(playerName))
            mineNewJson.put("player_level", playerLevel)
            mineNewJson.put("player_vip_level", playerVipLevel)
            mineNewJson.put("server_id", serverId)
            mineNewJson.put("server_name", oneSDKBranchUtils.urlEncode(serverName))

            // Per-order state is reset here, so until this order's "200" reply arrives,
            // payCallback sees an empty order and refuses to report.
            buyStr = ""
            oneSDKOrder = ""
            adjustCode = adPayId

            val json = JSONObject()

            json.put("APPID", oneSDKBranchPlayerConfig.getInstance().appId)
            json.put("CHANNEL_ID", oneSDKBranchPlayerConfig.getInstance().channelId)
            json.put("PLATFORM_ID", oneSDKBranchPlayerConfig.getInstance().platformId)
            json.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
            json.put("order_sign", oid)
            // game_log is the base64 of the player JSON built above, and product_id further down
            // is the base64 of payCode.
            json.put("game_log", oneSDKBranchUtils.base64Encode(mineNewJson.toString()))
            json.put("type", oneSDKBranchPlayerConfig.getInstance().loginType)
            // An "apk" package sends order_type "3"; any other packageType sends "1".
            json.put("order_type", if (oneSDKBranchPlayerConfig.getInstance().packageType == "apk") "3" else "1")
            json.put("product_id", oneSDKBranchUtils.base64Encode(payCode))
            json.put("rmb", rmb.toString())
            json.put("doller", doller.toString())
            json.put("number", orderNumber.toString())

            val newSign = oneSDKBranchUtils.sortAndSHA256(json)

            oneSDKBranchLogUtils.dClose(TAG, "placeOrder newSign is $newSign")

            // SIGN is computed from the fields above; version and language follow it, the same
            // order the other requests use.
            json.put("SIGN", newSign)

            json.put("version", oneSDKBranchPlayerConfig.getInstance().version)

            json.put("language",oneSDKBranchLanguageUtils.getSavedLanguage(mContext!!))

            val upJson = JSONObject()

            upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(mContext!!,json.toString()))

            oneSDKBranchLogUtils.eClose(TAG, "json is $upJson")

            Thread {

                val url = oneSDKBranchPlayerConfig.getInstance().pOrderFuncName

                oneSDKBranchLogUtils.dClose(TAG, "placeOrder url is $url")

                val result = oneSDKBranchHttpManager.post(url, upJson)

                oneSDKBranchLogUtils.dClose(TAG, "placeOrder result is $result")

                if (result.isEmpty()) {

                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.orderFailed))

                    return@Thread
                }

                try {
                    val mineJson = JSONObject(result)
                    val code = mineJson.getString("code")

                    if (code == "200") {

                        oneSDKBranchLogUtils.dClose(TAG, "payCode is $payCode")
                        oneSDKBranchLogUtils.dOpen(TAG, "placeOrder success $payCode")

                        // The order number is kept in two places: oneSDKOrder for payCallback, and
                        // the player config's orderNumber for getPayStatus and for the profile id
                        // set in pay.
                        oneSDKOrder = mineJson.getString("order_number")

                        oneSDKBranchPlayerConfig.getInstance().orderNumber = mineJson.getString("order_number")

                        // For a packageType that is neither "apk" nor "aab", the order is created
                        // on the server but no payment starts.
                        if (oneSDKBranchPlayerConfig.getInstance().packageType == "apk") {

                            openH5PayInGame(payCode, playerId, serverId, oneSDKOrder)

                        } else if (oneSDKBranchPlayerConfig.getInstance().packageType == "aab") {

                            pay(payCode)
                        }

                    } else {

                        // A non-200 reply shows the server's msg text as it is.
                        oneSDKBranchGameJniHelper.showToastShort(mineJson.getString("msg"))
                    }
                } catch (e: JSONException) {
                    // A reply that is not JSON, or lacks a field read here, fails as an empty one does.
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.orderFailed))
                }

            }.start()

        }

        /**
         * Opens the general web payment page for the current user in oneSDKBranchOpenWeb, passing
         * the URL under "urlPath". "sdkuid=" is appended straight onto suspensionPayAddress, so
         * the address must already end with its separator; a base ending in "?" with uid 42 gives
         * "...?sdkuid=42".
         */
        internal fun openH5PayInSuspension() {

            if (mContext == null) {
                return
            }

            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {

                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))

                return
            }

            if (oneSDKBranchPlayerConfig.getInstance().suspensionPayAddress.isEmpty()) {

                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))

                oneSDKBranchBaseActivity.doSDKInterfaceInfo()

                return
            }

            val url = oneSDKBranchPlayerConfig.getInstance().suspensionPayAddress + "sdkuid=" + oneSDKBranchPlayerConfig.getInstance().uid

            oneSDKBranchLogUtils.dOpen(TAG, "openH5PayInSuspension url $url")

            oneSDKBranchLogUtils.dClose(TAG, "openH5PayInSuspension url is $url")

            val intent = Intent(mContext, oneSDKBranchOpenWeb::class.java)
            val bundle = Bundle()
            bundle.putString("urlPath", url)
            intent.putExtras(bundle)
            mContext!!.startActivity(intent)
        }

        /**
         * Queries the product details for payCode as an in-app product and, if the product is
         * found, launches the billing flow from mContext cast to Activity. The outcome of the
         * purchase reaches purchasesUpdatedListener, not this method.
         */
        private fun pay(payCode: String) {

            if (mContext == null) {
                return
            }

            val productList = ArrayList<QueryProductDetailsParams.Product>()

            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(payCode)//这里填写谷歌后台所设置的产品id
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            productList.add(product)

            val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

            // A missing client is only written to the logs here; the query below is then skipped.
            if (billingClient == null) {
                oneSDKBranchLogUtils.dOpen(TAG, "pay billingClient is null")
                oneSDKBranchLogUtils.eClose(TAG, "billingClient is null")
            }
            oneSDKBranchLogUtils.dOpen(TAG, "pay payCode is $payCode")
            oneSDKBranchLogUtils.eClose(TAG, "pay payCode is $payCode")

            if (billingClient != null) {

                billingClient!!.queryProductDetailsAsync(params) { result, productDetailsList ->

                    // 询价的结果
                    oneSDKBranchLogUtils.dOpen(TAG, "pay result is " + result.responseCode)
                    oneSDKBranchLogUtils.dOpen(TAG, "pay productDetailsList is " + productDetailsList.size)
                    oneSDKBranchLogUtils.eClose(TAG, "pay code is " + result.responseCode)
                    oneSDKBranchLogUtils.eClose(TAG, "productDetailsList size is " + productDetailsList.size)

                    // Both uid and the stored order number feed the ids set on the flow below; if
                    // either is empty the flow is not launched and no message is shown.
                    if (oneSDKBranchPlayerConfig.getInstance().uid.length <= 0) {
                        return@queryProductDetailsAsync
                    }

                    if (oneSDKBranchPlayerConfig.getInstance().orderNumber.length <= 0) {
                        return@queryProductDetailsAsync
                    }

                    if (productDetailsList.size > 0) {

                        // The query lists only payCode, so just the first returned entry is used.
                        val productDetails = productDetailsList[0]

                        val productDetailsParamsList = mutableListOf<BillingFlowParams.ProductDetailsParams>()

                        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()

                        productDetailsParamsList.add(productDetailsParams)

                        // The account id carries the sanitized uid and the profile id carries the
                        // sanitized server order number.
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(oneSDKBranchUtils.sanitizeUserId(oneSDKBranchPlayerConfig.getInstance().uid))
                            .setObfuscatedProfileId(oneSDKBranchUtils.sanitizeUserId(oneSDKBranchPlayerConfig.getInstance().orderNumber))
                            .build()

                        // 启动内购流程
                        billingClient!!.launchBillingFlow(mContext as Activity, billingFlowParams)

                    } else {
                        // An empty list, whatever the response code, shows the invalid-product
                        // toast.
                        oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.productIDInvalid))
                    }
                }
            }

        }

        /**
         * Opens the game's web payment page for one product and passes the server order id both in
         * the URL and as the "oid" extra; an empty payCode falls back to the general page. Values
         * are appended as given to gamePayAddress, giving for example
         * "...txtGameAccount=7&txtServerID=2&product_id=p1&txtOrderID=9001".
         */
        fun openH5PayInGame(payCode:String, playerId: String, serverId: String, txtOrderID: String) {

            if (mContext == null) {
                return
            }

            if (!oneSDKBranchUtils.isConnectNetwork(mContext!!)) {

                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.nonetwork))

                return
            }

            if (oneSDKBranchPlayerConfig.getInstance().gamePayAddress.isEmpty()) {

                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))

                oneSDKBranchBaseActivity.doSDKInterfaceInfo()

                return
            }

            // This check comes after the gamePayAddress check, so an empty gamePayAddress stops
            // the call even when only the general page would be opened.
            if (payCode.isEmpty()) {
                openH5PayInSuspension()
                return
            }

            val url = oneSDKBranchPlayerConfig.getInstance().gamePayAddress +
                    "txtGameAccount=" + playerId +
                    "&txtServerID=$serverId" +
                    "&product_id=$payCode" +
                    "&txtOrderID=$txtOrderID"

            oneSDKBranchLogUtils.dOpen(TAG, "openH5PayInGame url is $url")

            oneSDKBranchLogUtils.dClose(TAG, "openH5PayInGame url is $url")

            val intent = Intent(mContext, oneSDKBranchOpenWeb::class.java)

            val bundle = Bundle()
            bundle.putString("urlPath", url)
            bundle.putString("oid", txtOrderID)

            intent.putExtras(bundle)
            mContext!!.startActivity(intent)
        }
    }
}
