package com.belvomex.hubapp.helper;

/**
 * Wraps one value in a java.util.Observable so observers receive the new value each time set is
 * called.
 */
public class Observable<T> extends java.util.Observable {
	T mObject = null;
	
	public Observable() { }
	
	public Observable(T object) {
		this.mObject = object;
	}

	public void set(T object) {
		mObject = object;

		// setChanged must come before notifyObservers, or no observer is called.
		setChanged();
		notifyObservers(mObject);
	}
	
	public T get() { return mObject; }
}
