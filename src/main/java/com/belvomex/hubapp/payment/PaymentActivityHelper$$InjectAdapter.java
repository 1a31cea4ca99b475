/*
 * Supplies Dagger's runtime binding for injecting the fields of an existing PaymentActivityHelper.
 * attach resolves three bindings by key through the linker, getDependencies reports them as
 * members-injection dependencies, and injectMembers copies each binding's current value into the
 * matching package-visible field. attach must run before injectMembers, since the binding fields
 * stay null until then.
 */
package com.belvomex.hubapp.payment;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.tracking.EventTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PaymentActivityHelper$$InjectAdapter extends Binding<PaymentActivityHelper> implements MembersInjector<PaymentActivityHelper> {
  private Binding<Session> mSession;
  private Binding<UpgradePolicy> mUpgradePolicy;
  private Binding<EventTracker> mEventTracker;

  public PaymentActivityHelper$$InjectAdapter() {
    // Registers only under the members key, with no provide key and no singleton flag, so this
    // adapter fills fields of instances created elsewhere rather than creating them.
    super(null, "members/com.belvomex.hubapp.payment.PaymentActivityHelper", false, PaymentActivityHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>)linker.requestBinding("com.belvomex.hubapp.auth.Session", PaymentActivityHelper.class, getClass().getClassLoader());
    mUpgradePolicy = (Binding<UpgradePolicy>)linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy", PaymentActivityHelper.class, getClass().getClassLoader());
    mEventTracker = (Binding<EventTracker>)linker.requestBinding("com.belvomex.hubapp.tracking.EventTracker", PaymentActivityHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mUpgradePolicy);
    injectMembersBindings.add(mEventTracker);
  }

  @Override
  public void injectMembers(PaymentActivityHelper object) {
    object.mSession = mSession.get();
    object.mUpgradePolicy = mUpgradePolicy.get();
    object.mEventTracker = mEventTracker.get();
  }
}
