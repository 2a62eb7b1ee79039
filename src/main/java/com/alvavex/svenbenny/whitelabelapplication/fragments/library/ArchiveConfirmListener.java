/*
 * Runs when the user confirms the archive dialog. For each selected product it stops audio
 * playback of that product, updates the product's state in the ApplicationManager's product store,
 * starts a DirectoryDeleter on its files and notifies the service through its messenger. The items
 * list comes from the dialog's arguments and holds ProductInfo objects, which each pass of the
 * loop casts back.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alvavex.svenbenny.applib.FragmentTags;
import com.alvavex.svenbenny.applib.audio.AudioPlayerFragment;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.whitelabelapplication.ApplicationManager;
import com.alvavex.svenbenny.whitelabelapplication.DirectoryDeleter;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

final class ArchiveConfirmListener implements DialogInterface.OnClickListener {
	final ArchiveDialogFragment dialog;
	final List items;

	ArchiveConfirmListener(ArchiveDialogFragment dialog, final List items) {
		this.dialog = dialog;
		this.items = items;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		for (final Object o : this.items) {
			final ProductInfo productInfo = (ProductInfo)o;

			// The player is looked up again for each item; a stop event is posted only when the
			// player exists, is not being removed, has a current item, and that item's productPath
			// equals this product's path.
			final AudioPlayerFragment audioPlayerFragment = (AudioPlayerFragment)this.dialog.getFragmentManager().findFragmentByTag(FragmentTags.AUDIO_PLAYER_TAG);

			if (audioPlayerFragment != null) {
				if ((!audioPlayerFragment.isRemoving()) && (audioPlayerFragment.currentItem != null) && (productInfo.path != null)) {
					if (productInfo.path.equals(audioPlayerFragment.currentItem.productPath)) {
						final AudioPlaylistEvent stopEvent = new AudioPlaylistEvent();
						stopEvent.mAction = "stop";
						EventBus.getDefault().post(stopEvent);
					}
				}
			}

			final ApplicationManager applicationManager = ApplicationManager.getInstance();
			// Products with an empty path, or whose path no longer exists on disk, are skipped
			// entirely: they get no state change, deletion, message or save.
			if (!TextUtils.isEmpty(productInfo.path)) {
				final File path = new File(productInfo.path);
				if (path.exists()) {

					if (productInfo.storageType == 2 || productInfo.storageType == 3) {
						applicationManager.removeProduct(productInfo);
					}
					if (!productInfo.archived) {
						productInfo.setStatus(1);
					} else {
						applicationManager.productStore.markArchived(productInfo);
					}

					new DirectoryDeleter(applicationManager, path).start();
					final Message message = Message.obtain();
					message.what = 6;
					final Bundle fileNameBundle = new Bundle();
					// The service receives the product directory's absolute path under issueID,
					// with isAvailable set to false. A RemoteException is swallowed so the
					// remaining items are still processed.
					fileNameBundle.putString("issueID", path.getAbsolutePath());
					fileNameBundle.putBoolean("isAvailable", false);
					message.setData(fileNameBundle);
					try {
						applicationManager.serviceMessenger.send(message);
					} catch (RemoteException e) {
						// the receiving side is gone; nothing to notify
					}

					// The store is saved once for each processed item, after that item's status
					// change.
					applicationManager.productStore.save();
				}
			}
		}
	}
}
