package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the event bus to control audio playback; the action "stop" ends it.
 */
public class AudioPlaylistEvent {
	public String mAction;
}
