/*
 * Receives the loaded Library, or null when the request fails.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.fulfillmentkit.model.Library;

@Deprecated
public interface LibraryListener {
    void onLibraryLoaded(Library library);
}
