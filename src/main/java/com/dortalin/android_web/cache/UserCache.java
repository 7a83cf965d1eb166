/*
 * Keeps the signed-in user as one JSON string under StoreType.USER_INFO in permanent storage
 * through FileTool, and reads it back into a UserVo with Gson. dispose writes an empty string,
 * which getUserVo reads as no user.
 */
package com.dortalin.android_web.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.dortalin.android_web.cast.StoreType;
import com.dortalin.android_web.tools.FileTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户缓存帮助类
 */
public class UserCache {

    /**
     * 获取缓存里的用户信息
     */
    public static UserVo getUserVo(Context context){
        String userVoStr= FileTool.getPermanentData(context, StoreType.USER_INFO);
        // An empty string means never saved or cleared by dispose, so the caller gets null.
        if(userVoStr.equals("")) return null;
        return new Gson().fromJson(userVoStr,UserVo.class);
    }

    /**
     * 设置用户信息
     */
    public static void setUserVo(Context context,long userId,String userName,String md5Password){
        try {
            JSONObject jsonObject=new JSONObject();
            // These keys must match UserVo's field names, or Gson leaves the fields at their
            // defaults.
            jsonObject.put("userId",userId);
            jsonObject.put("userName",userName);
            jsonObject.put("md5Password",md5Password);
            FileTool.savePermanentData(context, StoreType.USER_INFO, jsonObject.toString());
        } catch (JSONException e) {
            // On failure nothing is written, so any earlier saved user stays in place.
            e.printStackTrace();
        }
    }

    /**
     * 清空用户信息
     */
    public static void dispose(Context context){
        FileTool.savePermanentData(context, StoreType.USER_INFO, "");
    }

}
