/*
 * Dagger binding that builds a TaskListActivity and fills its injected fields. attach must run
 * first: it asks the linker for the UpgradePolicy and Session bindings and for
 * BaseFragmentActivity's members binding, which get and injectMembers then read.
 */
package com.belvomex.hubapp.task;

import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<TaskListActivity>} that injects the annotated fields
 * and the superclass' injections.
 */
public final class TaskListActivity$$InjectAdapter extends Binding<TaskListActivity>
    implements Provider<TaskListActivity>, MembersInjector<TaskListActivity> {
  private Binding<UpgradePolicy> mUpgradePolicy;
  private Binding<Session> mSession;
  private Binding<BaseFragmentActivity> supertype;

  public TaskListActivity$$InjectAdapter() {
    super("com.belvomex.hubapp.task.TaskListActivity", "members/com.belvomex.hubapp.task.TaskListActivity", false, TaskListActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mUpgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy", TaskListActivity.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", TaskListActivity.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field injector, not for a provider of a
    // BaseFragmentActivity instance.
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseFragmentActivity", TaskListActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are listed as members-injection dependencies, because they fill the activity
    // rather than construct it.
    injectMembersBindings.add(mUpgradePolicy);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TaskListActivity get() {
    TaskListActivity result = new TaskListActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TaskListActivity object) {
    object.mUpgradePolicy = mUpgradePolicy.get();
    object.mSession = mSession.get();
    // Superclass fields are filled after this class's own two fields.
    supertype.injectMembers(object);
  }

}
