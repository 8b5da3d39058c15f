/*
 * Holds one shared, mutable set of SDK state: the player's session fields, the names of callback
 * functions, display and button flags, and app and channel identifiers. Every field starts as an
 * empty string or false and is filled in and read by other code through getInstance. Nothing here
 * checks or links the values, so any ordering between writes and reads rests with the callers.
 */
package com.taldador.onesdkbranch.playerConfig

class oneSDKBranchPlayerConfig {
    var name = ""
    var uid = ""
    var token = ""
    var account = ""
    var loginTime = ""
    var overdueTime = ""              // 登录过期时间
    var loginType = ""                // 登录类型
    var registerTime = ""
    var loginFuncName = ""
    var registerFuncName = ""
    var guestFuncName = ""
    var facebookLoginFuncName = ""
    var googleLoginFuncName = ""
    var forgetPasswordFuncName = ""
    var modifyPasswordFuncName = ""
    var bindFuncName = ""
    var forceBindFuncName = ""

    var submitForgetPasswordFuncName = ""
    var submitModifyPasswordFuncName = ""
    var submitBindFuncName = ""
    var submitForceBindEmailFuncName = ""
    var logoutFuncName = ""
    /**
     * Without these annotations Kotlin would name the Java accessors getPOrderFuncName and
     * setPOrderFuncName; the annotations fix them as getpOrderFuncName and setpOrderFuncName.
     */
    @get:JvmName("getpOrderFuncName")
    @set:JvmName("setpOrderFuncName")
    var pOrderFuncName = ""
    var payCallbackFuncName = ""
    var updateUserLogsFuncName = ""
    var updateGameInfoFuncName = ""
    var md5CodeFuncName = ""
    var clearAccountFuncName = ""
    var suspensionPayAddress = ""
    var gamePayAddress = ""
    var pH5CallbackStatusFuncName = ""
    var clientPayCallbackFuncName = ""
    var autologinFuncName = ""
    var modifyNickNameFuncName = ""
    var checkPlayerForceBindStateFuncName = ""
    var unForceBindFuncName = ""
    /**
     * For a Boolean property whose name starts with "is", Kotlin's Java accessors would be
     * isShowrizhi and setShowrizhi; these annotations expose getIsShowrizhi and setIsShowrizhi
     * instead, and the same applies to the other annotated flags.
     */
    @get:JvmName("getIsShowrizhi")
    @set:JvmName("setIsShowrizhi")
    var isShowrizhi = false                               // 是否显示开发调试日志 true 显示
    @get:JvmName("getIsShowChangeLanguage")
    @set:JvmName("setIsShowChangeLanguage")
    var isShowChangeLanguage = false                            // 是否显示语言切换 true 显示

    var goodsCode = ""
    var goods = ""                                // 商品名称
    var goodsStatus = ""
    var empowerLoginData = ""                     // 登录授权回调参数

    // 按钮管理
    var guestBtnIsCanShow = false
    var fbBtnIsCanShow = false
    var googleBtnIsCanShow = false
    /**
     * Declared as a String, unlike the Boolean button flags beside it, so readers compare text
     * rather than test true or false.
     */
    var forceBindBtnIsCanShow = ""                // 强绑邮箱
    var appId = ""
    var appKey = ""
    var channelId = ""
    var platformId = ""

    var phoneMd5Code = ""
    var orderNumber = ""
    @get:JvmName("getIsShowPayBtn")
    @set:JvmName("setIsShowPayBtn")
    var isShowPayBtn = false
    var adjustToken = ""
    var producteState = ""
    var googleID = ""

    @get:JvmName("getIsAllAllocationInManifest")
    @set:JvmName("setIsAllAllocationInManifest")
    var isAllAllocationInManifest: Boolean = false  // 是否全部配置在清单文件中

    var packageType = ""

    var version = ""                 // 版本号

    companion object {
        /**
         * The instance is built on first access; lazy defaults to synchronized initialization, so
         * only one is created.
         */
        private val mInstance by lazy { oneSDKBranchPlayerConfig() }

        /**
         * Returns the same lazily created instance on each call. The constructor stays public, so
         * only callers that go through this method share its state.
         */
        @Synchronized
        @JvmStatic
        fun getInstance() = mInstance
    }

}
