package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Posted on the event bus when the library search opens or closes.
 */
public class SearchEvent {
	public final boolean searchIsOpen;

	public SearchEvent(final boolean searchIsOpen) {
		this.searchIsOpen = searchIsOpen;
	}
}
