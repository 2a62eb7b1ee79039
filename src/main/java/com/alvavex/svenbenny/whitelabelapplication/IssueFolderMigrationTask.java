package com.alvavex.svenbenny.whitelabelapplication;

import android.os.AsyncTask;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Brings issue folders of installs older than 5.4.0 up to date. Those versions downloaded issues
 * whole, so their verticals lack the ".downloaded" marker that progressive downloads leave in each
 * finished vertical; the task adds it to every vertical of every issue folder.
 */
final class IssueFolderMigrationTask extends AsyncTask<Void, Void, Void> {
  final String issuesPath;

  IssueFolderMigrationTask(String issuesPath) {
    this.issuesPath = issuesPath;
  }

  @Override
  protected Void doInBackground(Void... params) {
    File[] issues = new File(issuesPath).listFiles(new IssueDirectoryFilter(null));
    if (issues == null) {
      return null;
    }
    for (File issue : issues) {
      File[] verticals = new File(issue, "verticals").listFiles(File::isDirectory);
      if (verticals != null) {
        for (File vertical : verticals) {
          try {
            FileUtils.touch(new File(vertical, ".downloaded"));
          } catch (IOException e) {
            LogUtils.error(ApplicationManager.TAG, "Unable to migrate " + vertical, e);
          }
        }
      }
    }
    return null;
  }
}
