/*
 * Turns issue records from the backend into ProductInfo entries and runs on the manager's
 * executor. Each issue is copied into a new product, which then gets its favorite state, a
 * config-based image URL and issue directory, a release date and library entitlement. Each product
 * is then prepared by ApplicationManager and added to the product store. Products with a sku are
 * sent to the store manager for a purchase-state query, whose answers DownloadStateCallback
 * applies, and the store is refreshed.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.text.TextUtils;

import com.alvavex.svenbenny.applib.services.FavoritesQuery;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.applib.util.RxUtils;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.ServicePlusUtils;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rx.Observable;

/**
 * Task responsible for processing issues loaded from service plus.
 */
final class IssueProcessingTask implements Runnable {
  /**
   * Reference to issue callback class.
   */
  final IssuesListener      owner;
  /**
   * List of issues to process.
   */
  final List                issues;
  
  IssueProcessingTask(IssuesListener owner, List issues) {
    super();
    this.owner = owner;
    this.issues = issues;
  }

  @Override
  public void run() {
    // Nothing is built if the service has come unbound or the context is gone by the time the task
    // runs.
    if (owner.owner.serviceBound && owner.owner.context != null) {
      final Library library = owner.owner.serviceBinder.service.library;
      if (library == null) {
        LogUtils.error(ApplicationManager.TAG, "Library is null when receiving issues from backend");
        return;
      }
      final List<Long> entitlements = library.getEntitlements();
      final List<ProductInfo> products = new ArrayList<ProductInfo>(this.issues.size());
      ProductInfo product;
      FulfillmentService service;
      for (ServicePlusIssue issue : (List<ServicePlusIssue>)this.issues) {
        // parse + create products from received JSON
        product = new ProductInfo(owner.owner.context);
        product.title = issue.getTitle();
        product.description = issue.getDescription();
        // With store type 0, an issue that also carries an identifier under store key 2 or 1 is
        // flagged as having an alternate sku.
        if (StoreManager.getInstance().storeType == 0) {
          if (issue.getProductIdentifier(StoreManager.getStoreKey(2)) != null
              || issue.getProductIdentifier(StoreManager.getStoreKey(1)) != null) {
            product.hasAlternateSku = true;
          }
        }
        product.sku = issue.getProductIdentifier(StoreManager.getStoreKey(
            StoreManager.getInstance().storeType));
        product.id = issue.getId();
        // The favorite flag is set later, when the query emits, on the schedulers that RxUtils
        // applies.
        Observable.create(FavoritesQuery.create(FavoritesService.getInstance(), Long.toString(product.id)))
            .compose(RxUtils.<Boolean>applySchedulers()).subscribe(product::setFavorite);
        product.loadState();
        product.kind = 0;
        product.entitled = issue.isEntitled();
        product.mibId = issue.getMibId();
        product.contentUrl = issue.getContentUrl();
        // by default all issues are available for purchase.
        product.available = true;
        product.previewImages = new ArrayList<String>();
        
        service = FulfillmentService.getInstance(); 
        // Without a loaded config, imageUrl and issueDirectory stay unset.
        if (service != null && service.configLoaded) {
          product.imageUrl = ServicePlusUtils.fillUrlTemplate(
              service.appConfig.getIssueImageUrlTemplate(), product.id, false);
          product.issueDirectory = service.issuesDir + String.valueOf(product.id);
        }
        if (issue.getPreviewImages() != null) {
          product.previewImages.addAll(issue.getPreviewImages());
        }
        if (issue.getReleaseDate() != null) {
          try {
            // The trailing Z is a quoted literal, not a zone pattern, so UTC is set explicitly; a
            // parse failure leaves releaseDate unset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            product.releaseDate = sdf.parse(issue.getReleaseDate());
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
        // Library entitlements can only add to the entitlement reported by the issue, never revoke
        // it.
        if (entitlements != null && entitlements.contains(product.id)) {
          product.setEntitled(true);
        }
        ApplicationManager.prepareProduct(owner.owner, product);
        owner.owner.productStore.add(product);
        // Only products with a sku are queried. Without a sku, a product the user is not entitled
        // to is marked unavailable.
        if (!TextUtils.isEmpty(product.sku)) {
          products.add(product);
        } else {
          if (!product.entitled) {
            product.available = false;
          }
        }
      }
      // refresh is called right after queryStates returns, not from the callback.
      StoreManager.getInstance().queryStates(products, new DownloadStateCallback(this));
      owner.owner.productStore.refresh();
    }
  }
}
