/*
 * Shows a full-screen nickname editor whose OK button cleans the typed text and, if it passes the
 * length check, opens the tips screen with it. initView registers the activity with the activity
 * manager and stores it in the companion app field, which doModifyNickName then uses as its
 * context. onDestroy clears that field again.
 */
package com.taldador.onesdkbranch.view.modifynickname

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity
import com.taldador.onesdkbranch.view.tips.oneSDKBranchTipsView

/**
 * 修改昵称的界面
 */
class oneSDKBranchModifyNickName : oneSDKBranchBaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_onesdkbranch_modify_nickname
    }
    /**
     * Uses the context returned by applyLanguage as the base, so resource strings such as the
     * toasts are read through it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }
    override fun initView() {
        oneSDKBranchActivityManager.getInstance().addActivity(this)
        app = this@oneSDKBranchModifyNickName
        TAG = "oneSDKBranchModifyNickName"
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window.setGravity(Gravity.CENTER)

        val nickNameText = findViewById<EditText>(R.id.accountText)

        val okBtn = findViewById<Button>(R.id.okBtn)
        okBtn.setOnClickListener { doModifyNickName(nickNameText.text.toString()) }

        val backBtn = findViewById<ImageView>(R.id.backBtn)
        backBtn.setOnClickListener { finish() }
    }

    /**
     * 昵称合法性校验
     */
    private fun doModifyNickName(nickNameSrc: String) {
        //去掉前后空格
        val nickNameTmp: String = nickNameSrc.trim { it <= ' ' }
        // The trim predicate drops any leading or trailing character at or below a space, so text
        // made only of spaces or tabs is rejected here with the empty-nickname toast.
        if (TextUtils.isEmpty(nickNameTmp)) {
            oneSDKBranchGameJniHelper.showToastShort(
                oneSDKBranchUtils.getValueFromXML(
                    app!!,
                    R.string.nullNickName
                )
            )
            return
        }
        //去掉字间空格
        val nickName = nickNameSrc.replace("\\s+".toRegex(), "")
        // Inner whitespace is removed too, so " ab c " becomes "abc"; strIsLength gets bounds 4
        // and 12 plus the length toast text, and the tips screen opens only when it returns true,
        // carrying "index" "3" and the cleaned nickname.
        if (oneSDKBranchUtils.strIsLength(nickName, 4, 12, oneSDKBranchUtils.getValueFromXML(app!!, R.string.nickNameLengthToast))) {
            val bundle = Bundle()
            bundle.putString("index", "3")
            bundle.putString("value", nickName)
            val intent = Intent(app, oneSDKBranchTipsView::class.java)
            intent.putExtras(bundle)
            app!!.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the static reference so the companion stops holding the destroyed activity,
        // unless a newer nickname screen has already taken its place.
        if (app == this) app = null
    }

    companion object {
        var app: oneSDKBranchModifyNickName? = null
    }
}
