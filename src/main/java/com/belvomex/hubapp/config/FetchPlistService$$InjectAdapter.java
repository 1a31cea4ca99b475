/*
 * Supplies FetchPlistService instances to the Dagger object graph. attach resolves the Session
 * binding through the Linker, and getDependencies reports it as a members-injection dependency.
 * get builds the service with its no-argument constructor and then fills its mSession field
 * through injectMembers. attach must run before get or injectMembers, because mSession stays null
 * until then.
 */
package com.belvomex.hubapp.config;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing where to get an instance of
 * {@link com.belvomex.hubapp.config.FetchPlistService}.
 */
public final class FetchPlistService$$InjectAdapter extends Binding<FetchPlistService>
    implements Provider<FetchPlistService>, MembersInjector<FetchPlistService> {
  private Binding<Session> mSession;

  public FetchPlistService$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, false so that the binding is
    // not a singleton, and the class that requires it.
    super("com.belvomex.hubapp.config.FetchPlistService", "members/com.belvomex.hubapp.config.FetchPlistService", false, FetchPlistService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", FetchPlistService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
  }

  @Override
  public FetchPlistService get() {
    FetchPlistService result = new FetchPlistService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FetchPlistService object) {
    // A fresh Session is requested from its own binding each time an object is injected.
    object.mSession = mSession.get();
  }

}
