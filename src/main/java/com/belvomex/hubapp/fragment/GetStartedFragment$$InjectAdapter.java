/*
 * Dagger binding for GetStartedFragment. `attach` looks up the session binding and the
 * BaseFragment members binding, and `getDependencies` declares both to the graph. `get` builds a
 * fragment with its no-argument constructor and injects it, while `injectMembers` sets the
 * package-visible session field and then delegates to the BaseFragment injector.
 */
package com.belvomex.hubapp.fragment;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Creates and injects get started fragments.
 *
 * @see com.belvomex.hubapp.fragment.GetStartedFragment
 */
public final class GetStartedFragment$$InjectAdapter extends Binding<GetStartedFragment>
    implements Provider<GetStartedFragment>, MembersInjector<GetStartedFragment> {
  private Binding<Session> mSession;
  private Binding<BaseFragment> supertype;

  /**
   * Registered under both the provide and "members/" keys; the false flag means get() returns a
   * new fragment each time.
   */
  public GetStartedFragment$$InjectAdapter() {
    super("com.belvomex.hubapp.fragment.GetStartedFragment", "members/com.belvomex.hubapp.fragment.GetStartedFragment",
        false, GetStartedFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
        GetStartedFragment.class, getClass().getClassLoader());
    // The members key injects BaseFragment's fields into the same object rather than creating a
    // BaseFragment.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.belvomex.hubapp.fragment.BaseFragment",
        GetStartedFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are listed, since construction needs no arguments.
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  @Override
  public GetStartedFragment get() {
    GetStartedFragment result = new GetStartedFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GetStartedFragment object) {
    // The session is set before the supertype injector runs.
    object.mSession = mSession.get();
    supertype.injectMembers(object);
  }
}
