package com.alvavex.fulfillmentkit.internal;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the given user agent with every request, replacing the http client's own.
 */
public final class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor( String userAgent ) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept( Chain chain ) throws IOException {
        return chain.proceed( chain.request().newBuilder().header( "User-Agent", userAgent ).build() );
    }
}
