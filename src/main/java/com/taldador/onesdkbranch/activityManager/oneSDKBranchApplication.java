/*
 * Sets up the application process for the SDK. The base context is wrapped with the language
 * helper before attach. onCreate then records the SDK version and calls always.readManifest, and
 * only after that reads the product state and Adjust token from oneSDKBranchPlayerConfig. A
 * product state of "1" starts Adjust in sandbox, "2" in production. Any other value skips Adjust
 * and registers no lifecycle callbacks.
 */
package com.taldador.onesdkbranch.activityManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils;
import com.taldador.onesdkbranch.always.always;
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig;

public class oneSDKBranchApplication extends Application {
    //打log的tag，方便过滤log
    private static String TAG = "oneSDKBranchApplication";


    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by applyLanguage is what gets attached, so this application's
        // resources follow the language it applies.
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(base));
    }


    //这个方法会在低内存场景回调，可以在这里主动触发下gc及释放一些缓存
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // System.gc only asks the runtime to collect and may do nothing.
        System.gc();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //SDK版本号信息(代码中必须有)
        oneSDKBranchPlayerConfig.getInstance().setVersion("2.1.1");


        //获取游戏的所有参数(代码中必须有)
        always.readManifest(oneSDKBranchApplication.this);


        //初始化adjust(测试服)
        if (oneSDKBranchPlayerConfig.getInstance().getProducteState().equals("1")) {
            // equals is called on the getter's result, so a null product state would throw here
            // rather than fall through. Sandbox logs at WARN level.
            String environment = AdjustConfig.ENVIRONMENT_SANDBOX;
            AdjustConfig config = new AdjustConfig(getApplicationContext(),
                    oneSDKBranchPlayerConfig.getInstance().getAdjustToken(), environment);
            config.setLogLevel(LogLevel.WARN);
            config.setNeedsCost(true);
            Adjust.onCreate(config);
            // Registered only inside the two Adjust branches, so the current activity is tracked
            // only when Adjust is initialized.
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());


            //初始化adjust(正式服)
        } else if (oneSDKBranchPlayerConfig.getInstance().getProducteState().equals("2")) {
            // Production keeps Adjust's logging suppressed. Values other than "1" and "2" match
            // neither branch and leave Adjust off.
            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(getApplicationContext(),
                    oneSDKBranchPlayerConfig.getInstance().getAdjustToken(), environment);
            config.setLogLevel(LogLevel.SUPRESS);
            config.setNeedsCost(true);
            Adjust.onCreate(config);
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        }
    }


    /**
     * Keeps Adjust's session timing in step with the foreground activity. Only resume and pause do
     * work; the other callbacks are empty.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
            //记录栈顶活动界面(代码中必须有)
            oneSDKBranchActivityManager.getInstance().setCurrentActivity(activity);
            // The resumed activity is stored as the top-of-stack activity before Adjust is told
            // the app resumed.
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

}
