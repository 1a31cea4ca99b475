/*
 * Supplies the app's shared services to a Dagger 1 object graph: a Couchbase Lite Manager, a
 * Volley RequestQueue and ImageLoader, the Session, the SyncManager, an EventTracker, and
 * pass-throughs for the application's preferences and logger. Each provider builds its value from
 * the HubApplication given to the constructor or from other provided values, and the graph works
 * out creation order: Manager and RequestQueue before Session, Session before EventTracker and
 * SyncManager. Methods marked @Singleton are cached after their first successful run; the two
 * unscoped ones run on every injection.
 */
package com.belvomex.hubapp;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.belvomex.hubapp.activity.AddGroupActivity;
import com.belvomex.hubapp.activity.AuthenticationActivity;
import com.belvomex.hubapp.activity.CalendarSettingsActivity;
import com.belvomex.hubapp.activity.ChatActivity;
import com.belvomex.hubapp.activity.CommentImageView;
import com.belvomex.hubapp.activity.ContactPickerActivity;
import com.belvomex.hubapp.activity.GroupMemberSettingsActivity;
import com.belvomex.hubapp.activity.GroupSettingsActivity;
import com.belvomex.hubapp.activity.HelpActivity;
import com.belvomex.hubapp.activity.InviteUsersActivity;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.ManageInvitesActivity;
import com.belvomex.hubapp.activity.NewPostActivity;
import com.belvomex.hubapp.activity.NoHubsActivity;
import com.belvomex.hubapp.activity.NoteDetailActivity;
import com.belvomex.hubapp.activity.NoteImageView;
import com.belvomex.hubapp.activity.NotificationSettingsActivity;
import com.belvomex.hubapp.activity.SettingsPreferenceActivity;
import com.belvomex.hubapp.activity.TaskDetailActivity;
import com.belvomex.hubapp.app.common.ConfirmPasswordDialogFragment;
import com.belvomex.hubapp.app.main.FeedFragment;
import com.belvomex.hubapp.app.main.LeftMenuFragment;
import com.belvomex.hubapp.app.services.ChatImageUploadService;
import com.belvomex.hubapp.app.services.DocumentSyncService;
import com.belvomex.hubapp.app.services.FileUploadSyncService;
import com.belvomex.hubapp.app.settings.PendingInvitePreferenceActivity;
import com.belvomex.hubapp.app.settings.PendingInvitePreferenceFragment;
import com.belvomex.hubapp.app.settings.ProfileActivity;
import com.belvomex.hubapp.app.task.TaskGroupSelectionDialogFragment;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.calendar.AddEventActivity;
import com.belvomex.hubapp.calendar.CalendarFragment;
import com.belvomex.hubapp.calendar.CustomRecurrenceDialog;
import com.belvomex.hubapp.calendar.DeviceEventDetailActivity;
import com.belvomex.hubapp.calendar.EditEventActivity;
import com.belvomex.hubapp.calendar.EventDetailActivity;
import com.belvomex.hubapp.config.FetchPlistService;
import com.belvomex.hubapp.fragment.AddGroupFragment;
import com.belvomex.hubapp.fragment.AddMembersFragment;
import com.belvomex.hubapp.fragment.CreateAccountFragment;
import com.belvomex.hubapp.fragment.GetStartedFragment;
import com.belvomex.hubapp.fragment.InvitationsFragment;
import com.belvomex.hubapp.fragment.LoginFragment;
import com.belvomex.hubapp.fragment.PickerDialogFragment;
import com.belvomex.hubapp.fragment.RosterFragment;
import com.belvomex.hubapp.fragment.TaskGroupFragment;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.payment.EventCapExceededDialogFragment;
import com.belvomex.hubapp.payment.EventCapWarningDialogFragment;
import com.belvomex.hubapp.payment.PaymentActivityHelper;
import com.belvomex.hubapp.payment.PurchaseDialogFragment;
import com.belvomex.hubapp.payment.TaskCapExceededDialogFragment;
import com.belvomex.hubapp.payment.TaskCapWarningDialogFragment;
import com.belvomex.hubapp.payment.UnpaidWelcomeDialogFragment;
import com.belvomex.hubapp.payment.UpgradeDialogFragment;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.replication.CouchDbPullService;
import com.belvomex.hubapp.replication.SyncManager;
import com.belvomex.hubapp.service.GcmRegistrationService;
import com.belvomex.hubapp.service.HubGcmListenerService;
import com.belvomex.hubapp.service.PhotoPostUploadService;
import com.belvomex.hubapp.service.ReminderReceiver;
import com.belvomex.hubapp.task.AssignedTaskListActivity;
import com.belvomex.hubapp.task.TaskListActivity;
import com.belvomex.hubapp.tracking.EventTracker;
import com.belvomex.hubapp.util.BitmapLruCache;

import dagger.Provides;

import java.io.IOException;

import javax.inject.Singleton;

/**
 * injects lists every class the graph may field-inject. complete = false lets providers ask for
 * types this module does not provide, such as UpgradePolicy, and library = true stops providers
 * that no injection point uses from being reported.
 */
@dagger.Module(complete = false, injects = {
        AddEventActivity.class,
        CustomRecurrenceDialog.class,
        AddGroupActivity.class,
        AddGroupFragment.class,
        AddMembersFragment.class,
        AppService.class,
        AuthenticationActivity.class,
        AssignedTaskListActivity.class,
        CalendarFragment.class,
        CalendarSettingsActivity.class,
        ChatActivity.class,
        ChatImageUploadService.class,
        CommentImageView.class,
        ConfirmPasswordDialogFragment.class,
        ContactPickerActivity.class,
        CouchDbPullService.class,
        CreateAccountFragment.class,
        DeviceEventDetailActivity.class,
        DocumentSyncService.class,
        EditEventActivity.class,
        EventCapExceededDialogFragment.class,
        EventCapWarningDialogFragment.class,
        EventDetailActivity.class,
        FeedFragment.class,
        FileUploadSyncService.class,
        GcmRegistrationService.class,
        GetStartedFragment.class,
        GroupMemberSettingsActivity.class,
        GroupSettingsActivity.class,
        HelpActivity.class,
        HubApplication.class,
        HubGcmListenerService.class,
        InvitationsFragment.class,
        InviteUsersActivity.class,
        LeftMenuFragment.class,
        LoginFragment.class,
        MainActivity.class,
        ManageInvitesActivity.class,
        NewPostActivity.class,
        NoHubsActivity.class,
        NoteDetailActivity.class,
        NoteImageView.class,
        NotificationSettingsActivity.class,
        PaymentActivityHelper.class,
        PendingInvitePreferenceActivity.class,
        PendingInvitePreferenceFragment.class,
        PhotoPostUploadService.class,
        PickerDialogFragment.class,
        ProfileActivity.class,
        PurchaseDialogFragment.class,
        ReminderReceiver.class,
        RosterFragment.class,
        Session.class,
        SettingsPreferenceActivity.class,
        TaskCapExceededDialogFragment.class,
        TaskCapWarningDialogFragment.class,
        TaskDetailActivity.class,
        TaskGroupFragment.class,
        TaskGroupSelectionDialogFragment.class,
        TaskListActivity.class,
        UnpaidWelcomeDialogFragment.class,
        UpgradeDialogFragment.class,
        FetchPlistService.class
}, library = true)
public class HubModule {

    // Log tag for the warning and error below.
    private static final String TAG = "HubModule";

    // Source of the context, preferences, logger and the client from getMixPanel; fixed at
    // construction, so one module serves exactly one application.
    private final HubApplication mApplication;

    public HubModule(HubApplication application) {
        mApplication = application;
    }

    @Provides @Singleton Session provideSession(Manager dbManager, RequestQueue requestQueue,
            SharedPreferences prefs)
    {
        // Besides the three shared services, Session also receives the application itself.
        return new Session(mApplication, dbManager, requestQueue, prefs);
    }

    @Provides SharedPreferences providePreferences() {
        // Unscoped, so each injection calls getPreferences again; whether that returns one shared
        // object depends on HubApplication.
        return mApplication.getPreferences();
    }

    @Provides RemoteLogger providesLogger() {
        // Also unscoped: delegates to the application on every injection.
        return mApplication.getLogger();
    }

    @Provides @Singleton EventTracker provideEventTracker(SharedPreferences preferences,
            UpgradePolicy upgradePolicy, Session session)
    {
        // The tracker is created before the version lookup, so a failed lookup still yields a
        // usable tracker.
        EventTracker tracker =
                new EventTracker(preferences, upgradePolicy, mApplication.getMixPanel(), session);
        try {
            // Flags 0 asks only for basic package data, which includes versionName; the lookup is
            // for the app's own package name.
            PackageInfo packageInfo = mApplication.getPackageManager()
                    .getPackageInfo(mApplication.getPackageName(), 0);
            tracker.setAppVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The warning is written only if the tag's level allows WARN; either way the tracker
            // is returned without an app version.
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "couldn't set mixpanel app version", e);
            }
        }
        return tracker;
    }

    @Provides @Singleton RequestQueue provideRequestQueue() {
        // Volley.newRequestQueue creates and starts the queue with the application context; the
        // singleton scope keeps one queue and its dispatcher threads per graph.
        return Volley.newRequestQueue(mApplication);
    }

    @Provides @Singleton ImageLoader provideImageLoader(RequestQueue requestQueue) {
        // The BitmapLruCache is created together with the loader, so the single ImageLoader owns
        // one in-memory bitmap cache.
        return new ImageLoader(requestQueue, new BitmapLruCache());
    }

    @Provides @Singleton Manager provideDbManager() {
        // Only a placeholder: the try block either assigns manager or throws.
        Manager manager = null;
        try {
            // Wraps the application in Couchbase Lite's AndroidContext and passes null for the
            // options argument.
            manager = new Manager(new AndroidContext(mApplication), null);
        } catch (IOException e) {
            Log.e(TAG, "failed to create Manager", e);
            // Rethrown unchecked because the graph's get() cannot pass a checked exception; the
            // error surfaces at whichever injection first needs Manager, Session or SyncManager.
            throw new IllegalStateException("failed to create Manager", e);
        }
        return manager;
    }

    @Provides @Singleton SyncManager provideSyncManager(Session session, Manager dbManager) {
        // Built from the same singleton Session and Manager injected elsewhere.
        return new SyncManager(session, dbManager);
    }
}
