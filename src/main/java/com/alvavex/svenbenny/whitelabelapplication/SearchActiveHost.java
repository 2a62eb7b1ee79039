package com.alvavex.svenbenny.whitelabelapplication;

/**
 * A parent fragment that tells its library lists whether its search is open.
 */
public interface SearchActiveHost {
	boolean isSearchActive();
}
