/*
 * Injects the subclass's fields in onCreate and keeps AppService bound, with auto-create, from
 * onStart to onStop. Unlike BaseFragmentActivity, it keeps no reference to the binder and offers
 * no getter for it.
 */
package com.belvomex.hubapp.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.belvomex.hubapp.AppService;
import com.belvomex.hubapp.HubApplication;

/**
 * Base of the preference screens: injects the subclass's fields in onCreate, and keeps AppService
 * bound while the screen is started, as BaseFragmentActivity does.
 */
public abstract class BasePreferenceActivity extends SherlockPreferenceActivity {

    /**
     * Both callbacks do nothing: the bind exists only to keep the service created while it lasts,
     * and no binder reaches subclasses.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HubApplication) getApplication()).inject(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AppService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Undoes the bind made in onStart; because onStart and onStop alternate, each bind is
        // matched by exactly one unbind.
        unbindService(mConnection);
        super.onStop();
    }
}
