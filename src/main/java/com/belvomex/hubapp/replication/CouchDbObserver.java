/*
 * Mirrors changes from Couchbase Lite databases into the rest of the app. Each changed document
 * that carries a "type" may trigger an activation POST, then a handler for its type, and then one
 * or more UPDATE broadcasts tagged with its group ids. Task, task-group, group and event work,
 * along with the listener re-registration, goes onto one single-thread executor, so those jobs run
 * one at a time in the order they were queued. User-document changes and the activation POST run
 * on AsyncTask instead. Event documents are copied into the device calendar, and the resulting
 * calendar and event row ids are written back under devices[userId][deviceId] so that later
 * revisions can find the same row.
 */
package com.belvomex.hubapp.replication;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.android.calendar.CalendarEventModel;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Revision;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.crashlytics.android.Crashlytics;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.NoHubsActivity;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.calendar.DeviceCalendarSet;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.helper.CalendarHelper;
import com.belvomex.hubapp.helper.GroupHelper;
import com.belvomex.hubapp.service.ReminderReceiver;
import com.belvomex.hubapp.util.DocUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements Database.ChangeListener, so one instance can be attached to several databases. Every
 * handler reads the current user, groups and tracker through the shared app and session objects
 * instead of holding its own copies.
 */
public class CouchDbObserver implements Database.ChangeListener{
	private static final String TAG = "CouchDbObserver";
	/**
	 * One worker thread, so queued jobs never overlap one another. A slow calendar write therefore
	 * delays any task, group or event handling queued after it.
	 */
	private ExecutorService threadPool = Executors.newSingleThreadExecutor();
	private Context context;
	private HubApplication app;
	private AccountManager accountManager;
	/**
	 * Used only to delete a device calendar row when an event stops being tagged for this user.
	 */
	private final DeviceCalendarSet mDeviceCalendar;
	private Session mSession;
	private final SharedPreferences mPreferences;
	/**
	 * When set, this replaces app.getCurrentUserId() as the user key inside event syncing only.
	 * When null, the current user is read fresh each time an event job runs.
	 */
	private String mUserId;
	
	public CouchDbObserver(Context c, HubApplication a, Session s, SharedPreferences prefs, String userId) {
		context = c;
		app = a;
		mSession = s;
		mPreferences = prefs;
		mUserId = userId;
		accountManager = AccountManager.get(c);
		mDeviceCalendar = new DeviceCalendarSet(c);
	}
	
	/**
	 * Passes a null user id, so UpdateEventTask falls back to the app's current user at the moment
	 * it runs.
	 */
	public CouchDbObserver(Context c, HubApplication a, Session s, SharedPreferences prefs) {
		this(c, a, s, prefs, null);
	}

	@Override
	public void changed(Database.ChangeEvent event) {
		Database db = event.getSource();
		for(DocumentChange change : event.getChanges()){
			final String docId = change.getDocumentId();
			Document doc = db.getDocument(change.getDocumentId());
			// Looks up the revision named by the change, not the document's current one. The
			// fields read below therefore describe that exact revision even if newer ones already
			// exist.
			Revision revision = doc.getRevision(change.getRevisionId());
			final Map<String, Object> body = revision.getProperties();
			if(body == null){
				continue;
			}
			
			final String type = (String) body.get("type");
			
			if (type == null){
				continue;
			}
			
			final String currentGroupId = (String) body.get("groupId");
			String updatedById = (String) body.get("updatedBy");
			
			// Fires only when the current user made this revision and it names a groupId, so other
			// users' edits never call the endpoint. The request runs on its own AsyncTask, not on
			// threadPool, and its result does not gate the handlers below.
			if (updatedById != null && updatedById.equals(app.getCurrentUserId()) && currentGroupId != null) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						HttpClient httpclient = new DefaultHttpClient();
						String url = "https://api.groupsync.example/groups/" + currentGroupId + "/activate";
						HttpPost httppost = new HttpPost(url);
						
						// Basic credentials take the form "userId:password", with the password
						// read from AccountManager for the current account on every call.
						String creds = String.format("%s:%s", app.getCurrentUserId(),
		                		accountManager.getPassword(app.getCurrentUserAccount()));
						// 2 is the value of Base64.NO_WRAP, so the encoded credentials have no
						// line breaks, which an HTTP header value cannot contain.
						final int NO_WRAP = 2;
						String auth = "Basic " + Base64.encodeToString(creds.getBytes(), NO_WRAP);
						httppost.setHeader("Authorization", auth);
						
						try {
							HttpResponse response = httpclient.execute(httppost);
							// Any status other than 200 is only logged with its code and reason
							// phrase. Nothing is retried and the change continues as normal.
							if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
								Crashlytics.log(Log.WARN, TAG, response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
							}
						} catch (IOException e) {
							Crashlytics.logException(e);
						} finally {
							// A new client is built for each request, so its connection manager is
							// shut down here, whether or not the request threw.
							httpclient.getConnectionManager().shutdown();
						}
						return null;
					}
					
				}.execute();
			}
			
			// Types not listed here get no handler but still reach the broadcast step below.
			switch(type){
				case "Activity":
					handleActivityChange(db, change);
					break;
				case "Note":
					handleNoteChange(db, change);
					break;
				case "Task":
					handleTaskChange(db, change);
					break;
				case "TaskGroup":
					handleTaskGroupChange();
					break;
				case "Event":
					handleEventChange(db, change);
					break;
				case "User":
					handleUserChange(db, change);
					
					// Re-register this observer on every open database.
					threadPool.submit(new Runnable() {
						@Override
						public void run() {
							// This runs on threadPool, so it happens after the jobs queued before
							// it. Every database open at that moment ends up with exactly one copy
							// of this listener.
							for (Database currentDb : app.getDbServer().allOpenDatabases()) {
								// Removing first so the listener isn't added twice.
								currentDb.removeChangeListener(CouchDbObserver.this);
								currentDb.addChangeListener(CouchDbObserver.this);
							}
						}
					});
					
					break;
				case "Group":
					handleGroupChange(db, change);
					break;
			}
			
			// Builds the broadcasts. A document with "groupIds" gets one intent per string entry,
			// and any other document gets a single intent that carries "groupId" only when
			// present.
			List<Intent> intents = new ArrayList<>();
			
			// Non-string entries are skipped. For example, groupIds ["a", 5, "b"] yields two
			// intents, for "a" and "b". If every entry is non-string, the list stays empty and
			// nothing is broadcast for this change.
			if(body.get("groupIds") != null){
				List<?> ids = DocUtils.getList(body, "groupIds");
				for (Object id : ids){
					String gId = null;
					if(id instanceof String){
						gId = (String) id;
					} else {
						continue;
					}
					Intent intent = new Intent("com.belvomex.hub.intent.UPDATE");
					intent.putExtra("com.belvomex.hub.item.Type", type);
					intent.putExtra("com.belvomex.hub.item.Id", docId);
					intent.putExtra("com.belvomex.hub.GROUP_ID", gId);
					intents.add(intent);
				}
			} else {
				Intent intent = new Intent("com.belvomex.hub.intent.UPDATE");
				intent.putExtra("com.belvomex.hub.item.Type", type);
				intent.putExtra("com.belvomex.hub.item.Id", docId);
				if(body.get("groupId") != null){
					intent.putExtra("com.belvomex.hub.GROUP_ID", (String) body.get("groupId"));
				}
				intents.add(intent);
			}
			
			// Task children carry their parentId on every intent. For a Group document, GROUP_ID
			// is overwritten with the document's own id, because group ids elsewhere in this class
			// name group documents directly.
			if ("Task".equals(type) && body.get("parentId") != null){
				for(Intent i : intents){
					i.putExtra("com.belvomex.hub.item.ParentId", (String) body.get("parentId"));
				}
			} else if ("Group".equals(type)){
				for(Intent i : intents){
					i.putExtra("com.belvomex.hub.GROUP_ID", docId);
				}
			}
			
			for(Intent intent : intents){
				app.sendBroadcast(intent);
			}
		}
		
	}

	/**
	 * Runs directly on the listener's thread. It reads the document's current revision rather than
	 * the change's revision, and it does nothing if no user is signed in or the document is gone.
	 */
	private void handleActivityChange(Database db, DocumentChange change) {
		User user = mSession.getUser();
		if (user != null) {
			Document activityDoc = db.getExistingDocument(change.getDocumentId());
			if(activityDoc != null && activityDoc.getCurrentRevision() != null){
				SavedRevision activityRev = activityDoc.getCurrentRevision();
				final String createdBy = DocUtils.getString(activityRev, "createdBy", null);
				final String updatedBy = DocUtils.getString(activityRev, "updatedBy", null);
				
				// TextUtils.equals treats a null createdBy as different from a non-null user id.
				// An activity with no creator therefore counts as group usage.
				if (!TextUtils.equals(user.getId(), createdBy)) {
					boolean hasGroupActivity = app.getPreferences().getBoolean("com.belvomex.hub.Constants.PREF_HAS_GROUP_USAGE", false);
					if (!hasGroupActivity) {
						// commit() writes synchronously, so the next activity change already sees
						// the flag and the tracking event fires at most once per stored
						// preference.
						app.getPreferences().edit().
							putBoolean("com.belvomex.hub.Constants.PREF_HAS_GROUP_USAGE", true).
							commit();
						app.getMixPanel().track("a-general: first group usage", null);
					}
				}
				
				// Badges refresh when the last updater is someone else, or, with no updater, when
				// the creator is. Example: user "u1", createdBy "u2", updatedBy null, so the
				// badges refresh.
				if ((updatedBy != null && !updatedBy.equals(user.getId())) || (updatedBy == null && createdBy != null && !createdBy.equals(user.getId()))) {
					mSession.refreshBadges();
				} 
			}
		}
	}

	/**
	 * Only acts on a deleted note, removing its feed card from the group whose id is taken from
	 * the database name.
	 */
	private void handleNoteChange(Database db, DocumentChange change){
		Boolean isDeleted = (Boolean) change.getAddedRevision().getPropertyForKey("isDeleted");
		if(isDeleted != null && isDeleted){
			// Strips every "group_" substring, so a database named "group_abc" gives the group id
			// "abc".
			String groupId = db.getName().replace("group_", "");
			Group group = mSession.getGroup(groupId);
			if (group != null) {
				group.deleteFeedCardForObject(change.getDocumentId());
			}
		}
	}
	
	/**
	 * Queued on threadPool. It decides whether this user's due-date alarm must be added, moved or
	 * cancelled by comparing the changed revision with the one before it, and then refreshes the
	 * profile task counts.
	 */
	private void handleTaskChange(Database db, DocumentChange change) {
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				String groupId = db.getName().replace("group_", "");
				Group group = mSession.getGroup(groupId);
				if (group == null) {
					Log.w(TAG, "couldn't find group with ID "+groupId+" -- skipping task change");
					return;
				}
				String userId = app.getCurrentUserId();
				Document taskDoc = group.getDocument(change.getDocumentId());
				SavedRevision taskRev = taskDoc.getRevision(change.getRevisionId());
				
				List<SavedRevision> revisions = null;
				try {
					// The code treats the last history entry as this revision and the one before
					// it as its predecessor. If the history cannot be read, no reminder or count
					// work is done.
					revisions = taskRev.getRevisionHistory();
				} catch (CouchbaseLiteException e) {
					Log.e(TAG, "failed to get revision history for "+taskDoc.getId()+" rev "+taskRev.getId(), e);
					return;
				}
				if (revisions.size() == 1) {
					// this is the first revision
					if (TextUtils.equals(userId, DocUtils.getString(taskRev, "ownerId"))) {
						addReminder(taskRev);
					}
				} else if (revisions.size() > 1) {
					SavedRevision previousRev = revisions.get(revisions.size() - 2);
					Date previousDueDate = DocUtils.getDate(previousRev, "dueDate");
					String previousOwnerId = DocUtils.getString(previousRev, "ownerId");
					Date currentDueDate = DocUtils.getDate(taskRev, "dueDate");
					String currentOwnerId = DocUtils.getString(taskRev, "ownerId");
					boolean isDeleted = DocUtils.getBoolean(taskRev, "isDeleted", false);
					// A predecessor not owned by this user, or one with no due date, is handled
					// like a new assignment. Example: previous owner "u2" and current owner the
					// user, so an alarm is added.
					if (!TextUtils.equals(userId, previousOwnerId) || previousDueDate == null) {
						if (userId.equals(currentOwnerId)) {
							// wasn't my task before but is now
							addReminder(taskRev);
						}
					} else {
						// was my task before
						if (userId.equals(currentOwnerId) && !isDeleted) {
							// still my task and not deleted
							if (!previousDueDate.equals(currentDueDate)) {
								// due date changed
								deleteReminder(previousRev);
								// deleteReminder and addReminder build the same hub:<docId>
								// intent, so the old alarm is cancelled first and then set again
								// at the new due date.
								addReminder(taskRev);
							}
						} else {
							// no longer my task
							deleteReminder(previousRev);
						}
					}
				}
				// Runs after every task change that got past the history read, including changes
				// that leave reminders untouched.
				recalculateProfileTaskCounts();
			}
			
			// Sums the per-creator task counts over all session groups, putting the current user's
			// share in created and everyone else's in received. Example: group A {me:3, u2:2} and
			// group B {u2:1} give created 3 and received 3. A group whose count future fails is
			// left out.
			private void recalculateProfileTaskCounts() {
				int created = 0;
				int received = 0;
				for (Group group : mSession.getGroups()) {
					Map<String, Integer> countsByCreator = null;
					try {
						// get() blocks this worker thread until the group's count is ready,
						// delaying later queued jobs.
						countsByCreator = group.getTaskCountsByCreator().get();
					} catch (InterruptedException e) {
						Log.e(TAG, "failed to get task counts for group "+group.getId(), e);
						continue;
					} catch (ExecutionException e) {
						Log.e(TAG, "failed to get task counts for group "+group.getId(), e);
						continue;
					}
					for (String userId : countsByCreator.keySet()) {
						if (TextUtils.equals(userId, app.getCurrentUserId())) {
							created += countsByCreator.get(userId);
						} else {
							received += countsByCreator.get(userId);
						}
					}
				}
				app.getTracker().setTaskCounts(created, received);
			}

			// Tasks with no due date get no alarm. A due date that is not after now is silently
			// skipped, so overdue tasks never ring.
			private void addReminder(SavedRevision rev) {
				Date dateTime = DocUtils.getDate(rev, "dueDate");
				if (dateTime == null) {
					return;
				}
				PendingIntent pendingIntent = getReminderPendingIntent(rev);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				if (dateTime.getTime() > System.currentTimeMillis()) {
					// RTC_WAKEUP fires at the wall-clock due time and wakes the device if it is
					// asleep.
					alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getTime(), pendingIntent);
					if (Log.isLoggable(TAG, Log.INFO)) {
						Log.i(TAG, "added reminder for task " + rev.getDocument().getId());
					}
				}
			}
			
			private void deleteReminder(SavedRevision rev) {
				PendingIntent pendingIntent = getReminderPendingIntent(rev);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "removed reminder for task " + rev.getDocument().getId());
				}
			}
			
			// Alarm identity comes from the data URI "hub:<docId>" plus request code 0, because
			// extras play no part in intent matching. Any revision of the same task therefore
			// yields a matching PendingIntent for set or cancel. With flags 0, an existing
			// PendingIntent keeps the extras it was first created with.
			private PendingIntent getReminderPendingIntent(SavedRevision rev) {
				Intent intent = new Intent(context, ReminderReceiver.class);
				intent.setData(Uri.parse("hub:"+rev.getDocument().getId()));
				intent.putExtra("com.belvomex.hub.item.Type", "Task");
				intent.putExtra("com.belvomex.hub.item.Id", rev.getDocument().getId());
				intent.putExtra("com.belvomex.hub.GROUP_ID", DocUtils.getString(rev, "groupId"));
				return PendingIntent.getBroadcast(context, 0, intent, 0);
			}
		});
	}
	
	/**
	 * Ignores which document changed and recomputes task-group created and received totals over
	 * all session groups, using the same rule as the task counts.
	 */
	private void handleTaskGroupChange() {
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				int created = 0;
				int received = 0;
				for (Group group : mSession.getGroups()) {
					Map<String, Integer> countsByCreator = null;
					try {
						countsByCreator = group.getTaskGroupCountsByCreator().get();
					} catch (InterruptedException e) {
						Log.e(TAG, "failed to get task group counts for group "+group.getId(), e);
						continue;
					} catch (ExecutionException e) {
						Log.e(TAG, "failed to get task group counts for group "+group.getId(), e);
						continue;
					}
					for (String userId : countsByCreator.keySet()) {
						if (TextUtils.equals(userId, app.getCurrentUserId())) {
							created += countsByCreator.get(userId);
						} else {
							received += countsByCreator.get(userId);
						}
					}
				}
				app.getTracker().setTaskGroupCounts(created, received);
			}
		});
	}
	
	/**
	 * Queued so that event syncing runs in order with the other background jobs and never
	 * alongside them.
	 */
	private void handleEventChange(Database db, DocumentChange change) {
		threadPool.submit(new UpdateEventTask(db, change));
	}
	
	private void handleUserChange(Database db, DocumentChange change) {
		// AsyncTask runs outside threadPool, so a user change can be processed at the same time as
		// queued task, group or event jobs.
		new UpdateUserTask().execute(db, change);
	}
	
	/**
	 * Queued on threadPool. It tracks first activation, renames device calendar entries when a
	 * group's name changes, and recomputes the number of distinct members across all groups.
	 */
	private void handleGroupChange(Database db, DocumentChange change) {
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				// The database may have been deleted by the time this job runs, for example by
				// UpdateUserTask after the user left the group.
				if (!db.exists()) {
					return;
				}
				SavedRevision group = db.getExistingDocument(change.getDocumentId()).getRevision(change.getRevisionId());
				Map<String, Object> properties = group.getProperties();
				SharedPreferences preferences = app.getPreferences();
				// Activation is tracked once per stored preference. The instanceof check keeps a
				// non-Boolean "trackedActivation" value from being cast.
				if (!preferences.getBoolean("trackedUserActivated", false) && properties != null
						&& properties.get("trackedActivation") instanceof Boolean
						&& (Boolean) properties.get("trackedActivation")) {
					app.getTracker().trackUserActivated();
					preferences.edit().putBoolean("trackedUserActivated", true).apply();
				}
				
				try {
					List<SavedRevision> revisions = group.getRevisionHistory();
					// At least two history entries are needed to compare names. The last entry is
					// treated as the new revision and the one before it as the old one.
					if (revisions.size() >= 2) {
						Revision newRevision = revisions.get(revisions.size() - 1);
						Revision oldRevision = revisions.get(revisions.size() - 2);
						if (newRevision.getProperties() == null || oldRevision.getProperties() == null) {
							return;
						}
						String newGroupName = (String) newRevision.getProperties().get("name");
						String oldGroupName = (String) oldRevision.getProperties().get("name");
						// Renames only when both names exist and differ. Example: "Family"
						// becoming "Home" makes GroupHelper rename the device calendar entries
						// from one to the other.
						if (oldGroupName != null && newGroupName != null && !newGroupName.equals(oldGroupName)) {
							int eventsRenamed = GroupHelper.renameGroup(context, oldGroupName, newGroupName);
							Log.v(TAG, "Group renamed: " + change.getRevisionId());
							Log.v(TAG, eventsRenamed + " events renamed");
						}
					}
				} catch (CouchbaseLiteException | IllegalStateException e) {
					// the rename check is best effort
				}
				
				// The HashSet counts a member who belongs to several groups once. Groups whose
				// member list fails to load add nobody.
				HashSet<String> friendIds = new HashSet<>();
				for (Group g : mSession.getGroups()) {
					List<GroupMember> members;
					try {
						members = g.getGroupMembers().get();
					} catch (InterruptedException e) {
						Log.e(TAG, "failed to load group members for group " + g.getId(), e);
						continue;
					} catch (ExecutionException e) {
						Log.e(TAG, "failed to load group members for group " + g.getId(), e);
						continue;
					}
					for (GroupMember member : members) {
						friendIds.add(member.id);
					}
				}
				app.getTracker().setFriendCount(friendIds.size());
			}
		});
	}
	
	/**
	 * Acts only on the current user's own document. It diffs the group ids of the current revision
	 * against those of its parent, deletes local databases for groups that were left, and starts
	 * pulling groups that were joined. It always returns null.
	 */
	class UpdateUserTask extends AsyncTask<Object, Void, List<String>> {
		@Override
		protected List<String> doInBackground(Object... params) {
			Database currentDb = (Database) params[0];
			DocumentChange change = (DocumentChange) params[1];
			if (!change.getDocumentId().equals(app.getCurrentUserId())) {
				return null;
			}
			Document document = currentDb.getExistingDocument(change.getDocumentId());
			if (document == null) {
				return null;
			}
			SavedRevision currentRevision = document.getCurrentRevision();
			// The tracker gets the user's current properties even when no parent revision exists
			// to diff against.
			app.getTracker().setUser(currentRevision.getProperties());
			// A first revision has no parent, so there is nothing to compare and no group is added
			// or removed.
			SavedRevision previousRevision = currentRevision.getParent();
			if (previousRevision == null) {
				return null;
			}
			
			List<String> previousGroupIds = getPreviousGroupIds(previousRevision);
			List<?> currentGroupIdObjects = DocUtils.getList(currentRevision, "groupIds");
			List<String> currentGroupIds;
			// A missing or empty "groupIds" becomes an empty list, and non-string entries are
			// dropped.
			if (currentGroupIdObjects != null && !currentGroupIdObjects.isEmpty()) {
				currentGroupIds = new ArrayList<>(currentGroupIdObjects.size());
				for (Object obj : currentGroupIdObjects) {
					if (obj instanceof String) {
						currentGroupIds.add((String) obj);
					}
				}
			} else {
				currentGroupIds = Collections.emptyList();
			}
			// The app's group list is replaced before the removal loop, so the emptiness check
			// inside that loop sees the new membership.
			app.setGroupIds(currentGroupIds);
			String currentGroupId = app.getCurrentGroupId();
			
			// groups the user no longer belongs to
			for (String groupId : previousGroupIds) {
				if (currentGroupIds.contains(groupId)) {
					continue;
				}
				// Locks on the observer instance, so two UpdateUserTask runs from this observer
				// never delete group databases at the same time.
				synchronized (CouchDbObserver.this) {
					Database groupDb;
					try {
						groupDb = app.getDbServer().getExistingDatabase("group_" + groupId);
					} catch (CouchbaseLiteException e) {
						Log.w(TAG, "Error getting database group_" + groupId);
						continue;
					}
					// A group with no local database is skipped, which also means no
					// loss-of-access notification is sent for it.
					if (groupDb == null || !groupDb.exists()) {
						continue;
					}
					// The Group is fetched before its database is deleted so that its name is
					// still available for the notification.
					Group groupToDelete = mSession.getGroup(groupId);
					// With no groups left, the database is deleted and the user is sent to
					// NoHubsActivity with a cleared task stack. No notification is posted in this
					// case.
					if (app.getGroupIds().isEmpty()) {
						try {
							groupDb.delete();
						} catch (CouchbaseLiteException e) {
							Log.w(TAG, "Error deleting database group_" + groupId);
						}
						Intent intent = new Intent(context, NoHubsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					} else {
						// If the removed group was the selected one, the first remaining group
						// becomes current before the deletion, and MainActivity is restarted on a
						// cleared task.
						if (groupId.equals(currentGroupId)) {
							app.setCurrentGroupId(currentGroupIds.get(0));
							try {
								groupDb.delete();
							} catch (CouchbaseLiteException e) {
								Log.w(TAG, "Error deleting database group_" + groupId);
							}
							Intent relaunchIntent = new Intent(context, MainActivity.class);
							relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							context.startActivity(relaunchIntent);
						} else {
							try {
								groupDb.delete();
							} catch (CouchbaseLiteException e) {
								Log.w(TAG, "Error deleting database group_" + groupId);
							}
						}
						if (groupToDelete != null) {
							notifyLossOfAccess(groupToDelete);
						}
					}
				}
			}
			
			// groups the user has newly joined
			for (String groupId : currentGroupIds) {
				// Each newly joined group starts its own pull with the current credentials and is
				// registered in the session and the app's group list.
				if (!previousGroupIds.contains(groupId)) {
					app.addGroupId(groupId);
					String username = app.getCurrentUserId();
					String password = accountManager.getPassword(app.getCurrentUserAccount());
					Intent pullServiceIntent = CouchDbPullService.getStartIntent(app,
							Arrays.asList(groupId), username, password);
					app.startService(pullServiceIntent);
					mSession.addExistingGroup(groupId);
				}
			}
			// Runs after both loops, so the tracker sees the session's groups with the additions
			// applied.
			app.getTracker().setGroupProperties(mSession.getGroups(), app.getCurrentUserId());
			return null;
		}
		
		/**
		 * Returns the string entries of the parent revision's "groupIds". If reading them throws a
		 * RuntimeException, it uses the ids of the groups currently in the session instead.
		 */
		private List<String> getPreviousGroupIds(SavedRevision previousRevision) {
			try {
				List<?> previousGroupIdObjects = DocUtils.getList(previousRevision, "groupIds");
				List<String> list;
				if (previousGroupIdObjects != null && !previousGroupIdObjects.isEmpty()) {
					list = new ArrayList<>(previousGroupIdObjects.size());
					for (Object obj : previousGroupIdObjects) {
						if (obj instanceof String) {
							list.add((String) obj);
						}
					}
				} else {
					list = Collections.emptyList();
				}
				return list;
			} catch (RuntimeException e) {
				// fall back to the groups known to the session
				List<Group> groups = mSession.getGroups();
				List<String> groupIds = new ArrayList<>(groups.size());
				for (Group group : groups) {
					groupIds.add(group.getId());
				}
				return groupIds;
			}
		}
		
		/**
		 * Uses the fixed notification id 13, so a newer loss-of-access notice replaces an earlier
		 * one rather than stacking. Auto-cancel dismisses it when tapped.
		 */
		private void notifyLossOfAccess(Group group) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
			builder.setAutoCancel(true);
			builder.setContentTitle(context.getString(R.string.app_name));
			String message = context.getString(R.string.lost_group_access_notification, group.getName());
			builder.setContentText(message);
			builder.setTicker(message);
			builder.setSmallIcon(R.drawable.hub_icon);
			NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifier.notify(13, builder.build());
		}
	}
	
	/**
	 * Copies one event document into the device calendar and keeps its reminder and profile counts
	 * current. It runs on threadPool.
	 */
	private class UpdateEventTask implements Runnable {
		final Database db;
		final DocumentChange change;
		
		public UpdateEventTask(Database database, DocumentChange documentChange) {
			db = database;
			change = documentChange;
		}
		
		@Override
		public void run() {
			processChange();
		}
		
		/**
		 * Flow: resolve the user and device keys, skip conflicted documents, read the stored row
		 * ids, refresh the reminder and counts, then delete, skip, update or insert the calendar
		 * row.
		 */
		private void processChange() {
			Log.d(TAG, String.format("Event %s, rev %s, %s", change.getDocumentId(),
					change.getRevisionId(), change.getSource() != null ? "external" : "internal"));
			
			// ANDROID_ID is the per-device key under devices[userId], so each device keeps its own
			// calendar and event row ids.
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String userId;
			if (mUserId != null) {
				userId = mUserId;
			} else {
				userId = app.getCurrentUserId();
			}
			Document event = db.getDocument(change.getDocumentId());
			// Works from the current revision, not the change's revision, so an older change still
			// syncs the latest state.
			SavedRevision curRev = event.getCurrentRevision();
			
			try {
				// getConflictingRevisions includes the winning revision itself, so a size above 1
				// means an unresolved conflict and the document is left alone.
				if (event.getConflictingRevisions().size() > 1) {
					// skip conflicted documents
					Log.d(TAG, String.format("document %s has conflicts, ignoring document change", change.getDocumentId()));
					return;
				}
			} catch (CouchbaseLiteException ex) {
				Log.w(TAG, "Couldn't get leaf revisions for event doc " + event.getId(), ex);
				return;
			}
			
			Log.d(TAG, String.format("handling Event %s revision %s", change.getDocumentId(),
					change.getRevisionId()));
			
			// 0 means this device has no recorded calendar row for the event yet.
			long calendarId = 0;
			long eventId = 0;
			// Each level is type-checked, so a malformed map leaves the ids at 0. Example:
			// {"u1":{"<device>":{"calendar_id":3,"event_id":42}}} gives calendarId 3 and eventId
			// 42.
			Object maybeDevices = curRev.getProperty("devices");
			if (maybeDevices instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> devices = (Map<String, Object>)maybeDevices;
				Object maybeDeviceMap = devices.get(userId);
				if (maybeDeviceMap instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> deviceMap = (Map<String, Object>) maybeDeviceMap;
					Object maybeIds = deviceMap.get(deviceId);
					if (maybeIds instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> ids = (Map<String, Object>) maybeIds;	
						// returned JSON objects have Integer values, only use Long
						calendarId = ((Number)ids.get("calendar_id")).longValue();
						eventId = ((Number)ids.get("event_id")).longValue();
					}
				}
			}

			// Reminder and counts are updated before any sync check, so they change even when no
			// sync calendar is chosen or the event is untagged.
			updateEventReminder(curRev);
			
			recalculateProfileEventCounts();
			
			boolean deleted = (curRev.getProperty("isDeleted") instanceof Boolean &&
					((Boolean)curRev.getProperty("isDeleted")) == true);
			if (deleted) {
				// kill the calendar event
				Uri calEvent = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
				context.getContentResolver().delete(calEvent, null, null);
				
			} else {
				// The chosen sync calendar is used only for new inserts. Updates keep the calendar
				// of the row that was found.
				int calendarToSyncTo = app.getPreferences().getInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID", 0);
				// no calendar chosen for syncing, skip
				if (calendarToSyncTo <= 0) {
					return;
				}
				
				// Defaults to true, so only events tagged for this user are synced unless the
				// setting is turned off.
				boolean onlySyncTagged = mPreferences.getBoolean(context.getString(
						R.string.pref_only_sync_tagged_events), true);
				
				List<?> maybeWhoTags = DocUtils.getList(curRev, "associatedUserIds");
				
				boolean notInWhoTag = false;
				// Missing or empty "associatedUserIds" means the event counts as tagged for
				// everyone.
				if (maybeWhoTags != null && !maybeWhoTags.isEmpty()) {
					// who tags exist and are non-empty
					if (!maybeWhoTags.contains(userId)) {
						// specified who tags doesn't include user
						notInWhoTag = true;
					}
				}
				
				// should we sync this event to the device?
				if (onlySyncTagged && notInWhoTag) {
					// An untagged event that already has a device row loses that row. This
					// device's entry is then removed from the document, and the user's entry too
					// once it is empty. The updater returns false when there is nothing to remove,
					// so no revision is saved.
					if (eventId > 0) {
						mDeviceCalendar.deleteEvent(eventId);
						try {
							final String s = userId;
							event.update(new Document.DocumentUpdater() {
								
								@Override
								public boolean update(UnsavedRevision rev) {
									Map<String, Object> props = rev.getProperties();
									@SuppressWarnings("unchecked")
									Map<String, Map<String, Map<String, Object>>> subprops = (Map<String, Map<String, Map<String, Object>>>) props.get("devices");
									if (subprops != null) {
										Map<String, Map<String, Object>> userProps = subprops.get(s);
										if (userProps != null) {
											userProps.remove(deviceId);
											if (userProps.isEmpty()) {
												subprops.remove(s);
											}
											props.put("devices", subprops);
											props.put("updatedBy", s);
											props.put("updatedAt", DocUtils.nowDateString());
											return true;
										}
									}
									return false;
								}
							});
						} catch (CouchbaseLiteException e) {
							e.printStackTrace();
						}
					} else {
						Log.d(TAG, "not syncing event (onlySyncTagged && notInWhoTag)");
					}
					return;
				}

				Cursor eventCursor = null;
				ContentProviderClient provider = null;
				try {
					provider = context.getContentResolver()
							.acquireContentProviderClient(Events.CONTENT_URI);
					// Returns null, an empty cursor, or a cursor positioned just before the
					// matching row.
					eventCursor = findExistingEvent(provider, calendarId, eventId, curRev, userId, deviceId);
					// A matching row means update. originalModel is built from the row and mModel
					// from the document, and both must refer to the same calendar and event id.
					if (eventCursor != null && !eventCursor.isClosed()
							&& eventCursor.getCount() > 0 && eventCursor.moveToNext()) {
						int eventIdIndex = eventCursor.getColumnIndex(Events._ID);
						int calendarIdIndex = eventCursor.getColumnIndex(Events.CALENDAR_ID);
						int titleIndex = eventCursor.getColumnIndex(Events.TITLE);
						int descriptionIndex = eventCursor.getColumnIndex(Events.DESCRIPTION);
						int eventLocationIndex = eventCursor.getColumnIndex(Events.EVENT_LOCATION);
						int dtstartIndex = eventCursor.getColumnIndex(Events.DTSTART);
						int dtendIndex = eventCursor.getColumnIndex(Events.DTEND);
						int rruleIndex = eventCursor.getColumnIndex(Events.RRULE);
						int durationIndex = eventCursor.getColumnIndex(Events.DURATION);
						int allDayIndex = eventCursor.getColumnIndex(Events.ALL_DAY);
						
						long cEventId = eventCursor.getLong(eventIdIndex);
						long cCalendarId = eventCursor.getLong(calendarIdIndex);
						String cTitle = eventCursor.getString(titleIndex);
						String cDescription = eventCursor.getString(descriptionIndex);
						String cEventLocation = eventCursor.getString(eventLocationIndex);
						String cRrule = eventCursor.getString(rruleIndex);
						long cDtStart = eventCursor.getLong(dtstartIndex);
						long cDtEnd = eventCursor.getLong(dtendIndex);
						String cDuration = eventCursor.getString(durationIndex);
						boolean cAllDay = false;
						if (eventCursor.getInt(allDayIndex) > 0) {
							cAllDay = true;
						}
						
						CalendarEventModel originalModel = new CalendarEventModel();
						originalModel.mCalendarId = cCalendarId;
						originalModel.mId = cEventId;
						originalModel.mTitle = cTitle;
						originalModel.mLocation = cEventLocation;
						originalModel.mDescription = cDescription;
						originalModel.mRrule = cRrule;
						originalModel.mStart = cDtStart;
						originalModel.mEnd = cDtEnd;
						originalModel.mDuration = cDuration;
						originalModel.mAllDay = cAllDay;
						
						// update
						Boolean mAllDay = (Boolean) curRev.getProperty("allDay");
						Date start = DocUtils.parseDateStringOrNull((String) curRev.getProperty("startDate"));
						Date end = DocUtils.parseDateStringOrNull((String) curRev.getProperty("endDate"));
						Date mayBeAllDayStart = DocUtils.parseDateStringOrNull((String) curRev.getProperty("allDayStartDate"));
						Date mayBeAllDayEnd = DocUtils.parseDateStringOrNull((String) curRev.getProperty("allDayEndDate"));
						
						final CalendarEventModel mModel = new CalendarEventModel();
						mModel.mCalendarId = cCalendarId;
						mModel.mId = cEventId;
						mModel.mUri = ContentUris.withAppendedId(Events.CONTENT_URI, mModel.mId).toString();
						
						mModel.mTitle = getTitleWithHashtags(curRev);
						mModel.mLocation = (String) curRev.getProperty("location");
						mModel.mDescription = (String) curRev.getProperty("notes");
						mModel.mRrule = (String) curRev.getProperty("rrule");
						
						if (mAllDay != null && mAllDay && mayBeAllDayStart != null) {
							mModel.mStart = mayBeAllDayStart.getTime();
						} else if (start != null) {
							mModel.mStart = start.getTime();
						} else {
							Log.w(TAG, "Event " + change.getDocumentId() + " had null start date.");
							return;
						}
						
						if (mAllDay != null && mAllDay && mayBeAllDayEnd != null) {
							// Adds 1000 ms to the all-day end. findExistingEvent adds the same
							// amount, so both compute the same end value.
							mModel.mEnd = mayBeAllDayEnd.getTime() + 1000;
						} else if (end != null) {
							mModel.mEnd = end.getTime();
						} else {
							// A missing end is only logged. The model keeps its default end, and
							// the validity check below decides whether to save.
							Log.w(TAG, "Event " + event.getId() + " had null end date.");
						}
						
						mModel.mOriginalStart = cDtStart;
						mModel.mOriginalEnd = cDtEnd;
						mModel.mAllDay = (mAllDay != null ? mAllDay : false);
						// All-day events are stored in UTC.
						if (mModel.mAllDay) {
							mModel.mTimezone = "UTC";
						}
						
						Cursor calendarCursor = null;
						try {
							// Reads the calendar's owner account and uses it as both owner and
							// organizer of the updated model.
							calendarCursor = context.getContentResolver().query(
									Calendars.CONTENT_URI,
									new String[] { Calendars.OWNER_ACCOUNT }, Calendars._ID
											+ "=?", new String[] { String.valueOf(mModel.mCalendarId) },
									null);
							if (calendarCursor != null && calendarCursor.moveToNext()) {
								String defaultCalendar = calendarCursor.getString(0);
								mModel.mOwnerAccount = defaultCalendar;
								mModel.mOrganizer = defaultCalendar;
							}
						}
						finally {
							if (calendarCursor != null) {
								calendarCursor.close();
							}
						}
						
						if (mModel == null) {
							Log.e(TAG, "Attempted to save null model.");
							return;
						}

						if (!mModel.isValid()) {
							Log.e(TAG, "Attempted to save invalid model.");
							return;
						}

						if ((originalModel != null)
								&& ((mModel.mCalendarId != originalModel.mCalendarId) || (mModel.mId != originalModel.mId))) {
							Log.e(TAG, "Attempted to update existing event but models didn't refer to the same event.");
							return;
						}

						// If the document matches the existing row, nothing is written.
						if (originalModel != null && mModel.isUnchanged(originalModel)) {
							return;
						}

						ArrayList<ContentProviderOperation> ops = new ArrayList<>();

						// Handle the general event information
						ContentValues values = CalendarHelper.getContentValuesFromModel(mModel);

						Uri uri = null;
						if (mModel.mUri != null) {
							uri = Uri.parse(mModel.mUri);
						}

						if (uri == null) {
							// Adding a new event to the calendar
							ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Events.CONTENT_URI)
									.withValues(values);
							ops.add(b.build());
						} else if (TextUtils.isEmpty(mModel.mRrule) && TextUtils.isEmpty(originalModel.mRrule)) {
							// event is and has always been a single event
							CalendarHelper.checkTimeDependentFields(originalModel, mModel, values);
							ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
						} else if (TextUtils.isEmpty(originalModel.mRrule)) {
							// original was single event but changed to recurring
							ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
						} else if (TextUtils.isEmpty(mModel.mRrule)) {
							// original was recurring but changed to single event
							ops.add(ContentProviderOperation.newDelete(uri).build());

							// add a new event
							ops.add(ContentProviderOperation.newInsert(Events.CONTENT_URI)
									.withValues(values).build());
						} else {
							// event has always been a recurring event
							CalendarHelper.checkTimeDependentFields(originalModel, mModel, values);
							ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
						}

						// "com.android.calendar" is the calendar provider's authority. All
						// operations in the batch are applied in one call.
						ContentProviderResult[] results = context.getContentResolver().applyBatch(
								"com.android.calendar", ops);
						Log.d(TAG, "got " + results.length + " content provider results");
						return;
					} else if (eventCursor != null) {
						// insert
						Log.d("CouchDbObserver", "Didn't find event, creating new");

						Date start = DocUtils.parseDateStringOrNull((String) curRev.getProperty("startDate"));
						if (start == null) {
							app.getLogger().log(Log.WARN, TAG,
									String.format("calendar event %s rev %s has null start date",
											event.getId(), curRev.getId()));
							return;
						}
						
						ContentValues calendarEvent = new ContentValues();
						// New rows always go into the user's chosen sync calendar.
						calendarEvent.put(Events.CALENDAR_ID, calendarToSyncTo);
						calendarEvent.put(Events.TITLE, getTitleWithHashtags(curRev));
						
						if (curRev.getProperty("notes") != null) {
							calendarEvent.put(Events.DESCRIPTION, (String) curRev.getProperty("notes"));
						}

						if (curRev.getProperty("location") != null) {
							calendarEvent.put(Events.EVENT_LOCATION, (String) curRev.getProperty("location"));
						}

						try {
							// DTSTART and DTEND come from the timed dates first. The all-day
							// branch below may overwrite both.
							calendarEvent.put(Events.DTSTART, DocUtils.parseDateString((String) curRev.getProperty("startDate")).getTime());
							calendarEvent.put(Events.DTEND, DocUtils.parseDateString((String) curRev.getProperty("endDate")).getTime());
						} catch (ParseException ex) {
							Log.w(TAG, "Failed to parse date", ex);
							return;
						}

						// Timed events are stored in the device's default time zone.
						calendarEvent.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
						if (!TextUtils.isEmpty((String) curRev.getProperty("rrule"))) {
							calendarEvent.put(Events.RRULE, (String) curRev.getProperty("rrule"));
						}

					    // For all-day events, an explicit all-day range is used if both ends
					    // exist. Otherwise the timed start and end are cut down to the start of
					    // their days.
					    if (curRev.getProperty("allDay") != null && (Boolean) curRev.getProperty("allDay")) {
					        calendarEvent.put(Events.ALL_DAY, true);
					        if (curRev.getProperty("allDayStartDate") != null && curRev.getProperty("allDayEndDate") != null) {
					        	// explicit all-day range
					        	try {
									calendarEvent.put(Events.DTSTART, DocUtils.parseDateString((String) curRev.getProperty("allDayStartDate")).getTime());
									calendarEvent.put(Events.DTEND, DocUtils.parseDateString((String) curRev.getProperty("allDayEndDate")).getTime() + 1000);
								} catch (ParseException ex) {
									Log.w(TAG, "Failed to parse all day date", ex);
									return;
								}
					        } else {
						        Date endDate;
						        try {
						            endDate = DocUtils.parseDateString((String) curRev.getProperty("endDate"));
						        } catch (ParseException ex) {
						            Log.w(TAG, "Couldn't parse end date", ex);
						            return;
						        }
		
						        // UTC's offset is 0, so the add calls leave the instants as they
						        // are. The set calls then zero the time fields in the default-zone
						        // Calendar. Example: a start at 14:30 local becomes 00:00 local on
						        // the same day.
						        TimeZone tz = TimeZone.getTimeZone(Time.TIMEZONE_UTC);
		
						        Calendar start2 = Calendar.getInstance();
						        start2.setTime(start);
		
						        start2.add(Calendar.MILLISECOND, tz.getOffset(start2.getTimeInMillis()));
						        start2.set(Calendar.HOUR_OF_DAY, 0);
						        start2.set(Calendar.MINUTE, 0);
						        start2.set(Calendar.SECOND, 0);
						        start2.set(Calendar.MILLISECOND, 0);
		
						        Calendar end2 = Calendar.getInstance();
						        end2.setTime(endDate);
		
						        end2.add(Calendar.MILLISECOND, tz.getOffset(end2.getTimeInMillis()));
						        end2.set(Calendar.HOUR_OF_DAY, 0);
						        end2.set(Calendar.MINUTE, 0);
						        end2.set(Calendar.SECOND, 0);
						        end2.set(Calendar.MILLISECOND, 0);

								calendarEvent.put(Events.DTSTART, start2.getTimeInMillis());
								calendarEvent.put(Events.DTEND, end2.getTimeInMillis());
					        }
					    }
						
						Uri newEventUri = provider.insert(Events.CONTENT_URI, calendarEvent);
						// The new row id comes from the last path segment of the returned URI.
						eventId = ContentUris.parseId(newEventUri);
						Log.d(TAG, "Created local event " + eventId + " for event " +
								curRev.getProperty("title"));
						final long finalCalendarId = calendarToSyncTo;
						final long finalEventId = eventId;
						final String mUserId = userId;
						
						try {
							// Records the new row's ids under devices[userId][deviceId], so the
							// next change finds the row by id instead of by content. The updater
							// rebuilds everything from the revision it is given, so it can run
							// again if the save has to be retried.
							event.update(new Document.DocumentUpdater() {
								
								@Override
								public boolean update(UnsavedRevision arg0) {
									@SuppressWarnings("unchecked")
									Map<String, Map<String, Map<String, Object>>> devices = (Map<String, Map<String, Map<String, Object>>>) arg0.getProperty("devices");
									if (devices == null) {
										devices = new HashMap<>();
									}
									Map<String, Map<String, Object>> userDevices = devices.get(mUserId);
									if (userDevices == null) {
										userDevices = new HashMap<>();
										devices.put(mUserId, userDevices);
									}
									
									Map<String, Object> deviceIds = userDevices.get(deviceId);
									if (deviceIds == null) {
										deviceIds = new HashMap<>();
									}
									
									deviceIds.put("calendar_id", finalCalendarId);
									deviceIds.put("event_id", finalEventId);
									userDevices.put(deviceId, deviceIds);
									
									final Map<String, Object> changedProperties = new HashMap<>();
									changedProperties.put("devices", devices);
									changedProperties.put("updatedBy", mUserId);
									changedProperties.put("updatedAt", DocUtils.nowDateString());
									arg0.getProperties().putAll(changedProperties);
									return true;
								}
							});
						} catch (CouchbaseLiteException ex) {
							Log.w(TAG, "Couldn't update event doc with devices", ex);
							return;
						}
					}
				} catch (RemoteException e) {
					Crashlytics.logException(e);
				} catch (OperationApplicationException e) {
					Crashlytics.logException(e);
				} finally {
					// The cursor and provider client are released on every exit path, including
					// early returns.
					if (eventCursor != null && !eventCursor.isClosed()) {
						eventCursor.close();
					}
					if (provider != null) {
						provider.release();
					}
				}
			}
		}
		
		
		/**
		 * Looks first for the row by its stored calendar and event ids. If that finds nothing, it
		 * matches on content, and on a content match it records the found ids in the document. The
		 * caller closes any cursor returned.
		 */
		private Cursor findExistingEvent(ContentProviderClient provider, final long calendarId,
				final long eventId, SavedRevision event, final String userId, final String deviceId) {
			final String[] EVENTS_PROJECTION = new String[] {
					Events._ID,
					Events._SYNC_ID,
					Events.CALENDAR_ID,
					Events.TITLE,
					Events.DESCRIPTION,
					Events.EVENT_LOCATION,
					Events.DTSTART,
					Events.DTEND,
					Events.RRULE,
					Events.DURATION,
					Events.ALL_DAY
			};
			
			// DELETED != 1 leaves out rows the provider has only marked as deleted.
			String selection = Events.CALENDAR_ID + "=? AND " + Events._ID +
					"=? AND " + Events.DELETED + " != 1";
			String[] selectionArgs = new String[] { String.valueOf(calendarId),
					String.valueOf(eventId) };
			
			try {
				Cursor c = provider.query(Events.CONTENT_URI, EVENTS_PROJECTION, selection,
						selectionArgs, null);
				// Stored ids of 0, or ids whose row is gone, lead to the content fallback.
				if (c == null || c.getCount() <= 0) {
					if (c != null) {
						c.close();
					}
					
					// fall back to matching on title, location, start/end, rrule and notes
					StringBuilder sb = new StringBuilder();
					ArrayList<String> whereArgs = new ArrayList<>();
					
					sb.append(Events.DELETED);
					sb.append(" != 1");
					
					// The title may match either with the group hashtag or without it, so rows
					// written before a hashtag existed still match.
					sb.append(" AND (");
					sb.append(Events.TITLE);
					sb.append(" = ?");
					sb.append(" OR ");
					sb.append(Events.TITLE);
					sb.append(" = ?)");
					whereArgs.add(getTitleWithHashtags(event));
					whereArgs.add((String) event.getProperty("title"));
					
					String location = (String) event.getProperty("location");

					// An empty location must also match rows where Events.EVENT_LOCATION is null
					sb.append(" AND (");
					sb.append(Events.EVENT_LOCATION);
					sb.append(" = ?");
					
					// An empty document location binds "" and also accepts NULL. The same pattern
					// is used below for the rule and the notes.
					if (TextUtils.isEmpty(location)) {
						sb.append(" OR ");
						sb.append(Events.EVENT_LOCATION);
						sb.append(" IS NULL)");
						whereArgs.add("");
					} else {
						sb.append(")");
						whereArgs.add(location);
					}
					
					try {
						Date startDate = DocUtils.parseDateString((String) event.getProperty("startDate"));
						Date endDate = DocUtils.parseDateString((String) event.getProperty("endDate"));
						
						// Reset the values to the allDay Range if it exists.
						if (Boolean.TRUE.equals(event.getProperty("allDay"))) {
							Date allDayStartDate = DocUtils.parseDateStringOrNull((String) event.getProperty("allDayStartDate"));
							if (allDayStartDate != null)
								startDate = allDayStartDate;
							
							Date allDayEndDate = DocUtils.parseDateStringOrNull((String) event.getProperty("allDayEndDate"));
							if (allDayEndDate != null)
								endDate = new Date(allDayEndDate.getTime() + 1000);
						}
						
						sb.append(" AND ");
						sb.append(Events.DTSTART);
						sb.append(" = ");
						// Start and end are appended as numeric literals rather than bound
						// arguments, so whereArgs lines up only with the question marks.
						sb.append(startDate.getTime());
						
						sb.append(" AND ");
						sb.append(Events.DTEND);
						sb.append(" = ");
						sb.append(endDate.getTime());
					} catch (ParseException ex) {
						Log.w(TAG, "Couldn't parse date in document " + event.getDocument().getId(), ex);
						return null;
					}
					
					String rrule = (String) event.getProperty("rrule");
					sb.append(" AND (");
					sb.append(Events.RRULE);
					sb.append(" = ?");
					
					if (TextUtils.isEmpty(rrule)) {
						sb.append(" OR ");
						sb.append(Events.RRULE);
						sb.append(" IS NULL)");
						whereArgs.add("");
					} else {
						sb.append(")");
						whereArgs.add(rrule);
					}
					
					String description = (String) event.getProperty("notes");
					sb.append(" AND (");
					sb.append(Events.DESCRIPTION);
					sb.append(" = ?");
					
					if (TextUtils.isEmpty(description)) {
						sb.append(" OR ");
						sb.append(Events.DESCRIPTION);
						sb.append(" IS NULL)");
						whereArgs.add("");
					} else {
						sb.append(")");
						whereArgs.add(description);
					}
					
					String[] args = new String[whereArgs.size()];
					try {
						c = provider.query(Events.CONTENT_URI, EVENTS_PROJECTION, sb.toString(),
								whereArgs.toArray(args), null);
					} catch (RemoteException ex) {
						Log.wtf("CouchDbObserver", "Calendar provider is remote??", ex);
						return null;
					}
					// The first matching row is taken, and its ids are written back under
					// devices[userId][deviceId].
					if (c != null && c.getCount() > 0 && c.moveToNext()) {
						// found a match
						@SuppressWarnings("unchecked")
						Map<String, Map<String, Map<String, Object>>> devices = (Map<String, Map<String, Map<String, Object>>>) event.getProperty("devices");
						if (devices == null) {
							devices = new HashMap<>();
						}

						Map<String, Map<String, Object>> userDevices = devices.get(userId);
						if (userDevices == null) {
							userDevices = new HashMap<>();
							devices.put(userId, userDevices);
						}

						Map<String, Object> deviceIds = userDevices.get(deviceId);
						if (deviceIds == null) {
							deviceIds = new HashMap<>();
						}

						deviceIds.put("calendar_id", c.getLong(c.getColumnIndex(Events.CALENDAR_ID)));
						deviceIds.put("event_id", c.getLong(c.getColumnIndex(Events._ID)));
						userDevices.put(deviceId, deviceIds);
						
						try {
							// Saves a new revision directly. A failed save closes the cursor and
							// returns null, so nothing is inserted.
							UnsavedRevision newRev = event.createRevision();
							final Map<String, Object> changedProperties = new HashMap<>();
							changedProperties.put("devices", devices);
							changedProperties.put("updatedBy", userId);
							changedProperties.put("updatedAt", DocUtils.nowDateString());
							newRev.getProperties().putAll(changedProperties);
							newRev.save();
						} catch (CouchbaseLiteException ex) {
							Log.e(TAG, "Couldn't save updated devices", ex);
							c.close();
							return null;
						}
						
						// Moves back before the first row, so the caller's moveToNext reads the
						// same matched row.
						c.moveToPrevious();
					}
				}
				
				return c;
			} catch (RemoteException e) {
				Log.wtf("Calendar provider is remote?", e);
				return null;
			}
		}
		
		/**
		 * Always cancels first and then reschedules, so a changed start, rule or offset never
		 * leaves a stale alarm behind.
		 */
		private void updateEventReminder(SavedRevision rev) {
			// remove current reminder
			removeEventReminder(rev);
			
			// don't add it back if the event is deleted
			if (DocUtils.getBoolean(rev, "isDeleted", false)) {
				return;
			}
			
			Date dateTime = DocUtils.parseDateStringOrNull((String) rev.getProperty("startDate"));
			if (dateTime == null) {
				// no start date, so no reminder
				return;
			}

			// A null or negative offset means no reminder is configured for this document.
			Long reminderMinutes= CalendarHelper.getReminderOffset(app, rev.getDocument().getId());
			if (reminderMinutes == null || reminderMinutes < 0) {
				// no event reminder configured
				return;
			}
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Calendar cal = Calendar.getInstance();

			// if not-repeating event just get the start date
			String recurrenceRule = (String) rev.getProperty("rrule");
			Long nextStart = null;
			if (TextUtils.isEmpty(recurrenceRule)) {
				// A single event's alarm time is its start minus the offset. Example: start S and
				// offset d give an alarm at S − d, set only if that is still in the future.
				cal.setTimeInMillis(dateTime.getTime() - reminderMinutes);
			} else {
				// if repeating event get the next instance start date with the reminder ahead and subtract
				nextStart = CalendarHelper.getNextInstanceMillis(app, rev, Calendar.getInstance().getTimeInMillis() + reminderMinutes);
				if (nextStart == null) {
					// no instance
					return;
				}
				cal.setTimeInMillis(nextStart - reminderMinutes);
			}

			PendingIntent pendingIntent = getEventReminderPendingIntent(rev, nextStart);
			if (pendingIntent == null) {
				return;
			}

			Calendar now = Calendar.getInstance();
			// if current time before the start date set alarm
			if (cal.after(now)) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "event reminder for " + rev.getProperty("title") + " set for " + cal.getTime());
				}
			}
		}
		
		private void removeEventReminder(SavedRevision rev) {
			// Passing no nextStart is enough, because only the hub:<docId> URI decides which alarm
			// is cancelled.
			PendingIntent pendingIntent = getEventReminderPendingIntent(rev, null);
			if (pendingIntent == null) {
				return;
			}
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "event reminder for " + rev.getProperty("title") + " removed");
			}
		}
		
		/**
		 * The data URI "hub:<docId>" is what identifies the PendingIntent; extras are not part of
		 * intent matching. Every revision of one document therefore maps to the same alarm, and
		 * cancelling via any revision cancels it. Returns null when there is no start date or no
		 * group id. nextStart is the start of the repeating event's instance the alarm is for.
		 */
		private PendingIntent getEventReminderPendingIntent(SavedRevision rev, Long nextStart) {
			Date dateTime = DocUtils.parseDateStringOrNull((String) rev.getProperty("startDate"));
			if (dateTime == null) {
				return null;
			}
			
			List<?> groupIds = (List<?>) rev.getProperty("groupIds");
			if (groupIds == null || groupIds.isEmpty()) {
				return null;
			}
			
			Intent intent = new Intent(context, ReminderReceiver.class);
			intent.setData(Uri.parse("hub:" + rev.getDocument().getId()));
			intent.putExtra("com.belvomex.hub.item.Type", "Event");
			intent.putExtra("com.belvomex.hub.item.Id", rev.getDocument().getId());
			intent.putExtra("com.belvomex.hub.GROUP_ID", (String) groupIds.get(0));
			intent.putExtra("EVENT_TIME", nextStart != null ? nextStart : dateTime.getTime());
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// EVENT_TIME always reflects the latest instance.
			return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		/**
		 * Builds the tag from the name of the first group in "groupIds", looking up that group's
		 * document in the event's own database. It returns null when there are no group ids or no
		 * such document.
		 */
		private String getHashtag(SavedRevision rev) {
			String hashtag = null;
			List<?> groupIds = (List<?>) rev.getProperty("groupIds");
			if (groupIds != null && !groupIds.isEmpty()) {
				String groupId = (String) groupIds.get(0);
				Document groupDocument = rev.getDatabase().getExistingDocument(groupId);
				if (groupDocument != null) {
					hashtag = CalendarHelper.groupNameToTag((String) groupDocument.getProperty("name"));
				}
			}
			return hashtag;
		}
		
		/**
		 * Appends a space and the group tag when one exists, otherwise returns the plain title.
		 */
		private String getTitleWithHashtags(SavedRevision rev) {
			String title = (String) rev.getProperty("title");
			String hashtag = getHashtag(rev);
			if (hashtag != null) {
				title = title + " " + hashtag;
			}
			return title;
		}
		
		/**
		 * Sums event counts over all session groups, the current user's as created and everyone
		 * else's as received. Each future is awaited in turn, and a group that fails is left out.
		 */
		private void recalculateProfileEventCounts() {
			int created = 0;
			int received = 0;
			for (Group group : mSession.getGroups()) {
				Map<String, Integer> countsByCreator = null;
				try {
					countsByCreator = group.getEventCountsByCreator().get();
				} catch (InterruptedException e) {
					Log.e(TAG, "failed to get event counts for group "+group.getId(), e);
					continue;
				} catch (ExecutionException e) {
					Log.e(TAG, "failed to get event counts for group "+group.getId(), e);
					continue;
				}
				for (String userId : countsByCreator.keySet()) {
					if (TextUtils.equals(userId, app.getCurrentUserId())) {
						created += countsByCreator.get(userId);
					} else {
						received += countsByCreator.get(userId);
					}
				}
			}
			app.getTracker().setEventCounts(created, received);
		}
	}
}
