package com.alvavex.svenbenny.whitelabelapplication;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Class responsible for deleting directories on different thread.
 */
public final class DirectoryDeleter extends Thread {
  /**
   * Reference to application manager class.
   */
  final ApplicationManager owner;
  /**
   * Directory to be deleted in alternative thread.
   */
  final File directory;
  
  /**
   * Deletion happens only when the thread is started. Calling run directly would delete on the
   * caller's thread.
   */
  public DirectoryDeleter(ApplicationManager owner, File directory) {
    super();
    this.owner = owner;
    this.directory = directory; 
  }
  
  @Override
  public void run() {
    FileUtils.deleteQuietly(this.directory);
  }
}
