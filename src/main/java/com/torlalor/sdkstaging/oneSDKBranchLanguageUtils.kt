package com.torlalor.sdkstaging

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.LocaleList
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity
import java.util.Locale

/**
 * 主要功能：
 * 1. 多语言切换和设置
 * 2. Activity语言状态保存和恢复
 * 3. Activity重新创建管理
 * 4. 语言资源配置
 */
object oneSDKBranchLanguageUtils {
    
    // 支持的语言常量
    const val LANGUAGE_ENGLISH = "en"
    /**
     * The value keeps the Android resource qualifier form with "-r", so it is compared as a whole
     * string and never parsed as a BCP 47 tag.
     */
    const val LANGUAGE_CHINESE = "zh-rCN"      // 简体中文
    const val LANGUAGE_TRADITIONAL = "zh-rTW"  // 繁体中文（默认）

    /**
     * 保存用户选择的语言设置到持久化存储中
     * 
     * @param context 上下文对象，用于存储操作
     * @param language 语言代码，如 "en", "zh-rCN", "zh-rTW"
     */
    fun saveLanguage(context: Context, language: String) {
        // The key must match the one read in getSavedLanguage, or the saved choice is never seen.
        oneSDKBranchUtils.permanentSave(
            context, 
            "onesdkbranch_selected_language", 
            language
        )
    }

    /**
     * 获取当前保存的语言设置
     * 
     * @param context 上下文对象，用于读取存储
     * @return 当前语言代码，如果未设置则返回默认语言（繁体中文）
     * 
     * @note 如果没有保存过语言设置，默认返回繁体中文
     */
    fun getSavedLanguage(context: Context): String {
        val language = oneSDKBranchUtils.permanentLoad(
            context, "onesdkbranch_selected_language")
        
        // An empty stored value means nothing was saved, so the default Traditional Chinese is
        // used.
        return if (language.isEmpty()) {
            LANGUAGE_TRADITIONAL // 默认繁体中文
        } else {
            language
        }
    }

    /**
     * 应用语言设置到当前上下文
     * 
     * @param context 需要应用语言设置的上下文
     * @return 配置了新语言的上下文
     * 
     * @note 此方法会根据保存的语言设置创建新的配置上下文
     * @note 兼容不同Android版本的语言设置方式
     */
    @JvmStatic
    fun applyLanguage(context: Context): Context {
        val language = getSavedLanguage(context)
        
        val resources = context.resources
        val config = resources.configuration
        
        // Unknown codes fall back to Traditional Chinese, the same default as an unset value.
        val locale = when (language) {
            LANGUAGE_CHINESE -> Locale.SIMPLIFIED_CHINESE
            LANGUAGE_TRADITIONAL -> Locale.TRADITIONAL_CHINESE
            LANGUAGE_ENGLISH -> Locale.ENGLISH
            else -> Locale.TRADITIONAL_CHINESE // 默认繁体中文
        }
        
        
        // 根据Android版本应用语言设置
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later the process default LocaleList is also replaced, so later Locale
            // lookups follow the choice too.
            config.setLocale(locale)
            val localeSet = LocaleList(locale)
            LocaleList.setDefault(localeSet)
            config.setLocales(localeSet)
            // The caller must use the returned context; the original context keeps its old
            // configuration on this branch.
            context.createConfigurationContext(config)
        } else {
            // Before API 24 the shared Resources are changed in place, so the same context is
            // returned.
            @Suppress("DEPRECATION")
            config.locale = locale
            @Suppress("DEPRECATION")
            resources.updateConfiguration(config, resources.displayMetrics)
            context
        }
    }

    /**
     * 重新创建所有Activity实例
     * 用于语言切换时重新加载所有界面的多语言资源
     * 
     * @param activity 当前触发重建的Activity实例
     * 
     * @note 使用FLAG_ACTIVITY_CLEAR_TASK清除当前任务中的所有Activity
     * @note 重建时会传递当前Activity的状态信息
     */
    fun recreateAllActivities(activity: oneSDKBranchBaseActivity) {
        val intent = Intent(activity, activity.javaClass)
        // CLEAR_TASK with NEW_TASK drops every activity in the task, leaving only the new instance
        // of this activity class.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        
        // Pass the current Activity state
        val pageState = activity.savePageState()
        // The same extra key is used by recreateCurrentActivity, so one restore path serves both.
        intent.putExtra("oneSDKBranchLanguageState", pageState)
        
        activity.startActivity(intent)
        // Passing zero for both animations makes the restart look like an in-place refresh.
        activity.overridePendingTransition(0, 0)
    }

    /**
     * 重新创建当前Activity实例
     * 用于语言切换时只重新加载当前界面的多语言资源
     * 
     * @param activity 需要重建的Activity实例
     * 
     * @note 会把Activity的页面状态传递给新实例
     * @note 如果Activity正在结束或已销毁，会跳过重建
     */
    fun recreateCurrentActivity(activity: oneSDKBranchBaseActivity) {
        // Check if Activity is still valid
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        
        val intent = Intent(activity, activity.javaClass)
        // CLEAR_TOP without SINGLE_TOP makes a new instance rather than handing the intent to this
        // one, which the finish below closes.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        
        // Save current Activity state
        val pageState = activity.savePageState()
        intent.putExtra("oneSDKBranchLanguageState", pageState)
        
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
        
        // Close current Activity
        activity.finish()
    }
}
