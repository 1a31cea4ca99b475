/*
 * Keeps a queue of photo file names in a persisted preference string set and uploads each one to
 * S3 with temporary credentials from HubServer. It also saves a post that points at the photo's
 * future public URL. Each start command becomes a PhotoUploadRunnable on one worker thread, so
 * starts run one after another in order. Each run adds its file name to the set and saves the
 * post, then uploads the pending names while the device is online. When the device is offline, or
 * an upload throws, the run registers ConnectivityReceiver. That receiver later restarts the
 * service with no extras, which only retries the names still in the set.
 */
package com.belvomex.hubapp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.util.SyncDebug;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

public class PhotoPostUploadService extends Service {
	private static final String TAG = "PhotoPostUploadService";

	/**
	 * Preference key for the set of file names still waiting for upload; a name leaves the set
	 * only after uploadPhoto returns normally.
	 */
	private static final String PHOTOS_TO_UPLOAD_PREF = "photosToUpload";

	@Inject Session mSession;
	@Inject RemoteLogger mLogger;

	private final ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
	/**
	 * One worker thread, so two start commands never read and rewrite the pending set at the same
	 * time.
	 */
	private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

	private HubApplication mApp;
	/**
	 * Written by the worker thread at the start of each run and read by savePost on that same
	 * thread.
	 */
	private String mGroupId;
	private HubServer mHubServer;

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = (HubApplication) getApplicationContext();
		// Fills in mSession and mLogger; the runnable and savePost depend on both being set.
		mApp.inject(this);
		mHubServer = new HubServer(mApp.getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mExecutorService.submit(new PhotoUploadRunnable(startId, intent));
		// Sticky, so the system may recreate the service after killing it and pass a null intent,
		// which the runnable treats as a plain retry.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets runs already queued finish but rejects any later submissions.
		mExecutorService.shutdown();
		try {
			// Unregistering throws IllegalArgumentException if the receiver isn't registered here,
			// which is the case unless the service waits for a network. After a failed upload it is
			// registered with the application, so it still restarts the service.
			unregisterReceiver(mConnectivityReceiver);
		} catch (IllegalArgumentException iae) {}
	}

	private void doUpload(String fileName) {
		try {
			uploadPhoto(fileName);

			// Copies the stored set before removing the name, because Android forbids changing the
			// set that getStringSet returns.
			Set<String> photosToUpload = mApp.getPreferences().getStringSet(PHOTOS_TO_UPLOAD_PREF, null);
			if (photosToUpload != null) {
				photosToUpload = new HashSet<>(photosToUpload);
				photosToUpload.remove(fileName);
				mApp.getPreferences().edit().putStringSet(PHOTOS_TO_UPLOAD_PREF, photosToUpload).commit();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Photo upload failed", ex);
			// Any exception leaves the name in the set, so the next run after connectivity returns
			// tries it again.
			getApplicationContext().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// A network that is still connecting also counts as online.
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}

	private AmazonS3Client getS3Client() throws Exception {
		// New credentials are fetched for every upload; a failure here propagates to doUpload's
		// catch like an upload failure.
		Hashtable<String,String> keys = mHubServer.getUploadKeys();

		return new AmazonS3Client(new BasicSessionCredentials(keys.get("key"), keys.get("secret"), keys.get("sessionToken")));
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters first so later connectivity broadcasts don't start the service again.
			// The start carries no extras, so it only drains the pending set. The sticky broadcast
			// that registering delivers at once is skipped: after an upload failed while online, it
			// would start the service again straight away, failing in a loop.
			if (isOnline() && !isInitialStickyBroadcast()) {
				try {
					context.unregisterReceiver(this);
				} catch (IllegalArgumentException iae) {}

				Intent serviceIntent = new Intent(PhotoPostUploadService.this, PhotoPostUploadService.class);
				startService(serviceIntent);
			}
		}
	}

	private class PhotoUploadRunnable implements Runnable {
		private final int mStartId;
		private final Intent mIntent;
		public PhotoUploadRunnable(int startId, Intent intent) {
			mStartId = startId;
			mIntent = intent;
		}

		@Override
		public void run() {
			// The group is read when the run executes, so the post goes to whatever group is
			// current at that moment.
			mGroupId = mApp.getCurrentGroupId();
			// a sticky restart delivers a null intent
			String text = mIntent != null ? mIntent.getStringExtra("text") : null;
			String fileName = mIntent != null ? mIntent.getStringExtra("fileName") : null;

			// An absent preference yields an empty set, so a run with no file name and nothing
			// pending goes straight to stopSelfResult.
			Set<String> photosToUpload = mApp.getPreferences().getStringSet(PHOTOS_TO_UPLOAD_PREF, new HashSet<String>());
			if (fileName != null) {
				// A name that is already pending is neither added again nor given a second post,
				// but the loop below still retries it.
				if (photosToUpload.contains(fileName)) {
					Log.d(TAG, "Photo " + fileName + " already scheduled for upload. Skipping.");
				} else {
					photosToUpload = new HashSet<>(photosToUpload);
					photosToUpload.add(fileName);
					mApp.getPreferences().edit().putStringSet(PHOTOS_TO_UPLOAD_PREF, photosToUpload).commit();

					// save post locally before uploading photo
					String imageUrl = "https://s3.amazonaws.com/hub-data/images/post/" + fileName;
					savePost(text, imageUrl);
				}
			}

			// Iterates the local snapshot, while doUpload stores fresh copies, so removals don't
			// disturb this loop. Going offline partway through leaves the rest of the names
			// stored.
			for (String fileToUpload : photosToUpload) {
				if (isOnline()) {
					doUpload(fileToUpload);
				} else {
					// keep the service running until connectivity returns
					registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
					return;
				}
			}

			// Stops only if no later start has arrived since this one, so a queued run is not cut
			// off.
			stopSelfResult(mStartId);
		}
	}

	private void savePost(String text, String imageUrl) {
		Group group = mSession.getGroup(mGroupId);
		if (group != null) {
			group.createPost(text, imageUrl);
		}
	}

	private void uploadPhoto(String fileName) throws Exception {
		Log.d(TAG, "Starting photo upload " + fileName);
		// A missing directory or file only logs and returns normally, so doUpload drops that name
		// from the pending set.
		if (getFilesDir() == null) {
			Log.wtf(TAG, "getFilesDir() was null");
		} else {
			File photo = new File(getFilesDir().getAbsolutePath() + "/" + fileName);
			if (! photo.exists()) {
				Log.w(TAG, "Photo file does not exist");
			} else {
				// upload photo for post
				String key = "images/post/" + fileName;
				PutObjectRequest por = new PutObjectRequest("hub-data", key, photo);
				// Public read access lets the URL saved in the post be fetched without
				// credentials.
				por.setCannedAcl(CannedAccessControlList.PublicRead);

				getS3Client().putObject(por);
				Log.i(TAG, "Photo " + fileName + " uploaded.");
				SyncDebug.logBandwidthUsage(mLogger);
			}
		}
	}
}
