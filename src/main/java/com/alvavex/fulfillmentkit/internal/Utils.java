/*
 * Two static helpers: join turns any iterable into a comma-separated string, and
 * removeMatchingUrls evicts OkHttp cache entries whose URL fully matches a regular expression.
 */
package com.alvavex.fulfillmentkit.internal;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Cache;

public final class Utils {

    public static String join( Iterable<?> iterable ) {
        String str;
        Iterator<?> iterator;

        iterator = iterable.iterator();
        if( !iterator.hasNext() ) {
            str = "";
        } else {
            StringBuilder builder = new StringBuilder();

            for( Object item : iterable ) {
                builder.append( item ).append( ',' );
            }

            // Each item is followed by a comma, so the last character is dropped. [1, 2, 3]
            // becomes "1,2,3" with no spaces, and a null item appears as "null".
            str = builder.deleteCharAt( builder.length() - 1 ).toString();
        }

        return str;
    }

    public static void removeMatchingUrls( Cache cache, String path ) {
        try {
            Iterator<String> iterator = cache.urls();

            while( iterator.hasNext() ) {
                final String urlPath = iterator.next();
                boolean matches = urlPath.matches( path );

                if( matches ) {
                    iterator.remove();
                }
            }
        } catch( IOException e ) {
            Log.e( "", "Unable to remove data from cache", e );
        }
    }
}
