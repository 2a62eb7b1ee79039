/*
 * A confirmation dialog whose title, message and issue id are stored as fragment arguments, so
 * they survive the fragment being recreated. Confirming starts the issue download through
 * ApplicationManager and switches the activity to the library. Declining only cancels the dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvavex.svenbenny.applib.AppLibConstants;

public final class DownloadPromptDialog extends DialogFragment {

    /**
     * title and msg are string resource ids, passed straight to the resource-id overloads of
     * AlertDialog.Builder.
     */
    public static DownloadPromptDialog newInstance(int title, int msg, int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("msg", msg);
        bundle.putInt("id", id);

        DownloadPromptDialog dialog = new DownloadPromptDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int message = getArguments().getInt("msg");
        final int id = getArguments().getInt("id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setTitle(title).setMessage(message).setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        // The cast below needs the host to be a WhiteLabelActivity; any other host
                        // throws ClassCastException after the download has already started.
                        ApplicationManager.getInstance().downloadIssue(id);
                        ((WhiteLabelActivity) getActivity()).navigateTo(AppLibConstants.LIBRARY);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();
    }

}
