/*
 * Records task events as one activity document per task list, found through the id of the list it
 * belongs to. Both public methods join the task names with commas, then either create a new
 * activity or reuse the existing one. A reused activity gets the new names appended to its detail
 * when the same user repeats the same action within an hour, and has its detail replaced
 * otherwise. The result is saved as a new revision, and a failed save is only logged.
 */
package com.belvomex.hubapp.task;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TaskActivityCreator {

  private static final String TAG = TaskActivityCreator.class.getSimpleName();
  /**
   * Eagerly built single instance; the class holds no fields besides it, so every caller shares
   * it.
   */
  private static final TaskActivityCreator INSTANCE = new TaskActivityCreator();

  public static TaskActivityCreator getInstance() {
    return INSTANCE;
  }

  private TaskActivityCreator() {
  }

  /**
   * Copying the existing properties keeps fields such as createdBy and createdAt, while the fields
   * set below overwrite the rest.
   */
  public void createNewTaskActivity(String parentId, List<TaskListItem> newTasks, final Database db, String userId, String groupId) {

    String nowDateString = DocUtils.nowDateString();
    Document parentTaskList = db.getDocument(parentId);
    Document previousActivityDoc = getExistingActivity(db, parentId);
    Map<String, Object> activity;
    if (previousActivityDoc != null) {
      activity = new HashMap<>(previousActivityDoc.getProperties());
    } else {
      activity = new HashMap<>();
    }

    StringBuilder sb = new StringBuilder();
    for (TaskListItem task : newTasks) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(task.getName());
    }
    // Creation fields are written only for a new document, so a reused activity keeps its first
    // creator and time.
    if (previousActivityDoc == null) {
      previousActivityDoc = db.createDocument();
      activity.put("type", "Activity");
      activity.put("groupId", groupId);
      activity.put("createdBy", userId);
      activity.put("createdAt", nowDateString);
      activity.put("associatedObjectId", parentId);
      activity.put("associatedObjectType", "TaskGroup");
      activity.put("detail", sb.toString());
    } else {
      // E.g. detail "A, B" from the same user's CREATED_TASKS 20 minutes ago plus new task C gives
      // "A, B, C"; another user, action or an older update replaces the detail with "C".
      if (shouldAppendDetails(activity, "CREATED_TASKS", userId)) {
        String previousDetails = (String) activity.get("detail");
        activity.put("detail", String.format("%s, %s", previousDetails, sb.toString()));
      } else {
        activity.put("detail", sb.toString());
      }
    }
    activity.put("updatedBy", userId);
    activity.put("updatedAt", nowDateString);
    activity.put("action", "CREATED_TASKS");
    // The title is refreshed from the parent task list's current name on every call.
    activity.put("title", parentTaskList.getProperty("name"));

    UnsavedRevision unsavedRevision = previousActivityDoc.createRevision();
    unsavedRevision.setUserProperties(activity);

    try {
      unsavedRevision.save();
    } catch (CouchbaseLiteException e) {
      Log.w(TAG, "Couldn't save activity for new tasks in " + parentTaskList.getId(), e);
    }
  }

  /**
   * Same flow as createNewTaskActivity under the COMPLETED_TASKS action, so a completion after a
   * creation starts a fresh detail instead of appending.
   */
  public void createCompletedTaskActivity(String parentId, Collection<TaskListItem> completedTasks, final Database db, String userId, String groupId) {

    String nowDateString = DocUtils.nowDateString();
    Document parentTaskList = db.getDocument(parentId);
    Document previousActivityDoc = getExistingActivity(db, parentId);
    Map<String, Object> activity;
    if (previousActivityDoc != null) {
      activity = new HashMap<>(previousActivityDoc.getProperties());
    } else {
      activity = new HashMap<>();
    }

    StringBuilder sb = new StringBuilder();
    for (TaskListItem task : completedTasks) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(task.getName());
    }
    if (previousActivityDoc == null) {
      previousActivityDoc = db.createDocument();
      activity.put("type", "Activity");
      activity.put("groupId", groupId);
      activity.put("createdBy", userId);
      activity.put("createdAt", nowDateString);
      activity.put("associatedObjectId", parentId);
      activity.put("associatedObjectType", "TaskGroup");
      activity.put("detail", sb.toString());
    } else {
      if (shouldAppendDetails(activity, "COMPLETED_TASKS", userId)) {
        String previousDetails = (String) activity.get("detail");
        activity.put("detail", String.format("%s, %s", previousDetails, sb.toString()));
      } else {
        activity.put("detail", sb.toString());
      }
    }
    activity.put("updatedBy", userId);
    activity.put("updatedAt", nowDateString);
    activity.put("action", "COMPLETED_TASKS");
    activity.put("title", parentTaskList.getProperty("name"));

    UnsavedRevision unsavedRevision = previousActivityDoc.createRevision();
    unsavedRevision.setUserProperties(activity);

    try {
      unsavedRevision.save();
    } catch (CouchbaseLiteException e) {
      Log.w(TAG, "Couldn't save activity for new tasks in " + parentTaskList.getId(), e);
    }
  }

  /**
   * Checks updatedBy and updatedAt, falling back to createdBy and createdAt when they are missing.
   * Returns true only when action and user match and the previous time is under 60 minutes ago; an
   * unparseable timestamp counts as no match.
   */
  private boolean shouldAppendDetails(Map<String, Object> activity, String nextAction, String userId) {
    String prevAction = (String) activity.get("action");
    String userToCheck = (String) activity.get("updatedBy");
    if (userToCheck == null) {
      userToCheck = (String) activity.get("createdBy");
    }
    if (nextAction.equals(prevAction) && userId.equals(userToCheck)) {
      String prevTimestamp = (String) activity.get("updatedAt");
      if (prevTimestamp == null) {
        prevTimestamp = (String) activity.get("createdAt");
      }
      try {
        Date prevDate = DocUtils.parseDateString(prevTimestamp);
        long diff = new Date().getTime() - prevDate.getTime();
        if (diff < TimeUnit.MINUTES.toMillis(60)) {
          return true;
        }
      } catch (ParseException pe) {
        // ignore
      }
    }
    return false;
  }

  /**
   * Equal start and end keys restrict the query to rows keyed by this id, and the limit keeps the
   * first one. Returns null when nothing matches or the query fails.
   */
  private Document getExistingActivity(final Database db, String associatedObjectId) {
    com.couchbase.lite.View view = db.getExistingView("Activity/byAssociatedItemId");
    Query query = view.createQuery();
    query.setStartKey(associatedObjectId);
    query.setEndKey(associatedObjectId);
    query.setLimit(1);

    try {
      QueryEnumerator enumerator = query.run();
      if (enumerator.getCount() != 0) {
        return enumerator.getRow(0).getDocument();
      }
    } catch (CouchbaseLiteException e) {
      Log.w(TAG, "Couldn't get previous activity for " + associatedObjectId, e);
    }
    return null;
  }
}
