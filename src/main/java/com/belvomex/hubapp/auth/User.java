/*
 * Holds an in-memory snapshot of one user's profile and payment state. The snapshot is filled from
 * a stored document revision by load, and observers are told on the main thread. The update
 * methods don't change the local fields. They send network requests through the session's queue,
 * or hand avatar data to the session's database executor. The fields change only when load runs
 * again. The Session supplies the executor, queue, credentials and context that all of these calls
 * share.
 */
package com.belvomex.hubapp.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.couchbase.lite.SavedRevision;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.user.AvatarUpdate;
import com.belvomex.hubapp.user.AvatarUrlUpdateRequest;
import com.belvomex.hubapp.user.EmailUpdateRequest;
import com.belvomex.hubapp.user.NameUpdateRequest;
import com.belvomex.hubapp.user.TimeZoneUpdateRequest;
import com.belvomex.hubapp.util.ConstantFuture;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Date;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class User extends Observable implements UpgradePolicy.Criteria {
    private static final String TAG = "User";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Session mSession;
    private final ExecutorService mDbExecutor;
    private final RequestQueue mRequestQueue;
    private final String mId;

    private String mName;
    private String mEmail;
    private String mAvatarUrl;
    private String mTimeZone;
    /**
     * Boxed so that it can hold null, which is the fallback load passes when it reads gracePeriod.
     */
    private Integer mGracePeriod;
    private boolean mIsPaid;
    private String mPaidByKey;

    private Date mCreatedAt;

    public User(Session session, String id) {
        mSession = session;
        mDbExecutor = session.getDbExecutor();
        mRequestQueue = session.getRequestQueue();
        mId = id;
    }

    /**
     * @return the id of the User
     */
    public String getId() { return mId; }

    /* Accessors for Model properties */
    public String getName() { return mName; }
    public String getEmail() { return mEmail; }
    public String getAvatarUrl() { return mAvatarUrl; }
    public String getTimeZone() { return mTimeZone; }

    @Override
    public Integer getGracePeriod() {
        return mGracePeriod;
    }

    @Override
    public boolean isPaid() {
        // A user counts as paid if the paid flag is set or paidByKey is non-empty. For example,
        // paid false with paidByKey "k1" returns true, while paid false with paidByKey "" returns
        // false.
        return mIsPaid || !TextUtils.isEmpty(mPaidByKey);
    }

    @Override
    public Future<Void> updateGracePeriod(int newGracePeriod) {
        // Nothing is stored or sent. The call logs only when WARN logging is enabled for this tag,
        // then returns a future that has already completed with null, so callers waiting on it
        // continue at once.
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "tried to update gracePeriod for user " + mId + ": should already have one");
        }
        return new ConstantFuture<>((Void) null);
    }

    /**
     * @return the {@link java.util.Date} the User was created
     */
    @Override
    public Date getCreatedAt() { return mCreatedAt; }

    /**
     * @return the password for the user
     */
    public String getPassword() {
        return mSession.getPassword();
    }

    /**
     * Queues a request to update the name of the user and returns immediately.
     * @param newName the new name
     */
    public void updateName(String newName) {
        mRequestQueue.add(new NameUpdateRequest(mSession, newName));
    }

    /**
     * Update the email address for a user.  This returns immediately; the returned
     * {@link java.util.concurrent.Future} completes when the request has finished.
     * @param newEmail the new email address
     * @return a {@link java.util.concurrent.Future} for the request
     */
    public Future<Void> updateEmail(String newEmail) {
        // RequestFuture acts as both the success and the error listener. Calling get() on it
        // blocks until the server answers and rethrows a failure as an ExecutionException.
        // setRequest lets a cancel on the future cancel the queued request.
        RequestFuture<Void> future = RequestFuture.newFuture();
        Request<Void> request = mRequestQueue.add(
                new EmailUpdateRequest(mSession, newEmail, future, future));
        future.setRequest(request);
        return future;
    }

    /**
     * Updates the avatar for the user
     * @param imageData the image data
     */
    public void updateAvatar(byte[] imageData) {
        // This runs on the database executor rather than the request queue. The Future from submit
        // is discarded, so callers get no signal of completion or failure.
        mDbExecutor.submit(new AvatarUpdate(
                mSession.getContext(),
                mSession.getAccount(),
                mId,
                imageData));
    }

    /**
     * Updates the profileImage of the user.
     * @param newImageId the new profileImage value
     */
    public void updateAvatarUrl(String newImageId) {
        mRequestQueue.add(new AvatarUrlUpdateRequest(mSession, newImageId));
    }

    public void updateTimeZone(String timeZone) {
        mRequestQueue.add(new TimeZoneUpdateRequest(mSession, timeZone));
    }

    protected void load(SavedRevision rev) {
        // Both checks run before any field is written. A mismatched id or a non-User document
        // throws IllegalArgumentException and leaves the current values untouched.
        if (!TextUtils.equals(mId, rev.getDocument().getId())) {
            throw new IllegalArgumentException(String.format(
                    "user %s tried to load details for user %s",
                    mId, rev.getDocument().getId()));
        }

        if (!TextUtils.equals("User", DocUtils.getString(rev, "type", null))) {
            throw new IllegalArgumentException(String.format(
                    "tried to use a document %s with type %s as a User",
                    mId, DocUtils.getString(rev, "type", null)));
        }

        // Every field is reassigned from this revision, and nothing from an earlier load is kept.
        mName  = DocUtils.getString(rev, "fullName", null);
        mEmail = DocUtils.getString(rev, "email", null);
        mAvatarUrl = DocUtils.getString(rev, "profileImage", null);
        mTimeZone = DocUtils.getString(rev, "timeZone", null);
        mGracePeriod = DocUtils.getInteger(rev, "gracePeriod", null);
        mIsPaid = DocUtils.getBoolean(rev, "paid", false);
        mPaidByKey = DocUtils.getString(rev, "paidByKey", null);
        mCreatedAt = DocUtils.parseDateStringOrNull(DocUtils.getString(rev, "createdAt", null));

        // Observers are told only after every field is assigned, so the getters return this
        // revision's values.
        notifyOnMainThread();
    }

    /**
     * Notifies anything that might be observing this object
     */
    private void notifyOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Observable ignores notifyObservers unless setChanged was called first, which is why
            // both branches pair the two calls.
            setChanged();
            notifyObservers();
        } else {
            // Off the main thread, the notification is posted instead of run directly. Observers
            // then always run on the UI thread, but only after load has returned.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setChanged();
                    notifyObservers();
                }
            });
        }
    }
}
