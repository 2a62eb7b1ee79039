/*
 * Runs the app's single activity. Each creation runs the update version check, starts analytics
 * with errors sent to the error logger, and starts the application manager, which destroy stops
 * again. The library fragment is added only on a fresh start. A static reference to the live
 * instance lets notifyError show a toast from code with no context of its own.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.svenbenny.applib.AppLibConstants;
import com.alvavex.svenbenny.whitelabelapplication.fragments.library.LibraryFragment;

import rx.Observable;

/**
 * The launcher: migrates older installs, starts crash reporting, has the application manager bind
 * the services, and shows the library.
 */
public class WhiteLabelActivity extends FragmentActivity {
  private static final String TAG = WhiteLabelActivity.class.getSimpleName();
  /**
   * Set in onCreate and cleared in onDestroy. While it is null, notifyError only logs.
   */
  private static WhiteLabelActivity current;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    current = this;
    UpdateMigrator.checkVersion(this);
    // Observable.just emits once into the initializer. Under RxJava an exception thrown there goes
    // to ErrorLogger instead of failing onCreate.
    Observable.just(true).subscribe(new AnalyticsInitializer(this), ErrorLogger.getInstance());
    ApplicationManager.getInstance().start(this);
    // On recreation the fragment manager restores the library itself, so adding it again would
    // stack a second copy.
    if (savedInstanceState == null) {
      navigateTo(AppLibConstants.LIBRARY);
    }
  }

  @Override
  protected void onDestroy() {
    ApplicationManager.getInstance().stop();
    // Clears the reference only if it still points here, so a newer instance created before this
    // one is destroyed keeps it.
    if (current == this) {
      current = null;
    }
    super.onDestroy();
  }

  /**
   * Registers the analytics trackers the loaded config names.
   */
  void onConfigLoaded(ApplicationConfig config) {
    Observable.just(true).subscribe(new AnalyticsSetup(this, config), ErrorLogger.getInstance());
  }

  public void navigateTo(int destination) {
    if (destination == AppLibConstants.LIBRARY) {
      getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content, new LibraryFragment(), LibraryFragment.TAG).commit();
    }
  }

  public static void logError(Throwable throwable) {
    // String.valueOf turns a missing message into the text "null", so a throwable without a
    // message still logs and, in notifyError, still toasts.
    Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
  }

  public static void notifyError(Throwable throwable) {
    logError(throwable);
    if (current != null) {
      Toast.makeText(current, String.valueOf(throwable.getMessage()), Toast.LENGTH_LONG).show();
    }
  }
}
