/*
 * Dagger binding that creates AddMembersFragment and fills its injected Session field. attach must
 * run first, because it resolves the Session binding and the BaseFragment members binding that
 * getDependencies, get and injectMembers all use.
 */
package com.belvomex.hubapp.fragment;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AddMembersFragment$$InjectAdapter extends Binding<AddMembersFragment> implements MembersInjector<AddMembersFragment>, Provider<AddMembersFragment> {
  private Binding<Session> mSession;
  private Binding<BaseFragment> supertype;

  public AddMembersFragment$$InjectAdapter() {
    super("com.belvomex.hubapp.fragment.AddMembersFragment", "members/com.belvomex.hubapp.fragment.AddMembersFragment", false, AddMembersFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession =
        (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
            AddMembersFragment.class, getClass().getClassLoader());
    // Requested as a members-only binding that need not have injections of its own, so
    // BaseFragment members are handled through this separate binding.
    supertype =
        (Binding<BaseFragment>) linker.requestBinding("members/com.belvomex.hubapp.fragment.BaseFragment",
            AddMembersFragment.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AddMembersFragment get() {
    AddMembersFragment result =
        new AddMembersFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AddMembersFragment object) {
    // The own field is set first and then the superclass members, so get() returns a fragment with
    // both levels injected.
    object.mSession = mSession.get();
    supertype.injectMembers(object);
  }
}
