/*
 * Keeps one instance per context in a WeakHashMap, so getInstance on the same activity returns the
 * same object, and the entry can go once the context is no longer strongly held. show adds one
 * button to the activity's content at top-start and does nothing while a button is already shown.
 * close removes the button and tells the listener. The context must be an Activity, or show fails
 * at the cast.
 */
package com.taldador.onesdkbranch.view.suspensionWindow

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.taldador.onesdkbranch.R
import java.util.WeakHashMap

/**
 * The account centre's floating button: a small button over the game's activity, one per context.
 * A tap goes to the listener's onClick.
 */
class oneSDKBranchSyFloatView private constructor(private val context: Context) {

    interface FloatingLayerListener {
        fun onClose()
        fun onClick()
    }

    private var listener: FloatingLayerListener? = null
    private var button: Button? = null

    fun setListener(listener: FloatingLayerListener) {
        this.listener = listener
    }

    fun show() {
        if (button != null) {
            return
        }
        val activity = context as Activity
        val floatBtn = Button(activity)
        floatBtn.text = activity.getString(R.string.account)
        floatBtn.setOnClickListener { listener?.onClick() }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START
        )
        activity.addContentView(floatBtn, params)
        button = floatBtn
    }

    fun close() {
        // With nothing shown this returns at once, so onClose fires only after a button was really
        // removed.
        val floatBtn = button ?: return
        (floatBtn.parent as ViewGroup).removeView(floatBtn)
        button = null
        listener?.onClose()
    }

    companion object {
        private val instances = WeakHashMap<Context, oneSDKBranchSyFloatView>()

        fun getInstance(context: Context): oneSDKBranchSyFloatView {
            return instances.getOrPut(context) { oneSDKBranchSyFloatView(context) }
        }
    }
}
