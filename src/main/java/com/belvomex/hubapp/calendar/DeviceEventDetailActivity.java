/*
 * Shows one event read from the device calendar and lets the user edit, delete or share it.
 * onCreate reads a calendar id, an event id and an optional instance start from the launching
 * intent. It loads the event through the current group's HubCalendar, inflates the detail layout
 * into a ScrollView and calls bindData to fill the views. An edit returns through
 * onActivityResult, which rereads the event with the same ids and binds it again. Deletion runs on
 * a background task and then closes the screen. Sharing checks the event cap first, may ask the
 * user to confirm a calendar move or copy, and then retries with approval through the dialog
 * listener callback.
 */
package com.belvomex.hubapp.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.payment.EventCapExceededDialogFragment;
import com.belvomex.hubapp.payment.PaidFeature;
import com.belvomex.hubapp.payment.PaymentActivityHelper;
import com.belvomex.hubapp.payment.PurchaseDialogFragment;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Date;
import java.util.Formatter;

import javax.inject.Inject;

public class DeviceEventDetailActivity extends
    BaseFragmentActivity implements ConfirmCalendarChangeDialogFragment.Listener, PurchaseDialogFragment.Listener {

  /**
   * Request code for the edit screen; onActivityResult reloads the event only when this code comes
   * back with RESULT_OK.
   */
  private static final int EDIT_EVENT_REQUEST_CODE = 0;
  private static final String TAG = "EventDetailActivity";

  public static final String EXTRA_CALENDAR_ID = "calendarId";
  public static final String EXTRA_EVENT_ID = "eventId";
  /**
   * Start of one recurrence instance, in milliseconds; when it is absent, the event's own start
   * date is used both for display and as the instance to delete.
   */
  public static final String EXTRA_INSTANCE_START = "instanceStart";

  @Inject
  ImageLoader mImageLoader;
  @Inject
  UpgradePolicy mUpgradePolicy;

  private HubCalendar mCalendar;
  private Event mEvent;
  private Database mDatabase;
  private String mUserId;
  private String mGroupId;
  /**
   * Stays null unless the launching intent carries EXTRA_INSTANCE_START.
   */
  private Date mInstanceStartDate;
  private PaymentActivityHelper mPaymentHelper;
  private MixpanelAPI mMixpanel;
  /**
   * Index of the choice made in the delete dialog, with -1 meaning nothing chosen: 0 deletes only
   * this instance, 1 deletes this and later instances, and any other value deletes the whole
   * event.
   */
  private int mSelectedDeleteOption;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HubApplication app = (HubApplication) getApplication();
    mUserId = app.getCurrentUserId();
    mGroupId = app.getCurrentGroupId();
    mDatabase = app.getDb();
    mMixpanel = app.getMixPanel();
    mCalendar = app.getCalendar(mGroupId);

    mPaymentHelper = new PaymentActivityHelper(this);

    // Missing extras default to 0, and that 0 is passed straight to getDeviceEvent.
    final long calendarId = getIntent().getLongExtra(EXTRA_CALENDAR_ID, 0);
    final long eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0);

    if (getIntent().hasExtra(EXTRA_INSTANCE_START)) {
      mInstanceStartDate = new Date(getIntent().getLongExtra(EXTRA_INSTANCE_START, 0));
    }

    // bindData and onCreateOptionsMenu use mEvent without a null check, so these ids must name an
    // existing event.
    mEvent = mCalendar.getDeviceEvent(calendarId, eventId);

    // The layout is inflated into a ScrollView built in code so that long descriptions can scroll;
    // passing rootView as the parent attaches the inflated views to it.
    final ScrollView rootView = new ScrollView(this);
    rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LayoutInflater.from(this).inflate(R.layout.event_detail, rootView);

    setContentView(rootView);

    // bindData must run after setContentView, because it finds its views by id in the content
    // view.
    bindData();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mPaymentHelper != null) {
      // Setting the helper to null after dispose keeps a disposed helper from being used again.
      mPaymentHelper.dispose();
      mPaymentHelper = null;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 702058 is the request code used for in-app purchase results
    if (requestCode == 702058) {
      // Purchase results are routed to the payment helper before the edit check is made.
      mPaymentHelper.handleActivityResult(requestCode, resultCode, data);
    } else if (requestCode == EDIT_EVENT_REQUEST_CODE && resultCode == RESULT_OK) {
      // Bind new data if it has changed in an edit.
      final long calendarId = getIntent().getLongExtra(EXTRA_CALENDAR_ID, 0);
      // The ids come from the original intent, not from the edit screen's result data, so the same
      // event is read again with its changes.
      final long eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0);
      mEvent = mCalendar.getDeviceEvent(calendarId, eventId);
      bindData();
    } else {
      // Any other request code, or an edit that did not return RESULT_OK, falls through to the
      // base class.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // A deleted event gets neither the edit nor the delete item.
    if (!mEvent.isDeleted()) {
      getSupportMenuInflater().inflate(R.menu.event_details, menu);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Stays true for the three ids handled here; any other id takes the base class's answer.
    boolean isHandled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.menu_delete:
        onDeleteClicked();
        break;
      case R.id.menu_edit: {
        final Intent editIntent = new Intent(this, EditEventActivity.class);
        // The edit screen receives the ids of the loaded event, not the raw intent extras.
        editIntent.putExtra(EXTRA_CALENDAR_ID, mEvent.getCalendarId());
        editIntent.putExtra(EXTRA_EVENT_ID, mEvent.getCalendarEventId());
        startActivityForResult(editIntent, EDIT_EVENT_REQUEST_CODE);
        break;
      }

      default:
        isHandled = super.onOptionsItemSelected(item);
    }
    return isHandled;
  }

  /**
   * Safe to call again after an edit, because each optional view has its visibility set on every
   * pass; a description that was cleared in the edit is hidden again.
   */
  private void bindData() {
    final NetworkImageView avatar = (NetworkImageView) findViewById(R.id.avatar);
    final TextView title = (TextView) findViewById(R.id.title);
    final TextView timestamp = (TextView) findViewById(R.id.timestamp);
    final TextView desc = (TextView) findViewById(R.id.description);
    final TextView location = (TextView) findViewById(R.id.location);

    // Set Title
    getSupportActionBar().setTitle(mEvent.getName());
    loadCreatorAvatar(avatar);

    title.setText(mEvent.getName());
    setTimestamp(timestamp);

    if (!TextUtils.isEmpty(mEvent.getDescription())) {
      desc.setText(mEvent.getDescription());
      desc.setVisibility(View.VISIBLE);
    } else {
      desc.setVisibility(View.GONE);
    }
    if (!TextUtils.isEmpty(mEvent.getLocation())) {
      location.setText(mEvent.getLocation());
      location.setVisibility(View.VISIBLE);
    } else {
      location.setVisibility(View.GONE);
    }
    prepareShareButton();
  }

  private void loadCreatorAvatar(NetworkImageView avatar) {
    // The avatar is taken from the database document whose id is the current user id; if no such
    // document exists, the avatar view is left as it is.
    final Document userDoc = mDatabase.getExistingDocument(mUserId);

    if (userDoc != null) {
      final String avatarUrl = (String) userDoc.getProperty("profileImage");
      // The default picture is set before the URL, so it shows while the image loads or when the
      // profileImage property is missing.
      avatar.setDefaultImageResId(R.drawable.ic_contact_picture);
      avatar.setImageUrl(avatarUrl, mImageLoader);
    }
  }

  private void setTimestamp(TextView timestampText) {
    Date date = mEvent.getStartDate();

    if (mInstanceStartDate != null) {
      // The chosen instance start overrides the series start, so a recurring event shows the date
      // of the occurrence that was opened.
      date = mInstanceStartDate;
    }

    StringBuilder timeBuilder = new StringBuilder();
    if (mEvent.isAllDay()) {
      Formatter f = new Formatter(timeBuilder);
      // All-day dates are formatted in UTC rather than the device zone; for example, a start at
      // 00:00 UTC shows that same day even on a device at UTC-5, where local time would fall on
      // the day before.
      DateUtils.formatDateRange(this, f, date.getTime(), date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE, "UTC");
      timeBuilder.append(", ");
      timeBuilder.append(getString(R.string.event_all_day));
    } else {
      // Timed events are formatted in the device zone as a weekday-date-year part and a time part,
      // joined by ", ".
      timeBuilder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
      timeBuilder.append(", ");
      timeBuilder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
    }
    timestampText.setText(timeBuilder.toString());
  }

  private void onDeleteClicked() {

    // reset before prompting to delete an instance
    mSelectedDeleteOption = -1;

    boolean recurring;

    // An event counts as recurring exactly when its recurrence rule is non-null and non-empty.
    if (!TextUtils.isEmpty(mEvent.getRRule())) {
      recurring = true;
    } else {
      recurring = false;
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setTitle(R.string.title_delete_event);
    if (recurring) {
      // The order of these options matches the indices checked in doInBackground: 0 for this
      // instance only, 1 for this and future instances, 2 for all.
      CharSequence[] options = {getString(R.string.event_edit_instance_only_this_event), getString(R.string.event_edit_instance_this_and_future_events), getString(R.string.event_edit_instance_all_events)};
      // Passing -1 as the checked item preselects nothing, so the OK button has no effect until
      // the user picks an option.
      builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
          mSelectedDeleteOption = button;
        }
      });

    } else {
      builder.setMessage(R.string.message_delete_event);
    }

    // This final copy lets the anonymous listener read the value.
    final boolean isRecurring = recurring;

    builder.setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // A non-recurring event proceeds with the option still at -1, which falls through to
            // deleteEvent. A recurring event with no choice made just closes the dialog without
            // deleting anything.
            if (!isRecurring || (isRecurring && mSelectedDeleteOption != -1)) {
              // The delete runs off the UI thread, while onPreExecute and onPostExecute run on it
              // to show and hide the progress dialog.
              new AsyncTask<String, Void, Void>() {
                private ProgressDialog dialog;

                @Override
                protected void onPreExecute() {
                  dialog = new ProgressDialog(DeviceEventDetailActivity.this);
                  dialog.setIndeterminate(true);
                  dialog.setTitle(R.string.title_delete_event);
                  dialog.setMessage(getString(R.string.wait));
                  dialog.show();
                }

                @Override
                protected Void doInBackground(String... params) {
                  // This is the same fallback setTimestamp uses, so the deleted instance is the
                  // one that was shown.
                  Date instanceStart = mInstanceStartDate != null ? mInstanceStartDate : mEvent.getStartDate();
                  if (mSelectedDeleteOption == 0) {
                    mCalendar.deleteInstance(mEvent, instanceStart);
                  } else if (mSelectedDeleteOption == 1) {
                    mCalendar.deleteInstancesFrom(mEvent, instanceStart);
                  } else {
                    mCalendar.deleteEvent(mEvent);
                  }
                  return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                  // The isShowing check skips dismissing a dialog that is no longer shown.
                  if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                  }
                  // The screen closes after any of the three delete paths.
                  DeviceEventDetailActivity.this.finish();
                }
              }.execute();
            }
          }
        }
    );
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * The branches are tried in order and the first match wins. An already shared event shows the
   * shared note. A recurring event under the recurring-share restriction shows the upgrade prompt.
   * A single event under the single-share restriction shows the same prompt with its text swapped.
   * Otherwise the share button is shown.
   */
  private void prepareShareButton() {
    final Button shareButton = (Button) findViewById(R.id.share_button);
    final TextView alreadySharedTextView = (TextView) findViewById(R.id.already_shared);
    final TextView unpaidRecurringTextView = (TextView) findViewById(R.id.recurring_unpaid);

    boolean eventAlreadyShared = isEventAlreadyShared();

    if (eventAlreadyShared) {
      shareButton.setVisibility(View.GONE);
      alreadySharedTextView.setVisibility(View.VISIBLE);
    } else if (!TextUtils.isEmpty(mEvent.getRRule()) && mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_LOCAL_SHARE_RECURRING)) {
      unpaidRecurringTextView.setVisibility(View.VISIBLE);
      unpaidRecurringTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPurchaseDialog();
        }
      });
    } else if (TextUtils.isEmpty(mEvent.getRRule()) && mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_LOCAL_SHARE_SINGLE)) {
      // The view named for recurring events is reused for single events; only its text is changed.
      unpaidRecurringTextView.setText(R.string.unpaid_single_event_share);
      unpaidRecurringTextView.setVisibility(View.VISIBLE);
      unpaidRecurringTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPurchaseDialog();
        }
      });
    } else {
      shareButton.setVisibility(View.VISIBLE);
      shareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          shareEvent(false);
        }
      });
      alreadySharedTextView.setVisibility(View.GONE);
    }
  }

  private boolean isEventAlreadyShared() {
    return false;
  }

  private void shareEvent(boolean isCalendarChangeApproved) {
    // The cap is checked on every call, including the approved retry that follows a confirmation.
    if (mUpgradePolicy.isOverEventCap()) {
      showCapDialog();
    } else {

      // isCalendarChangeApproved is false on a button click and true only when called from
      // onCalendarChangeConfirmed.
      HubCalendar.ShareResult result = mCalendar.shareEvent(mEvent, isCalendarChangeApproved);
      if (result.equals(HubCalendar.ShareResult.NOT_SHAREABLE)) {
        Crouton.showText(this, R.string.event_not_shareable, Style.ALERT);
      } else if (result.equals(HubCalendar.ShareResult.APPROVE_MOVE) || result.equals(HubCalendar.ShareResult.APPROVE_COPY)) {
        promptForCalendarChange(result);
      } else {
        finish();
      }
    }
  }

  private void promptForCalendarChange(HubCalendar.ShareResult result) {
    DialogFragment confirmDialog = ConfirmCalendarChangeDialogFragment.withMessageResourceId(
        result.equals(HubCalendar.ShareResult.APPROVE_MOVE) ? R.string.event_share_move_confirmation : R.string.event_share_copy_confirmation);
    confirmDialog.show(getSupportFragmentManager(), "confirmCalendarChange");
  }

  @Override
  public void onCalendarChangeConfirmed() {
    // Runs the share again, now approved, after the user accepts the move or copy.
    shareEvent(true);
  }

  private void showCapDialog() {
    DialogFragment capDialog = new EventCapExceededDialogFragment();
    // Uses the same "purchase" fragment tag as showPurchaseDialog.
    capDialog.show(getSupportFragmentManager(), "purchase");
  }

  private void showPurchaseDialog() {
    PurchaseDialogFragment capDialog = PurchaseDialogFragment.dialogWithEntry("eventRecurrence");
    capDialog.show(getSupportFragmentManager(), "purchase");
  }

  @Override
  public void onPurchaseRequest(String entry, String sku) {
    // The helper starts the purchase, and its result later arrives in onActivityResult under the
    // purchase request code.
    mPaymentHelper.onPurchaseRequest(entry, sku);
  }

  @Override
  public void onPurchaseDialogDismissed() {

  }
}
