/*
 * Tests of the app's service against a running server. setUp creates a fresh user and a hub of
 * that user; each test signs in through Accounts, opens or closes the app through App, and then
 * polls with waitFor for the effects. Those effects are read from the hub's Couchbase Lite
 * replications, the chat roster provider, the session, the requested syncs and the server's copy
 * of a document. Helpers add a second member, save note revisions, count running continuous
 * replications and read the roster's jids.
 */
package com.belvomex.hubapp.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows and hides the system UI (status bar, navigation bar when asked for, and the action bar)
 * of a full-screen activity, telling a listener about each change.
 */
public class SystemUiHider {
    /**
     * Flag bits: 0x2 hides the status bar, 0x4 also the navigation bar.
     */
    private static final int FLAG_FULLSCREEN = 0x2;
    private static final int FLAG_HIDE_NAVIGATION = 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private static final OnVisibilityChangeListener NO_LISTENER = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    private final Activity mActivity;
    private final View mAnchorView;
    private final int mFlags;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mListener = NO_LISTENER;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    /**
     * Follows the system bringing its bars back on its own (e.g. a swipe from the edge).
     */
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (!mVisible && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setVisible(true);
                }
            }
        });
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mListener = listener != null ? listener : NO_LISTENER;
    }

    public void hide() {
        setVisible(false);
    }

    public void toggle() {
        setVisible(!mVisible);
    }

    private void setVisible(boolean visible) {
        int uiFlags = View.SYSTEM_UI_FLAG_VISIBLE;
        if (!visible) {
            if ((mFlags & FLAG_FULLSCREEN) != 0) {
                uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
                uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }
        mAnchorView.setSystemUiVisibility(uiFlags);

        if (visible) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (mActivity instanceof SherlockFragmentActivity) {
            if (visible) {
                ((SherlockFragmentActivity) mActivity).getSupportActionBar().show();
            } else {
                ((SherlockFragmentActivity) mActivity).getSupportActionBar().hide();
            }
        }

        mVisible = visible;
        mListener.onVisibilityChange(visible);
    }
}
