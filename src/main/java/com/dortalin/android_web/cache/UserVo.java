/*
 * Gson target for the JSON that UserCache saves; field names match its keys.
 */
package com.dortalin.android_web.cache;

/**
 * 用户信息
 */
public class UserVo {
    public String md5Password;
    public long userId;
    public String userName;
}
