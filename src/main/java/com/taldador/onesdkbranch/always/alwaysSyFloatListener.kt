/*
 * Handles floating view events: closing does nothing, and a click opens the user info screen from
 * always.mContext.
 */
package com.taldador.onesdkbranch.always

import android.content.Intent
import com.taldador.onesdkbranch.view.info.oneSDKBranchUserInfoView
import com.taldador.onesdkbranch.view.suspensionWindow.oneSDKBranchSyFloatView

/**
 * 主要功能：
 * 1. 实现悬浮窗事件监听
 * 2. 处理悬浮窗点击事件
 * 3. 跳转到用户信息页面
 */
class alwaysSyFloatListener : oneSDKBranchSyFloatView.FloatingLayerListener {

    /**
     * 悬浮窗关闭事件
     * 当前实现：无特殊处理
     */
    override fun onClose() {
    }

    /**
     * 悬浮窗点击事件
     * 
     * 功能：跳转到用户信息页面
     * 
     * @note Context必须不为null
     */
    override fun onClick() {
        // 跳转到用户信息页面
        val intent = Intent(always.mContext, oneSDKBranchUserInfoView::class.java)
        // Throws NullPointerException if always.mContext is unset when the view is clicked.
        always.mContext!!.startActivity(intent)
    }
}
