/*
 * Creates and fills DeviceEventDetailActivity instances for the runtime linker. attach resolves,
 * by key, bindings for the two injected fields and for the members of BaseFragmentActivity, and
 * getDependencies reports those same three bindings to the linker. get builds an activity with its
 * no-argument constructor and hands it to injectMembers, which sets the fields and then delegates
 * to the supertype binding. attach must run before get or injectMembers, because all three binding
 * fields stay null until then.
 */
package com.belvomex.hubapp.calendar;

import com.android.volley.toolbox.ImageLoader;
import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type factory that Dagger uses to create instances of members injected types. Scope annotations are ignored.
 */
public final class DeviceEventDetailActivity$$InjectAdapter extends Binding<DeviceEventDetailActivity> implements Provider<DeviceEventDetailActivity>, MembersInjector<DeviceEventDetailActivity>
{
   private Binding<UpgradePolicy> mUpgradePolicy;
   private Binding<ImageLoader> mImageLoader;
   private Binding<BaseFragmentActivity> supertype;

   public DeviceEventDetailActivity$$InjectAdapter()
   {
      super("com.belvomex.hubapp.calendar.DeviceEventDetailActivity", "members/com.belvomex.hubapp.calendar.DeviceEventDetailActivity", false, DeviceEventDetailActivity.class);
   }

   @Override
   public void attach(Linker linker)
   {
      mUpgradePolicy = (Binding<UpgradePolicy>)linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy", DeviceEventDetailActivity.class, getClass().getClassLoader());
      mImageLoader = (Binding<ImageLoader>)linker.requestBinding("com.android.volley.toolbox.ImageLoader", DeviceEventDetailActivity.class, getClass().getClassLoader());
      // The members/ key asks for a binding that only injects fields into an existing
      // BaseFragmentActivity, rather than one that constructs it.
      supertype = (Binding<BaseFragmentActivity>)linker.requestBinding("members/com.belvomex.hubapp.activity.BaseFragmentActivity", DeviceEventDetailActivity.class, getClass().getClassLoader(), false, true);
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      // All three go into the members set and none into the first set, because the object is
      // created with a no-argument constructor that takes no injected values.
      injectMembersBindings.add(mUpgradePolicy);
      injectMembersBindings.add(mImageLoader);
      injectMembersBindings.add(supertype);
   }

   @Override
   public DeviceEventDetailActivity get()
   {
      DeviceEventDetailActivity result = new DeviceEventDetailActivity();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(DeviceEventDetailActivity object)
   {
      // Each get() call on the bindings supplies the value for the matching package-visible
      // @Inject field.
      object.mUpgradePolicy = mUpgradePolicy.get();
      object.mImageLoader = mImageLoader.get();
      // The base class's injected fields are filled after this class's own fields.
      supertype.injectMembers(object);
   }

}
