/*
 * Binding used by Dagger to build and fill RosterFragment instances. attach() fetches bindings for
 * the three injected fields and for the members of SherlockListFragment, and getDependencies
 * reports all four as members dependencies. get() creates a new fragment and passes it to
 * injectMembers. injectMembers sets ImageLoader, Session and Manager, then lets the superclass
 * binding fill any inherited members. attach() must run first, or every binding field is still
 * null.
 */
package com.belvomex.hubapp.fragment;

import com.actionbarsherlock.app.SherlockListFragment;
import com.android.volley.toolbox.ImageLoader;
import com.couchbase.lite.Manager;
import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Inject} annotated members in the
 * {@link com.belvomex.hubapp.fragment.RosterFragment} class.
 */
public final class RosterFragment$$InjectAdapter
		extends Binding<RosterFragment> implements Provider<RosterFragment>,
		MembersInjector<RosterFragment> {
	private Binding<ImageLoader> mImageLoader;
	private Binding<Session> mSession;
	private Binding<Manager> mDbManager;
	private Binding<SherlockListFragment> supertype;

	public RosterFragment$$InjectAdapter() {
		super("com.belvomex.hubapp.fragment.RosterFragment",
			"members/com.belvomex.hubapp.fragment.RosterFragment", false,
			RosterFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader",
			RosterFragment.class, getClass().getClassLoader());
		mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
			RosterFragment.class, getClass().getClassLoader());
		mDbManager = (Binding<Manager>) linker.requestBinding("com.couchbase.lite.Manager",
			RosterFragment.class, getClass().getClassLoader());
		// The members/ key asks for the superclass's field-injection binding rather than a
		// provider of a SherlockListFragment instance.
		supertype = (Binding<SherlockListFragment>) linker.requestBinding(
			"members/com.actionbarsherlock.app.SherlockListFragment", RosterFragment.class,
			getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(mImageLoader);
		injectMembersBindings.add(mSession);
		injectMembersBindings.add(mDbManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public RosterFragment get() {
		RosterFragment result = new RosterFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(RosterFragment object) {
		object.mImageLoader = mImageLoader.get();
		object.mSession = mSession.get();
		object.mDbManager = mDbManager.get();
		// Inherited members are filled after this class's own three fields.
		supertype.injectMembers(object);
	}
}
