/*
 * Handles the negative button of the archive confirmation dialog by doing nothing; AlertDialog
 * dismisses itself on any button press, so cancelling only closes the dialog and leaves the items
 * untouched.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.content.DialogInterface;

/**
 * The cancel listener for the delete dialog.
 */
final class ArchiveCancelListener implements DialogInterface.OnClickListener {
	final ArchiveDialogFragment dialog;

	ArchiveCancelListener(final ArchiveDialogFragment dialog) {
        this.dialog = dialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
    }
}
