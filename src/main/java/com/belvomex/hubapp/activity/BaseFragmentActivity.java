package com.belvomex.hubapp.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belvomex.hubapp.AppService;
import com.belvomex.hubapp.HubApplication;

/**
 * Base of the app's screens. Injects the subclass's fields in onCreate, so they can be read right
 * after super.onCreate, and keeps AppService bound while the screen is started.
 */
public abstract class BaseFragmentActivity extends SherlockFragmentActivity {

    private AppService.AppBinder mAppService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAppService = (AppService.AppBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAppService = null;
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
        unbindService(mConnection);
        mAppService = null;
        super.onStop();
    }

    /**
     * The bound service, or null while it is not connected.
     */
    public AppService.AppBinder getAppService() {
        return mAppService;
    }
}
