/*
 * Loads a property-list configuration dictionary from a bundled asset, from the network, or both,
 * and copies its entries into the application's shared preferences. Callers build the start intent
 * with getIntent and a bitmask of SOURCE_ASSET and SOURCE_SERVER. onHandleIntent runs on the
 * IntentService worker thread and handles the asset first, then the server. The asset is read only
 * until one parse succeeds, which a preference flag records. After a server update, the current
 * group's cap limits are refreshed from two of the copied keys.
 */
package com.belvomex.hubapp.config;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class FetchPlistService extends IntentService {

  public static final String EXTRA_SOURCE_FLAGS = "sourceFlags";
  public static final int SOURCE_NONE = 0;
  public static final int SOURCE_ASSET = 1;
  public static final int SOURCE_SERVER = 2;

  private static final String TAG = "FetchPlistService";
  private static final String PREF_READ_LOCAL_PLIST = "haveReadLocalPlist";

  /**
   * Timeouts are in milliseconds: 15000 for connecting and 30000 for each read.
   */
  private static final int CONNECTION_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);
  private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

  /**
   * Filled during onCreate by the injection adapter, and read by readPlistFromServer and
   * getPlistUrl.
   */
  @Inject
  Session mSession;

  /**
   * Set in onStartCommand, before the intent is queued for onHandleIntent, so the helper methods
   * can rely on it.
   */
  private HubApplication application;

  public FetchPlistService() {
    super("FetchPlistService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ((HubApplication)getApplication()).inject(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    application = ((HubApplication)getApplication());
    return super.onStartCommand(intent,flags,startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // A missing extra gives 0, so nothing is loaded. A value of 3 (ASSET | SERVER) loads the
      // asset first and then lets the server values overwrite the same keys. A value of 2 loads
      // from the server only.
      int sourceFlags = intent.getIntExtra(EXTRA_SOURCE_FLAGS, SOURCE_NONE);
      if ((sourceFlags & SOURCE_ASSET) == SOURCE_ASSET && localPlistIsUnread()) {
        readPlistFromLocalAssets();
      }
      if ((sourceFlags & SOURCE_SERVER) == SOURCE_SERVER) {
        readPlistFromServer();
      }
    }
  }

  private boolean localPlistIsUnread() {
    // The flag defaults to false, so this returns true until the first successful asset read.
    return !application.getPreferences().getBoolean(PREF_READ_LOCAL_PLIST, false);
  }

  private void markLocalPlistRead() {
    // The flag is set only after a successful parse, so a failed asset read is retried on the next
    // request.
    application.getPreferences().edit().putBoolean(PREF_READ_LOCAL_PLIST, true).apply();
  }

  private void readPlistFromLocalAssets() {
    NSDictionary dict = parsePlistAsset();
    if (dict != null) {
      // Keys in the dictionary overwrite stored values with the same key. Stored keys that the
      // dictionary lacks are left as they are.
      PlistUtils.copyToSharedPreferences(dict, application.getPreferences());
      markLocalPlistRead();
      Log.i(TAG, "plist updated using local file");
    }
  }

  private void readPlistFromServer() {
    NSDictionary dict = fetchRemotePlist();
    if (dict != null) {
      PlistUtils.copyToSharedPreferences(dict, application.getPreferences());
      Log.i(TAG, "plist updated from server");

      // The two counts can be read right away because apply updates the in-memory preferences at
      // once. A key that is absent yields 0.
      Group group = mSession.getCurrentGroup();
      if (group != null) {
        group.updateLastCapLimits(
            application.getPreferences().getInt("showHubPurchaseNumOfCreateTaskPerMonth", 0),
            application.getPreferences().getInt("showHubPurchaseNumOfShareOrCreateEventPerMonth", 0));
      }
    }
  }

  private NSDictionary parsePlistAsset() {
    // Returns null on any failure, including a root object that is not a dictionary, because the
    // cast error is caught as well.
    NSDictionary result = null;
    InputStream in = null;
    try {
      in = new BufferedInputStream(getAssets().open("hubUpgradeProper.plist"));
      result = (NSDictionary) XMLPropertyListParser.parse(in);
    } catch (Exception e) {
      Log.w(TAG, "couldn't read local plist", e);
    } finally {
      // Closing in finally releases the stream even when parsing throws. A failed close is only
      // logged, and an already parsed result is still returned.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          Log.w(TAG, "couldn't close plist file stream", e);
        }
      }
    }
    return result;
  }

  private NSDictionary fetchRemotePlist() {
    // Returns null when no URL could be built or when any network or parse step fails.
    NSDictionary result = null;
    URL plistUrl = getPlistUrl();
    if (plistUrl != null) {
      HttpURLConnection connection = null;
      InputStream in = null;
      try {
        connection = (HttpURLConnection)plistUrl.openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        in = new BufferedInputStream(connection.getInputStream());
        result = (NSDictionary)XMLPropertyListParser.parse(in);
      } catch (Exception e) {
        Log.w(TAG, "couldn't fetch plist", e);
      }
      finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            Log.w(TAG, "couldn't close remote plist input stream", e);
          }
        }
        if (connection != null) {
          // The stream is closed before the connection is released.
          connection.disconnect();
        }
      }
    }
    return result;
  }

  // Groups in a test variant get their configuration from the API, all others the static plist.
  private URL getPlistUrl() {
    URL url = null;
    try {
      if(mSession.getCurrentGroup() != null && mSession.getCurrentGroup().getTestVariantName()!=null && TextUtils.equals("Hub", "Hub")) {
        String variantName = mSession.getCurrentGroup().getTestVariantName();
        url = new URL("https://config-api.example/" + "configuration?brand=Hub&variant=" + variantName);
      }else {
        url = new URL("http://www.plist-host.example/hubUpgradeProper.plist");
      }
    } catch (MalformedURLException e) {
      Log.w(TAG, "plist url was malformed", e);
    }
    // A null URL makes fetchRemotePlist skip the network entirely.
    return url;
  }

  /**
   * sourceFlags combines SOURCE_ASSET and SOURCE_SERVER with a bitwise OR, for example 1 | 2 = 3
   * to request both.
   */
  public static Intent getIntent(Context context, int sourceFlags) {
    Intent intent = new Intent(context, FetchPlistService.class);
    intent.putExtra(EXTRA_SOURCE_FLAGS, sourceFlags);
    return intent;
  }

}
