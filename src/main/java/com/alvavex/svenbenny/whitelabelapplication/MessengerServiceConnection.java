/*
 * Binds a messenger-based service by wrapping the binder in a Messenger and marking it bound. It
 * then sends an initial message with what 1, whose replyTo is the manager's replyMessenger so the
 * service can answer. Disconnecting clears both the messenger and the flag.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

final class MessengerServiceConnection implements ServiceConnection {
  /**
   * Reference to application manager class.
   */
  final ApplicationManager owner;
  
  MessengerServiceConnection(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onServiceConnected(final ComponentName service, final IBinder binder) {
    owner.serviceMessenger = new Messenger(binder);
    owner.messengerBound = true;
    
    Message msg = Message.obtain(null, 1);
    msg.replyTo = owner.replyMessenger;
    // A RemoteException on send is caught and ignored, so the bound flag stays true even when the
    // message was not delivered.
    try {
      owner.serviceMessenger.send(msg);
    } catch (RemoteException e) {
    }
  }

  @Override
  public void onServiceDisconnected(final ComponentName service) {
    owner.serviceMessenger = null;
    owner.messengerBound = false;
  }
}
