package com.mogeneration.blitzpublishing.nourishmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
      WhiteLabelActivity activity = Robolectric.buildActivity(WhiteLabelActivity.class).setup().get();
      ViewGroup tabs = activity.findViewById(R.id.library_tabs);
      runUntil(() -> !ApplicationManager.getInstance().productStore.productSet.isEmpty()
          && tabs.getChildCount() > 4, 20000);
      runUntil(() -> false, 1000);
      StringBuilder out = new StringBuilder("The library screen lists:\n");
      // each list of the library in turn, the archive (which leaves the library) and search aside
      for (int i = 0; i < tabs.getChildCount(); i++) {
        Button tab = (Button) tabs.getChildAt(i);
        String name = tab.getText().toString();
        if (!name.equals(activity.getString(R.string.library_archive))
            && !name.equals(activity.getString(R.string.library_search))) {
          tab.performClick();
          runUntil(() -> false, 500);
          out.append(name).append(":\n");
          print(activity.findViewById(R.id.library_content), out);
        }
      }
      System.out.println(out);
    } finally {
      server.stop();
    }
  }
}
