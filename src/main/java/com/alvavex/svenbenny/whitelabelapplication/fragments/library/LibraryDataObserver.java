/*
 * Refreshes its library fragment on each store change; calling run rather than start runs
 * ContentChangedRunnable on the calling thread, before onChanged returns.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.database.DataSetObserver;

final class LibraryDataObserver extends DataSetObserver {
	final BaseLibraryFragment fragment;

	LibraryDataObserver(final BaseLibraryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onChanged() {
		final Thread thread = new Thread(new ContentChangedRunnable(this));

		thread.run();
	}
}
