package com.mogeneration.blitzpublishing.nourishmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.ApplicationManager;
import com.alvavex.svenbenny.whitelabelapplication.MessengerService;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stub.serviceplus.ServicePlusServer;

/**
 * Starts the app under Robolectric, its host here, the way a device would: the Service Plus
 * stand-in runs on this machine, WhiteLabelActivity is launched, and its own bindService calls reach
 * the app's real services. It runs the main looper until the library shows and prints what the
 * library screen lists. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  /**
   * Does the host's part for bindService: each of the app's services is created from the app's
   * own class and handed to the binding that asks for it.
   */
  public static void hostServices() {
    Application app = RuntimeEnvironment.getApplication();
    for (Class<? extends Service> type : java.util.List.of(FulfillmentService.class,
        MIBDownloadService.class, MessengerService.class)) {
      Intent intent = new Intent(app, type);
      Service service = Robolectric.buildService(type, intent).create().get();
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
          new ComponentName(app, type), service.onBind(intent));
    }
  }

  /** Runs the main looper until the condition holds, for at most the given time. */
  public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(50);
    }
    return false;
  }

  static void print(View view, StringBuilder out) {
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      out.append("  ").append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  @Test
  public void start() throws Exception {
    ServicePlusServer server = ServicePlusServer.start(18089);
    try {
      hostServices();
      ActivityController<WhiteLabelActivity> controller =
          Robolectric.buildActivity(WhiteLabelActivity.class).setup();
      runUntil(() -> !ApplicationManager.getInstance().productStore.productSet.isEmpty(), 20000);
      runUntil(() -> false, 1000);
      StringBuilder out = new StringBuilder("The library screen lists:\n");
      print(controller.get().findViewById(android.R.id.content), out);
      System.out.println(out);
    } finally {
      server.stop();
    }
  }
}
