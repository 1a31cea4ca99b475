/*
 * Writes task changes from an editable task list into a Couchbase Lite database, stamping each
 * document with the user and group given at construction. An insert creates one Task document per
 * item inside a single transaction and stores the new document id back on the item. Updates are
 * grouped by parent list: new items get a "created" activity and a bulk-change notice, and updated
 * items are rewritten, with those that went from open to completed getting a "completed" activity
 * and notice. A delete only flags documents as deleted. When one item fails to save, the error is
 * logged and the remaining items are still processed.
 */
package com.belvomex.hubapp.task;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the DataStore of EditableTaskList. mUserId is written as creator, updater or actor on
 * every document this class writes.
 */
public class TaskListDataStore implements EditableTaskList.DataStore {
    private final static String TAG = "TaskListDataStore";
    private String mUserId;
    private String mGroupId;
    private Database mDatabase;

    public TaskListDataStore(String userId, String groupId, Database database) {
        mUserId = userId;
        mGroupId = groupId;
        mDatabase = database;
    }

    @Override
    public void insertTaskListItems(final Collection<TaskListItem> newTasks) {
        if (!newTasks.isEmpty()) {
            // Creates all the documents in one transaction, and returning true commits it. Save
            // failures for single items are caught inside createTaskDocument, so they do not abort
            // the others.
            mDatabase.runInTransaction(new TransactionalTask() {
                @Override
                public boolean run() {
                    createTasks(newTasks);
                    return true;
                }
            });
        }
    }

    @Override
    public void updateTaskListItems(final Collection<TaskListItem> newTasks, final Collection<TaskListItem> updatedTasks) {
        if (!newTasks.isEmpty() || !updatedTasks.isEmpty()) {
            // Both collections are grouped by parentId, so activity and notice documents are
            // written once per task list rather than once per task.
            Map<String, List<TaskListItem>> newTaskMap = groupTasksByParent(newTasks);
            Map<String, List<TaskListItem>> updatedTaskMap = groupTasksByParent(updatedTasks);
            // New items are not written here; this only records activity and notices for them,
            // using the ids already set on the items.
            notifyForNewTasks(newTaskMap);
            updateTasks(updatedTaskMap);
        }
    }

    @Override
    public void deleteTaskListItems(Collection<TaskListItem> tasks) {
        for (TaskListItem task : tasks) {
            Document doc = mDatabase.getExistingDocument(task.getId());
            // Tasks with no existing document are skipped without a log.
            if (doc != null) {
                try {
                    doc.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            // Returning false when the task is already flagged lets the update
                            // write no revision, so repeated deletes leave updatedAt unchanged.
                            boolean changed = false;
                            Map<String, Object> props = newRevision.getProperties();
                            // A soft delete: the document is kept and flagged, along with the time
                            // and the user who did it.
                            if (!DocUtils.getBoolean(props, "isDeleted", false)) {
                                props.put("isDeleted", true);
                                props.put("updatedAt", DocUtils.nowDateString());
                                props.put("updatedBy", mUserId);
                                changed = true;
                            }
                            return changed;
                        }
                    });
                } catch (CouchbaseLiteException ex) {
                    Log.e(TAG, "Failed to delete task", ex);
                }
            }
        }
    }

    private Map<String, List<TaskListItem>> groupTasksByParent(Collection<TaskListItem> tasks) {
        Map<String, List<TaskListItem>> taskMap = new HashMap<String, List<TaskListItem>>();
        for (TaskListItem task : tasks) {
            // HashMap allows a null key, so tasks with no parentId form their own group; within
            // each group the tasks keep their input order.
            if (!taskMap.containsKey(task.getParentId())) {
                List<TaskListItem> list = new ArrayList<TaskListItem>();
                list.add(task);
                taskMap.put(task.getParentId(), list);
            } else {
                taskMap.get(task.getParentId()).add(task);
            }
        }
        return taskMap;
    }

    private void createTasks(Collection<TaskListItem> tasks) {
        if (!tasks.isEmpty()) {
            List<TaskListItem> createdTasks = new ArrayList<TaskListItem>(tasks.size());
            for (TaskListItem task : tasks) {
                boolean success = createTaskDocument(task);
                if (success) {
                    createdTasks.add(task);
                }
            }
        }
    }


    private void notifyForNewTasks(Map<String, List<TaskListItem>> taskMap) {
        for (Map.Entry<String, List<TaskListItem>> entry : taskMap.entrySet()) {
            String taskListId = entry.getKey();
            List<TaskListItem> tasks = entry.getValue();
            // The activity is written first, then the bulk notice, both with the same task list id
            // and tasks.
            TaskActivityCreator.getInstance().createNewTaskActivity(taskListId, tasks, mDatabase, mUserId, mGroupId);
            createBulkChangeDocument(taskListId, "CREATED_TASKS", tasks);
        }
    }

    private void updateTasks(Map<String, List<TaskListItem>> taskMap) {
        for (Map.Entry<String, List<TaskListItem>> entry : taskMap.entrySet()) {
            String taskListId = entry.getKey();
            List<TaskListItem> tasks = entry.getValue();

            List<TaskListItem> completedTasks = new ArrayList<TaskListItem>(tasks.size());

            // This must run before the updates below, because it reads the stored completed flag.
            // A task counts as newly completed only if its document was open before this call and
            // the item is now completed, so re-saving an already completed task adds nothing.
            Set<String> openTasks = getOpenTasks(tasks);

            for (TaskListItem task : tasks) {
                boolean success = updateTaskDocument(task);
                if (success) {
                    if (task.getCompleted() && openTasks.contains(task.getId())) {
                        completedTasks.add(task);
                    }
                }
            }

            // A list with no newly completed tasks gets no activity and no notice.
            if (completedTasks.isEmpty()) {
                continue;
            }
            TaskActivityCreator.getInstance().createCompletedTaskActivity(taskListId, completedTasks, mDatabase, mUserId, mGroupId);
            createBulkChangeDocument(taskListId, "COMPLETED_TASKS", completedTasks);
        }
    }

    private boolean createTaskDocument(TaskListItem task) {
        String now = DocUtils.nowDateString();

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("type", "Task");
        properties.put("groupId", mGroupId);
        properties.put("createdBy", mUserId);
        properties.put("createdAt", now);
        properties.put("updatedBy", mUserId);
        properties.put("updatedAt", now);
        // A new task starts with its creator as its only subscriber.
        properties.put("subscribedUserIds", Arrays.asList(mUserId));
        properties.put("name", task.getName());
        properties.put("position", task.getPosition());
        properties.put("parentId", task.getParentId());
        properties.put("completed", task.getCompleted());

        // The owner is left out of the document when null rather than stored as null.
        if (task.getOwnerId() != null) {
            properties.put("ownerId", task.getOwnerId());
        }

        // Hiding a task lists only the current user.
        if (task.isHidden()) {
            properties.put("hideForUsers", Arrays.asList(mUserId));
        }

        Document document = mDatabase.createDocument();
        UnsavedRevision revision = document.createRevision();
        revision.setProperties(properties);

        boolean success = false;
        try {
            // The saved revision's _id becomes the item's id. On failure the id is left as it was
            // and false is returned.
            task.setId((String) revision.save().getProperty("_id"));
            success = true;
        } catch (CouchbaseLiteException ex) {
            Log.w(TAG, "Error saving new task " + task.getName(), ex);
        }
        return success;
    }

    private boolean updateTaskDocument(final TaskListItem task) {
        boolean success = false;
        Document document = mDatabase.getExistingDocument(task.getId());
        if (document == null) {
            Log.w(TAG, "Couldn't find task with ID " + task.getId() + " - not updating");
        } else {
            try {
                // Repeating tasks never write the completed flag. Completing one moves anchorDate
                // to the current next due date, so the stored task stays open and its next due
                // date advances; otherwise only its position is saved.
                if (task.isRepeating()) {
                    document.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            Map<String, Object> properties = newRevision.getProperties();

                            if (task.getCompleted()) {
                                properties.put("anchorDate", DocUtils.formatDateString(task.getNextDueDate()));
                            } else {
                                properties.put("position", task.getPosition());
                            }

                            properties.put("updatedAt", DocUtils.nowDateString());
                            properties.put("updatedBy", mUserId);

                            // Always returns true, so every call writes a new revision.
                            return true;
                        }
                    });
                } else {
                    document.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            Map<String, Object> updates = newRevision.getProperties();

                            updates.put("completed", task.getCompleted());
                            updates.put("position", task.getPosition());
                            updates.put("updatedAt", DocUtils.nowDateString());
                            updates.put("updatedBy", mUserId);

                            if (task.isHidden()) {
                                // The stored list is copied before the user is added rather than
                                // changed in place, and the user is added only if not already
                                // present.
                                List ids = (List)updates.get("hideForUsers");
                                if (ids == null) {
                                    ids = new ArrayList(1);
                                }
                                if (!ids.contains(mUserId)) {
                                    List newIds = new ArrayList(ids);
                                    newIds.add(mUserId);
                                    updates.put("hideForUsers", newIds);
                                }
                            }

                            newRevision.setUserProperties(updates);
                            return true;
                        }
                    });
                }
                // Reached after either branch, so false is returned only when the document is
                // missing or the update throws.
                success = true;
            } catch (CouchbaseLiteException ex) {
                Log.w(TAG, "Error updating task " + task.getId(), ex);
            }
        }
        return success;
    }

    private Set<String> getOpenTasks(Collection<TaskListItem> tasks) {
        Set<String> openTaskIds = new HashSet<String>(tasks.size());
        for (TaskListItem task: tasks) {
            // Items with no id have no document and are never counted as open.
            if (task.getId() != null) {
                Document document = mDatabase.getDocument(task.getId());
                Object completed = document.getProperty("completed");
                // A document with no completed property counts as open.
                if (completed == null || !((Boolean)completed)) {
                    openTaskIds.add(document.getId());
                }
            }
        }
        return openTaskIds;
    }

    private void createBulkChangeDocument(String taskListId, String action, Collection<TaskListItem> tasks) {
        String now = DocUtils.nowDateString();
        // The objectIds list keeps the order of the given tasks.
        List<String> ids = new ArrayList<String>(tasks.size());
        for (TaskListItem task : tasks) {
            ids.add(task.getId());
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("type", "BulkChangeNotice");
        properties.put("groupId", mGroupId);
        properties.put("actorId", mUserId);
        properties.put("createdAt", now);
        properties.put("action", action);
        properties.put("associatedId", taskListId);
        properties.put("associatedType", "TaskGroup");
        properties.put("objectIds", ids);

        Document document = mDatabase.createDocument();
        UnsavedRevision revision = document.createRevision();
        revision.setProperties(properties);
        try {
            revision.save();
        } catch (CouchbaseLiteException ex) {
            // Failure is only logged; task writes already made stay in place.
            Log.w(TAG, "Couldn't save bulk change document for " + taskListId, ex);
        }
    }
}
