package com.alvavex.svenbenny.applib;

/**
 * Tags under which shared fragments are added to and found in a fragment manager.
 */
public final class FragmentTags {
	public static final String AUDIO_PLAYER_TAG = "audio_player";
}
