package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder;
import com.alvavex.svenbenny.mibkit.services.download.DownloadObserver;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.ServiceBinder;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Joins the app to its services: binds the fulfillment, download and messenger services, loads
 * the library once the app config is there, and keeps the products in the product store.
 */
public final class ApplicationManager {
  public static final String TAG = ApplicationManager.class.getSimpleName();
  private static final ApplicationManager instance = new ApplicationManager();

  boolean active;
  public Context context;
  WhiteLabelActivity activity;
  ServiceBinder serviceBinder;
  boolean serviceBound;
  DownloadBinder downloadBinder;
  DownloadNotifier downloadNotifier;
  public Messenger serviceMessenger;
  boolean messengerBound;
  /** Receives the messenger service's answers; the app needs none of them. */
  final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()));
  final Executor executor = Executors.newSingleThreadExecutor();
  public final ProductStore productStore = new ProductStore();
  final IssuesListener issuesListener = new IssuesListener(this);
  final SubscriptionsListener subscriptionsListener = new SubscriptionsListener(this);
  final OwnedSubscriptionsListener ownedSubscriptionsListener = new OwnedSubscriptionsListener(this);
  final LibraryLoadListener libraryListener = new LibraryLoadListener(this);
  final FulfillmentServiceConnection fulfillmentConnection = new FulfillmentServiceConnection(this);
  final DownloadServiceConnection downloadConnection = new DownloadServiceConnection(this);
  final MessengerServiceConnection messengerConnection = new MessengerServiceConnection(this);
  final DownloadObserver downloadObserver = new DownloadCompleteObserver(this);

  public static ApplicationManager getInstance() {
    return instance;
  }

  /**
   * Sets up the store and binds the three services for the given activity.
   */
  void start(WhiteLabelActivity activity) {
    this.activity = activity;
    context = activity.getApplicationContext();
    active = true;
    StoreManager.getInstance().setup(context, new PurchaseCompleteListener(this));
    context.bindService(new Intent(context, FulfillmentService.class), fulfillmentConnection,
        Context.BIND_AUTO_CREATE);
    context.bindService(new Intent(context, MIBDownloadService.class), downloadConnection,
        Context.BIND_AUTO_CREATE);
    context.bindService(new Intent(context, MessengerService.class), messengerConnection,
        Context.BIND_AUTO_CREATE);
  }

  void stop() {
    active = false;
    context.unbindService(fulfillmentConnection);
    context.unbindService(downloadConnection);
    context.unbindService(messengerConnection);
  }

  /**
   * Loads the library once the fulfillment service has its config.
   */
  static void onAppConfigLoaded(ApplicationManager owner) {
    if (owner.activity != null) {
      owner.activity.onConfigLoaded(owner.serviceBinder.service.appConfig);
    }
    owner.serviceBinder.service.fetchLibrary(owner.libraryListener, false);
  }

  /**
   * Drops the issues the library no longer lists unless they are on this device, and applies
   * its entitlements to the issues already known.
   */
  static void applyLibrary(ApplicationManager owner, Library library) {
    List<Long> available = library.getAvailableIssues();
    List<Long> entitlements = library.getEntitlements();
    for (ProductInfo product : owner.productStore) {
      if (product.kind == 1) {
        continue;
      }
      if (!available.contains(product.id) && !product.downloaded) {
        owner.productStore.remove(product);
      } else if (entitlements != null && entitlements.contains(product.id)) {
        product.setEntitled(true);
      }
    }
    owner.productStore.refresh();
  }

  /**
   * Points a downloaded product at its issue folder, and has the download service report to the
   * manager once it is bound.
   */
  static void prepareProduct(ApplicationManager owner, ProductInfo product) {
    product.path = product.downloaded && product.issueDirectory != null
        && new IssueDirectoryFilter(owner).accept(new File(product.issueDirectory))
        ? product.issueDirectory : null;
    if (owner.downloadBinder != null) {
      owner.downloadBinder.addObserver(owner.downloadObserver);
    }
  }

  File getSource() {
    return new File(serviceBinder.service.issuesDir, "products.json");
  }

  public Collection<ProductInfo> getProducts() {
    return productStore.productSet;
  }

  ProductInfo findProduct(long id) {
    for (ProductInfo product : productStore) {
      if (product.id == id) {
        return product;
      }
    }
    return null;
  }

  /**
   * Starts downloading an issue, with its notifications.
   */
  public void downloadIssue(long id) {
    ProductInfo product = findProduct(id);
    if (product == null || downloadBinder == null) {
      return;
    }
    if (downloadNotifier != null) {
      downloadNotifier.notificationInfos.put(product.contentUrl,
          new DownloadInfo(downloadNotifier, product));
    }
    product.setStatus(2);
    downloadBinder.downloadIssue(product.contentUrl, serviceBinder.service.userAgent,
        product.issueDirectory, 0);
    productStore.refresh();
  }

  public void removeProduct(ProductInfo product) {
    productStore.remove(product);
    productStore.refresh();
  }

  /**
   * Marks a product downloaded once its issue is complete, and tells Service Plus.
   */
  void onDownloadFinished(String issueUrl, boolean completed) {
    for (ProductInfo product : productStore) {
      if (issueUrl.equals(product.contentUrl)) {
        product.setStatus(completed ? 3 : 1);
        if (completed) {
          product.path = product.issueDirectory;
          FulfillmentService service = serviceBinder == null ? null : serviceBinder.service;
          if (service != null && service.configLoaded) {
            service.notifyDownloadComplete(product.id, product.mibId, null);
          }
        }
        productStore.save();
      }
    }
  }
}
