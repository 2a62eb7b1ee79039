package com.alvavex.svenbenny.whitelabelapplication.adapters;

/**
 * Gives the search query a library list was opened with.
 */
public interface SearchQueryProvider {
	String getSearchQuery();
}
