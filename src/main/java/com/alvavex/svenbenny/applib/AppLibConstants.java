package com.alvavex.svenbenny.applib;

/**
 * Destinations that WhiteLabelActivity.navigateTo opens.
 */
public final class AppLibConstants {
  public static final int LIBRARY = 0;

  private AppLibConstants() {
  }
}
