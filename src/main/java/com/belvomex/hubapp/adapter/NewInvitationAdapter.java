/*
 * Shows an editable list of draft invitations, each row holding name, email and phone fields.
 * getView binds each field to its DraftInvitation through a TextWatcher that writes every edit
 * straight back into the draft, so the adapter's items always hold what was typed. After each
 * edit, the contact-picker button is shown only while all three fields are empty. The picker
 * button forwards to the listener, and the remove button drops both the draft and its row.
 * DraftInvitation can be written to and read back from a Parcel.
 */
package com.belvomex.hubapp.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.fragment.AddMembersFragment;

public class NewInvitationAdapter extends ArrayAdapterCompat<NewInvitationAdapter.DraftInvitation> {
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private final PhoneNumberUtil mPhoneUtil;
	private final TelephonyManager mTelephonyManager;

	/**
	 * Optional; when it is null, the picker button does nothing.
	 */
	private AddMembersFragment.OnAddContactListener mAddContactListener;

	public NewInvitationAdapter(Context context) {
		super(context, R.layout.list_item_new_invite);
		mContext = context;
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneUtil = PhoneNumberUtil.getInstance();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_new_invite, parent, false);
		}

		// Edits are written into this object directly, so they persist after the row scrolls away
		// or is recycled.
		final DraftInvitation invite = getItem(position);

		final View view = convertView;

		// Capture text as it is entered
		final EditText nameInput = (EditText) convertView.findViewById(R.id.name_input);
		final EditText emailInput = (EditText) convertView.findViewById(R.id.email_input);
		final EditText phoneInput = (EditText) convertView.findViewById(R.id.phone_input);
		final ImageButton pickerButton = (ImageButton) convertView.findViewById(R.id.add);

		// Each watcher updates only its own field of the draft, then re-evaluates the picker
		// button from the current text of all three inputs.
		bindInput(nameInput, invite.name, new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				invite.name = s.toString();
				showPickerButton(nameInput.getText().toString(), emailInput.getText().toString(), phoneInput.getText().toString(), pickerButton);
			}
		});
		bindInput(emailInput, invite.email, new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				invite.email = s.toString();
				showPickerButton(nameInput.getText().toString(), emailInput.getText().toString(), phoneInput.getText().toString(), pickerButton);
			}
		});

		bindInput(phoneInput, invite.phoneNumber, new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				invite.phoneNumber = s.toString();
				showPickerButton(nameInput.getText().toString(), emailInput.getText().toString(), phoneInput.getText().toString(), pickerButton);
			}
		});

		final ImageButton removeButton = (ImageButton) convertView.findViewById(R.id.remove_button);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the draft from the adapter's items and detaches this row view from the
				// list.
				NewInvitationAdapter.this.remove(invite);
				parent.removeView(view);
			}
		});

		pickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mAddContactListener != null) {
					mAddContactListener.onAddContact();
				}
			}
		});

		// bindInput attaches each watcher after setting the text, so no watcher fires for the
		// initial values; this call sets the picker visibility for them.
		showPickerButton(nameInput.getText().toString(), emailInput.getText().toString(), phoneInput.getText().toString(), pickerButton);

		return convertView;
	}

	/**
	 * Builds a phone hint: an example number for the SIM's country in international format, or the
	 * placeholder string when the country is unknown or the library has no example for it.
	 */
	private String getPhoneNumberHint() {
		String hint = mContext.getString(R.string.phone_placeholder);

		String countryCode = getPhoneCountryCode();
		if (countryCode != null) {
			Phonenumber.PhoneNumber number = mPhoneUtil.getExampleNumber(countryCode);
			if (number != null) {
				hint = mPhoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			}
		}

		return hint;
	}

	private String getPhoneCountryCode() {
		// Returns the SIM country as an uppercase ISO code, e.g. "gb" becomes "GB", the region
		// form getExampleNumber takes. A null or empty value gives null.
		String simCountry = mTelephonyManager.getSimCountryIso();
		return TextUtils.isEmpty(simCountry) ? null : simCountry.toUpperCase();
	}

	public void setOnAddContactListener(AddMembersFragment.OnAddContactListener listener) {
		mAddContactListener = listener;
	}

	/**
	 * Detaches the watcher from the previous binding of a recycled field, sets the text, then
	 * attaches the new watcher.
	 */
	private void bindInput(EditText input, String text, TextWatcher watcher) {
		// The watcher from this view's previous bind is kept in its tag under R.id.name_input. It
		// must be removed before setText; otherwise setting the new text would fire it and
		// overwrite the old draft's field with this draft's value. The new watcher is attached
		// only after setText, so binding itself writes nothing.
		Object previous = input.getTag(R.id.name_input);
		if (previous instanceof TextWatcher) {
			input.removeTextChangedListener((TextWatcher) previous);
		}
		input.setText(text);
		input.setTag(R.id.name_input, watcher);
		input.addTextChangedListener(watcher);
	}

	/**
	 * Updates the visibility of the contact picker button. Shown when
	 * the invite contact is blank/empty.
	 */
	private void showPickerButton(String name, String email, String phone, View pickerButton) {
		// Blank means every field is null or empty, so whitespace counts as content.
		if (TextUtils.isEmpty(name) && TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
			pickerButton.setVisibility(View.VISIBLE);
		} else {
			pickerButton.setVisibility(View.GONE);
		}
	}

	public static class DraftInvitation implements Parcelable {
		public String name = "";
		public String email = "";
		public String phoneNumber = "";

		/**
		 * True only when all three fields are null or empty.
		 */
		public boolean isBlank() {
			return TextUtils.isEmpty(name) && TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber);
		}

		public boolean isValid() {
			// Any blank/empty record is ok
			if (isBlank()) {
				return true;
			}

			// A non-blank draft needs an email or a phone number. For example, a name with no
			// email or phone is invalid, while a phone number alone is valid.
			return !TextUtils.isEmpty(email) || !TextUtils.isEmpty(phoneNumber);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			// The field order here must match the read order in CREATOR.
			parcel.writeString(name);
			parcel.writeString(email);
			parcel.writeString(phoneNumber);
		}

		/**
		 * Rebuilds a draft by reading the three strings in the order writeToParcel wrote them.
		 */
		public static final Parcelable.Creator<DraftInvitation> CREATOR = new Parcelable.Creator<DraftInvitation>() {
			public DraftInvitation createFromParcel(Parcel in) {
				DraftInvitation item = new DraftInvitation();
				item.name = in.readString();
				item.email = in.readString();
				item.phoneNumber = in.readString();
				return item;
			}

			public DraftInvitation[] newArray(int size) {
				return new DraftInvitation[size];
			}
		};
	}
}
