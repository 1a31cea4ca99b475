package com.belvomex.hubapp.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.belvomex.hubapp.HubApplication;

/**
 * Base of the preference screens: injects the subclass's fields in onCreate.
 */
public abstract class BasePreferenceActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HubApplication) getApplication()).inject(this);
    }
}
