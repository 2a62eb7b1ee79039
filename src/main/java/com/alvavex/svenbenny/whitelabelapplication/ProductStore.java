package com.alvavex.svenbenny.whitelabelapplication;

import android.database.DataSetObservable;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.io.FileUtils;

/**
 * The products of the library, ordered by id, with observers told of each change on the main
 * thread. save writes them to the source file.
 */
public final class ProductStore extends DataSetObservable implements Iterable<ProductInfo> {
  public final ConcurrentSkipListSet<ProductInfo> productSet = new ConcurrentSkipListSet<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private File source;

  /**
   * Adds a product, replacing the one with the same id.
   */
  void add(ProductInfo product) {
    productSet.remove(product);
    productSet.add(product);
  }

  void remove(ProductInfo product) {
    productSet.remove(product);
  }

  /**
   * Tells the observers that the products changed.
   */
  void refresh() {
    handler.post(this::notifyChanged);
  }

  void setSource(File source) {
    this.source = source;
  }

  /**
   * Keeps an archived product listed while its files are gone.
   */
  public void markArchived(ProductInfo product) {
    product.archived = true;
    product.downloaded = false;
    product.path = null;
  }

  public void save() {
    if (source != null) {
      try {
        FileUtils.writeStringToFile(source, new Gson().toJson(productSet), StandardCharsets.UTF_8);
      } catch (IOException e) {
        LogUtils.error(ApplicationManager.TAG, "Unable to save products", e);
      }
    }
    refresh();
  }

  @Override
  public Iterator<ProductInfo> iterator() {
    return productSet.iterator();
  }
}
