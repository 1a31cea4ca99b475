/*
 * Shows one comment image full screen. The URL from the intent is loaded into a NetworkImageView
 * through the injected Volley ImageLoader, and the shared layout's caption controls are hidden.
 * SystemUiHider then shows or hides the system bars on each tap of the image. Up closes the
 * screen.
 */
package com.belvomex.hubapp.activity;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.util.SystemUiHider;

import javax.inject.Inject;

/**
 * Full-screen view of an image comment (extra "imageUrl"); tapping the image shows or hides the
 * system UI.
 */
public class CommentImageView extends BaseFragmentActivity {
    /**
     * Hides the status and navigation bars.
     */
    private static final int HIDER_FLAGS = 6;

    /**
     * Injected by BaseFragmentActivity.onCreate, so it is already set when setImageUrl below reads
     * it.
     */
    @Inject
    ImageLoader mImageLoader;

    private SystemUiHider mSystemUiHider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_image_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A comment image has no caption.
        findViewById(R.id.fullscreen_content_controls).setVisibility(View.GONE);

        NetworkImageView image = (NetworkImageView) findViewById(R.id.fullscreen_content);
        image.setImageUrl(getIntent().getStringExtra("imageUrl"), mImageLoader);

        // setup runs before the click listener is attached, so the first tap already toggles a
        // hider that has been set up.
        mSystemUiHider = SystemUiHider.getInstance(this, image, HIDER_FLAGS);
        mSystemUiHider.setup();
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSystemUiHider.toggle();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
