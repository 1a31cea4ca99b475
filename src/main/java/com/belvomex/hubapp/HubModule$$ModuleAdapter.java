/*
 * Registers the HubModule provider methods with a Dagger 1 object graph and lists the classes the
 * graph may inject members into. getBindings gives the graph one binding per provided type, keyed
 * by the fully qualified type name. Each binding holds the module instance and, where its method
 * takes parameters, Binding handles for those parameter types. The linker first calls attach so
 * each binding can look up its dependencies, uses getDependencies to check the graph, and only
 * then calls get. get pulls each dependency's value and passes it to the matching HubModule
 * method, so Manager and RequestQueue feed Session, which in turn feeds EventTracker and
 * SyncManager.
 */
package com.belvomex.hubapp;

import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.couchbase.lite.Manager;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.replication.SyncManager;
import com.belvomex.hubapp.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for HubModule.
 *
 * @see dagger.internal.ModuleAdapter
 */
public final class HubModule$$ModuleAdapter extends ModuleAdapter<HubModule> {
  /**
   * Member-injection keys, one per class in HubModule's injects list; the members/ prefix marks a
   * key for field injection rather than for providing the type itself. Injecting a class whose key
   * is absent here fails at runtime, so this array must stay in step with the annotation on
   * HubModule.
   */
  private static final String[] INJECTS = { "members/com.belvomex.hubapp.calendar.AddEventActivity", "members/com.belvomex.hubapp.calendar.CustomRecurrenceDialog", "members/com.belvomex.hubapp.activity.AddGroupActivity", "members/com.belvomex.hubapp.fragment.AddGroupFragment", "members/com.belvomex.hubapp.fragment.AddMembersFragment", "members/com.belvomex.hubapp.AppService", "members/com.belvomex.hubapp.activity.AuthenticationActivity", "members/com.belvomex.hubapp.task.AssignedTaskListActivity", "members/com.belvomex.hubapp.calendar.CalendarFragment", "members/com.belvomex.hubapp.activity.CalendarSettingsActivity", "members/com.belvomex.hubapp.activity.ChatActivity", "members/com.belvomex.hubapp.app.services.ChatImageUploadService", "members/com.belvomex.hubapp.activity.CommentImageView", "members/com.belvomex.hubapp.app.common.ConfirmPasswordDialogFragment", "members/com.belvomex.hubapp.activity.ContactPickerActivity", "members/com.belvomex.hubapp.replication.CouchDbPullService", "members/com.belvomex.hubapp.fragment.CreateAccountFragment", "members/com.belvomex.hubapp.calendar.DeviceEventDetailActivity", "members/com.belvomex.hubapp.app.services.DocumentSyncService", "members/com.belvomex.hubapp.calendar.EditEventActivity", "members/com.belvomex.hubapp.payment.EventCapExceededDialogFragment", "members/com.belvomex.hubapp.payment.EventCapWarningDialogFragment", "members/com.belvomex.hubapp.calendar.EventDetailActivity", "members/com.belvomex.hubapp.app.main.FeedFragment", "members/com.belvomex.hubapp.app.services.FileUploadSyncService", "members/com.belvomex.hubapp.service.GcmRegistrationService", "members/com.belvomex.hubapp.fragment.GetStartedFragment", "members/com.belvomex.hubapp.activity.GroupMemberSettingsActivity", "members/com.belvomex.hubapp.activity.GroupSettingsActivity", "members/com.belvomex.hubapp.activity.HelpActivity", "members/com.belvomex.hubapp.HubApplication", "members/com.belvomex.hubapp.service.HubGcmListenerService", "members/com.belvomex.hubapp.fragment.InvitationsFragment", "members/com.belvomex.hubapp.activity.InviteUsersActivity", "members/com.belvomex.hubapp.app.main.LeftMenuFragment", "members/com.belvomex.hubapp.fragment.LoginFragment", "members/com.belvomex.hubapp.activity.MainActivity", "members/com.belvomex.hubapp.activity.ManageInvitesActivity", "members/com.belvomex.hubapp.activity.NewPostActivity", "members/com.belvomex.hubapp.activity.NoHubsActivity", "members/com.belvomex.hubapp.activity.NoteDetailActivity", "members/com.belvomex.hubapp.activity.NoteImageView", "members/com.belvomex.hubapp.activity.NotificationSettingsActivity", "members/com.belvomex.hubapp.payment.PaymentActivityHelper", "members/com.belvomex.hubapp.app.settings.PendingInvitePreferenceActivity", "members/com.belvomex.hubapp.app.settings.PendingInvitePreferenceFragment", "members/com.belvomex.hubapp.service.PhotoPostUploadService", "members/com.belvomex.hubapp.fragment.PickerDialogFragment", "members/com.belvomex.hubapp.app.settings.ProfileActivity", "members/com.belvomex.hubapp.payment.PurchaseDialogFragment", "members/com.belvomex.hubapp.service.ReminderReceiver", "members/com.belvomex.hubapp.fragment.RosterFragment", "members/com.belvomex.hubapp.auth.Session", "members/com.belvomex.hubapp.activity.SettingsPreferenceActivity", "members/com.belvomex.hubapp.payment.TaskCapExceededDialogFragment", "members/com.belvomex.hubapp.payment.TaskCapWarningDialogFragment", "members/com.belvomex.hubapp.activity.TaskDetailActivity", "members/com.belvomex.hubapp.fragment.TaskGroupFragment", "members/com.belvomex.hubapp.app.task.TaskGroupSelectionDialogFragment", "members/com.belvomex.hubapp.task.TaskListActivity", "members/com.belvomex.hubapp.payment.UnpaidWelcomeDialogFragment", "members/com.belvomex.hubapp.payment.UpgradeDialogFragment", "members/com.belvomex.hubapp.config.FetchPlistService", };
  /**
   * No class gets static field injection from this module.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * No other modules are included, so each binding contributed here comes from HubModule's own
   * methods.
   */
  private static final Class<?>[] INCLUDES = {  };

  public HubModule$$ModuleAdapter() {
    // Arguments in order: module class, entry-point keys, static injections, overrides=false
    // (these bindings do not replace others with the same key), includes, complete=false
    // (dependencies such as UpgradePolicy may come from elsewhere in the graph), library=true
    // (bindings that no injection point uses are not reported).
    super(HubModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }
  /**
   * Each key string must match the requested type's fully qualified name exactly, or dependents
   * cannot link against it. Only the module passed in is captured, so every provider calls methods
   * on that one HubModule instance.
   */
  @Override public void getBindings(BindingsGroup map, HubModule module) {
    map.contributeProvidesBinding("com.belvomex.hubapp.auth.Session", new ProvideSessionProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.SharedPreferences", new ProvidePreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("com.belvomex.hubapp.log.RemoteLogger", new ProvidesLoggerProvidesAdapter(module));
    map.contributeProvidesBinding("com.belvomex.hubapp.tracking.EventTracker", new ProvideEventTrackerProvidesAdapter(module));
    map.contributeProvidesBinding("com.android.volley.RequestQueue", new ProvideRequestQueueProvidesAdapter(module));
    map.contributeProvidesBinding("com.android.volley.toolbox.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    map.contributeProvidesBinding("com.couchbase.lite.Manager", new ProvideDbManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.belvomex.hubapp.replication.SyncManager", new ProvideSyncManagerProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method {@link HubModule#provideSession}.
   */
  public static final class ProvideSessionProvidesAdapter extends ProvidesBinding<Session> implements Provider<Session> {
    /**
     * The three Binding fields below stay null until attach runs, so get must not be called before
     * linking.
     */
    private final HubModule module;
    private Binding<Manager> dbManager;
    private Binding<RequestQueue> requestQueue;
    private Binding<SharedPreferences> prefs;

    public ProvideSessionProvidesAdapter(HubModule module) {
      // true marks Session as a singleton: the graph caches the first result and every dependent
      // shares one Session. The last two arguments identify the provider method.
      super("com.belvomex.hubapp.auth.Session", true, "com.belvomex.hubapp.HubModule", "provideSession");
      this.module = module;
      // Library bindings are exempt from the check for bindings nothing consumes.
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Each request names HubModule.class as the requester and uses this adapter's class loader;
      // values are read only later in get, after linking completes.
      dbManager = (Binding<Manager>) linker.requestBinding("com.couchbase.lite.Manager", HubModule.class, getClass().getClassLoader());
      requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", HubModule.class, getClass().getClassLoader());
      prefs = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", HubModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting all three inputs lets graph validation reach Session's dependencies.
      getBindings.add(dbManager);
      getBindings.add(requestQueue);
      getBindings.add(prefs);
    }

    @Override public Session get() {
      // Reads the dependencies in parameter order; since Manager and RequestQueue are singletons,
      // Session receives the same instances SyncManager and ImageLoader get.
      return module.provideSession(dbManager.get(), requestQueue.get(), prefs.get());
    }
  }

  /**
   * A {@code @Provides} method {@link HubModule#providePreferences}.
   */
  public static final class ProvidePreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> implements Provider<SharedPreferences> {
    private final HubModule module;

    public ProvidePreferencesProvidesAdapter(HubModule module) {
      // false means unscoped, so every injection of SharedPreferences calls providePreferences
      // again.
      super("android.content.SharedPreferences", false, "com.belvomex.hubapp.HubModule", "providePreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override public SharedPreferences get() {
      // With no parameters there is nothing to attach, so this adapter does not override attach or
      // getDependencies.
      return module.providePreferences();
    }
  }

  /**
   * A {@code @Provides} method {@link HubModule#providesLogger}.
   */
  public static final class ProvidesLoggerProvidesAdapter extends ProvidesBinding<RemoteLogger> implements Provider<RemoteLogger> {
    private final HubModule module;

    public ProvidesLoggerProvidesAdapter(HubModule module) {
      // Also unscoped: each injection site gets whatever providesLogger returns at that moment.
      super("com.belvomex.hubapp.log.RemoteLogger", false, "com.belvomex.hubapp.HubModule", "providesLogger");
      this.module = module;
      setLibrary(true);
    }

    @Override public RemoteLogger get() {
      return module.providesLogger();
    }
  }

  /**
   * A {@code @Provides} method {@link HubModule#provideEventTracker}.
   */
  public static final class ProvideEventTrackerProvidesAdapter extends ProvidesBinding<EventTracker> implements Provider<EventTracker> {
    private final HubModule module;
    private Binding<SharedPreferences> preferences;
    private Binding<UpgradePolicy> upgradePolicy;
    private Binding<Session> session;

    public ProvideEventTrackerProvidesAdapter(HubModule module) {
      // Singleton, so the package-version lookup inside provideEventTracker runs once per graph.
      super("com.belvomex.hubapp.tracking.EventTracker", true, "com.belvomex.hubapp.HubModule", "provideEventTracker");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", HubModule.class, getClass().getClassLoader());
      // getBindings above contributes no UpgradePolicy binding; because the module is declared
      // incomplete, it is resolved from the graph's other bindings.
      upgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy", HubModule.class, getClass().getClassLoader());
      // Requesting Session makes EventTracker depend on the Session singleton, which in turn needs
      // Manager, RequestQueue and SharedPreferences.
      session = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", HubModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(preferences);
      getBindings.add(upgradePolicy);
      getBindings.add(session);
    }

    @Override public EventTracker get() {
      // The first call may build Session, and through it Manager and RequestQueue, before the
      // tracker itself is created.
      return module.provideEventTracker(preferences.get(), upgradePolicy.get(), session.get());
    }
  }

  /**
   * A {@code @Provides} method {@link HubModule#provideRequestQueue}.
   */
  public static final class ProvideRequestQueueProvidesAdapter extends ProvidesBinding<RequestQueue> implements Provider<RequestQueue> {
    private final HubModule module;

    public ProvideRequestQueueProvidesAdapter(HubModule module) {
      // Singleton: one RequestQueue instance serves both Session and ImageLoader.
      super("com.android.volley.RequestQueue", true, "com.belvomex.hubapp.HubModule", "provideRequestQueue");
      this.module = module;
      setLibrary(true);
    }

    @Override public RequestQueue get() {
      return module.provideRequestQueue();
    }
  }

  /**
   * A {@code @Provides} method {@link HubModule#provideImageLoader}.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends ProvidesBinding<ImageLoader> implements Provider<ImageLoader> {
    private final HubModule module;
    private Binding<RequestQueue> requestQueue;

    public ProvideImageLoaderProvidesAdapter(HubModule module) {
      super("com.android.volley.toolbox.ImageLoader", true, "com.belvomex.hubapp.HubModule", "provideImageLoader");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // ImageLoader is built on the same RequestQueue instance that Session receives.
      requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", HubModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(requestQueue);
    }

    @Override public ImageLoader get() {
      return module.provideImageLoader(requestQueue.get());
    }
  }

  /**
   * A {@code @Provides} method {@link HubModule#provideDbManager}.
   */
  public static final class ProvideDbManagerProvidesAdapter extends ProvidesBinding<Manager> implements Provider<Manager> {
    private final HubModule module;

    public ProvideDbManagerProvidesAdapter(HubModule module) {
      // Singleton: one Couchbase Lite Manager per graph, shared by Session and SyncManager; if
      // creating it throws, the exception reaches whoever first requests it or a dependent.
      super("com.couchbase.lite.Manager", true, "com.belvomex.hubapp.HubModule", "provideDbManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public Manager get() {
      return module.provideDbManager();
    }
  }

  /**
   * A {@code @Provides} method {@link HubModule#provideSyncManager}.
   */
  public static final class ProvideSyncManagerProvidesAdapter extends ProvidesBinding<SyncManager> implements Provider<SyncManager> {
    private final HubModule module;
    private Binding<Session> session;
    private Binding<Manager> dbManager;

    public ProvideSyncManagerProvidesAdapter(HubModule module) {
      super("com.belvomex.hubapp.replication.SyncManager", true, "com.belvomex.hubapp.HubModule", "provideSyncManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      session = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", HubModule.class, getClass().getClassLoader());
      dbManager = (Binding<Manager>) linker.requestBinding("com.couchbase.lite.Manager", HubModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(session);
      getBindings.add(dbManager);
    }

    @Override public SyncManager get() {
      // Both values are singletons, so SyncManager works on the same Session and Manager as the
      // rest of the graph; getting Session first may itself trigger creation of the Manager.
      return module.provideSyncManager(session.get(), dbManager.get());
    }
  }
}
