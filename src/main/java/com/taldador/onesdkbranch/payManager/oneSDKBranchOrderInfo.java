/*
 * Plain mutable holder for one order, passed to oneSDKBranch.sendPay. It has no constructor logic
 * or checks, so unset strings stay null and numbers stay zero.
 */
package com.taldador.onesdkbranch.payManager;

public class oneSDKBranchOrderInfo {
    public int orderNumber;                 //订单编号
    public String adPayId;                  //支付商品id
    public String payCode;                  //支付代码
    public String oid;
    public double doller;
    public double rmb;
    public String serverId;
    public String serverName;
    public String playerId;                  //角色id
    public String playerName;                 //角色名
    public String playerLevel;                //角色等级
    public String playerVipLevel;             //角色VIP等级
}
