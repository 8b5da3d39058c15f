/*
 * Static entry point for the game, holding no state of its own. Every method forwards its
 * arguments unchanged to the same-named method on always and returns its result where there is
 * one. initSDK hands over the context and the listener, which receives the login, pay, account and
 * language results.
 */
package com.taldador.onesdkbranch.oneSDKBranch;

import android.content.Context;

import com.taldador.onesdkbranch.always.always;
import com.taldador.onesdkbranch.listener.oneSDKBranchListener;
import com.taldador.onesdkbranch.payManager.oneSDKBranchOrderInfo;

//function：oneSDKBranch方法统一接口
public class oneSDKBranch {
    //init SDK 初始化
    public static void initSDK(Context context, oneSDKBranchListener listen) {
        // The listener given here is the one passed to always.init.
        always.init(context, listen);
    }

    public static void sendLogin() {
        always.sendLogin();
    }

    public static void sendSwitchAccount() {
        always.sendSwitchAccount();
    }

    public static void sendPay(oneSDKBranchOrderInfo orderInfo) {
        always.sendPay(orderInfo);
    }

    public static void sendSDKTrack(String rewardValue) {
        always.sendSDKTrack(rewardValue);
    }

    public static String getPackageType() {
        return always.getPackageType();
    }

    //更新游戏角色信息
    public static void updateGameInfo(String roleId, String nickName, String gameGrade, String zoneId, String zoneName, String sid) {
        // The six strings are passed in the same order they are received.
        always.updateGameInfo(roleId, nickName, gameGrade, zoneId, zoneName, sid);
    }

    //游戏切换语言
    public static void sendSwitchLanguage(String launage){
        // The language string is passed through as given, with no checking here.
        always.sendSwitchLanguage(launage);
    }
    //获取SDK语言接口  游戏国际化使用
    public static  String getSDKLanguageType(){
        return always.getSDKLanguageType();
    }
}
