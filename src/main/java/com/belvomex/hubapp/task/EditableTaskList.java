/*
 * Keeps an editable, observable list of tasks split into open and completed lists, and tracks
 * which items still need saving. refreshData merges incoming task documents into the lists,
 * matching them to existing items by id. addTask, updateTaskCompletion, reorderTask and
 * clearCompletedTasks change items locally and record them in the pending sets. saveNewTasks and
 * saveChanges hand those sets to the DataStore and clear them. Order rests on each item's double
 * position: larger positions come first, so new or reopened items are pushed above the top, and
 * moved items land between their neighbours.
 */
package com.belvomex.hubapp.task;

import com.belvomex.hubapp.util.DocUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class EditableTaskList extends Observable {

  /**
   * Persistence callbacks; this class only calls them and never reads anything back through them.
   */
  public interface DataStore {
    void insertTaskListItems(Collection<TaskListItem> items);
    void updateTaskListItems(Collection<TaskListItem> newTasks, Collection<TaskListItem> updatedTasks);
    void deleteTaskListItems(Collection<TaskListItem> items);
  }

  /**
   * Maps a document id to its item so a refreshed document updates the existing object instead of
   * adding a duplicate; an item without an id is only indexed once saveNewTasks finds it with one.
   */
  private Map<String, TaskListItem> mTaskIndex = new HashMap<>();
  /**
   * Both lists keep the highest position at index 0; entries are inserted at the front, and
   * refreshData re-sorts them.
   */
  private List<TaskListItem> mOpenTasks = new ArrayList<>();
  private List<TaskListItem> mCompletedTasks = new ArrayList<>();
  private TaskSort mSortOrder;
  /**
   * New items not yet handed to insertTaskListItems; their count also feeds getUnsavedTaskUsage.
   */
  private Set<TaskListItem> mUnsavedNewTasks = new HashSet<>();
  /**
   * New items still to be passed as the first argument of updateTaskListItems; only saveChanges
   * clears this set, independently of mUnsavedNewTasks.
   */
  private Set<TaskListItem> mNewTasks = new HashSet<>();
  /**
   * Existing items with local edits awaiting saveChanges; while an item is here, refreshData does
   * not overwrite its completed state.
   */
  private Set<TaskListItem> mUpdatedTasks = new HashSet<>();

  /**
   * Net completion toggles since the last saveChanges: each reopen adds one and each completion
   * subtracts one, so reopening and then completing the same task nets zero.
   */
  private int mUnsavedCompletionChanges;
  private boolean mIncludeCompletedTasksInCap;

  private DataStore mDataStore;

  /**
   * Orders by descending position: for positions 3 and 1, compare gives 1 - 3 = -2 and returns -1,
   * so the item at 3 comes first. Returning the sign instead of casting the difference to int
   * keeps a fractional gap such as 0.5 from collapsing to 0.
   */
  private Comparator<TaskListItem> mPositionComparator = new Comparator<TaskListItem>() {

    public int compare(TaskListItem task1, TaskListItem task2) {
      double result = task2.getPosition() - task1.getPosition();
      if (result == 0) {
        return 0;
      } else {
        return (result > 0.0) ? 1 : -1;
      }
    }
  };

  public EditableTaskList(DataStore dataStore) {
    this(dataStore, false);
  }

  public EditableTaskList(DataStore dataStore, boolean includeCompletedTasksInCap) {
    mSortOrder = TaskSort.PRIORITY;
    mDataStore = dataStore;
    mIncludeCompletedTasksInCap = includeCompletedTasksInCap;
  }

  /**
   * Returns a sorted copy, so sorting and caller edits leave the internal list untouched; the
   * order comes from the current sort order's comparator.
   */
  public List<TaskListItem> getOpenTasks() {
    List<TaskListItem> result = new ArrayList<>(mOpenTasks);
    Collections.sort(result, mSortOrder.getTaskComparator());
    return result;
  }

  public List<TaskListItem> getCompletedTasks() {
    List<TaskListItem> result = new ArrayList<>(mCompletedTasks);
    Collections.sort(result, mSortOrder.getTaskComparator());
    return result;
  }

  public TaskListItem addTask(String parentId, String name) {
    return addTask(parentId, name, null);
  }

  public TaskListItem addTask(String parentId, String name, String ownerId) {
    TaskListItem task = new TaskListItem();
    task.setName(name);
    task.setCompleted(false);
    task.setParentId(parentId);
    task.setOwnerId(ownerId);

    addTask(task);
    mUnsavedNewTasks.add(task);
    mNewTasks.add(task);

    setChanged();
    notifyObservers();

    return task;
  }

  /**
   * Moves the item between the lists and records it for saveChanges; unlike reorderTask, it
   * records the item even without an id.
   */
  public void updateTaskCompletion(TaskListItem task, boolean isCompleted) {
    if (isCompleted) {
      mUnsavedCompletionChanges -= 1;
      completeTask(task);
    } else {
      mUnsavedCompletionChanges += 1;
      reopenTask(task);
    }
    mUpdatedTasks.add(task);
    setChanged();
    notifyObservers();
  }

  /**
   * Indexes address mOpenTasks in its own position order; equal indexes or either index past the
   * end are ignored. The item is removed first, so to indexes the shortened list: to == 0 puts it
   * above the new first item (position + 1), to == size puts it below the last (position - 1),
   * otherwise between neighbours, e.g. 4 and 2 give 3.
   */
  public void reorderTask(int from, int to) {
    if (from == to || from >= mOpenTasks.size() || to >= mOpenTasks.size()) {
      return;
    }
    TaskListItem currentItem = mOpenTasks.get(from);
    TaskListItem prevItem = null;
    TaskListItem nextItem = null;
    mOpenTasks.remove(currentItem);
    if (to == 0) {
      nextItem = mOpenTasks.get(0);
    } else if (to == mOpenTasks.size()) {
      prevItem = mOpenTasks.get(mOpenTasks.size() - 1);
    } else {
      prevItem = mOpenTasks.get(to - 1);
      nextItem = mOpenTasks.get(to);
    }
    double newPosition;
    if (prevItem == null) {
      newPosition = nextItem.getPosition() + 1;
    } else if (nextItem == null) {
      newPosition = prevItem.getPosition() - 1;
    } else {
      newPosition = (prevItem.getPosition() + nextItem.getPosition()) / 2;
    }
    currentItem.setPosition(newPosition);
    mOpenTasks.add(to, currentItem);
    if (currentItem.getId() != null) { // don't save if it's not an item yet
      mUpdatedTasks.add(currentItem);
    }
    setChanged();
    notifyObservers();
  }

  /**
   * Completed items are hidden rather than deleted, and are recorded as updates so the hidden flag
   * gets saved.
   */
  public void clearCompletedTasks() {
    for (TaskListItem task : mCompletedTasks) {
      task.setIsHidden(true);
      mUpdatedTasks.add(task);
    }
    mCompletedTasks.clear();
    setChanged();
    notifyObservers();
  }

  public void changeSortOrder(TaskSort sortOrder) {
    mSortOrder = sortOrder;
    setChanged();
    notifyObservers();
  }

  /**
   * Only forwards to the data store; the lists and index are untouched and observers are not
   * notified.
   */
  public void deleteTasks(Collection<TaskListItem> tasks) {
    mDataStore.deleteTaskListItems(tasks);
  }

  public boolean allowReordering() {
    return mSortOrder == TaskSort.PRIORITY;
  }

  /**
   * Iterates in reverse because addTask inserts at the front, so new items end up in document
   * order before reorderLists sorts them. Known ids are updated or, if the document hides them
   * from userId, dropped from the index and both lists; unknown ids become new items unless
   * hidden.
   */
  public void refreshData(List<Map<String, Object>> taskDocList, String userId) {
    List<Map<String, Object>> reversedDocList = new ArrayList<>(taskDocList);
    Collections.reverse(reversedDocList);

    Set<String> refreshedDocIds = new HashSet<>(reversedDocList.size());
    for (Map<String, Object> doc : reversedDocList) {
      String docId = (String) doc.get("_id");
      if (mTaskIndex.containsKey(docId)) {
        List<String> hideForUsers = (List<String>) doc.get("hideForUsers");
        if (hideForUsers != null && hideForUsers.contains(userId)) {
          removeTaskFromBothLists(mTaskIndex.remove(docId));
        } else {
          updateTask(doc);
        }
      } else {
        TaskListItem item = new TaskListItem();
        item.setId(docId);
        item.setName((String) doc.get("name"));
        // For an open item, addTask may still raise this position above the current first open
        // item.
        item.setPosition(getPositionFromDoc(doc));
        Boolean completed = (Boolean) doc.get("completed");
        item.setCompleted(completed != null ? completed : false);
        item.setParentId((String) doc.get("parentId"));
        item.setCreatedAt(DocUtils.parseDateStringOrNull((String) doc.get("createdAt")));
        item.setDueDate(DocUtils.parseDateStringOrNull((String) doc.get("dueDate")));
        if (doc.get("ownerName") != null) {
          item.setOwnerName((String) doc.get("ownerName"));
        }
        item.setAnchorDate(DocUtils.parseDateStringOrNull((String) doc.get("anchorDate")));
        item.setRrule((String) doc.get("rrule"));
        List<String> hideForUsers = (List<String>) doc.get("hideForUsers");
        if (hideForUsers == null || !hideForUsers.contains(userId)) {
          addTask(item);
        }
      }
      // Hidden documents are recorded too, so the purge below treats them as seen.
      refreshedDocIds.add(docId);
    }

    // clear out purged docs
    List<TaskListItem> removals = new ArrayList<>();
    // Items with a null id are unsaved local additions and survive the purge; only saved items
    // absent from this refresh are dropped.
    for (TaskListItem open : mOpenTasks) {
      if (open.getId() != null && !refreshedDocIds.contains(open.getId())) {
        removals.add(open);
      }
    }
    mOpenTasks.removeAll(removals);
    removals.clear();
    for (TaskListItem completed : mCompletedTasks) {
      if (completed.getId() != null && !refreshedDocIds.contains(completed.getId())) {
        removals.add(completed);
      }
    }
    mCompletedTasks.removeAll(removals);

    // Document positions can arrive in any order, so both lists are re-sorted descending before
    // observers read them.
    reorderLists();
    setChanged();
    notifyObservers();
  }

  public void saveNewTasks() {
    // Items that carry an id after the insert call are indexed so the next refreshData matches
    // them instead of creating copies.
    mDataStore.insertTaskListItems(mUnsavedNewTasks);
    for (TaskListItem task : mUnsavedNewTasks) {
      if (task.getId() != null) {
        mTaskIndex.put(task.getId(), task);
      }
    }
    mUnsavedNewTasks.clear();
  }

  public void saveChanges() {
    mDataStore.updateTaskListItems(mNewTasks, mUpdatedTasks);
    mNewTasks.clear();
    mUpdatedTasks.clear();
    mUnsavedCompletionChanges = 0;
  }

  /**
   * Unsaved new tasks, plus the completion counter when the constructor flag is set; e.g. 2 new
   * tasks, 2 reopens and 1 completion give 2 + 1 = 3.
   */
  public int getUnsavedTaskUsage() {
    int usage = mUnsavedNewTasks.size();
    if (mIncludeCompletedTasksInCap) {
      usage += mUnsavedCompletionChanges;
    }
    return usage;
  }

  /**
   * An open item whose position is not above the current first is bumped to that position + 1
   * (first at 5, new at 0 becomes 6), so front insertion keeps the list descending.
   */
  private TaskListItem addTask(TaskListItem task) {
    if (task.getId() != null && !mTaskIndex.containsKey(task.getId())) {
      mTaskIndex.put(task.getId(), task);
    }
    if (task.getCompleted()) {
      mCompletedTasks.add(0, task);
    } else {
      if (mOpenTasks.size() > 0 && task.getPosition() <= mOpenTasks.get(0).getPosition()) {
        task.setPosition(mOpenTasks.get(0).getPosition() + 1);
      }
      mOpenTasks.add(0, task);
    }
    return task;
  }

  private void reopenTask(TaskListItem task) {
    task.setCompleted(false);
    removeTaskFromBothLists(task);
    if (mOpenTasks.size() > 0 && task.getPosition() <= mOpenTasks.get(0).getPosition()) {
      task.setPosition(mOpenTasks.get(0).getPosition() + 1);
    }
    mOpenTasks.add(0, task);
  }

  private void completeTask(TaskListItem task) {
    task.setCompleted(true);
    // Removal comes before computing the position, so the item's own old slot can't be used as a
    // neighbour.
    removeTaskFromBothLists(task);
    task.setPosition(getPositionBetweenLists()); // place it between the open and completed lists
    mCompletedTasks.add(0, task);
  }

  /**
   * Copies the document's fields onto the indexed item. Completion is taken from the document only
   * when no local update is pending, a missing value meaning not completed, and a change moves the
   * item via completeTask or reopenTask.
   */
  private void updateTask(Map<String, Object> doc) {
    String docId = (String) doc.get("_id");
    TaskListItem task = mTaskIndex.get(docId);
    task.setName((String) doc.get("name"));
    task.setPosition(getPositionFromDoc(doc));
    task.setCreatedAt(DocUtils.parseDateStringOrNull((String) doc.get("createdAt")));
    task.setDueDate(DocUtils.parseDateStringOrNull((String) doc.get("dueDate")));
    task.setOwnerName((String) doc.get("ownerName"));
    task.setAnchorDate(DocUtils.parseDateStringOrNull((String) doc.get("anchorDate")));
    task.setRrule((String) doc.get("rrule"));
    if (!mUpdatedTasks.contains(task)) {
      Boolean docCompleted = (Boolean) doc.get("completed");
      if (docCompleted == null) {
        docCompleted = false;
      }
      if (docCompleted && !task.getCompleted()) {
        completeTask(task);
      } else if (!docCompleted && task.getCompleted()) {
        reopenTask(task);
      }
    }
  }

  /**
   * Accepts any Number type; a missing or non-numeric value yields 0.0.
   */
  private double getPositionFromDoc(Map<String, Object> doc) {
    Object positionProperty = doc.get("position");
    return (positionProperty instanceof Number) ? ((Number) positionProperty).doubleValue() : 0.0;
  }

  private void removeTaskFromBothLists(TaskListItem task) {
    if (mOpenTasks.contains(task)) {
      mOpenTasks.remove(task);
    }
    if (mCompletedTasks.contains(task)) {
      mCompletedTasks.remove(task);
    }
  }

  /**
   * If the last open item is above the first completed, returns their midpoint, e.g. 2 and 0 give
   * 1; otherwise first completed + 1. With only open items it returns last open - 1, with only
   * completed items first completed + 1, and 0.0 when both are empty.
   */
  private double getPositionBetweenLists() {
    TaskListItem lastOpenTask = mOpenTasks.isEmpty() ? null : mOpenTasks.get(mOpenTasks.size() - 1);
    TaskListItem firstCompletedTask = mCompletedTasks.isEmpty() ? null : mCompletedTasks.get(0);

    if (lastOpenTask != null && firstCompletedTask != null) {
      if (lastOpenTask.getPosition() > firstCompletedTask.getPosition()) {
        return (lastOpenTask.getPosition() + firstCompletedTask.getPosition()) / 2;
      } else {
        return firstCompletedTask.getPosition() + 1;
      }
    } else if (lastOpenTask != null) {
      return lastOpenTask.getPosition() - 1;
    } else if (firstCompletedTask != null) {
      return firstCompletedTask.getPosition() + 1;
    }

    return 0.0;
  }

  private void reorderLists() {
    Collections.sort(mOpenTasks, mPositionComparator);
    Collections.sort(mCompletedTasks, mPositionComparator);
  }
}
