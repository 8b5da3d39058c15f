/*
 * Full-screen activity that shows a redeem code and up to five reward lines taken from the player
 * config. initView registers the activity and stores it in the companion's app field. It also
 * closes any open oneSDKBranchForceBindView, wires the copy and back buttons and collects the five
 * reward views. showRewards then fills those views each time the window gains focus, and
 * goodsStatus picks whether the copy button or the claimed label is visible.
 */
package com.taldador.onesdkbranch.view.forcebind

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Button
import android.widget.ImageView
import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity

class oneSDKBranchForceBindRewardView: oneSDKBranchBaseActivity() {

    companion object {
        /**
         * Set in initView and cleared in onDestroy only while it still points at that instance, so
         * destroying an older instance does not drop a newer one.
         */
        var app: oneSDKBranchForceBindRewardView? = null
    }

    /**
     * Holds reward1 to reward5 in display order; showRewards indexes it alongside the split goods
     * string.
     */
    private val rewards: ArrayList<TextView> = ArrayList()

    override fun getLayoutResId(): Int {
        return R.layout.activity_onesdkbranch_force_bind_reward
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }

    override fun initView() {
        oneSDKBranchActivityManager.getInstance().addActivity(this)
        app = this
        TAG = "oneSDKBranchForceBindRewardView"

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)

        // Finishes the oneSDKBranchForceBindView held in its companion field, if any, before this
        // screen is filled.
        if (oneSDKBranchForceBindView.app != null) {
            oneSDKBranchForceBindView.app!!.finish()
        }

        oneSDKBranchLogUtils.dClose(TAG, "code is " + oneSDKBranchPlayerConfig.getInstance().goodsCode + " reward is " + oneSDKBranchPlayerConfig.getInstance().goods + " status is " + oneSDKBranchPlayerConfig.getInstance().goodsStatus,)
        oneSDKBranchLogUtils.dOpen(TAG, "code is " + oneSDKBranchPlayerConfig.getInstance().goodsCode + " reward is " + oneSDKBranchPlayerConfig.getInstance().goods + " status is " + oneSDKBranchPlayerConfig.getInstance().goodsStatus,)

        val codeText = findViewById<TextView>(R.id.code)
        codeText.text = oneSDKBranchPlayerConfig.getInstance().goodsCode
        val copyBtn = findViewById<Button>(R.id.copyBtn)
        copyBtn.setOnClickListener { doCopy() }
        val backBtn = findViewById<ImageView>(R.id.backBtn)
        backBtn.setOnClickListener { finish() }
        val claimedText = findViewById<TextView>(R.id.claimed)

        // Status "1" shows the copy button and hides the claimed label, "2" does the reverse, and
        // any other value leaves both as the layout declares them.
        if (oneSDKBranchPlayerConfig.getInstance().goodsStatus == "1") {
            copyBtn.visibility = View.VISIBLE
            claimedText.visibility = View.INVISIBLE
        } else if (oneSDKBranchPlayerConfig.getInstance().goodsStatus == "2") {
            copyBtn.visibility = View.INVISIBLE
            claimedText.visibility = View.VISIBLE
        }

        // Clearing first keeps the list at exactly five views even if initView runs again on this
        // instance.
        rewards.clear()
        val reward1 = findViewById<TextView>(R.id.reward1)
        val reward2 = findViewById<TextView>(R.id.reward2)
        val reward3 = findViewById<TextView>(R.id.reward3)
        val reward4 = findViewById<TextView>(R.id.reward4)
        val reward5 = findViewById<TextView>(R.id.reward5)
        rewards.add(reward1)
        rewards.add(reward2)
        rewards.add(reward3)
        rewards.add(reward4)
        rewards.add(reward5)

    }

    private fun doCopy() {
        val code = oneSDKBranchPlayerConfig.getInstance().goodsCode
        // Copies the same goodsCode shown in the code text view, using the instance held in app as
        // the context.
        oneSDKBranchUtils.copyText(app!!, code)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus gain, so the reward text is rewritten from the current config each
        // time.
        if (hasFocus) {
            showRewards()
        }
    }

    private fun showRewards() {
        val goods = oneSDKBranchPlayerConfig.getInstance().goods
        // For goods "A;B", parts is [A, B], and the first two views read "1: A" and "2: B"; views
        // past the part count keep their layout state.
        val parts = goods.split(";")

        oneSDKBranchLogUtils.dClose(TAG, "showRewards parts is $parts length is ${parts.size}")
        // Part i goes to the i-th reward view, numbered from 1; parts past the last view are not
        // shown.
        for (i in 0 until minOf(parts.size, rewards.size)) {
            val text = parts[i]
            rewards[i].visibility = View.VISIBLE
            rewards[i].text = (i + 1).toString() + ": " + text
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        rewards.clear()
        if (app == this) app = null
    }
}
