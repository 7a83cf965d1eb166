/*
 * String names for app events, plus limits in milliseconds: AUDIO_LIMIT 60000 is 60 s, VIDEO_LIMIT
 * 10000 is 10 s, and ALARM_50_TIME 50000 is the 50 s that ALARM_50 refers to.
 */
package com.dortalin.android_web.cast;

public class AppType {
    public static final String RANDOMTOKEN="RANDOMTOKEN";//登录随机串
    public static final String LOGIN_SUCC="login_succ";//已登录
    public static final String NOTICE_MSG="notice_msg";//收到新消息
    public static final String LOGOUT="LOGOUT";//登出
    public static final String ANDROIDBACK="ANDROIDBACK";//手机返回键
    public static final String TCQUPDATE="TCQUPDATE";//TCQApk有新文本更新是发送广播
    public static final String CREATE_LONG_SUCC="create_long_succ";//创建通道成功
    public static final String ALARM_50="alarm_50";//50秒

    public static final int AUDIO_LIMIT=60000;//音频录制最大时长
    public static final int VIDEO_LIMIT=10000;//视频录制最大时长
    public static final int ALARM_50_TIME=50000;//50秒
}
