/*
 * Retrofit endpoint that sends the map's entries as a form-url-encoded POST to the full URL given
 * and returns the raw body.
 */
package com.dortalin.android_web.interfaces;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IRetrofitSimple {
    /** 向服务器发起post请求（提交表单也可用） */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> post(@Url String url, @FieldMap Map<String,String> fields);
}
