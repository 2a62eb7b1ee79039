/*
 * Refreshes a library fragment's adapter after a product store change. It clears the adapter,
 * reloads it from a read-only view of the store's product set and reapplies the fragment's current
 * filter. Nothing happens while the fragment has no adapter yet.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import com.alvavex.svenbenny.whitelabelapplication.ApplicationManager;

import java.util.Collections;

final class ContentChangedRunnable implements Runnable {
	final LibraryDataObserver observer;

	ContentChangedRunnable(final LibraryDataObserver observer) {
		this.observer = observer;
	}

	@Override
	public final void run() {
		if (this.observer.fragment.adapter != null) {
			this.observer.fragment.adapter.clear();

			this.observer.fragment.adapter.replaceItems(
					Collections.unmodifiableSet(ApplicationManager.getInstance().productStore.productSet));

			this.observer.fragment.adapter.getDataFilter().filter(this.observer.fragment.getFilter());
		}
	}
}
