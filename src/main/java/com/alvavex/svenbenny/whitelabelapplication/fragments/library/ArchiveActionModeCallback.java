/*
 * Drives the archive screen's contextual action mode. It inflates the delete menu and, when delete
 * is tapped, collects the checked ProductInfo rows from ArchiveFragment's list and passes them to
 * an ArchiveDialogFragment for confirmation. Ending the mode, after a delete or by the user, pops
 * the fragment back stack, so leaving selection mode also leaves the screen.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.support.v4.app.FragmentManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import java.util.ArrayList;

final class ArchiveActionModeCallback implements ActionMode.Callback {
	final ArchiveFragment fragment;

	ArchiveActionModeCallback(final ArchiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onPrepareActionMode(final ActionMode mode,
			final Menu menu) {
		// Returning false tells the framework the menu was not changed, so the menu inflated in
		// onCreateActionMode stays as it is.
		return false;
	}

	@Override
	public final boolean onActionItemClicked(final ActionMode mode,
			final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			// Walks every adapter position and keeps the checked ones; with rows 0 and 2 checked
			// out of 3, products holds those two items in list order.
			final int numItems = this.fragment.listView.getCount();
			final SparseBooleanArray checkedItemPosistions = this.fragment.listView.getCheckedItemPositions();
			final ArrayList<ProductInfo> products = new ArrayList<ProductInfo>();

			for (int i = 0; i < numItems; i++) {
				if (checkedItemPosistions.get(i)) {
					products.add(((ProductInfo) this.fragment.listView.getItemAtPosition(i)));
				}
			}

			// The dialog opens and the mode finishes only when something is checked; with nothing
			// checked the mode stays open.
			if (!products.isEmpty()) {
				ArchiveDialogFragment.newInstance(R.string.archive_dialog_title,
						R.string.archive_dialog_message,
						products).show(this.fragment.getFragmentManager(), null);
				mode.finish();
			}

			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public final void onDestroyActionMode(final ActionMode mode) {
		final FragmentManager fm = this.fragment.getFragmentManager();
		// getFragmentManager returns null once the fragment is detached, and the pop is skipped
		// then.
		if (fm != null) {
			fm.popBackStack();
		}
	}

	@Override
	public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		final MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.delete_contextual_menu, menu);
		return true;
	}
}
