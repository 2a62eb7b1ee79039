package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives the app's messages: code 1 registers the reply messenger of a client, code 6 tells
 * that an issue folder ("issueID") became available or not ("isAvailable"). The availability is
 * kept and passed on to every registered client.
 */
public final class MessengerService extends Service {
  final Set<Messenger> clients = new CopyOnWriteArraySet<>();
  final Map<String, Boolean> availability = new ConcurrentHashMap<>();

  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1 && msg.replyTo != null) {
        clients.add(msg.replyTo);
      } else if (msg.what == 6) {
        availability.put(msg.getData().getString("issueID"),
            msg.getData().getBoolean("isAvailable"));
        for (Messenger client : clients) {
          Message copy = Message.obtain(null, 6);
          copy.setData(msg.getData());
          try {
            client.send(copy);
          } catch (RemoteException e) {
            clients.remove(client);
          }
        }
      }
    }
  });

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
