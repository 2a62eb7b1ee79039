package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * Applies changes when the app is upgraded.
 */
public final class UpdateMigrator {
    /**
     * Threshold for the issues folder migration; stored versions below it trigger the migration.
     */
    private static final AppVersion currentVersion = new AppVersion(5, 4, 0);

    /**
     * Compares the stored version with the app's version and migrates the issues folder for
     * installs older than 5.4.0.
     * If no version was stored yet, the version is treated as 0.0.0.
     * @param context Context used for the preferences and the downloads directory
     */
    static void checkVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "svenbenny_update_prefs", Context.MODE_PRIVATE);

        String version = sharedPreferences.getString("svenbenny_version", null);

        // A fresh install is recorded at once and then treated as 0.0.0, so it always goes through
        // the migration check below.
        if (version == null) {
            // No version string stored yet
            sharedPreferences.edit().putString("svenbenny_version", "6.3.0").apply();
            version = "0.0.0";
        } else if (version.equals("6.3.0")) {
            // Already on this version, nothing to do.
            return;
        }

        // Example: a stored "5.3.9" is older than 5.4.0 and migrates, while "5.4.0" or newer only
        // gets the version rewritten.
        if (new AppVersion(version).compareVersions(currentVersion) < 0) {
            // The stored version is older than 5.4.0, apply upgrade changes.

            File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Returning here skips the final write, so an older stored version stays and the
            // migration is tried again on the next call.
            if (downloads == null) {
                return; // No external dir available -> do nothing
            }

            new IssueFolderMigrationTask(downloads.getAbsolutePath() + File.separator + "my_issues").execute();
        }

        sharedPreferences.edit().putString("svenbenny_version", "6.3.0").apply();
    }
}
