/*
 * Confirmation dialog for archiving products. newInstance packs a title, a message and the
 * selected items into the fragment's argument Bundle, and onCreateDialog reads them back to build
 * an AlertDialog. Its yes button runs ArchiveConfirmListener on those items and its no button runs
 * ArchiveCancelListener. Keeping the data in the arguments lets the framework restore it when it
 * recreates the fragment.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import java.util.ArrayList;

public final class ArchiveDialogFragment extends DialogFragment {
	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final int title = this.getArguments().getInt("title");
		final int msg = this.getArguments().getInt("msg");
		final ArrayList items = this.getArguments().getParcelableArrayList("items");

		return new AlertDialog.Builder(this.getActivity())
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, new ArchiveConfirmListener(this, items))
				.setNegativeButton(android.R.string.no, new ArchiveCancelListener(this))
				.create();
	}

	public static ArchiveDialogFragment newInstance(final int titleId, final int messageId, final ArrayList<ProductInfo> items) {
		final Bundle args = new Bundle();
		args.putInt("title", R.string.archive_dialog_title);
		args.putInt("msg", R.string.archive_dialog_message);
		args.putParcelableArrayList("items", items);

		final ArchiveDialogFragment frag = new ArchiveDialogFragment();
		frag.setArguments(args);
		return frag;
	}
}
