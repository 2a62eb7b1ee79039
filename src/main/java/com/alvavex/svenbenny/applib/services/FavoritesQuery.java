/*
 * Wraps one favourites lookup as an Observable source. Each subscription reads the preference
 * synchronously on the subscribing thread, emits that single Boolean and completes.
 */
package com.alvavex.svenbenny.applib.services;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits whether one product is a favourite.
 */
public final class FavoritesQuery implements Observable.OnSubscribe<Boolean> {
  private final FavoritesService service;
  private final String productId;

  private FavoritesQuery(FavoritesService service, String productId) {
    this.service = service;
    this.productId = productId;
  }

  public static FavoritesQuery create(FavoritesService service, String productId) {
    return new FavoritesQuery(service, productId);
  }

  @Override
  public void call(Subscriber<? super Boolean> subscriber) {
    // An unknown id emits false rather than an error.
    subscriber.onNext(service.isFavorite(productId));
    subscriber.onCompleted();
  }
}
