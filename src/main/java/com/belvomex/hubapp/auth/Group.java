/*
 * Wraps one group's Couchbase Lite database and the group document inside it, whose id is the
 * group id. The constructor queues a load of that document onto the session's database executor
 * and then listens for database changes. Each change to the group document queues another load,
 * and any other changed document is reported as a ChangeNotification to Observers on the main
 * thread. Most reads and some writes run as Callables or Runnables on the same executor and are
 * returned as Futures, while direct document reads, post, task-list and cap writes run on the
 * caller's thread. Invitation and badge calls go to the server through the session's Volley queue.
 */
package com.belvomex.hubapp.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.belvomex.hubapp.group.BadgeUpdateRequest;
import com.belvomex.hubapp.group.CancelInviteRequest;
import com.belvomex.hubapp.group.Comment;
import com.belvomex.hubapp.group.CommentsQuery;
import com.belvomex.hubapp.group.CoverImageUpdate;
import com.belvomex.hubapp.group.CoverImageUrlUpdate;
import com.belvomex.hubapp.group.DeleteFeedCardForObjectRunnable;
import com.belvomex.hubapp.group.DeleteTasksInListRunnable;
import com.belvomex.hubapp.group.EventCountsByCreatorQuery;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.group.FeedCardForObjectQuery;
import com.belvomex.hubapp.group.FeedQuery;
import com.belvomex.hubapp.group.FeedView;
import com.belvomex.hubapp.group.FutureEventCountQuery;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.group.GroupMemberQuery;
import com.belvomex.hubapp.group.HideCardUpdate;
import com.belvomex.hubapp.group.HideCommentUpdate;
import com.belvomex.hubapp.group.MoveTasksRunnable;
import com.belvomex.hubapp.group.OpenInvitationQuery;
import com.belvomex.hubapp.group.OpenTaskCountQuery;
import com.belvomex.hubapp.group.PendingTaskCountQuery;
import com.belvomex.hubapp.group.Post;
import com.belvomex.hubapp.group.ResendInviteRequest;
import com.belvomex.hubapp.group.TaskCountsByCreatorQuery;
import com.belvomex.hubapp.group.TaskGroupCountsByCreatorQuery;
import com.belvomex.hubapp.group.TaskList;
import com.belvomex.hubapp.group.TaskListsQuery;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.util.DeleteDocUpdater;
import com.belvomex.hubapp.util.DocUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Implements the UpgradePolicy.Criteria methods getGracePeriod, isPaid, getCreatedAt and
 * updateGracePeriod from the values cached by LoadRunnable.
 */
public class Group extends Observable implements UpgradePolicy.Criteria {
    private static final String TAG = "Group";
    /**
     * SimpleDateFormat is not thread-safe, so each executor thread gets its own instance. The
     * fixed-width pattern at minute precision in UTC makes range bounds strings whose lexical
     * order follows time order.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_KEY_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                public SimpleDateFormat initialValue() {
                    SimpleDateFormat format = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("utc"));
                    return format;
                }
            };

    /**
     * Lets notifyOnMainThread hand observer callbacks from executor or listener threads to the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Session mSession;
    /**
     * Used both as the id of the group document in mDatabase and as the suffix of the database
     * name and remote URL.
     */
    private String mId;
    private String mName;
    private String mCoverImageUrl;
    private int mMemberCount;
    /**
     * Stays null when the group document has no gracePeriod, and is also set ahead of the database
     * write by updateGracePeriod.
     */
    private Integer mGracePeriod;
    private Database mDatabase;
    private boolean mIsPaid;
    private boolean mActivated;
    private Date mCreatedAt;
    private String mCreatedBy;
    private String mTestVariantName;
    private Date mFreeTrialStartDate;
    private String mPaymentTrialType;
    /**
     * Filled from numOfEventsAtCapHit, and mMaxTaskCount from numOfTasksAtCapHit, so both follow
     * the cap bookkeeping written further down.
     */
    private Integer mMaxEventCount;
    private Integer mMaxTaskCount;
    private ExecutorService mDbExecutor;
    private RequestQueue mRequestQueue;
    /**
     * Kept in memory only and changed by setActivityBadge and clearActivityBadge, not read from
     * the group document.
     */
    private int mActivityBadge;
    /**
     * The reference is swapped for a new list on each load and never changed in place, so any
     * thread sees either the old or the new list whole. Starting as the empty list keeps
     * getUserIds from returning null.
     */
    private volatile List<String> mUserIds = Collections.emptyList();

    /**
     * Until the queued LoadRunnable finishes, getters return defaults (null, 0, false or an empty
     * list). The listener is added after the load is queued, so later edits to the group document
     * trigger another load.
     */
    public Group(final Session session,
                 String id,
                 final Database database) {
        mSession = session;
        mId = id;
        mDatabase = database;
        mDbExecutor = session.getDbExecutor();
        mRequestQueue = session.getRequestQueue();

        // load data (asynchronously), and notify on main thread.
        mDbExecutor.submit(new LoadRunnable());

        mDatabase.addChangeListener(new DbListener());
    }

    public String getId() {
        return mId;
    }

    /**
     * Gives the same "group_" plus id name that getRemoteUrl uses as the remote path.
     */
    public String getDatabaseName() {
        return "group_" + mId;
    }

    public String getName() {
        // Returns "" rather than null before the first load or after setName(null).
        return mName != null ? mName : "";
    }

    /**
     * Changes only the cached value; nothing is written, and the next LoadRunnable replaces it
     * with the stored name.
     */
    public void setName(String name) {
        mName = name;
    }

    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    public int getMemberCount() {
        return mMemberCount;
    }

    @Override
    public Integer getGracePeriod() {
        return mGracePeriod;
    }

    @Override
    public boolean isPaid() {
        return mIsPaid;
    }

    public boolean isActivated() {
        return mActivated;
    }

    @Override
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public String getTestVariantName() {
        return mTestVariantName;
    }

    public Date getFreeTrialStartDate() {
        return mFreeTrialStartDate;
    }

    public String getPaymentTrialType() {
        return mPaymentTrialType;
    }

    public Integer getMaxEventCount() {
        return mMaxEventCount;
    }

    /**
     * Treats a missing value and a non-positive value alike as no cap, so a stored 0 gives false.
     */
    public boolean hasMaxEventCount() {
        return mMaxEventCount != null && mMaxEventCount > 0;
    }

    public Integer getMaxTaskCount() {
        return mMaxTaskCount;
    }

    /**
     * Same rule as hasMaxEventCount, applied to the task value.
     */
    public boolean hasMaxTaskCount() {
        return mMaxTaskCount != null && mMaxTaskCount > 0;
    }

    public List<String> getUserIds() {
        return mUserIds;
    }

    /**
     * Builds the remote address from the session account's name and the password held by
     * AccountManager, followed by the group's path.
     */
    public URL getRemoteUrl() {
        URL remoteURL = null;

        Account account = mSession.getAccount();
        if (account != null) {
            AccountManager accountManager = AccountManager.get(mSession.getContext());
            // The account name and password are percent-encoded so reserved characters in them cannot
            // break the URL. The result is null when there is no account or the URL is malformed.
            String url = String.format("https://%s:%s@replica.example/group_%s",
                    Uri.encode(account.name), Uri.encode(accountManager.getPassword(account)), mId);
            try {
                remoteURL = new URL(url);
            } catch (MalformedURLException e) {
                Log.e(TAG, "couldn't get remote URL for " + mId, e);
            }
        }

        return remoteURL;
    }

    /**
     * Runs synchronously on the caller's thread and does nothing when the group document is
     * missing. A cap is rewritten only when a previous limit is already stored, the new cap is
     * positive and it differs from that limit.
     */
    public void updateLastCapLimits(final int taskCap, final int eventCap) {
        final Document doc = mDatabase.getExistingDocument(mId);
        if (doc != null) {
            SavedRevision rev = null;
            try {
                rev = doc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> props = newRevision.getProperties();
                        boolean dirty = false;

                        Integer taskCapLimit =
                                DocUtils.getInteger(props, "lastTaskCapLimit", null);
                        // taskCapLimit is an Integer and taskCap an int, so the comparison unboxes
                        // and compares values, not references.
                        if (taskCapLimit != null && taskCap > 0
                                && taskCapLimit != taskCap) {
                            props.put("lastTaskCapLimit", taskCap);
                            Integer numTasks = DocUtils.getInteger(props, "numOfTasksAtCapHit", null);
                            if (numTasks != null && numTasks > 0) {
                                // Shifts the recorded count by the change in cap but never below
                                // the new cap. With limit 50 and count 60, a cap of 100 gives
                                // max(110, 100) = 110, and a cap of 30 gives max(40, 30) = 40.
                                props.put("numOfTasksAtCapHit",
                                        Math.max(numTasks + taskCap - taskCapLimit, taskCap));
                            }
                            dirty = true;
                        }

                        Integer eventCapLimit =
                                DocUtils.getInteger(props, "lastEventCapLimit", null);
                        if (eventCapLimit != null && eventCap > 0
                                && eventCapLimit != eventCap) {
                            props.put("lastEventCapLimit", eventCap);
                            Integer numEvents = DocUtils.getInteger(props, "numOfEventsAtCapHit", null);
                            if (numEvents != null && numEvents > 0) {
                                // Same shift as for tasks. With limit 20, count 25 and a new cap
                                // of 10, the value is max(15, 10) = 15.
                                props.put("numOfEventsAtCapHit",
                                        Math.max(numEvents + eventCap - eventCapLimit, eventCap));
                            }
                            dirty = true;
                        }

                        // Returning false makes the updater skip the save, so no new revision is
                        // made when neither cap changed.
                        return dirty;
                    }
                });
            } catch (CouchbaseLiteException e) {
                // A failed update leaves rev null, so the success message below is not logged.
                Log.e(TAG, "failed to update last cap limits for group " + mId, e);
            }

            if (rev != null) {
                Log.i(TAG, "updated task, event caps for group " + mId + " to " + taskCap + ", " + eventCap);
            }
        }
    }

    @Override
    public Future<Void> updateGracePeriod(final int gracePeriod) {
        // update cached value in advance of worker thread
        mGracePeriod = gracePeriod;

        return mDbExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Document doc =
                        mDatabase.getExistingDocument(mId);

                doc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision unsavedRev) {
                        boolean dirty;
                        // A stored gracePeriod is never overwritten. The cache then holds the new
                        // value until the next LoadRunnable reads the stored one back.
                        if (unsavedRev.getProperties().containsKey("gracePeriod")) {
                            dirty = false;
                        } else {
                            unsavedRev.getProperties().put("gracePeriod", gracePeriod);
                            dirty = true;
                        }

                        return dirty;
                    }
                });

                return null;
            }
        });
    }

    /**
     * Counts rows of the Task/byCreatedAt view between the two formatted bounds on the executor.
     * Exceptions from the query reach the caller as an ExecutionException from Future.get.
     */
    public Future<Integer> getTasksCreatedIn(final UpgradePolicy.CapBounds bounds) {
        return mDbExecutor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SimpleDateFormat format = DATE_KEY_FORMAT.get();
                // Uses getExistingView, so the view has to be registered elsewhere before this
                // runs; this method gives it no mapper.
                View view = mDatabase.getExistingView("Task/byCreatedAt");

                Query query = view.createQuery();
                query.setStartKey(format.format(bounds.startDate));
                query.setEndKey(format.format(bounds.endDate));

                QueryEnumerator rows = query.run();
                return rows.getCount();
            }
        });
    }

    /**
     * Same counting as getTasksCreatedIn, over the Event/byCreatedAt view.
     */
    public Future<Integer> getEventsCreatedIn(final UpgradePolicy.CapBounds bounds) {
        return mDbExecutor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SimpleDateFormat format = DATE_KEY_FORMAT.get();
                View view = mDatabase.getExistingView("Event/byCreatedAt");

                Query query = view.createQuery();
                query.setStartKey(format.format(bounds.startDate));
                query.setEndKey(format.format(bounds.endDate));

                QueryEnumerator rows = query.run();
                return rows.getCount();
            }
        });
    }

    /**
     * Delegates the count to OpenTaskCountQuery on the database executor.
     */
    public Future<Integer> getOpenTaskCount() {
        return mDbExecutor.submit(new OpenTaskCountQuery(mDatabase));
    }

    public Future<Integer> getFutureEventCount() {
        return mDbExecutor.submit(new FutureEventCountQuery(mDatabase));
    }

    /**
     * Hands the raw image bytes, this group and the account to CoverImageUpdate on the executor;
     * the call returns no Future, so completion is not visible here.
     */
    public void updateCoverImage(byte[] data) {
        mDbExecutor.submit(new CoverImageUpdate(this, mSession.getAccount(),
                mSession.getContext(), data));
    }

    public void updateCoverImageUrl(String url) {
        // A null user id is passed through when no user is signed in.
        String userId = mSession.getUser() != null ? mSession.getUser().getId() : null;

        mDbExecutor.submit(new CoverImageUrlUpdate(mDatabase, mId, userId, url));
    }

    /**
     * The feed is read on the executor; a missing user gives a null user id rather than failing
     * here.
     */
    public Future<List<FeedCard>> getFeedCards(int count) {
        User user = mSession.getUser();
        String userId = user != null ? user.getId() : null;
        return mDbExecutor.submit(
                new FeedQuery(mSession.getContext(), mDatabase, userId, count));
    }

    /**
     * The returned query is not run. Descending order gives the highest keys of FeedView.MAPPER
     * first, and prefetch loads each row's document along with it.
     */
    public Query getGroupMessagesQuery() {
        View view = DbUtils.getView(mDatabase, "Activity/all",
                FeedView.MAPPER, "2");

        Query query = view.createQuery();
        query.setDescending(true);
        query.setPrefetch(true);
        return query;
    }

    public Future<FeedCard> getFeedCardForObject(String objectId) {
        return mDbExecutor.submit(new FeedCardForObjectQuery(mDatabase, objectId));
    }

    /**
     * Calls getUser().getId() directly, so a signed-in user is needed before calling.
     */
    public Future<?> deleteFeedCardForObject(String objectId) {
        return mDbExecutor.submit(new DeleteFeedCardForObjectRunnable(
                mDatabase, objectId, mSession.getUser().getId()));
    }

    /**
     * Both checks happen on the caller's thread before anything is queued. A card without an
     * activity id, or a missing user, is only logged and skipped.
     */
    public void hideFeedCard(FeedCard card) {
        String feedCardId = card.activityId;
        if (TextUtils.isEmpty(feedCardId)) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "couldn't hide feed card: missing id");
            }

            return;
        }

        User user = mSession.getUser();
        if (user == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "couldn't hide feed card: missing user");
            }

            return;
        }

        mDbExecutor.submit(new HideCardUpdate(mDatabase, feedCardId, user.getId()));
    }

    /**
     * Passes a read-only view of the list that is current at call time; a later load swaps
     * mUserIds without touching it.
     */
    public Future<List<GroupMember>> getGroupMembers() {
        return mDbExecutor.submit(new GroupMemberQuery(mDatabase,
                Collections.unmodifiableList(mUserIds)));
    }

    /**
     * Reads the user document synchronously on the caller's thread and returns null when no
     * document has that id. fullName falls back to "", while avatarUrl may stay null.
     */
    public GroupMember getGroupMember(String userId) {
        GroupMember member = null;
        Document userDoc = mDatabase.getExistingDocument(userId);
        if (userDoc != null) {
            member = new GroupMember();
            member.id = userDoc.getId();
            member.fullName = DocUtils.getString(userDoc.getProperties(), "fullName", "");
            member.avatarUrl = DocUtils.getString(userDoc.getProperties(), "profileImage", null);
        }

        return member;
    }

    /**
     * Synchronous lookup; returns null when the invitation document is absent.
     */
    public Invitation getInvitation(String inviteId) {
        Invitation invite = null;
        Document inviteDoc = mDatabase.getExistingDocument(inviteId);
        if (inviteDoc != null) {
            invite = Invitation.fromDocument(inviteDoc);
        }

        return invite;
    }

    public Future<List<Invitation>> getOpenInvitations() {
        return mDbExecutor.submit(new OpenInvitationQuery(mDatabase));
    }

    /**
     * The RequestFuture serves as both the success and error listener. setRequest ties it to the
     * queued request, so cancelling the Future cancels the Volley request.
     */
    public Future<Void> resendInvitation(String invitationId) {
        RequestFuture<Void> future = RequestFuture.newFuture();
        Request<Void> request =
                mRequestQueue.add(
                        new ResendInviteRequest(mSession, invitationId,
                                future, future));
        future.setRequest(request);
        return future;
    }

    /**
     * Same future wiring as resendInvitation, with CancelInviteRequest.
     */
    public Future<Void> cancelInvitation(String invitationId) {
        RequestFuture<Void> future = RequestFuture.newFuture();
        Request<Void> request =
                mRequestQueue.add(
                        new CancelInviteRequest(mSession, invitationId,
                                future, future));
        future.setRequest(request);
        return future;
    }

    public int getActivityBadge() {
        return mActivityBadge;
    }

    /**
     * Package-private. A null badge or one equal to the current value is ignored, so observers are
     * notified only on a real change.
     */
    void setActivityBadge(Integer badge) {
        if (badge != null && badge != mActivityBadge) {
            mActivityBadge = badge;
            notifyOnMainThread();
        }
    }

    /**
     * Zeroes the count and notifies locally first, then sends the negative of the old count to the
     * server. A badge of 5 sends a delta of -5; a badge of 0 sends nothing.
     */
    public void clearActivityBadge() {
        if (mActivityBadge != 0) {
            int delta = mActivityBadge * -1;
            mActivityBadge = 0;
            notifyOnMainThread();

            mRequestQueue.add(new BadgeUpdateRequest(mSession, mId, delta));
        }
    }

    public Post getPost(String id) {
        Document doc = mDatabase.getExistingDocument(id);
        return doc != null ? Post.fromDocument(doc) : null;
    }

    public void createPost(String text) {
        createPost(text, null);
    }

    /**
     * Writes the post and then its feed card on the caller's thread. If the post fails it returns
     * null and no card is made; a failed card still returns the saved post.
     */
    public Post createPost(String text, String photoUrl) {
        Post post = new Post();
        post.groupId = getId();
        post.photoUrl = photoUrl;
        // Needs a signed-in user, as getUser() is dereferenced without a check.
        post.createdBy = mSession.getUser().getId();
        post.setRawText(text);

        try {
            post.create(mDatabase);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to create post", e);
            post = null;
        }

        if (post != null) {
            FeedCard activity = FeedCard.forNewPost(post);

            try {
                activity.create(mDatabase);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "failed to create post activity", e);
            }
        }

        return post;
    }

    /**
     * Writes a new revision through DeleteDocUpdater with the current user id; a missing post is
     * only logged.
     */
    public void deletePost(String id) {
        Document doc = mDatabase.getExistingDocument(id);
        if (doc == null) {
            Log.w(TAG, "tried to delete missing post " + id);
        } else {
            try {
                doc.update(new DeleteDocUpdater(mSession.getUser().getId()));
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "couldn't delete post " + id, e);
            }
        }
    }

    public Future<List<TaskList>> getTaskLists() {
        return mDbExecutor.submit(new TaskListsQuery(mDatabase));
    }

    public TaskList getTaskList(String id) {
        Document doc = mDatabase.getExistingDocument(id);
        return doc != null ?
                TaskList.fromDocumentProperties(doc.getProperties()) :
                null;
    }

    /**
     * The current time in milliseconds as the position places lists created later after earlier
     * ones. Returns null when the write fails.
     */
    public TaskList createTaskList(String name) {
        TaskList taskList = new TaskList();
        taskList.setName(name);
        taskList.setPosition(System.currentTimeMillis());
        taskList.setGroupId(getId());
        taskList.setCreatedBy(mSession.getUser().getId());

        try {
            taskList.create(mDatabase);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to create task list", e);
            taskList = null;
        }

        return taskList;
    }

    /**
     * Stamps the current user as updater before the write; a failure is logged and not reported to
     * the caller.
     */
    public void updateTaskList(TaskList taskList) {
        taskList.setUpdatedBy(mSession.getUser().getId());

        try {
            taskList.update(mDatabase);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to update task list", e);
        }
    }

    /**
     * The task list is updated on the caller's thread, and its tasks are handled later on the
     * executor.
     */
    public void deleteTaskList(String id) {
        Document doc = mDatabase.getExistingDocument(id);
        if (doc == null) {
            Log.w(TAG, "tried to delete missing task list " + id);
        } else {
            String userId = mSession.getUser().getId();
            try {
                doc.update(new DeleteDocUpdater(userId));
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "failed to delete task list", e);
                // Returning here keeps the tasks of a list whose own update failed.
                return;
            }

            // fire and forget
            mDbExecutor.submit(new DeleteTasksInListRunnable(mDatabase, userId, id));
        }
    }

    /**
     * Queued on the executor with no Future returned, so the caller cannot wait for the move.
     */
    public void moveTasks(List<String> taskIds, String newTaskGroup) {
        mDbExecutor.submit(new MoveTasksRunnable(mDatabase,
                mSession.getUser().getId(), taskIds, newTaskGroup));
    }

    /**
     * The mapper keeps only Task and RepeatingTask documents that are neither deleted nor
     * completed, keyed by [ownerId, parentId, position].
     */
    public Query getOpenAssignedTasksQuery(String userId) {
        View view = DbUtils.getView(mDatabase, "openAssignedTasks", new Mapper() {
            @Override
            public void map(Map<String, Object> properties, Emitter emitter) {
                String type = DocUtils.getString(properties, "type");
                if ((TextUtils.equals(type, "Task") ||
                        TextUtils.equals(type, "RepeatingTask")) &&
                        !DocUtils.getBoolean(properties, "isDeleted", false) &&
                        !DocUtils.getBoolean(properties, "completed", false)) {

                    Object[] key = new Object[] {
                            properties.get("ownerId"),
                            properties.get("parentId"),
                            properties.get("position")
                    };
                    emitter.emit(key, null);
                }
            }
        }, "1");

        // In the view's key order an empty map sorts after any string or number, so a descending
        // scan from [userId, {}] down to [userId] covers every key beginning with userId, highest
        // parent and position first.
        Query query = view.createQuery();
        query.setDescending(true);
        query.setStartKey(new Object[] { userId, Collections.emptyMap() });
        query.setEndKey(new Object[] { userId });
        return query;
    }

    /**
     * Runs PendingTaskCountQuery on the executor; the map's keys and values come from that query.
     */
    public Future<Map<String, Integer>> getPendingTaskCounts() {
        return mDbExecutor.submit(new PendingTaskCountQuery(mDatabase));
    }

    public Future<Map<String, Integer>> getTaskCountsByCreator() {
        return mDbExecutor.submit(new TaskCountsByCreatorQuery(mDatabase));
    }

    public Future<Map<String, Integer>> getTaskGroupCountsByCreator() {
        return mDbExecutor.submit(new TaskGroupCountsByCreatorQuery(mDatabase));
    }

    public Future<Map<String, Integer>> getEventCountsByCreator() {
        return mDbExecutor.submit(new EventCountsByCreatorQuery(mDatabase));
    }

    /**
     * Needs a signed-in user, because the user id is read without a null check when the query is
     * built.
     */
    public Future<List<Comment>> getComments(String parentId) {
        return mDbExecutor.submit(new CommentsQuery(mDatabase,
                parentId, mSession.getUser().getId()));
    }

    /**
     * Delegates to the shared CommentCreator, handing it this group, its database and its
     * executor.
     */
    public Comment createComment(String parentId, String text) {
        return CommentCreator.getInstance().createComment(mSession, this,
                mDatabase, mDbExecutor, parentId, text);
    }

    /**
     * Same delegation as createComment, for a comment that carries an image URL.
     */
    public Comment createImageComment(String parentId, String imageUrl) {
        return CommentCreator.getInstance().createImageComment(mSession, this,
                mDatabase, mDbExecutor, parentId, imageUrl);
    }

    /**
     * Queued on the executor; like getComments, it reads the user id without a null check.
     */
    public void hideComment(String id) {
        mDbExecutor.submit(new HideCommentUpdate(mDatabase, id, mSession.getUser().getId()));
    }

    /**
     * Synchronous lookup on the caller's thread; returns null for an id with no document.
     */
    public Document getDocument(String id) {
        return mDatabase.getExistingDocument(id);
    }

    public Database getDatabase() {
        return mDatabase;
    }

    private void notifyOnMainThread() {
        notifyOnMainThread(null);
    }

    /**
     * setChanged is needed because Observable.notifyObservers does nothing unless the changed flag
     * is set. On the main thread observers run at once; otherwise the call is posted to the main
     * looper.
     */
    private void notifyOnMainThread(final Object data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setChanged();
            notifyObservers(data);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setChanged();
                    notifyObservers(data);
                }
            });
        }
    }

    /**
     * Runs synchronously and does nothing when the group document is missing. While the usage is
     * capped it records the first limit and first count; once usage is no longer capped it may
     * pull the recorded count down.
     */
    public void updateEventCapBookkeeping(final int plistCap, final UpgradePolicy.CapUsage capUsage) {
        final Document doc = mDatabase.getExistingDocument(mId);
        if (doc != null) {
            SavedRevision rev = null;
            try {
                rev = doc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> props = newRevision.getProperties();
                        boolean dirty = false;

                        // A missing lastEventCapLimit reads as 0, so the capped branch below
                        // treats it as unset.
                        int lastEventCapLimit = DocUtils.getInteger(props, "lastEventCapLimit", 0);

                        if (capUsage.isCapped() && lastEventCapLimit <= 0) {
                            props.put("lastEventCapLimit", plistCap);
                            dirty = true;
                        }

                        int numOfEventsAtCapHit = DocUtils.getInteger(props, "numOfEventsAtCapHit", 0);

                        // The count is recorded only once, while it is still unset or
                        // non-positive, so later capped calls keep the first value.
                        if (capUsage.isCapped() && numOfEventsAtCapHit <= 0) {
                            props.put("numOfEventsAtCapHit", capUsage.getNumUsed());
                            dirty = true;
                        } else if (!capUsage.isCapped() && numOfEventsAtCapHit > 0) {
                            // Pulls the mark down to usage plus one cap. With a mark of 120, 10
                            // used and a cap of 50, diff is 110 > 50, so the mark becomes 120 -
                            // 110 + 50 = 60. With 80 used, diff 40 leaves it at 120.
                            int diff = numOfEventsAtCapHit - capUsage.getNumUsed();
                            if (diff > plistCap) {
                                props.put("numOfEventsAtCapHit", numOfEventsAtCapHit - diff + plistCap);
                                dirty = true;
                            }
                        }

                        return dirty;
                    }
                });
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "failed to update event cap bookkeeping in group " + mId, e);
            }

            if (rev != null) {
                Log.i(TAG, "updated event cap bookkeeping in group " + mId);
            }
        }
    }

    /**
     * Applies the same rules as updateEventCapBookkeeping to lastTaskCapLimit and
     * numOfTasksAtCapHit.
     */
    public void updateTaskCapBookkeeping(final int plistCap, final UpgradePolicy.CapUsage capUsage) {
        final Document doc = mDatabase.getExistingDocument(mId);
        if (doc != null) {
            SavedRevision rev = null;
            try {
                rev = doc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> props = newRevision.getProperties();
                        boolean dirty = false;

                        int lastTaskCapLimit = DocUtils.getInteger(props, "lastTaskCapLimit", 0);

                        if (capUsage.isCapped() && lastTaskCapLimit <= 0) {
                            props.put("lastTaskCapLimit", plistCap);
                            dirty = true;
                        }

                        int numOfTasksAtCapHit = DocUtils.getInteger(props, "numOfTasksAtCapHit", 0);

                        if (capUsage.isCapped() && numOfTasksAtCapHit <= 0) {
                            props.put("numOfTasksAtCapHit", capUsage.getNumUsed());
                            dirty = true;
                        } else if (!capUsage.isCapped() && numOfTasksAtCapHit > 0) {
                            // Example: a mark of 200, 30 used and a cap of 100 give diff 170 >
                            // 100, so the mark becomes 130.
                            int diff = numOfTasksAtCapHit - capUsage.getNumUsed();
                            if (diff > plistCap) {
                                props.put("numOfTasksAtCapHit", numOfTasksAtCapHit - diff + plistCap);
                                dirty = true;
                            }
                        }

                        return dirty;
                    }
                });
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "failed to update task cap bookkeeping in group " + mId, e);
            }

            if (rev != null) {
                Log.i(TAG, "updated task cap bookkeeping in group " + mId);
            }
        }
    }

    /**
     * Runs on the executor and copies the group document's current revision into the cached
     * fields. A missing document or revision leaves the fields as they were and sends no
     * notification.
     */
    private class LoadRunnable implements Runnable {
        @Override
        public void run() {
            Document doc = mDatabase.getExistingDocument(mId);
            if (doc != null) {
                SavedRevision rev = doc.getCurrentRevision();
                if (rev != null) {
                    mName = DocUtils.getString(rev, "name", "");
                    mCoverImageUrl = DocUtils.getString(rev, "coverImage", null);

                    List<?> ids = DocUtils.getList(rev, "userIds");
                    // Counts every userIds entry, including any that are not strings.
                    mMemberCount = ids != null ? ids.size() : 0;
                    mGracePeriod = DocUtils.getInteger(rev, "gracePeriod", null);
                    mIsPaid = DocUtils.getBoolean(rev, "paid", false);
                    mActivated = DocUtils.getBoolean(rev, "trackedActivation", false);

                    String dateStr = DocUtils.getString(rev, "createdAt", null);
                    mCreatedAt = DocUtils.parseDateStringOrNull(dateStr);
                    mCreatedBy = DocUtils.getString(rev, "createdBy", null);

                    mTestVariantName = DocUtils.getString(rev, "testVariantName", null);
                    mFreeTrialStartDate = DocUtils.getDate(rev, "freeTrialStartDate");
                    mPaymentTrialType = DocUtils.getString(rev, "paymentTrialType", null);

                    mMaxEventCount = DocUtils.getInteger(rev, "numOfEventsAtCapHit", null);
                    mMaxTaskCount = DocUtils.getInteger(rev, "numOfTasksAtCapHit", null);

                    // Only String entries go into the new list, so mUserIds can be shorter than
                    // mMemberCount.
                    List<?> objUids = DocUtils.getList(rev, "userIds");
                    if (objUids != null && !objUids.isEmpty()) {
                        List<String> userIds = new ArrayList<String>(objUids.size());
                        for (Object objUid : objUids) {
                            if (objUid instanceof String) {
                                userIds.add((String) objUid);
                            }
                        }
                        mUserIds = userIds;
                    } else if (!mUserIds.isEmpty()) {
                        mUserIds = Collections.emptyList();
                    }

                    // Observers get the group id with type "Group" once all fields are set.
                    notifyOnMainThread(
                            new ChangeNotification(mId, "Group"));
                }
            }
        }
    }

    /**
     * Passed as the argument of notifyObservers. The id is the changed document's id and the type
     * is its "type" property, "Group" for the group document, or null when the property is absent.
     */
    public static class ChangeNotification {
        private final String mId;
        private final String mType;

        /**
         * Private, so only Group creates these notifications.
         */
        private ChangeNotification(String id, String type) {
            mId = id;
            mType = type;
        }

        public String getId() {
            return mId;
        }

        public String getType() {
            return mType;
        }
    }

    /**
     * Sends a reload for changes to the group document and a per-document notification for every
     * other change.
     */
    private class DbListener implements Database.ChangeListener {
        @Override
        public void changed(Database.ChangeEvent event) {
            for (DocumentChange change : event.getChanges()) {
                if (TextUtils.equals(mId, change.getDocumentId())) {
                    // the group document itself changed: reload everything
                    mDbExecutor.submit(new LoadRunnable());
                    // Stops at the group document, so changes that come after it in the same event
                    // get no notification of their own.
                    break;
                } else {
                    Document document =
                            mDatabase.getExistingDocument(change.getDocumentId());
                    // Changes whose document no longer exists in the database are skipped.
                    if (document != null) {
                        String type = DocUtils.getString(document.getCurrentRevision(), "type", null);
                        notifyOnMainThread(
                                new ChangeNotification(document.getId(), type));
                    }
                }
            }
        }
    }
}
