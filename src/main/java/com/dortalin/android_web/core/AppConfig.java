/*
 * Persists the base and update URLs and a ptype/ctype pair as JSON text through FileTool, and
 * loads a ConfigVo from a JSON asset with Gson. Each setter builds a JSONObject and saves its text
 * under a fixed key, "config" or "pClient". Each getter reads that key back, treats "" as nothing
 * stored, and parses it. Reads never throw: parse errors fall back to empty strings, and the asset
 * parsers return null.
 */
package com.dortalin.android_web.core;

import android.content.Context;

import com.google.gson.Gson;
import com.dortalin.android_web.tools.FileTool;
import com.dortalin.android_web.vo.ConfigVo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    /**
     * Both URLs go into one JSON object under "config", and the two URL getters each read one
     * field of it, so both are set in the same call.
     */
    public static void setConfig(Context context,String baseUrl,String updateUrl){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("baseUrl",baseUrl);
            jsonObject.put("updateUrl",updateUrl);
            FileTool.savePermanentData(context,"config",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves ptype and ctype in the "pClient" entry.
     */
    public static void setPClientType(Context context,String ptype,String ctype){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ptype",ptype);
            jsonObject.put("ctype",ctype);
            // Saved under "pClient" with the field names ptype and ctype, the names getPClientType
            // reads back.
            FileTool.savePermanentData(context,"pClient",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {ptype, ctype}; both slots start as empty strings and keep that value when nothing
     * is stored or parsing fails.
     */
    public static String[] getPClientType(Context context){
        String[] data = new String[]{"",""};
        String config = FileTool.getPermanentData(context,"pClient");
        if (config.equals("")){
            return data;
        }else {
            try {
                JSONObject jsonObject = new JSONObject(config);
                data[0] = jsonObject.getString("ptype");
                data[1] = jsonObject.getString("ctype");
                return data;
            } catch (JSONException e) {
                e.printStackTrace();
                return data;
            }
        }
    }

    /**
     * Returns the baseUrl field of the "config" entry, or "" when that entry is empty, not JSON or
     * lacks the field.
     */
    public static String getBaseUrl(Context context){
        String config = FileTool.getPermanentData(context,"config");
        if (config.equals("")){
            return "";
        }else {
            try {
                JSONObject jsonObject = new JSONObject(config);
                return jsonObject.getString("baseUrl");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Same as getBaseUrl but for the updateUrl field of the same entry.
     */
    public static String getUpdateUrl(Context context){
        String config = FileTool.getPermanentData(context,"config");
        if (config.equals("")){
            return "";
        }else {
            try {
                JSONObject jsonObject = new JSONObject(config);
                return jsonObject.getString("updateUrl");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Reads the whole config.json asset into memory and maps it onto ConfigVo with Gson; returns
     * null if the asset cannot be read or parsed.
     */
    public static ConfigVo parserJSON(Context context){

        InputStream inputStream = null;
        ByteArrayOutputStream arrayOutputStream = null;
        try {
            inputStream = context.getAssets().open("config.json");
            arrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len = -1;
            // read returns -1 only at end of stream; writing just len bytes keeps a short final
            // chunk from adding stale buffer bytes.
            while ((len = inputStream.read(buffer)) != -1) {
                arrayOutputStream.write(buffer, 0, len);
            }
            String json = new String(arrayOutputStream.toByteArray());
            Gson gson = new Gson();
            ConfigVo configVo = gson.fromJson(json, ConfigVo.class);
            return configVo;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (arrayOutputStream != null) {
                    arrayOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Same as parserJSON(Context) but reads the asset named by fileName.
     */
    public static ConfigVo parserJSON(Context context, String fileName){

        InputStream inputStream = null;
        ByteArrayOutputStream arrayOutputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            arrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len = -1;
            while ((len = inputStream.read(buffer)) != -1) {
                arrayOutputStream.write(buffer, 0, len);
            }
            String json = new String(arrayOutputStream.toByteArray());
            Gson gson = new Gson();
            ConfigVo configVo = gson.fromJson(json, ConfigVo.class);
            return configVo;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (arrayOutputStream != null) {
                    arrayOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;

    }
}
