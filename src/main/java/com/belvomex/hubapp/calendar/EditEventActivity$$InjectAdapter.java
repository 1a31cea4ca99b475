/*
 * Connects EditEventActivity to Dagger 1 so that the activity's Session and UpgradePolicy fields
 * get filled. attach must run first: it asks the Linker for the two field bindings and for the
 * members-only binding of BaseFragmentActivity, and until then the fields that injectMembers reads
 * are null. get builds a new activity with the no-argument constructor and injects it.
 * injectMembers sets this class's two fields, then passes the same object to the base-class
 * binding.
 */
package com.belvomex.hubapp.calendar;

import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <code>{@link Binding}</code> implementation which injects the members of
 * <code>{@link com.belvomex.hubapp.calendar.EditEventActivity}</code>.
 */
public final class EditEventActivity$$InjectAdapter
  extends
    Binding<com.belvomex.hubapp.calendar.EditEventActivity>
  implements
    Provider<com.belvomex.hubapp.calendar.EditEventActivity>,
    MembersInjector<com.belvomex.hubapp.calendar.EditEventActivity> {
  private Binding<Session> mSession;
  private Binding<UpgradePolicy> mUpgradePolicy;
  private Binding<BaseFragmentActivity> supertype;

  public EditEventActivity$$InjectAdapter() {
    // The first key serves get() and the "members/" key serves injectMembers; NOT_SINGLETON means
    // each get() call builds a new activity.
    super("com.belvomex.hubapp.calendar.EditEventActivity",
        "members/com.belvomex.hubapp.calendar.EditEventActivity", NOT_SINGLETON,
        com.belvomex.hubapp.calendar.EditEventActivity.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding(
        "com.belvomex.hubapp.auth.Session",
        com.belvomex.hubapp.calendar.EditEventActivity.class, getClass().getClassLoader());
    mUpgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding(
        "com.belvomex.hubapp.payment.UpgradePolicy",
        com.belvomex.hubapp.calendar.EditEventActivity.class, getClass().getClassLoader());
    // Requested under the "members/" key, so this binding only injects BaseFragmentActivity's
    // fields and is never asked to construct one.
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding(
        "members/com.belvomex.hubapp.activity.BaseFragmentActivity",
        com.belvomex.hubapp.calendar.EditEventActivity.class, getClass().getClassLoader(),
        false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into getBindings, because construction uses the
    // no-argument constructor and needs nothing injected.
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mUpgradePolicy);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public com.belvomex.hubapp.calendar.EditEventActivity get() {
    com.belvomex.hubapp.calendar.EditEventActivity result =
        new com.belvomex.hubapp.calendar.EditEventActivity();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(com.belvomex.hubapp.calendar.EditEventActivity object) {
    object.mSession = mSession.get();
    object.mUpgradePolicy = mUpgradePolicy.get();
    supertype.injectMembers(object);
  }

}
