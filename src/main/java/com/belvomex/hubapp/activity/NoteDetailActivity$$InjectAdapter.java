/*
 * Dagger binding that builds NoteDetailActivity instances and fills their injected fields. attach
 * must run first to resolve the Session binding and the members binding of BaseDetailActivity;
 * until then both fields are null. get constructs an activity and calls injectMembers, which
 * assigns mSession and then delegates to the supertype binding so fields declared in
 * BaseDetailActivity are injected too. Both bindings are listed as members-injection dependencies
 * for the linker.
 */
package com.belvomex.hubapp.activity;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NoteDetailActivity$$InjectAdapter extends Binding<NoteDetailActivity> implements Provider<NoteDetailActivity>, MembersInjector<NoteDetailActivity> {
  private Binding<Session> mSession;
  private Binding<BaseDetailActivity> supertype;

  public NoteDetailActivity$$InjectAdapter() {
    super("com.belvomex.hubapp.activity.NoteDetailActivity", "members/com.belvomex.hubapp.activity.NoteDetailActivity", false, NoteDetailActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", NoteDetailActivity.class, getClass().getClassLoader());
    // Requested by its members key, so the base class contributes only field injection, not
    // construction.
    supertype = (Binding<BaseDetailActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseDetailActivity", NoteDetailActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NoteDetailActivity get() {
    NoteDetailActivity result = new NoteDetailActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NoteDetailActivity object) {
    object.mSession = mSession.get();
    supertype.injectMembers(object);
  }

}
