/*
 * Supplies NotificationSettingsActivity... no: Supplies NoteImageView instances to Dagger and
 * fills their injected fields. The Linker must call attach first, which resolves bindings for
 * Session, ImageLoader and the members binding of BaseFragmentActivity. getDependencies reports
 * all three as member-injection dependencies. get builds a new instance, and injectMembers sets
 * mSession and mImageLoader before handing the object to the superclass binding.
 */
package com.belvomex.hubapp.activity;

import com.android.volley.toolbox.ImageLoader;
import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's field injection.
 */
public final class NoteImageView$$InjectAdapter extends Binding<NoteImageView> implements Provider<NoteImageView>, MembersInjector<NoteImageView> {
  private Binding<Session> mSession;
  private Binding<ImageLoader> mImageLoader;
  private Binding<BaseFragmentActivity> supertype;

  public NoteImageView$$InjectAdapter() {
    // The first key is for providing the type and the "members/" key is for field injection; false
    // marks the binding as not a singleton.
    super("com.belvomex.hubapp.activity.NoteImageView", "members/com.belvomex.hubapp.activity.NoteImageView", false, NoteImageView.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", NoteImageView.class, getClass().getClassLoader());
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", NoteImageView.class, getClass().getClassLoader());
    // Requests the superclass's members binding, so fields declared in BaseFragmentActivity are
    // injected too.
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseFragmentActivity", NoteImageView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mImageLoader);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NoteImageView get() {
    NoteImageView result = new NoteImageView();
    // The bindings resolved in attach must already be set, or the get calls below fail on null.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NoteImageView object) {
    object.mSession = mSession.get();
    object.mImageLoader = mImageLoader.get();
    // The subclass fields are set first, then the superclass binding injects the inherited fields
    // into the same object.
    supertype.injectMembers(object);
  }

}
