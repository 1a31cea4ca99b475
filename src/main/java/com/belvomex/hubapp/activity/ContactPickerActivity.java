package com.belvomex.hubapp.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.adapter.NewInvitationAdapter.DraftInvitation;
import com.belvomex.hubapp.fragment.ContactPickerFragment;

import java.util.Collection;

/**
 * Hosts ContactPickerFragment on its own, for AddMembersFragment's picker button. The picked
 * contacts come back as RESULT_OK with a Parcelable[] of DraftInvitation under
 * EXTRA_DRAFT_INVITATIONS.
 */
public class ContactPickerActivity extends BaseFragmentActivity implements ContactPickerFragment.Listener {

    public static final String EXTRA_DRAFT_INVITATIONS = "draftInvitations";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.active_fragment, new ContactPickerFragment())
                    .commit();
        }
    }

    @Override public void onContactsSelected(Collection<DraftInvitation> selectedInvitations) {
        Intent data = new Intent();
        data.putExtra(EXTRA_DRAFT_INVITATIONS,
                selectedInvitations.toArray(new DraftInvitation[selectedInvitations.size()]));
        setResult(RESULT_OK, data);
        finish();
    }
}
