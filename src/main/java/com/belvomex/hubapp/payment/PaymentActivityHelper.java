/*
 * Drives in-app subscription purchases for one activity and the dialogs that push users toward
 * upgrading. The constructor starts the billing helper's setup and then has the application inject
 * the session, upgrade policy and tracker. onPurchaseRequest launches a subscription flow tagged
 * with a random payload, checks the result, marks the session paid and hands the SKU and token to
 * a background task that records the upgrade on the server. restorePurchases queries owned
 * subscriptions and sends the first one to the server through a second task. The hosting activity
 * must forward results through handleActivityResult and call dispose when finished.
 */
package com.belvomex.hubapp.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.iab.IabHelper;
import com.belvomex.hubapp.payment.iab.IabResult;
import com.belvomex.hubapp.payment.iab.Inventory;
import com.belvomex.hubapp.payment.iab.Purchase;
import com.belvomex.hubapp.tracking.EventTracker;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.json.JSONObject;

public class PaymentActivityHelper {
	private static final String TAG = "PaymentActivityHelper";
	/**
	 * Request code handed to the purchase flow; the activity result carrying this code has to
	 * reach handleActivityResult for the purchase callback to fire.
	 */
	public static final int PURCHASE_REQUEST_CODE = 702058;
	/**
	 * Filled in by the injection adapter during mApplication.inject(this), so these stay null
	 * until the constructor reaches that call.
	 */
	@Inject Session mSession;
	@Inject UpgradePolicy mUpgradePolicy;
	@Inject EventTracker mEventTracker;
	private final HubApplication mApplication;
	private final FragmentActivity mActivity;
	/**
	 * Set to null by dispose, after which no purchase, restore or result call can be made on this
	 * helper.
	 */
	private IabHelper mIabHelper;
	
	public PaymentActivityHelper(FragmentActivity activity){
        mActivity = activity;               

    	mIabHelper = new IabHelper(activity, 
    			/** 
    			 * base64-encoded public key of the app, used by the iab helper
    			 * to verify purchase signatures
    			 */
    			"YOUR_BASE64_ENCODED_PUBLIC_KEY");
    	
    	// Setup completes asynchronously, and a failure is only logged; the helper object is kept
    	// either way.
    	mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    		public void onIabSetupFinished(IabResult result) {
    			if (result.isFailure()) {
    				Log.w(TAG, "iab setup failed: " + result);
    			} 
    		}
    	});
    	
    	mApplication = (HubApplication)activity.getApplication();
    	// Injection is the constructor's last step, so the injected fields must not be used above
    	// this line.
    	mApplication.inject(this);
	}
	
	public void onPurchaseRequest(String entry, String sku) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, sku + " purchase initiated via " + entry);
		}

		// Built once per request and shared by every tracker call below, so success, cancel and
		// error events all carry the same entry point, user, group and SKU.
		final EventTracker.PurchaseProperties properties = new EventTracker.PurchaseProperties(
				entry, mSession.getUser(), mSession.getCurrentGroup(), sku
		);

		// Without subscription support the flow never starts: only an error event is tracked and
		// no dialog is shown.
		if (!mIabHelper.subscriptionsSupported()) {
			Log.w(TAG, "subscriptions not supported: can't purchase " + sku);
			mApplication.getTracker().trackPlayStorePurchaseError(properties,
					"subscriptions not supported by client"
			);
			
		} else {
			// A fresh random payload for each request; the callback compares it with the returned
			// purchase's developer payload to tie the result to this call.
			final String payload = UUID.randomUUID().toString();
			mIabHelper.launchSubscriptionPurchaseFlow(mActivity, sku, PURCHASE_REQUEST_CODE,
					new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(IabResult result,
								Purchase info) 
						{
							// Failures other than the two cancel responses are tracked with the
							// response description and show the generic error dialog.
							if (result.isFailure()) {

								Log.w(TAG, "couldn't buy subscription: "
									+ IabHelper.getResponseDesc(result.getResponse())
								);

								// responses 1 and -1005 are treated as the user cancelling
			                    if (result.getResponse() == 1
			                    		|| result.getResponse() == -1005) {
			                    	mApplication.getTracker().trackPlayStorePurchaseCancelled(properties);
			                    } else {
			                    	mApplication.getTracker().trackPlayStorePurchaseError(properties,
									IabHelper.getResponseDesc(result.getResponse()));
									showErrorDialog();
			                    }
							} else if (!payload.equals(info.getDeveloperPayload())) {
								Log.w(TAG, "mismatched purchase payload");
								mApplication.getTracker().trackPlayStorePurchaseError(properties,
										"mismatched purchase payload (fraudulent purchase attempt?)"
								);
								showErrorDialog();
							} else {
								// The local paid flag is set before the server upgrade starts, and
								// nothing here resets it if that upgrade later fails.
								mApplication.getTracker().trackPlayStorePurchaseSucceeded(properties);

								// mark paid locally
								mSession.markPaid();

								// upgrade on the server using the purchase token

								if (Log.isLoggable(TAG, Log.DEBUG)) {
									Log.d(TAG, "starting async task to upgrade on server");
								}

								// The task takes the SKU and token from the returned purchase, not
								// the requested SKU, and tracks through the injected tracker
								// rather than the application's tracker used above.
								PaymentUpgradeTask task = new PaymentUpgradeTask(
										mActivity, mUpgradePolicy, mEventTracker, info.getSku(),
										info.getToken(), properties
								);

								task.execute();
							}
						}

					}, payload);
		}
	}

	/**
	 * Callback for restorePurchases: success with false means no owned subscription was found,
	 * success with true means the server upgrade for the owned one completed.
	 */
	public interface RestorePurchaseListener {
		public void onRestorePurchaseSuccess(boolean restored);
		public void onRestorePurchaseFailure();
	}

	/**
	 * Retrieves an existing subscription and notifies
	 * the server of the existing purchase.
	 */
	public void restorePurchases(final UpgradePolicy upgradePolicy, final RestorePurchaseListener listener) {
		// The query result arrives through this listener, and each branch ends by notifying the
		// caller's listener, either here or in RestorePurchasesTask's onPostExecute.
		mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isFailure()) {
					Log.d(TAG, "failed to query inventory: " + result.getMessage());
					listener.onRestorePurchaseFailure();

				} else {
					// Only subscription ownership is read; for example, owned SKUs [a, b] restore
					// only a.
					List<String> skus = inv.getAllOwnedSkus("subs");

					if (skus.isEmpty()) {
						Log.d(TAG, "user has no owned subscription skus.");
						listener.onRestorePurchaseSuccess(false);
					} else {
						// take first sku if multiple exist
						Purchase purchase = inv.getPurchase(skus.get(0));
						new RestorePurchasesTask(upgradePolicy, purchase, listener).execute();
					}
				}
			}
		});
	}
	
	/**
	 * Returns whether the billing helper consumed this result; when false, the caller should
	 * handle the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A second call finds the helper null and does nothing; an IllegalArgumentException from the
	 * helper's dispose is swallowed so the reference is still cleared.
	 */
	public void dispose(){
		// dispose of purchase helper
		if (mIabHelper != null) {
			try {
				mIabHelper.dispose();
			} catch (IllegalArgumentException e) {
				// ignore
			}
			mIabHelper = null;
		}
	}

	/**
	 * Show dialog informing user they are getting close to
	 * their task limit for creating tasks in a workspace
	 */
	public void showTaskCapWarningDialog() {
		DialogFragment capWarning = new TaskCapWarningDialogFragment();
		// The warning, feature and upgrade dialogs share the tag "purchase", while the exceeded
		// dialog uses "cap".
		capWarning.show(mActivity.getSupportFragmentManager(), "purchase");
	}

	/**
	 * Show dialog indicating task cap for workspace reached
	 */
	public void showTaskCapDialog() {
		DialogFragment capWarning = new TaskCapExceededDialogFragment();
		capWarning.show(mActivity.getSupportFragmentManager(), "cap");
	}

	/**
	 * Show dialog informing user they are getting close to
	 * their event limit for creating events in a workspace
	 */
	public void showEventCapWarningDialog() {
		DialogFragment capWarning = new EventCapWarningDialogFragment();
		capWarning.show(mActivity.getSupportFragmentManager(), "purchase");
	}

	/**
	 * Show dialog informing user feature is Pro only
	 */
	public void showFeatureRestrictionDialog(String entry) {
		DialogFragment proFeature = PurchaseDialogFragment.dialogWithEntry(entry);
		proFeature.show(mActivity.getSupportFragmentManager(), "purchase");
	}

	/**
	 * Show dialog suggesting user needs to upgrade workspace to pro
	 */
	public void showUpgradeDialog(String entry) {
		DialogFragment proOnly = UpgradeDialogFragment.dialogWithEntry(entry);
		proOnly.show(mActivity.getSupportFragmentManager(), "purchase");
	}

	/**
	 * Show error dialog about a generic upgrade error.
	 */
	private void showErrorDialog() {
		// Same content as the upgrade task's failure dialog, but built on the activity this helper
		// holds directly.
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.upgrade_error_dialog_title)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setMessage(R.string.upgrade_error_dialog_message)
		.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Async task for upgrading a subscription payment on the server
	 */
	private static class PaymentUpgradeTask extends AsyncTask<Void, Void, Exception> {

		/**
		 * Created only if the activity still exists in onPreExecute, so it can stay null;
		 * onPostExecute checks for that.
		 */
		private ProgressDialog mDialog;

		/**
		 * Weak reference to the activity so the task does not retain it
		 */
		private WeakReference<FragmentActivity> mActivityReference;

		/**
		 * Upgrade policy to use
		 */
		private UpgradePolicy mUpgradePolicy;

		/**
		 * Tracker to use
		 */
		private EventTracker mEventTracker;

		/**
		 * SKU of the purchase
		 */
		private String mSku;

		/**
		 * Purchase token to use to upgrade
		 */
		private String mToken;

		/**
		 * Properties to pass to upgrade tracker
		 */
		private EventTracker.PurchaseProperties mProperties;

		public PaymentUpgradeTask(FragmentActivity activity,
								  UpgradePolicy upgradePolicy,
								  EventTracker eventTracker,
								  String sku,
								  String token,
								  EventTracker.PurchaseProperties properties) {

			// Only a weak reference is kept, so the progress and result dialogs are skipped if the
			// activity has been collected.
			mActivityReference = new WeakReference<>(activity);
			mUpgradePolicy = upgradePolicy;
			mEventTracker = eventTracker;
			mSku = sku;
			mToken = token;
			mProperties = properties;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			FragmentActivity activity = mActivityReference.get();

			if (activity != null) {
				mDialog = new ProgressDialog(activity);
				mDialog.setTitle(R.string.upgrade_in_progress_title);
				mDialog.setMessage(activity.getString(R.string.wait));
				mDialog.setIndeterminate(true);
				mDialog.show();
			}
		}

		@Override
		protected Exception doInBackground(Void... voids) {
			try {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "upgrading with sku " + mSku + " on server");
				}

				// Blocks this background thread on the future; any exception from upgrade, get or
				// the tracker calls is caught below, tracked as an upgrade error and returned to
				// onPostExecute.
				Future<JSONObject> future = mUpgradePolicy.upgrade(mSku, mToken, mProperties.entry);

				// block until upgrade completes
				future.get();

				// A SKU matching neither the yearly nor the monthly SKU is still upgraded on the
				// server but gets no plan-specific event.
				if (mUpgradePolicy.getYearlySku().equals(mSku)) {
					mEventTracker.trackYearlyPurchase(mProperties);
				} else if (mUpgradePolicy.getMonthlySku().equals(mSku)) {
					mEventTracker.trackMonthlyPurchase(mProperties);
				}

				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "purchase " + mSku + " recorded on server");
				}

				// Null tells onPostExecute the upgrade succeeded.
				return null;
			} catch (Exception ex) {
				mEventTracker.trackUpgradeError(mProperties, ex.getMessage());
				return ex;
			}
		}

		@Override
		protected void onPostExecute(Exception ex) {
			super.onPostExecute(ex);

			// The progress dialog is hidden before the activity check, so it closes even when no
			// result dialog can be shown.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.hide();
			}

			FragmentActivity activity = mActivityReference.get();

			// If the activity is gone, no dialog appears and the outcome is visible only through
			// tracking and logs.
			if (activity != null) {
				if (ex != null) {
					// couldn't complete the upgrade
					new AlertDialog.Builder(activity)
							.setTitle(R.string.upgrade_error_dialog_title)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setMessage(R.string.upgrade_error_dialog_message)
							.setPositiveButton(android.R.string.ok, null).show();
				} else {
					// user has successfully upgraded
					new AlertDialog.Builder(activity)
							.setTitle(R.string.upgrade_success_dialog_title)
							.setMessage(R.string.upgrade_success_dialog_message)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			}
		}
	}

	/**
	 * Async task for retrieving existing subscription payments.
	 */
	private static class RestorePurchasesTask extends AsyncTask<Void, Void, Exception> {

		/**
		 * Upgrade policy to use
		 */
		private UpgradePolicy mUpgradePolicy;

		/**
		 * Already retrieved purchase to restore
		 */
		private final Purchase mPurchase;

		/**
		 * Callback listener
		 */
		private final RestorePurchaseListener mListener;

		public RestorePurchasesTask(UpgradePolicy upgradePolicy,
									Purchase purchase,
									RestorePurchaseListener listener) {

			mUpgradePolicy = upgradePolicy;
			mPurchase = purchase;
			mListener = listener;
		}

		@Override
		protected Exception doInBackground(Void... voids) {

			// Passes "restore" as the entry value, where the purchase flow passes the entry from
			// its tracking properties.
			Future<JSONObject> future = mUpgradePolicy.upgrade(mPurchase.getSku(),
					mPurchase.getToken(), "restore");

			// synchronous request as we're running in async task
			try {
				future.get();
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "purchase " + mPurchase.getSku() + " restored");
				}

				return null;

			} catch (InterruptedException | ExecutionException e) {
				Log.e(TAG, "restore failed", e);
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception e) {
			// onPostExecute runs on the UI thread, so the listener hears the outcome there; on
			// this path restored is always true.
			if (e == null) {
				mListener.onRestorePurchaseSuccess(true);
			} else {
				mListener.onRestorePurchaseFailure();
			}
		}
	}
}
