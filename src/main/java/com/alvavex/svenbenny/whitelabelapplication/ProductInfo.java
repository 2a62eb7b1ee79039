package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.fulfillmentkit.model.Subscription;
import com.alvavex.svenbenny.billing.ProductOrder;

import java.util.ArrayList;
import java.util.Date;

/**
 * One product of the library: an issue or a subscription. Ordered by id.
 * <ul>
 * <li>kind: 0 issue, 1 subscription.</li>
 * <li>state: the store state of its SKU (ProductOrder): 0 unknown, 1 purchasable, 2 owned, 4
 * owned through a subscription.</li>
 * <li>type: 0 regular issue, 1 issue that is listed as available only until it is downloaded.</li>
 * <li>storageType: 0 from the catalogue, 2 found only on this device, 3 kept only until deleted;
 * products of type 2 and 3 leave the library when their files are deleted.</li>
 * <li>status (kept across restarts): 0 unknown, 1 not downloaded, 2 downloading, 3 downloaded.</li>
 * </ul>
 */
public final class ProductInfo implements Parcelable, Comparable<ProductInfo> {
  private final transient Context context;
  public long id;
  public String title;
  public String description;
  public String sku;
  public String imageUrl;
  public String contentUrl;
  public String issueDirectory;
  /** The folder of the downloaded issue, or null while it is not on this device. */
  public String path;
  public int kind;
  public int state;
  public int type;
  public int storageType;
  public int status;
  public int mibId;
  public boolean available;
  public boolean entitled;
  public boolean downloaded;
  public boolean archived;
  public boolean hasAlternateSku;
  public boolean favorite;
  public Date releaseDate;
  public ArrayList<String> previewImages;

  public ProductInfo(Context context) {
    this.context = context;
  }

  private SharedPreferences preferences() {
    return context.getSharedPreferences("product_status", Context.MODE_PRIVATE);
  }

  /**
   * Reads the download status kept for this product's id.
   */
  void loadState() {
    status = preferences().getInt(String.valueOf(id), 1);
    downloaded = status == 3;
  }

  public void setStatus(int status) {
    this.status = status;
    downloaded = status == 3;
    if (status != 3) {
      path = null;
    }
    if (context != null) {
      preferences().edit().putInt(String.valueOf(id), status).apply();
    }
  }

  void setEntitled(boolean entitled) {
    this.entitled = entitled;
  }

  void setFavorite(Boolean favorite) {
    this.favorite = favorite;
  }

  void applyOrder(ProductOrder order) {
    state = order.state;
  }

  void applySubscription(Subscription subscription) {
    kind = 1;
    id = subscription.getId();
    title = subscription.getTitle();
    description = subscription.getDescription();
    sku = subscription.getProductIdentifier(
        StoreManager.getStoreKey(StoreManager.getInstance().storeType));
    available = subscription.isAvailable();
    previewImages = subscription.getSecondaryImages() == null
        ? new ArrayList<String>() : new ArrayList<>(subscription.getSecondaryImages());
  }

  @Override
  public int compareTo(ProductInfo other) {
    return Long.compare(id, other.id);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(id);
    out.writeString(title);
    out.writeString(description);
    out.writeString(sku);
    out.writeString(imageUrl);
    out.writeString(contentUrl);
    out.writeString(issueDirectory);
    out.writeString(path);
    out.writeIntArray(new int[] {kind, state, type, storageType, status, mibId});
    out.writeBooleanArray(new boolean[] {available, entitled, downloaded, archived,
        hasAlternateSku, favorite});
    out.writeLong(releaseDate == null ? Long.MIN_VALUE : releaseDate.getTime());
    out.writeStringList(previewImages);
  }

  public static final Creator<ProductInfo> CREATOR = new Creator<ProductInfo>() {
    @Override
    public ProductInfo createFromParcel(Parcel in) {
      ProductInfo p = new ProductInfo(ApplicationManager.getInstance().context);
      p.id = in.readLong();
      p.title = in.readString();
      p.description = in.readString();
      p.sku = in.readString();
      p.imageUrl = in.readString();
      p.contentUrl = in.readString();
      p.issueDirectory = in.readString();
      p.path = in.readString();
      int[] ints = in.createIntArray();
      p.kind = ints[0];
      p.state = ints[1];
      p.type = ints[2];
      p.storageType = ints[3];
      p.status = ints[4];
      p.mibId = ints[5];
      boolean[] flags = in.createBooleanArray();
      p.available = flags[0];
      p.entitled = flags[1];
      p.downloaded = flags[2];
      p.archived = flags[3];
      p.hasAlternateSku = flags[4];
      p.favorite = flags[5];
      long date = in.readLong();
      p.releaseDate = date == Long.MIN_VALUE ? null : new Date(date);
      p.previewImages = in.createStringArrayList();
      return p;
    }

    @Override
    public ProductInfo[] newArray(int size) {
      return new ProductInfo[size];
    }
  };
}
