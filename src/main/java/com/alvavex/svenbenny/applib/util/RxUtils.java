package com.alvavex.svenbenny.applib.util;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class RxUtils {
  private RxUtils() {
  }

  /**
   * Runs the work on the io scheduler and delivers results on the main thread.
   */
  public static <T> Observable.Transformer<T, T> applySchedulers() {
    return observable -> observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }
}
