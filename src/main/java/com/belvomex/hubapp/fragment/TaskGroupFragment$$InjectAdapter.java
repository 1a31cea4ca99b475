/*
 * Supplies TaskGroupFragment to the dependency injector. attach resolves bindings for Session,
 * UpgradePolicy and BaseFragment's members. getDependencies reports the three bindings to the
 * injector. injectMembers fills the fragment's two fields and then delegates to the BaseFragment
 * binding. attach must run before get or injectMembers, because the binding fields stay null until
 * then.
 */
package com.belvomex.hubapp.fragment;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TaskGroupFragment$$InjectAdapter extends Binding<TaskGroupFragment>
        implements Provider<TaskGroupFragment>, MembersInjector<TaskGroupFragment> {
	private Binding<Session> mSession;
	private Binding<UpgradePolicy> mUpgradePolicy;
	private Binding<BaseFragment> supertype;

	public TaskGroupFragment$$InjectAdapter() {
		// The arguments are the provider key, the members-injection key, a non-singleton flag, and
		// the class that owns the bindings.
		super("com.belvomex.hubapp.fragment.TaskGroupFragment", "members/com.belvomex.hubapp.fragment.TaskGroupFragment",
		        false, TaskGroupFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
		        TaskGroupFragment.class, getClass().getClassLoader());
		mUpgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy",
		        TaskGroupFragment.class, getClass().getClassLoader());
		// Requests the superclass's members binding, so the fields declared in BaseFragment are
		// injected too.
		supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.belvomex.hubapp.fragment.BaseFragment",
		        TaskGroupFragment.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(mSession);
		injectMembersBindings.add(mUpgradePolicy);
		injectMembersBindings.add(supertype);
	}

	@Override
	public TaskGroupFragment get() {
		// Built with the no-argument constructor; all dependencies arrive afterwards through field
		// injection.
		TaskGroupFragment result = new TaskGroupFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(TaskGroupFragment object) {
		object.mSession = mSession.get();
		object.mUpgradePolicy = mUpgradePolicy.get();
		// Subclass fields are set first, then the superclass binding fills BaseFragment's fields
		// on the same object.
		supertype.injectMembers(object);
	}

}
