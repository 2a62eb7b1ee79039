/*
 * An Android Service that sets up an OkHttp client with a disk cache and a user-agent interceptor,
 * and builds a Retrofit BackendService on top of it. It then loads the application config, the
 * library, subscriptions and purchase endpoints through that client. onCreate stores the instance
 * statically and starts the config load, or waits for connectivity if the device is offline;
 * onDestroy undoes both. The loading flags keep overlapping config or library requests from
 * starting, and config listeners share one set. notifyDownloadComplete throws unless configLoaded
 * is set, and the purchase methods return false unless it is set.
 */
package com.alvavex.svenbenny.serviceplus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavex.fulfillmentkit.BackendService;
import com.alvavex.fulfillmentkit.R;
import com.alvavex.fulfillmentkit.internal.UserAgentInterceptor;
import com.alvavex.fulfillmentkit.internal.Utils;
import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.model.Subscription;
import com.alvavex.fulfillmentkit.model.Banner;
import com.alvavex.fulfillmentkit.internal.BannerTypeAdapter;
import com.alvavex.fulfillmentkit.model.Library;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

@Deprecated
public class FulfillmentService extends Service {
    private static final String TAG = FulfillmentService.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static FulfillmentService instance;

    /**
     * Binder returned to clients binding to {@link FulfillmentService}.
     */
    private final ServiceBinder binder = new ServiceBinder(this);

    /**
     * Current {@link Library}.
     */
    public Library library;

    /**
     * Current {@link ApplicationConfig}.
     */
    public ApplicationConfig appConfig;

    /**
     * Built in onCreate; fetchLibrary also reaches into its cache to purge stored issue responses.
     */
    private OkHttpClient httpClient;

    /**
     * A {@link Set} of listeners waiting for load completion.
     */
    final Set<AppConfigListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Boolean telling whether {@link #library} is loading.
     */
    boolean loadingLibrary;

    /**
     * Boolean telling whether {@link #appConfig} is loading.
     */
    boolean loadingConfig;

    /**
     * Boolean telling whether {@link #appConfig} is loaded.
     */
    public boolean configLoaded;

    /**
     * Retrofit proxy created in onCreate; every network method in this class sends its requests
     * through it.
     */
    public BackendService backendService;

    /**
     * Maximum number of issues per request.
     */
    public int maxIssueRequestSize;

    /**
     * Keeps track of whether we've registered an BroadcastReceiver to listen for connectivity changes
     */
    boolean receiverRegistered;

    /**
     * Current Session ID
     */
    public String sessionToken;

    /**
     * Current brand app name.
     */
    private String brandName;

    /**
     * Directory containing downloaded issues.  This may be either external storage or the internal storage depending on
     * whether external storage is mounted.
     */
    public String issuesDir;

    /**
     * Directory for app's okhttp3 cache.
     */
    private String cacheDir;

    /**
     * Built once in onCreate and attached to every request by the interceptor on httpClient.
     */
    public String userAgent;

    /**
     * Has the Banner adapter registered; it is used for both the Retrofit converter and the
     * ServicePlusUtils.convert round trips here and in the batch callbacks.
     */
    Gson gson;

    /* Exposed methods */

    /**
     * @return Static instance of the service.
     */
    public static FulfillmentService getInstance() {
        return instance;
    }

    /**
     * Filters out expired subscriptions.
     *
     * @param library the library
     * @return the library with expired issues removed
     */
    private static Library removeExpiredProducts(Library library) {
        // A product is removed from both available issues and entitlements when its expiry has
        // passed or its expiry string cannot be parsed. Example: an expiry one hour ago gives a
        // difference of about -3,600,000 ms, which is below zero, so the product is dropped.
        if (library.getExpiredProducts() != null) {
            for (long productId : library.getExpiredProducts()) {
                try {
                    String expiry = library.getExpiredProductExpiryDate(productId);
                    // The pattern matches a literal Z, so the zone must be forced to UTC;
                    // otherwise the device zone would shift the parsed instant.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));

                    if (df.parse(expiry).getTime() - System.currentTimeMillis() < 0) {
                        library.getAvailableIssues().remove(productId);
                        library.getEntitlements().remove(productId);
                    }
                } catch (ParseException e) {
                    library.getAvailableIssues().remove(productId);
                    library.getEntitlements().remove(productId);
                }
            }
        }
        return library;
    }

    public final void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        // Written to the same preferences file and key that onCreate reads, so the token survives
        // a service restart.
        SharedPreferences pref = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE);
        pref.edit().putString("session_token_key", this.sessionToken).apply();
    }


    /* Android lifecycle methods */

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        SharedPreferences pref = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE);
        this.sessionToken = pref.getString("session_token_key", null);

        String basePath = "";
        // Downloads and the HTTP cache go to app-specific external storage when it is mounted, and
        // to internal files otherwise.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Use external storage
            File filesDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            basePath = filesDir.getAbsolutePath();
        } else {
            basePath = getApplicationContext().getFilesDir().getAbsolutePath();
        }

        // Example: a basePath of /data/files gives /data/files/my_issues/ with a trailing
        // separator.
        issuesDir = basePath + File.separator + "my_issues" + File.separator;
        cacheDir = basePath + File.separator + "cache" + File.separator;

        File f = new File(issuesDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        f = new File(cacheDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        brandName = getResources().getString(R.string.brand_app_name);
        String brandId = getString(R.string.brand_id);
        String apiKey = getString(R.string.brand_api_key);
        String appVersion = getAppVersion();
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        StringBuilder userAgentBuilder = new StringBuilder();

        userAgentBuilder.append(brandId).append(' ');
        userAgentBuilder.append(appVersion).append(" (");

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Width and height are reported as in landscape orientation
        int orientation = getResources().getConfiguration().orientation;
        // Both dimensions are reported as in landscape orientation. Example: in portrait with
        // metrics of 1080 by 1920, width becomes 1920 and height becomes 1080.
        int width = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? metrics.widthPixels : metrics.heightPixels;
        int height = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? metrics.heightPixels : metrics.widthPixels;

        boolean amazonManufacturer = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
        // The store_amazon resource wins, then store_google; if neither is set, an Amazon-made
        // device reports Amazon and any other device reports Android.
        userAgentBuilder
                .append(getResources().getBoolean(R.bool.store_amazon) ? "Amazon" : (getResources().getBoolean(R.bool.store_google) ? "GooglePlay" : (amazonManufacturer ? "Amazon" : "Android")))
                .append(' ')
                .append(width)
                .append('x')
                .append(height)
                .append(' ')
                .append((int) metrics.xdpi)
                .append("ppi;");

        userAgentBuilder.append(" Android ").append(Build.VERSION.RELEASE).append("; ");
        userAgentBuilder.append(locale).append("; ");
        userAgentBuilder.append(brandId).append("; ");
        userAgentBuilder.append(appVersion).append("; ");
        // getDeviceUuid can return null, and StringBuilder then appends the text null.
        userAgentBuilder.append(getDeviceUuid()).append("; ");
        userAgentBuilder.append(apiKey).append(')');
        userAgent = userAgentBuilder.toString();

        // The cache holds 1048576 bytes (1 MiB). Both timeouts are 30 seconds.
        httpClient = new OkHttpClient.Builder()
                .cache(new Cache(new File(cacheDir), 1048576L))
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new UserAgentInterceptor(userAgent))
                .build();

        // Register the Banner type adapter on the builder
        GsonBuilder builder = new GsonBuilder();
        // nullSafe makes Gson write and read JSON null without calling the Banner adapter.
        builder.registerTypeAdapter(Banner.class, new BannerTypeAdapter().nullSafe());

        gson = builder.create();
        // This resource value is the default; a successful config load replaces it when the config
        // reports a positive size.
        maxIssueRequestSize = getResources().getInteger(R.integer.max_request_size);

        // Service Plus endpoint
        backendService = new Retrofit.Builder()
                .baseUrl(getString(R.string.service_plus_url) + "v5/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(BackendService.class);

        // Checks connectivity once at creation to decide whether the config load can start now.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressWarnings("ConstantConditions") NetworkInfo active = cm.getActiveNetworkInfo();

        // If we are offline, then we can't successfully load the app config, so wait to do so until connectivity
        // is restored.  Otherwise, load the config immediately.
        if (active == null || !active.isConnectedOrConnecting()) {
            // The receiver stays registered until a broadcast finds the device online.
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        } else {
            fetchAppConfig(null);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is why the flag is checked first.
        if (receiverRegistered) {
            // Unregister the connectivity receiver registered in onCreate
            unregisterReceiver(connectivityReceiver);
        }
        listeners.clear();
        // Clears the static reference so getInstance does not hand out a destroyed service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /* Public methods */

    /**
     * Binds a listener to the app config load event.
     *
     * @param listener The listener to add
     */
    public final void addListener(AppConfigListener listener) {
        // The copy-on-write set stores a listener added twice only once. Callbacks iterate over a
        // snapshot, so removals during notification do not disturb the loop.
        listeners.add(listener);
    }

    /**
     * Unbinds a previously bound listener.
     *
     * @param listener The listener to remove.
     */
    public final void removeListener(AppConfigListener listener) {
        listeners.remove(listener);
    }


    /* Internal methods */

    /**
     * @return app versionName, or 0.1 if not found.
     */
    private String getAppVersion() {
        PackageManager pm = getPackageManager();
        String packageName = getApplicationInfo().packageName;
        // Returned unchanged if the package lookup throws; versionName itself can still be null.
        String version = "0.1";
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            version = pInfo.versionName;
        } catch (NameNotFoundException e) {
            //let version equal "0.1"
        }
        return version;
    }

    /**
     * @return The device's UUID, based on the IMEI, the Wi-Fi MAC address or the ANDROID_ID.
     */
    public final String getDeviceUuid() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Tries the telephony device id first, then the Base64 of the Wi-Fi MAC address, then
        // ANDROID_ID.
        String numString = telephonyManager.getDeviceId();
        if (numString == null) {
            String macAddr = wManager.getConnectionInfo().getMacAddress();
            if (macAddr != null) {
                numString = new String(Base64.encode(macAddr.getBytes(), Base64.DEFAULT));
            }
        }
        if (numString == null || numString.length() == 0) {
            numString = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (numString != null && numString.length() > 0) {
            // A name-based UUID from the same source string is the same on every call, so the
            // value is stable for a device. The method returns null only when all three sources
            // are null or empty.
            UUID id = UUID.nameUUIDFromBytes(numString.getBytes());
            numString = id.toString();
        } else {
            numString = null;
        }
        return numString;
    }

    /**
     * Fetches application configuration data.
     */
    public final void fetchAppConfig(AppConfigListener listener) {
        // A listener passed here receives one result and is then removed; listeners added through
        // addListener stay for later loads.
        if (listener != null) {
            listeners.add(listener);
        }
        // While a load is in flight, later calls only register their listener, and all of them are
        // notified by the single pending response.
        if (!loadingConfig) {
            loadingConfig = true;
            backendService.getApplicationConfigCall().enqueue(new Callback<ApplicationConfig>() {
                @Override
                public final void onResponse(Call<ApplicationConfig> call, Response<ApplicationConfig> response) {
                    loadingConfig = false;
                    if (!response.isSuccessful()) {
                        // A non-success status follows the same path as a network failure, so
                        // listeners receive null.
                        onFailure(call, new IOException("Non success response"));
                    } else {
                        appConfig = ServicePlusUtils.convert(ApplicationConfig.class, response.body(), gson);
                        // A non-positive size from the server leaves the resource default in
                        // place.
                        if (appConfig.getMaxIssueRequestSize() > 0) {
                            maxIssueRequestSize = appConfig.getMaxIssueRequestSize();
                        }
                        // configLoaded is never reset, so a later failed reload leaves it true
                        // while appConfig becomes null.
                        configLoaded = true;
                        for (AppConfigListener l : listeners) {
                            l.onConfigLoaded(appConfig);
                        }
                        if (listener != null) {
                            listeners.remove(listener);
                        }
                    }
                }

                @Override
                public final void onFailure(Call<ApplicationConfig> call, Throwable t) {
                    loadingConfig = false;
                    // Listeners notified after a failure receive null in place of a config.
                    appConfig = null;
                    for (AppConfigListener l : listeners) {
                        l.onConfigLoaded(appConfig);
                    }
                    if (listener != null) {
                        listeners.remove(listener);
                    }
                }
            });
        }
    }

    /**
     * Loads or reloads {@link #library} from the server.
     */
    public final void loadLibrary() {
        // Passes false for ignoreETag, so cached issue responses are purged before the request.
        fetchLibrary(new LibraryListener() {
            @Override
            public void onLibraryLoaded(Library library) {
                FulfillmentService.this.library = library;
            }
        }, false);
    }

    /**
     * Loads or reloads {@link #library} from the server.
     *
     * @param ignoreETag when false, cached issue responses are purged before making the call to the server.
     */
    public final void fetchLibrary(final LibraryListener listener, boolean ignoreETag) {
        // A call made while a library request is in flight does nothing, so the listener passed to
        // that call receives no callback.
        if (!loadingLibrary) {
            loadingLibrary = true;

            // purge cached issue responses unless ignoreETag is set
            if (!ignoreETag) {
                Cache cache = httpClient.cache();
                // Used as a pattern by Utils.removeMatchingUrls, so .* matches any cached URL
                // under v5/issues/.
                String basePath = getString(R.string.service_plus_url) + "v5/issues/.*";
                Utils.removeMatchingUrls(cache, basePath);
            }

            // Send library request
            Call<Library> call = backendService.getLibraryCall(sessionToken);
            // Each outcome calls the listener exactly once, with the filtered library on success
            // and null on a non-success status or failure.
            call.enqueue(new Callback<Library>() {
                @Override
                public void onResponse(Call<Library> call,
                                       Response<Library> response) {
                    // Cleared before the listener runs, so the listener can start another fetch
                    // straight away.
                    loadingLibrary = false;
                    if (response.isSuccessful()) {
                        Library library = ServicePlusUtils.convert(Library.class, response.body(), gson);
                        // The filtered library is stored on the service before the listener sees
                        // it, which makes loadLibrary's own assignment repeat the same value.
                        FulfillmentService.this.library = removeExpiredProducts(library);

                        listener.onLibraryLoaded(FulfillmentService.this.library);
                    } else {
                        listener.onLibraryLoaded(null);
                    }
                }

                @Override
                public void onFailure(Call<Library> call, Throwable t) {
                    // Here the flag is cleared only after the listener returns, so a fetch started
                    // from inside this callback does nothing.
                    listener.onLibraryLoaded(null);
                    loadingLibrary = false;
                }
            });
        }
    }

    public final void fetchSubscriptions(List<Long> subscriptionIds, final SubscriptionsListener listener) {
        // An empty id list fails at once without a network call; a null list throws
        // NullPointerException.
        if (subscriptionIds.size() == 0) {
            listener.onError();
        } else {
            // The ids are joined into one request parameter by Utils.join.
            Call<Collection<Subscription>> call =
                    backendService.getSubscriptionsCall(Utils.join(subscriptionIds));

            call.enqueue(new Callback<Collection<Subscription>>() {
                @Override
                public void onResponse(Call<Collection<Subscription>> call,
                                       Response<Collection<Subscription>> response) {
                    if (!response.isSuccessful()) {
                        listener.onError();
                    } else {
                        Collection<Subscription> subs = response.body();
                        // Each subscription is re-parsed through gson, producing new objects in
                        // the same order.
                        List<Subscription> list = new ArrayList<>(subs.size());
                        for (Subscription s : subs) {
                            list.add(ServicePlusUtils.convert(Subscription.class, s, gson));
                        }
                        listener.onSubscriptionsLoaded(list);
                    }
                }

                @Override
                public void onFailure(Call<Collection<Subscription>> call, Throwable t) {
                    listener.onError();
                }
            });
        }
    }

    /**
     * Verifies a Google In-App purchase with Service+.
     *
     * @param purchaseType type of purchase
     * @param receipt      purchase receipt
     * @param signature    purchase signature
     * @return boolean indicating whether receipt was confirmed.
     */
    public final boolean verifyGooglePurchase(String purchaseType, String receipt, String signature) {
        boolean result = false;
        // Returns false without a request when the config has not loaded.
        if (configLoaded) {
            Map<String, Object> params = new HashMap<>(3);
            params.put("purchase_type", purchaseType);
            params.put("google_receipt", receipt);
            params.put("google_signature", signature);

            Call<Void> call = backendService.verifyGooglePurchaseCall(params);
            try {
                // execute blocks the calling thread until the response arrives, so this must not
                // run on the main thread.
                Response<Void> response = call.execute();
                int code = response.code();
                // Only 200 and 201 count as confirmed; any other status, or an IOException, gives
                // false.
                result = code == 200 || code == 201;
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    public final void notifyDownloadComplete(long issueId, int resourceId, final DownloadListener listener) {
        // Unlike the purchase methods, this one throws rather than returning quietly when the
        // config has not loaded.
        if (!configLoaded) {
            throw new IllegalStateException("Must receive AppConfig before hitting any other endpoints.");
        }

        Call<Void> call = backendService.notifyDownloadCompleteCall(issueId, resourceId, sessionToken);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The listener may be null, in which case the result is discarded.
                if (listener != null) {
                    if (response.isSuccessful()) {
                        listener.onSuccess();
                    } else {
                        listener.onError();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Cancels a Google In-App subscription.
     *
     * @param googleSubscriptionId  Subscription ID
     */
    public final boolean cancelGoogleSubscription(String googleSubscriptionId) {
        boolean result = false;
        if (configLoaded) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("google_subscription_id", googleSubscriptionId);

            Call<Void> call = backendService.cancelGoogleSubscriptionCall(params);
            try {
                // This is also a blocking call; any Throwable is logged and the method returns
                // false.
                Response<Void> response = call.execute();
                int code = response.code();
                result = code == 200 || code == 201;
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage());
            }
        }

        return result;
    }

    /**
     * Retrieves the catalog categories from Service Plus.
     *
     * @return an observable with the result.
     */
    public final Observable<Categories> getCategories() {
        // Returns the Retrofit observable directly; nothing is sent until it is subscribed.
        return backendService.categories();
    }


    /**
     * BroadcastReceiver registered for connectivity changes while offline.
     */
    private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * Registered by onCreate while offline. On the first connectivity change that finds the device
     * online it unregisters itself and fetches the app config; until then it keeps waiting.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            // Checking receiverRegistered stops a repeated broadcast from unregistering twice or
            // starting a second config load.
            if (receiverRegistered && active != null && active.isConnectedOrConnecting()) {
                unregisterReceiver(this);
                receiverRegistered = false;
                fetchAppConfig(null);
            }
        }
    }

    public static final class VerificationCallback implements Callback<Void> {
        final FulfillmentService service;
        final VerificationListener listener;

        public VerificationCallback(FulfillmentService service, VerificationListener listener) {
            this.service = service;
            this.listener = listener;
        }

        @Override
        public final void onResponse(Call<Void> call, Response<Void> response) {
            int code = response.code();
            // Any other status is reported as onResult(false), not onError, which is kept for
            // failures to complete the call.
            boolean result = code == 200 || code == 201;
            listener.onResult(result);
        }

        @Override
        public final void onFailure(Call<Void> call, Throwable t) {
            listener.onError();
        }
    }

    public static final class ResponseCallback implements Callback<Void> {
        final FulfillmentService service;
        final ResponseListener listener;

        public ResponseCallback(FulfillmentService service, ResponseListener listener) {
            this.service = service;
            this.listener = listener;
        }

        @Override
        public final void onResponse(Call<Void> call, Response<Void> response) {
            // A 2xx status calls onSuccess; any other status, and any failure, calls onError.
            if (response.isSuccessful()) {
                listener.onSuccess();
            } else {
                listener.onError();
            }
        }

        @Override
        public final void onFailure(Call<Void> call, Throwable t) {
            listener.onError();
        }
    }
}
