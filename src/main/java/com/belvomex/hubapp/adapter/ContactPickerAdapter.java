/*
 * Lists contacts as checkable rows and tracks which ones the user has chosen. The selection lives
 * in a map keyed by contact id rather than in the views, so getView re-derives each row's check
 * mark after recycling. A click toggles the entry and reports the new count through the callback,
 * and getSelectedContacts copies the chosen contacts out.
 */
package com.belvomex.hubapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belvomex.hubapp.R;

import java.util.HashMap;
import java.util.Map;

public class ContactPickerAdapter extends ArrayAdapter<Contact> {
	public interface OnSelectionCallback {
		void onSelection(int count);
	}

	/**
	 * Keyed by id, so two contacts sharing an id share one selection entry. The value keeps the
	 * contact that getSelectedContacts returns.
	 */
	private final Map<Long, Contact> mSelectedIds = new HashMap<Long, Contact>();
	private OnSelectionCallback mCallback;

	public ContactPickerAdapter(Context context) {
		super(context, R.layout.list_item_contact, android.R.id.text1);
	}

	public void setOnSelectionCallback(OnSelectionCallback callback) {
		mCallback = callback;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		final Contact contact = getItem(position);

		final CheckedTextView nameView = (CheckedTextView) view.findViewById(android.R.id.text1);
		nameView.setText(contact.name);
		nameView.setChecked(mSelectedIds.containsKey(contact.id));

		TextView emailView = (TextView) view.findViewById(android.R.id.text2);
		emailView.setText(contact.emailAddress);

		// Toggle the contact's selection on click
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSelectedIds.containsKey(contact.id)) {
					mSelectedIds.remove(contact.id);
					nameView.setChecked(false);
				} else {
					mSelectedIds.put(contact.id, contact);
					nameView.setChecked(true);
				}
				// A callback must be set before any row is clicked; it receives the count after
				// the toggle.
				mCallback.onSelection(mSelectedIds.size());
			}
		});
		return view;
	}

	/**
	 * Get a collection of all of the selected contacts.
	 *
	 * @return the selected contacts, or null when none are selected.
	 */
	public Contact[] getSelectedContacts() {
		int count = mSelectedIds.size();
		if (count == 0) {
			return null;
		}

		// The array follows the map's iteration order, not the list position.
		Contact contacts[] = new Contact[count];
		int i = 0;
		for (Contact c : mSelectedIds.values()) {
			contacts[i++] = c;
		}
		return contacts;
	}
}
