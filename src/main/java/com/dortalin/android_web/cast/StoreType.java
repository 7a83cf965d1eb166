/*
 * Keys for permanent local storage. UserCache stores the user JSON under USER_INFO, where an empty
 * value reads as no user. ISLOGIN has the same text as JSBridgeType.ISLogin, but here it keys a
 * stored value, not a request.
 */
package com.dortalin.android_web.cast;

/**
 * 本地存储属性
 */
public class StoreType {
    public static final String ISLOGIN="isLogin";
    public static final String USER_INFO="user_info";
    public static final String PCLIENT="pClient";//web服务器域名
    public static final String RANDOMCODE ="randomcode";//随机码
    public static final String RANDOMTIMEOUT="randomTimeOut";//随机码超时
    public static final String GAPTIME="gapTime";//间隔时间
    public static final String FENYATIME="fenyaTime";// 分压时间
    public static final String CONFIG ="config";
    public static final String SOCKETFY_CONFIG ="socketfy_config";
    public static final String SOCKET_CONFIG ="socket_config";
    public static final String ANDROID_BACK ="android_back";//安卓返回键通道
}
