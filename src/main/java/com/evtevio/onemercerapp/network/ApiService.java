/*
 * Declares the Retrofit endpoints, each relative to the base URL set in ApiClient. GET methods
 * pass their arguments as query parameters, and the one POST sends form-encoded fields. Each
 * method returns a Call that sends nothing until it is executed or enqueued. Gson parses the body
 * into the declared type, except for the feedback post, which returns the raw ResponseBody.
 */
package com.evtevio.onemercerapp.network;

import com.evtevio.onemercerapp.articlemodel.Article;
import com.evtevio.onemercerapp.brightcove.BrightcoveVideoResponse;
import com.evtevio.onemercerapp.model.HomePageContent;
import com.evtevio.onemercerapp.privacy.PrivacyPageResponse;
import com.evtevio.onemercerapp.search.SearchResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    @GET("getHomePageContent")
    Call<HomePageContent> getHomePageContent();

    @GET("getBrightcoveData")
    Call<BrightcoveVideoResponse> getBrightcoveData(@Query("assetType") String assetType,
                                                    @Query("limit") int limit,
                                                    @Query("startIndex") int startIndex);

    @GET("getArticleDetails")
    Call<Article> getArticleDetails(@Query("article_path") String path);

    /**
     * FormUrlEncoded is required for Field parameters; each becomes a name=value pair in the body,
     * and Retrofit leaves out any field whose argument is null.
     */
    @FormUrlEncoded
    @POST("postFeedBackData")
    Call<ResponseBody> postFeedbackData(@Field("user_feedback") String feedback,
                                        @Field("user_email") String email,
                                        @Field("app_version") String appVersion,
                                        @Field("iOS_version") String iOSVersion,
                                        @Field("android_version") String androidVersion,
                                        @Field("device_type") String deviceInfo,
                                        @Field("time_stamp") String currentTimestamp);

    @GET("getNextArticle")
    Call<Article> getNextArticle(@Query("counter") int counter,
                                 @Query("currentindex") int currentindex,
                                 @Query("topic") String topic);

    @GET("getSearchResults")
    Call<SearchResponse> getSearchResults(@Query("query") String query, @Query("limit") int limit,
                                          @Query("offset") int offset);

    @GET("getPrivacyTnC")
    Call<PrivacyPageResponse> getPrivacyTnC(@Query("pageType") String pageType);

    /**
     * Returns searchresult.SearchResponse, a different class from the search.SearchResponse used
     * by getSearchResults, which is why the full name is written here.
     */
    @GET("getArticleListByTag")
    Call<com.evtevio.onemercerapp.searchresult.SearchResponse> getArticleListByTag(@Query("topic") String topic,
                                                  @Query("limit") int limit,
                                                  @Query("startIndex") int startIndex);
}
