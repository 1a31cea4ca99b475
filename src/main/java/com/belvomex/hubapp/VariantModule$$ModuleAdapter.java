/*
 * Registers VariantModule's two provider methods with Dagger's object graph. getBindings
 * contributes one binding per key, a chat manager and an upgrade policy, and both wrap the same
 * module instance. When the graph links, each binding's attach asks the Linker for the types its
 * module method takes, and getDependencies reports those types so the graph can check them. get
 * then calls the module method with their current values. attach has to run before get, because
 * the dependency fields stay null until then.
 */
package com.belvomex.hubapp;

import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.chat.ChatManager;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for VariantModule.
 *
 * @see dagger.internal.ModuleAdapter
 */
public final class VariantModule$$ModuleAdapter extends ModuleAdapter<VariantModule> {
  /**
   * VariantModule lists no injects: HubModule holds every entry point.
   */
  private static final String[] INJECTS = { };
  /**
   * Both arrays are empty, so the module adds no static injections and pulls in no other module
   * beyond its own two provides bindings.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  /**
   * Not complete, because Session, RequestQueue and SharedPreferences must be bound by another
   * module in the same graph for linking to succeed.
   */
  public VariantModule$$ModuleAdapter() {
    // overrides false, complete false, library true, as on the annotation.
    super(VariantModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public void getBindings(BindingsGroup map, VariantModule module) {
    // Each key is the type's fully qualified name, the same form of string the attach methods
    // request, so anything that needs a ChatManager finds this binding by that exact string.
    map.contributeProvidesBinding("com.belvomex.hubapp.chat.ChatManager", new ProvideChatManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.belvomex.hubapp.payment.UpgradePolicy", new ProvideUpgradePolicyProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method {@link VariantModule#provideChatManager}.
   */
  public static final class ProvideChatManagerProvidesAdapter extends ProvidesBinding<ChatManager> implements Provider<ChatManager> {
    private final VariantModule module;
    /**
     * Null until attach runs; get dereferences it.
     */
    private Binding<Session> session;

    public ProvideChatManagerProvidesAdapter(VariantModule module) {
      // The true marks the binding as a singleton, matching @Singleton on provideChatManager, so
      // the graph reuses one ChatManager.
      super("com.belvomex.hubapp.chat.ChatManager", true, "com.belvomex.hubapp.VariantModule", "provideChatManager");
      this.module = module;
      // A library binding may go unused without failing the graph's full validation.
      setLibrary(true);
    }

    /**
     * Names VariantModule as the requester, so a Session binding that can't be found is reported
     * against this module.
     */
    @Override public void attach(Linker linker) {
      // Session is contributed by HubModule.
      session = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", VariantModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting session lets the graph link and validate it before get is ever called.
      getBindings.add(session);
    }

    @Override public ChatManager get() {
      return module.provideChatManager(session.get());
    }
  }

  /**
   * A {@code @Provides} method {@link VariantModule#provideUpgradePolicy}.
   */
  public static final class ProvideUpgradePolicyProvidesAdapter extends ProvidesBinding<UpgradePolicy> implements Provider<UpgradePolicy> {
    private final VariantModule module;
    private Binding<Session> session;
    private Binding<RequestQueue> requestQueue;
    private Binding<SharedPreferences> preferences;

    public ProvideUpgradePolicyProvidesAdapter(VariantModule module) {
      super("com.belvomex.hubapp.payment.UpgradePolicy", true, "com.belvomex.hubapp.VariantModule", "provideUpgradePolicy");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // One lookup per parameter of provideUpgradePolicy; each type must be bound somewhere else
      // in the graph.
      session = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", VariantModule.class, getClass().getClassLoader());
      requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", VariantModule.class, getClass().getClassLoader());
      preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", VariantModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(session);
      getBindings.add(requestQueue);
      getBindings.add(preferences);
    }

    @Override public UpgradePolicy get() {
      // Argument order follows provideUpgradePolicy: Session, RequestQueue, SharedPreferences.
      return module.provideUpgradePolicy(session.get(), requestQueue.get(), preferences.get());
    }
  }
}
