/*
 * Dagger binding that builds NewPostActivity instances and fills their injected fields. attach
 * must run first to resolve the Session binding and the members binding of BaseFragmentActivity;
 * before that both fields are null and get or injectMembers would fail. get constructs an activity
 * and calls injectMembers, which sets mSession and then lets the supertype binding inject
 * inherited fields. Both bindings are reported as members-injection dependencies so the linker
 * resolves them.
 */
package com.belvomex.hubapp.activity;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NewPostActivity$$InjectAdapter extends Binding<NewPostActivity> implements Provider<NewPostActivity>, MembersInjector<NewPostActivity> {
  private Binding<Session> mSession;
  private Binding<BaseFragmentActivity> supertype;

  public NewPostActivity$$InjectAdapter() {
    super("com.belvomex.hubapp.activity.NewPostActivity", "members/com.belvomex.hubapp.activity.NewPostActivity", false, NewPostActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", NewPostActivity.class, getClass().getClassLoader());
    // The supertype is requested by its members key, so only field injection of
    // BaseFragmentActivity is used here, never its construction.
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseFragmentActivity", NewPostActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NewPostActivity get() {
    NewPostActivity result = new NewPostActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NewPostActivity object) {
    object.mSession = mSession.get();
    supertype.injectMembers(object);
  }

}
