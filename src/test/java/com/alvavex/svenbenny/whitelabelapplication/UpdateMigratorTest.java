/*
 * Runs UpdateMigrator.checkVersion against an earlier install laid out on disk. A stored version
 * below 5.4.0 must migrate the issue folders, shown by a .downloaded marker appearing in the
 * vertical folder. Version 5.4.0 or later must leave the folder as it is. Both cases must end with
 * 6.3.0 stored. The file also checks that AppVersion equality holds between its string and numeric
 * forms, and that ErrorLogger and ErrorNotifier log or toast a throwable once an activity exists.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.mogeneration.blitzpublishing.nourishmagazine.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateMigratorTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Stores the given version and builds my_issues/7/verticals/news under the external Downloads
   * folder, with an issue.xml file in issue folder 7. Returns the marker path, which does not
   * exist yet.
   */
  private File installIssue(String storedVersion) {
    // commit writes synchronously, so the version is stored before checkVersion reads it.
    context.getSharedPreferences("svenbenny_update_prefs", 0).edit()
        .putString("svenbenny_version", storedVersion).commit();
    File vertical = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        "my_issues/7/verticals/news");
    vertical.mkdirs();
    try {
      // Two parents up from news, through verticals, is issue folder 7.
      new File(vertical.getParentFile().getParentFile(), "issue.xml").createNewFile();
    } catch (java.io.IOException e) {
      // Rethrown unchecked so the helper needs no throws clause.
      throw new AssertionError(e);
    }
    return new File(vertical, ".downloaded");
  }

  @Test
  public void installsOlderThan540MigrateTheirIssueFolders() throws Exception {
    File marker = installIssue("5.3.9");
    UpdateMigrator.checkVersion(context);
    // The marker may appear only after checkVersion returns, so the test waits on it through
    // Launcher.runUntil with a limit of 5000.
    assertTrue(Launcher.runUntil(marker::exists, 5000));
    assertEquals("6.3.0", context.getSharedPreferences("svenbenny_update_prefs", 0)
        .getString("svenbenny_version", null));
  }

  @Test
  public void installsFrom540OnOnlyRecordTheVersion() throws Exception {
    File marker = installIssue("5.4.0");
    UpdateMigrator.checkVersion(context);
    // The condition is never true, so the whole 300 limit passes. This gives any background
    // migration time to act before the test checks that the marker is still absent.
    Launcher.runUntil(() -> false, 300);
    assertFalse(marker.exists());
    assertEquals("6.3.0", context.getSharedPreferences("svenbenny_update_prefs", 0)
        .getString("svenbenny_version", null));
  }

  @Test
  public void versionsBuiltFromNumbersCompareByThem() {
    // "6.3.0" and the numbers 6, 3, 0 must give equal versions.
    assertEquals(new AppVersion("6.3.0"), new AppVersion(6, 3, 0));
  }

  @Test
  public void errorHelpersHandThrowablesToTheActivity() {
    // The activity is created first because the test expects both helpers to reach it.
    Robolectric.buildActivity(WhiteLabelActivity.class).create();
    ErrorLogger.getInstance().call(new IllegalStateException("logged"));
    // Searches Robolectric's captured log for an entry whose throwable has exactly this message.
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.throwable != null
        && "logged".equals(l.throwable.getMessage())));
    ErrorNotifier.getInstance().call(new IllegalStateException("shown"));
    assertEquals("shown", ShadowToast.getTextOfLatestToast());
  }
}
