/*
 * Retrofit GET endpoints that take a full URL and stream the response body instead of buffering
 * it; Accept-Encoding: identity asks for an uncompressed body, so its bytes match the file.
 */
package com.dortalin.android_web.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface IDownLoad {
    /**
     * get请求下载文件
     * @param url 请求url@Url可拼接
     */
    @GET
    @Streaming
    @Headers("Accept-Encoding:identity")
    Call<ResponseBody> downLoadFile(@Url String url);
    /**
     * apk下载
     */
    @GET
    @Streaming
    @Headers("Accept-Encoding:identity")
    Call<ResponseBody> downloadApk(@Url String url);
}
