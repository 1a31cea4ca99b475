/*
 * Loads the properties of one task list document in the background and reloads whenever a database
 * change touches that document id. The last result is cached and redelivered on restart, and the
 * change listener lives from the first start until reset.
 */
package com.belvomex.hubapp.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;

import java.util.List;
import java.util.Map;

public class TaskGroupLoader extends AsyncTaskLoader<Map<String,Object>> {

  private Database mDatabase;
  private String mTaskGroupId;
  private DatabaseListener mDatabaseListener;
  private Map<String,Object> mData;

  public TaskGroupLoader(Context context, Database database, String taskGroupId) {
    super(context);
    mDatabase = database;
    mTaskGroupId = taskGroupId;
  }

  @Override protected void onStartLoading() {
    super.onStartLoading();

    if (mData != null) {
      deliverResult(mData);
    }

    // The change listener is registered once until a reset removes it.
    if (mDatabaseListener == null) {
      mDatabaseListener = new DatabaseListener();
      mDatabase.addChangeListener(mDatabaseListener);
    }

    // takeContentChanged reports changes that onContentChanged flagged while the loader was
    // stopped.
    if (takeContentChanged() || mData == null) {
      forceLoad();
    }
  }

  @Override public Map<String, Object> loadInBackground() {
    Document taskListDoc = mDatabase.getExistingDocument(mTaskGroupId);
    // Yields null when the document does not exist.
    return (taskListDoc == null) ? null : taskListDoc.getProperties();
  }

  @Override public void deliverResult(Map<String, Object> data) {
    // Results arriving after a reset are dropped; while stopped they are only cached.
    if (isReset()) {
      return;
    }
    mData = data;
    if (isStarted()) {
      super.deliverResult(data);
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  protected void onReset() {
    onStopLoading();
    mData = null;
    if (mDatabaseListener != null) {
      mDatabase.removeChangeListener(mDatabaseListener);
      mDatabaseListener = null;
    }
  }

  private class DatabaseListener implements Database.ChangeListener {
    /**
     * One matching change is enough; onContentChanged reloads at once if started, or flags the
     * change for the next start.
     */
    @Override public void changed(Database.ChangeEvent changeEvent) {
      List<DocumentChange> changedDocs = changeEvent.getChanges();
      for (DocumentChange docChange : changedDocs) {
        if (mTaskGroupId.equals(docChange.getDocumentId())) {
          onContentChanged();
          break;
        }
      }
    }
  }
}
