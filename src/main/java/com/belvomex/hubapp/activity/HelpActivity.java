package com.belvomex.hubapp.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.R;

/**
 * Help screen opened from settings: a page of help text with the feedback address linked.
 */
public class HelpActivity extends BaseFragmentActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getSupportActionBar().setTitle(R.string.pref_title_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
