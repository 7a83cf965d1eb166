/*
 * Sends a form POST through Retrofit to a full URL, building a fresh Retrofit per request over one
 * shared OkHttpClient and delivering callbacks on the main looper. An unparseable URL fails at
 * once without touching the network.
 */
package com.dortalin.android_web.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortalin.android_web.interfaces.IRetrofitSimple;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class RetrofitSimple {

    /**
     * Shared by every request, so its connection pool is reused.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * 回调切回主线程（Retrofit只在Dalvik上自动这样做）
     */
    private static Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    };

    /**
     * 异步post表单，回调在主线程
     *
     * @param url    完整地址
     * @param fields 表单字段，null时为空表单
     */
    public static void post(Context context, String url, Map<String, String> fields, Callback<ResponseBody> callback) {
        if (fields == null) {
            fields = new HashMap<String, String>();
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        // @Url带完整地址，baseUrl只取协议、主机和端口
        HttpUrl baseUrl = httpUrl == null ? HttpUrl.parse("http://localhost/") : httpUrl.resolve("/");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(mainExecutor)
                .build();
        Call<ResponseBody> call = retrofit.create(IRetrofitSimple.class).post(url, fields);
        if (httpUrl == null) {
            // 地址无效时不发请求，直接走失败回调
            Log.v("MyLog", "无效的地址:" + url);
            // This failure runs synchronously on the caller's thread, not through mainExecutor.
            callback.onFailure(call, new IOException("invalid url: " + url));
            return;
        }
        call.enqueue(callback);
    }
}
