/*
 * Base for app fragments that writes a Crashlytics breadcrumb at each main lifecycle step,
 * formatted as "[class] group - event", for example "[AddMembersFragment] g1 - onstart". The
 * application reference is captured in onAttach, and every later hook reads the current group id
 * from it.
 */
package com.belvomex.hubapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.crashlytics.android.Crashlytics;
import com.belvomex.hubapp.HubApplication;

public abstract class BaseFragment extends SherlockFragment {
	private static final String messageFormat = "[%s] %s - %s";
	/**
	 * This is the runtime subclass's simple name, because getClass is resolved on the instance.
	 */
	private String className = this.getClass().getSimpleName();
	private HubApplication mApp;
	
	@Override
	public void onAttach(Activity activity) {
		// Set before super.onAttach; onCreate, onStart and later hooks dereference this field.
		mApp = (HubApplication) getActivity().getApplication();
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		String text = String.format(messageFormat, className, mApp.getCurrentGroupId(), "onstart");
    	Crashlytics.log(Log.VERBOSE, className, text);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		String text = String.format(messageFormat, className, mApp.getCurrentGroupId(), "onstop");
    	Crashlytics.log(Log.VERBOSE, className, text);
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String text = String.format(messageFormat, className, mApp.getCurrentGroupId(), "oncreate");
    	Crashlytics.log(Log.VERBOSE, className, text);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		String text = String.format(messageFormat, className, mApp.getCurrentGroupId(), "ondestroy");
    	Crashlytics.log(Log.VERBOSE, className, text);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		String text = String.format(messageFormat, className, mApp.getCurrentGroupId(), "onresume");
    	Crashlytics.log(Log.VERBOSE, className, text);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		String text = String.format(messageFormat, className, mApp.getCurrentGroupId(), "onpause");
    	Crashlytics.log(Log.VERBOSE, className, text);
		super.onPause();
	}
}
