/*
 * Measures or empties the app's disk cache folder on a new background thread and reports the
 * result through a LocalBroadcastManager broadcast with action "listener". Receivers tell the
 * replies apart by the listenerName extra ("getCacheSize" or "clearCache"). They read the byte
 * count as {"size":n} from the data extra, with errCode "0". Clearing also deletes every
 * DownFileSheet row along with the files.
 */
package com.dortalin.android_web.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dortalin.android_web.db.sheet.DownFileSheet;
import com.dortalin.android_web.tools.FileTool;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {

    /** 获取缓存大小 */
    public static void handle_getCacheSize(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both handlers resolve the same "cache/" directory, so the size reported here
                // covers what clearCache deletes.
                String path = FileTool.getDiskFileDir(context, "cache/").getPath();
                long size = FileTool.getFileSize(path);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("size",size);
                    Intent intent = new Intent("listener");
                    intent.putExtra("listenerName","getCacheSize");
                    intent.putExtra("data",jsonObject.toString());
                    intent.putExtra("errCode","0");
                    intent.putExtra("errMsg","获取缓存大小成功");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** 删除缓存 */
    public static void handle_clearCache(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = FileTool.getDiskFileDir(context, "cache/").getPath();
                FileTool.deleteFolder(path);
                // Realm instances are bound to their thread, so this one is opened, used and
                // closed on the worker thread.
                final Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.delete(DownFileSheet.class);
                    }
                });
                realm.close();
                // Measured after deletion, so the reply carries the size that remains, not the
                // size freed.
                long size = FileTool.getFileSize(path);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("size",size);
                    Intent intent = new Intent("listener");
                    intent.putExtra("listenerName","clearCache");
                    intent.putExtra("data",jsonObject.toString());
                    intent.putExtra("errCode","0");
                    intent.putExtra("errMsg","清空缓存成功");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
