/*
 * Keeps one shared manager that tracks the foreground activity and a list of registered
 * activities. The current activity sits behind a lock as a weak reference, so it can still be
 * garbage collected, and addActivity fills the list that exit finishes before ending the process.
 */
package com.taldador.onesdkbranch.activityManager

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * 主要功能：
 * 1. 单例模式管理Activity生命周期
 * 2. 跟踪当前活跃的Activity
 * 3. 维护Activity列表用于应用退出
 * 4. 线程安全的Activity引用管理
 */
class oneSDKBranchActivityManager {
    // WeakReference避免内存泄漏
    private var sCurrentActivityWeakRef: WeakReference<Activity>? = null

    // 线程锁，确保多线程访问当前Activity引用的安全性
    private val activityUpdateLock = Object()
    
    // 存储所有活跃Activity的列表，用于应用退出时的清理
    private val mList: ArrayList<Activity> = ArrayList()

    companion object {
        // 延迟初始化单例，线程安全
        private val mInstance: oneSDKBranchActivityManager by lazy {
            // Runs once on first access; lazy is synchronized by default, so concurrent first
            // calls still get one instance.
            oneSDKBranchActivityManager()
        }
        
        /**
         * 获取单例实例
         * 
         * @return oneSDKBranchActivityManager的单例实例
         */
        @Synchronized
        @JvmStatic
        fun getInstance(): oneSDKBranchActivityManager {
            return mInstance
        }
    }

    /**
     * 获取当前活跃的Activity
     * 
     * @return 当前Activity实例，如果不存在则返回null
     * 
     * @note 使用同步锁确保线程安全
     * @note 如果Activity已被回收则返回null
     */
    internal fun getCurrentActivity(): Activity? {
        // Reads and writes share this lock, so a reader sees the latest activity set from another
        // thread.
        synchronized(activityUpdateLock) {
            // Null before any activity is set, and again once that activity has been collected.
            return sCurrentActivityWeakRef?.get()
        }
    }

    /**
     * 设置当前活跃的Activity
     * 
     * @param activity 需要设置为当前Activity的实例
     * 
     * @note 使用同步锁确保线程安全
     * @note 使用WeakReference避免内存泄漏
     */
    fun setCurrentActivity(activity: Activity) {
        synchronized(activityUpdateLock) {
            // Replaces the previous reference and leaves mList unchanged.
            sCurrentActivityWeakRef = WeakReference(activity)
        }
    }

    /**
     * 添加Activity到管理列表
     * 
     * @param activity 需要添加的Activity实例
     * 
     * @note 会自动检查是否已存在，避免重复添加
     * @note null参数会被忽略
     */
    fun addActivity(activity: Activity?) {
        if (activity != null) {
            // Re-adding an activity does nothing, so exit finishes each entry once.
            if (!mList.contains(activity)) {
                mList.add(activity)
            }
        }
    }
    
    /**
     * 退出应用，清理所有Activity并终止进程
     * 
     * @note 遍历并关闭所有管理的Activity
     * @note 最后调用System.exit(0)终止应用进程
     * @note 在finally块中确保进程一定会被终止
     */
    fun exit() {
        try {
            for (activity in mList) {
                activity.finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Inside finally, so the process exits with status 0 even if a finish call throws.
            System.exit(0)
        }
    }
}
