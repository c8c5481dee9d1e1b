/*
 * Lazily builds one Retrofit instance and the ApiService proxy created from it, caching both in
 * static fields so that later calls reuse them. Requests go through an OkHttp client that runs a
 * BASIC-level logging interceptor and then AuthRetryInterceptor, against AppConfig.serviceBaseUrl.
 * Gson converts the bodies.
 */
package com.evtevio.onemercerapp.network;

import com.evtevio.onemercerapp.util.AppConfig;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static ApiService apiService;
    private static Retrofit retrofit;
    static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

    public static ApiService getApiService() {
        if (apiService == null) {
            apiService = buildRetrofit().create(ApiService.class);
        }

        return apiService;
    }

    private static Retrofit buildRetrofit() {
        if (retrofit == null) {
            // Interceptors run in the order they are added, so logging sees each request before
            // AuthRetryInterceptor sends it and sees the response that interceptor returns.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.addInterceptor(loggingInterceptor);
            clientBuilder.addInterceptor(new AuthRetryInterceptor());
            retrofit = new Retrofit.Builder().baseUrl(AppConfig.serviceBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create()).client(clientBuilder.build()).build();
        }

        return retrofit;
    }
}
