package com.alvavex.svenbenny.applib.audio;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;

import de.greenrobot.event.EventBus;

/**
 * Keeps the item being played; a "stop" AudioPlaylistEvent ends its playback.
 */
public class AudioPlayerFragment extends Fragment {
	public Item currentItem;

	/**
	 * An audio item and the folder of the product it belongs to.
	 */
	public static class Item {
		public String productPath;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(final AudioPlaylistEvent event) {
		if ("stop".equals(event.mAction)) {
			this.currentItem = null;
		}
	}
}
