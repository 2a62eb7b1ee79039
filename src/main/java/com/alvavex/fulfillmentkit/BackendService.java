/*
 * Declares the Service Plus v5 endpoints that Retrofit turns into calls. The config, library,
 * subscription and Google purchase endpoints return a Call that the caller executes. The issue,
 * category and Amazon endpoints return an rx Observable, which sends its request only when
 * subscribed. Request bodies are plain maps of parameters.
 */
package com.alvavex.fulfillmentkit;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Retrofit interface of the Service Plus v5 API. Paths are relative to the v5/ base URL; id lists
 * are comma separated.
 */
public interface BackendService {

    @GET( "config" )
    Call<ApplicationConfig> getApplicationConfigCall();

    /**
     * The session token goes in the query string, so it becomes part of the request URL.
     */
    @GET( "library" )
    Call<Library> getLibraryCall( @Query( "session_token" ) String sessionToken );

    @GET( "subscriptions/{ids}" )
    Call<Collection<Subscription>> getSubscriptionsCall( @Path( "ids" ) String ids );

    /**
     * Cached by the http client; fetchLibrary purges these responses by their URL.
     */
    @GET( "issues/{ids}" )
    Observable<List<Issue>> getIssues( @Path( "ids" ) String ids );

    @GET( "categories" )
    Observable<Categories> categories();

    /**
     * Returns Call<Void>, so only the response status carries the outcome and no body is read.
     */
    @POST( "purchases/google" )
    Call<Void> verifyGooglePurchaseCall( @Body Map<String, Object> params );

    @POST( "purchases/google/cancel" )
    Call<Void> cancelGoogleSubscriptionCall( @Body Map<String, Object> params );

    /**
     * Wrapped in Response so that a subscriber can read a non-2xx status itself instead of
     * receiving it as an error.
     */
    @POST( "purchases/amazon/issues/{sku}" )
    Observable<Response<Void>> verifyAmazonIssuePurchase( @Path( "sku" ) String sku, @Body Map<String, Object> body );

    @POST( "purchases/amazon/subscriptions/{sku}" )
    Observable<Response<Void>> verifyAmazonSubscriptionPurchase( @Path( "sku" ) String sku, @Body Map<String, Object> body );

    @POST( "purchases/amazon/updates" )
    Observable<Response<Void>> updateAmazonPurchases( @Body Map<String, Object> body );

    /**
     * Both ids fill the path and the token goes in the query: issue 7 with resource 2 posts to
     * downloads/7/2.
     */
    @POST( "downloads/{issue_id}/{resource_id}" )
    Call<Void> notifyDownloadCompleteCall( @Path( "issue_id" ) long issueId, @Path( "resource_id" ) int resourceId,
                                           @Query( "session_token" ) String sessionToken );
}
