package com.belvomex.hubapp.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Collection;

/**
 * An ArrayAdapter whose addAll adds the items one by one, as on platforms before addAll existed.
 */
public class ArrayAdapterCompat<T> extends ArrayAdapter<T> {

	public ArrayAdapterCompat(Context context, int resource) {
		super(context, resource);
	}

	public ArrayAdapterCompat(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	@Override
	public void addAll(Collection<? extends T> items) {
		setNotifyOnChange(false);
		for (T item : items) {
			add(item);
		}
		notifyDataSetChanged();
	}
}
