/*
 * Applies the page's config call. It sets the shared isDebug flag and joins the declared method
 * names into one comma-separated string. That string is saved through JSBridge.addMethod, and
 * getMethodAry later splits it back into a list.
 */
package com.dortalin.android_web.tools;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeHandle {
    public static boolean isDebug = false;

    /**
     * 调用config方法处理
     */
    public static void handleConfig(Context context, JSONObject configObj) throws JSONException {
        // isDebug must be present; only the exact string YES turns debug on.
        if(configObj.getString("isDebug").equals("YES")){
            //是否调试模式
            isDebug = true;
        }else{
            isDebug = false;
        }


        JSONArray jsCallNMethodJSONArray;
        // A missing or null methodAry stores an empty string.
        if (configObj.isNull("methodAry")) {
            jsCallNMethodJSONArray = new JSONArray();
        }else{
            jsCallNMethodJSONArray = configObj.getJSONArray("methodAry");
        }
        //拼接为逗号分隔的字符串并保存到缓存
        String jsCallNMethodString = "";
        for (int i = 0; i < jsCallNMethodJSONArray.length(); i++) {
            String itemString = jsCallNMethodJSONArray.getString(i);
            // The comma is added only between items, so ["a","b"] becomes "a,b".
            if(jsCallNMethodString.equals("")){
                jsCallNMethodString += itemString;
            }else{
                jsCallNMethodString += ","+itemString;
            }


        }
        JSBridge.addMethod(context, jsCallNMethodString);
    }
}
