/*
 * Callbacks the SDK reports to the game. Login, pay and all failures carry a JSONObject. Switch
 * and delete success carry nothing, and a language change passes a string.
 */
package com.taldador.onesdkbranch.listener;

import org.json.JSONObject;

public interface oneSDKBranchListener {

    void onLoginSuccess(JSONObject params);//登录成功

    void onLoginFailed(JSONObject params);//登录失败

    void onPaySuccess(JSONObject params);//支付成功

    void onPayFailed(JSONObject params);//支付失败

    void onSwitchAccountSuccess();//切换账号成功

    void onSwitchAccountFailed(JSONObject params);//切换账号失败

    void onDeleteAccountSuccess();//删除账号成功

    void onDeleteAccountFailed(JSONObject params);//删除账号失败

    public void onSwitchLanguage(String lang);//游戏上层语言切换

}
