/*
 * Builds and fills PickerDialogFragment instances for the Dagger object graph. attach() must run
 * before get() or injectMembers(), because both read the Session binding that attach() fetches
 * from the linker. get() creates a fresh fragment with the no-argument constructor and injects it.
 */
package com.belvomex.hubapp.fragment;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Inject} annotated members in the
 * {@link com.belvomex.hubapp.fragment.PickerDialogFragment} class.
 */
public final class PickerDialogFragment$$InjectAdapter
		extends Binding<PickerDialogFragment> implements Provider<PickerDialogFragment>,
		MembersInjector<PickerDialogFragment> {
	private Binding<Session> mSession;

	public PickerDialogFragment$$InjectAdapter() {
		// The false flag marks this binding as not a singleton, so each get() call returns a new
		// fragment.
		super("com.belvomex.hubapp.fragment.PickerDialogFragment",
			"members/com.belvomex.hubapp.fragment.PickerDialogFragment", false,
			PickerDialogFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		// This stays null until attach runs, and injectMembers would then fail on mSession.get().
		mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
			PickerDialogFragment.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Session is listed only as a members dependency because the fragment's constructor takes
		// no arguments.
		injectMembersBindings.add(mSession);
	}

	@Override
	public PickerDialogFragment get() {
		PickerDialogFragment result = new PickerDialogFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(PickerDialogFragment object) {
		object.mSession = mSession.get();
	}
}
