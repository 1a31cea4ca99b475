/*
 * Supplies and injects AssignedTaskListActivity instances for the Dagger object graph. attach must
 * run first: it asks the linker for the UpgradePolicy and Session bindings and for the members
 * binding of BaseFragmentActivity, and getDependencies reports all three. injectMembers sets the
 * two fields directly, then lets the supertype binding fill the inherited fields; get builds a new
 * activity and injects it the same way.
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

public final class AssignedTaskListActivity$$InjectAdapter extends Binding<AssignedTaskListActivity> implements Provider<AssignedTaskListActivity>, MembersInjector<AssignedTaskListActivity> {
  private Binding<UpgradePolicy> mUpgradePolicy;
  private Binding<Session> mSession;
  private Binding<BaseFragmentActivity> supertype;

  public AssignedTaskListActivity$$InjectAdapter() {
    // Registers both the provider key and the members key for the class; the false argument marks
    // the binding as not a singleton.
    super("com.belvomex.hubapp.task.AssignedTaskListActivity", "members/com.belvomex.hubapp.task.AssignedTaskListActivity", false, AssignedTaskListActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mUpgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy", AssignedTaskListActivity.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", AssignedTaskListActivity.class, getClass().getClassLoader());
    // The members/ key asks for field injection of the inherited BaseFragmentActivity fields
    // rather than a provider of that type.
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseFragmentActivity", AssignedTaskListActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mUpgradePolicy);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AssignedTaskListActivity get() {
    AssignedTaskListActivity result = new AssignedTaskListActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AssignedTaskListActivity object) {
    object.mUpgradePolicy = mUpgradePolicy.get();
    object.mSession = mSession.get();
    supertype.injectMembers(object);
  }

}
