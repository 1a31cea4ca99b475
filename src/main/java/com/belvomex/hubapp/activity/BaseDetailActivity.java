/*
 * Builds a detail screen for one item of the current group. onCreate makes the hub named in the
 * intent current, then reads the item's document, wires the comment list and the send and photo
 * buttons, and starts the comments loader. onPostCreate adds the subclass's item view as a
 * non-selectable header and only then attaches the adapter. CommentsLoader observes the current
 * Group and reloads whenever comments change, and onLoadFinished swaps the adapter's contents.
 * Text comments go straight to the group. An image comment is written to a private file and handed
 * to ChatImageUploadService.
 */
package com.belvomex.hubapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.couchbase.lite.Document;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.adapter.CommentsAdapter;
import com.belvomex.hubapp.app.services.ChatImageUploadService;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.fragment.PickerDialogFragment;
import com.belvomex.hubapp.group.Comment;
import com.belvomex.hubapp.helper.TextHelper;
import com.belvomex.hubapp.util.FixedAsyncTaskLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Detail screen of one item (extra Constants.ITEM_ID) of the current group: the subclass's item
 * view heads the list of the item's comments, and a comment box below adds text or image comments.
 */
public abstract class BaseDetailActivity extends BaseFragmentActivity
        implements LoaderManager.LoaderCallbacks<List<Comment>>, PickerDialogFragment.OnImageSelectedListener {
    private static final String TAG = "BaseDetailActivity";

    /**
     * Subclasses restart this loader when they switch to another document.
     */
    protected static final int COMMENTS_LOADER_ID = 271;

    /**
     * Picker action of an image comment; the picker hands the cropped bytes back to
     * onImageSelected.
     */
    private static final int IMAGE_COMMENT_ACTION = 2;

    /**
     * Shared with CommentsAdapter, which uses it to fetch comment images.
     */
    @Inject ImageLoader mImageLoader;
    @Inject Session mSession;

    /**
     * Read from the intent; if the extra is missing it stays null, the loader then returns null
     * and the list stays empty.
     */
    protected String mItemId;
    protected Document mDocument;

    private ListView mList;
    private EditText mCommentText;
    private CommentsAdapter mAdapter;

    /**
     * The item's own view, shown above its comments. Called once, after onCreate has returned.
     */
    protected abstract View getItemView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The hub a notification names (CURRENT_GROUP_ID) becomes current, as in MainActivity.
        String groupId = getIntent().getStringExtra(Constants.CURRENT_GROUP_ID);
        // An empty or absent extra keeps whichever hub is already current.
        if (!TextUtils.isEmpty(groupId)) {
            ((HubApplication) getApplication()).setCurrentGroupId(groupId);
        }
        mItemId = getIntent().getStringExtra(Constants.ITEM_ID);
        // Ordered after the switch above, so the lookup runs only once the named hub has been set
        // current.
        mDocument = mSession.getCurrentGroup().getDocument(mItemId);

        mList = (ListView) findViewById(android.R.id.list);
        mList.setDivider(null);
        mAdapter = new CommentsAdapter(this, R.layout.list_item_comments_detail, mSession, mImageLoader);
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row carries no comment.
                final Comment comment = (Comment) parent.getAdapter().getItem(position);
                // The header was added with null data, so its row yields null here; it gets no
                // hide dialog and the long press is not consumed.
                if (comment == null) {
                    return false;
                }
                new AlertDialog.Builder(BaseDetailActivity.this)
                        .setTitle(R.string.title_hide_comment)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.button_hide, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The current group is looked up at click time, not when the
                                // dialog opened.
                                mSession.getCurrentGroup().hideComment(comment.getId());
                            }
                        }).show();
                return true;
            }
        });

        mCommentText = (EditText) findViewById(R.id.comment_text);
        findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mCommentText.getText().toString();
                // Blank or whitespace-only input is left in the box unsent; sent text is trimmed,
                // so "  hi \n" is stored as "hi", and the box is cleared only after a send.
                if (!TextHelper.isNullOrWhitespace(text)) {
                    mSession.getCurrentGroup().createComment(mItemId, text.trim());
                    mCommentText.setText("");
                }
            }
        });
        findViewById(R.id.comment_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment picker = new PickerDialogFragment();
                Bundle args = new Bundle();
                // onImageSelected ignores any action but this one; the crop is requested at 640 by
                // 640.
                args.putInt("action", IMAGE_COMMENT_ACTION);
                args.putInt("cropWidth", 640);
                args.putInt("cropHeight", 640);
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), PickerDialogFragment.DIALOG_PICKER);
            }
        });

        // initLoader reuses an existing loader with this id across configuration changes, so
        // loaded comments are delivered again instead of being reloaded.
        getSupportLoaderManager().initLoader(COMMENTS_LOADER_ID, null, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses read their item after super.onCreate, so the item view is built only now.
        mList.addHeaderView(getItemView(), null, false);
        // setAdapter comes after addHeaderView because older Android releases refuse a header once
        // an adapter is set.
        mList.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the cropped image in a private file and has ChatImageUploadService add the comment
     * (with the image's final URL) and upload the file.
     */
    @Override
    public void onImageSelected(byte[] bytes, int action) {
        // Any other action, or null or empty bytes, ends here with no file written and no service
        // started.
        if (action != IMAGE_COMMENT_ACTION || bytes == null || bytes.length == 0) {
            return;
        }
        // A random UUID name in the app's private files directory keeps each picked image in its
        // own file, so two picks don't overwrite each other.
        File file = new File(getFilesDir(), UUID.randomUUID().toString() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "couldn't save comment image", e);
            // A failed write returns before the service starts, so no comment is created.
            return;
        } finally {
            // out is null when the constructor itself threw, so close is tried only on an opened
            // stream; a failing close is ignored and the upload still goes ahead.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        Intent intent = new Intent(this, ChatImageUploadService.class);
        // The group id is read from the current group at this moment, and the item becomes the
        // comment's parent.
        intent.putExtra(ChatImageUploadService.EXTRA_LOCAL_IMAGE_URI, file.getAbsolutePath());
        intent.putExtra(ChatImageUploadService.EXTRA_GROUP_ID, mSession.getCurrentGroup().getId());
        intent.putExtra(ChatImageUploadService.EXTRA_PARENT_ID, mItemId);
        startService(intent);
    }

    @Override
    public Loader<List<Comment>> onCreateLoader(int id, Bundle args) {
        // mItemId is read once here, and this loader keeps that id until it is recreated.
        return new CommentsLoader(this, mSession, mItemId);
    }

    @Override
    public void onLoadFinished(Loader<List<Comment>> loader, List<Comment> comments) {
        // Automatic notifications stay off through clear and addAll, so the list redraws once at
        // notifyDataSetChanged; a null result leaves the list empty.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        if (comments != null) {
            mAdapter.addAll(comments);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Comment>> loader) {
        // Drops the old rows when the loader is reset, so the adapter keeps no references to the
        // old list.
        mAdapter.clear();
    }

    /**
     * The comments of one parent in the current group; reloads when a comment changes.
     */
    private static class CommentsLoader extends FixedAsyncTaskLoader<List<Comment>> implements Observer {
        private final Session mSession;
        private final String mParentId;
        /**
         * Null until bindObservers runs, and for as long as it stays null loadInBackground returns
         * null.
         */
        private Group mGroup;

        CommentsLoader(Context context, Session session, String parentId) {
            super(context);
            mSession = session;
            mParentId = parentId;
        }

        @Override
        public void bindObservers() {
            mGroup = mSession.getCurrentGroup();
            if (mGroup != null) {
                mGroup.addObserver(this);
            }
        }

        @Override
        public void unbindObservers() {
            // Removes the same group that was observed, even if another hub has become current
            // since then.
            if (mGroup != null) {
                mGroup.deleteObserver(this);
            }
        }

        @Override
        public List<Comment> loadInBackground() {
            if (mGroup == null || mParentId == null) {
                return null;
            }
            try {
                // Blocks this background thread on the future that getComments returns; a failure
                // is logged and returns null, which onLoadFinished shows as an empty list.
                return mGroup.getComments(mParentId).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "failed to load comments of " + mParentId, e);
                return null;
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Only change notifications of type "Comment" trigger a reload. onContentChanged
            // reloads at once while the loader is started, or marks it to reload when it starts
            // again.
            if (data instanceof Group.ChangeNotification
                    && TextUtils.equals(((Group.ChangeNotification) data).getType(), "Comment")) {
                onContentChanged();
            }
        }
    }
}
