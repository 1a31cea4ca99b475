/*
 * Supplies NotificationSettingsActivity instances to Dagger and injects their SharedPreferences
 * field. attach must run before get or injectMembers. It resolves the SharedPreferences binding
 * and the members binding of BasePreferenceActivity. getDependencies lists both as
 * member-injection dependencies, and get creates an instance and injects it.
 */
package com.belvomex.hubapp.activity;

import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's field injection.
 */
public final class NotificationSettingsActivity$$InjectAdapter extends Binding<NotificationSettingsActivity> implements Provider<NotificationSettingsActivity>, MembersInjector<NotificationSettingsActivity> {
  private Binding<SharedPreferences> mLocalPrefs;
  private Binding<BasePreferenceActivity> supertype;

  public NotificationSettingsActivity$$InjectAdapter() {
    // The "members/" key identifies the field-injection binding; false marks it as not a
    // singleton.
    super("com.belvomex.hubapp.activity.NotificationSettingsActivity", "members/com.belvomex.hubapp.activity.NotificationSettingsActivity", false, NotificationSettingsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mLocalPrefs = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", NotificationSettingsActivity.class, getClass().getClassLoader());
    // Requests the members binding of BasePreferenceActivity, so inherited injected fields are
    // filled in as well.
    supertype = (Binding<BasePreferenceActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BasePreferenceActivity", NotificationSettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mLocalPrefs);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NotificationSettingsActivity get() {
    NotificationSettingsActivity result = new NotificationSettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NotificationSettingsActivity object) {
    object.mLocalPrefs = mLocalPrefs.get();
    // mLocalPrefs is assigned before the superclass binding injects the inherited fields.
    supertype.injectMembers(object);
  }

}
