package com.alvavex.svenbenny.whitelabelapplication;

import java.io.File;
import java.io.FileFilter;

/**
 * Filenames filter mainly for filtering issue folders.
 */
final class IssueDirectoryFilter implements FileFilter {
  /**
   * Reference to application manager class.
   */
  final ApplicationManager owner;
  
  IssueDirectoryFilter(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  /**
   * Accepts only existing directories that contain an issue.xml file; plain files and missing
   * paths are rejected.
   */
  @Override
  public boolean accept(File file) {
    if (file.exists() && file.isDirectory()) {
      return new File(file.getPath() + File.separator + "issue.xml").exists();
    } else {
      return false;
    }
  }
}
