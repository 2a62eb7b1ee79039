/*
 * Lazily builds one shared instance on the application manager's context. It answers lookups from
 * a private preferences file named favorites, which holds each product id as a boolean key.
 */
package com.alvavex.svenbenny.applib.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavex.svenbenny.whitelabelapplication.ApplicationManager;

/**
 * The user's favourite products, kept in the app's preferences by product id.
 */
public final class FavoritesService {
  private static FavoritesService instance;
  private final SharedPreferences preferences;

  private FavoritesService(Context context) {
    preferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
  }

  /**
   * Synchronized so that two first callers cannot build two instances. The manager's context must
   * be set before the first call.
   */
  public static synchronized FavoritesService getInstance() {
    if (instance == null) {
      instance = new FavoritesService(ApplicationManager.getInstance().context);
    }
    return instance;
  }

  public boolean isFavorite(String productId) {
    return preferences.getBoolean(productId, false);
  }
}
