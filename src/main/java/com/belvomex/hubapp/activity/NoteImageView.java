package com.belvomex.hubapp.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.Post;
import com.belvomex.hubapp.util.SystemUiHider;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import javax.inject.Inject;

/**
 * Full-screen activity showing a post's image; tapping the image shows or
 * hides the system UI.
 * 
 * @see SystemUiHider
 */
public class NoteImageView extends BaseFragmentActivity {

    /**
     * The log tag differs from the class name.
     */
    private static final String TAG = "PostImageView";

    private static final boolean AUTO_HIDE = false;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * Passed to SystemUiHider.getInstance with no further use in this class.
     */
    private static final int HIDER_FLAGS = 6;

    @Inject
    Session mSession;

    @Inject
    ImageLoader mImageLoader;

    private SystemUiHider mSystemUiHider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_image_view);

        setupActionBar();

        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.fullscreen_content);

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider.setOnVisibilityChangeListener(
                new SystemUiHider.OnVisibilityChangeListener() {
                    // Cached values.
                    int mControlsHeight;
                    // Zero means "not read yet", so each value is fetched on the first visibility
                    // change, and fetched again while it is still zero. A view's height is zero
                    // before layout.
                    int mShortAnimTime;

                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                    public void onVisibilityChange(boolean visible) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            // If the ViewPropertyAnimator API is available
                            // (Honeycomb MR2 and later), use it to animate the
                            // in-layout UI controls at the bottom of the
                            // screen.
                            if (mControlsHeight == 0) {
                                mControlsHeight = controlsView.getHeight();
                            }
                            if (mShortAnimTime == 0) {
                                mShortAnimTime = getResources().getInteger(
                                        android.R.integer.config_shortAnimTime);
                            }
                            // When hidden, the controls slide down by their own height, off the
                            // bottom edge. A translation of 0 puts them back.
                            controlsView.animate()
                                    .translationY(visible ? 0 : mControlsHeight)
                                    .setDuration(mShortAnimTime);
                        } else {
                            // If the ViewPropertyAnimator APIs aren't
                            // available, simply show or hide the in-layout UI
                            // controls.
                            controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                });

        // Set up the user interaction to manually show or hide the system UI.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSystemUiHider.toggle();
            }
        });

        // Get the post and initialize the view with the post data.
        String postId = getIntent().getStringExtra("com.belvomex.hub.item.Id");
        // Without the extra, postId is null. A null post shows an alert, and the image and title
        // are left empty.
        Post p = mSession.getCurrentGroup().getPost(postId);
        if (p == null) {
            Crouton.showText(this, getString(R.string.post_fetch_error), Style.ALERT);
        } else {
            TextView title = (TextView) this.findViewById(R.id.text);
            title.setText(p.getTitle());
            // A null or empty photoUrl leaves the image unset rather than asking the loader for
            // it.
            if (!TextUtils.isEmpty(p.photoUrl)) {
                // This is the same view as contentView, so the tap-to-toggle listener also covers
                // the loaded image.
                NetworkImageView image = (NetworkImageView) findViewById(R.id.fullscreen_content);
                image.setImageUrl(p.photoUrl, mImageLoader);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(2500);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;

        switch (item.getItemId()) {
        case android.R.id.home:
            // This ID represents the Home button.
            NavUtils.navigateUpFromSameTask(this);
            // Returning true consumes the Home selection. All other items go to the superclass.
            rc = true;
            break;

        default:
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    /**
     * Touch listener for in-layout UI controls; it does not consume the event.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    };

    /**
     * Created during construction, so runnables are posted to the thread that built the activity.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // mSystemUiHider is set in onCreate, before onPostCreate schedules the first hide.
            mSystemUiHider.hide();
        }
    };

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Cancelling first keeps at most one hide pending. Each call restarts the delay instead of
        // stacking hides.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
}
