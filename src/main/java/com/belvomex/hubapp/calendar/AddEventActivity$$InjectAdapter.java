/*
 * Wires AddEventActivity into a Dagger object graph. attach asks the Linker for bindings of the
 * session, the upgrade policy, the event tracker and the BaseFragmentActivity members injector,
 * and getDependencies reports all four as members-injection dependencies. injectMembers fills the
 * three fields and then lets the supertype binding inject the inherited ones. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.belvomex.hubapp.calendar;

import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.tracking.EventTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.MembersInjector} implementation for {@link com.belvomex.hubapp.calendar.AddEventActivity}.
 */
public final class AddEventActivity$$InjectAdapter
    extends Binding<AddEventActivity>
    implements Provider<AddEventActivity>, MembersInjector<AddEventActivity> {
  private Binding<Session> mSession;
  private Binding<UpgradePolicy> mUpgradePolicy;
  private Binding<EventTracker> mTracker;
  private Binding<BaseFragmentActivity> supertype;

  /**
   * The first key is the provide key and the second the members key; false marks the binding as
   * not a singleton, so get builds a new activity on each call.
   */
  public AddEventActivity$$InjectAdapter() {
    super("com.belvomex.hubapp.calendar.AddEventActivity", "members/com.belvomex.hubapp.calendar.AddEventActivity", false, AddEventActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", AddEventActivity.class, getClass().getClassLoader());
    mUpgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy", AddEventActivity.class, getClass().getClassLoader());
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.belvomex.hubapp.tracking.EventTracker", AddEventActivity.class, getClass().getClassLoader());
    // The supertype is requested by its members key so that fields declared on
    // BaseFragmentActivity are injected through that class's own binding.
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseFragmentActivity", AddEventActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mUpgradePolicy);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AddEventActivity get() {
    AddEventActivity result = new AddEventActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AddEventActivity object) {
    object.mSession = mSession.get();
    object.mUpgradePolicy = mUpgradePolicy.get();
    object.mTracker = mTracker.get();
    // This runs after this class's own fields are assigned, so inherited fields are filled last.
    supertype.injectMembers(object);
  }

}
