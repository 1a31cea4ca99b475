/*
 * Dagger binding for TaskGroupSelectionDialogFragment that fills its injected Session field.
 * attach() resolves the Session binding through the linker, and getDependencies() reports it as a
 * members-injection dependency. get() builds a new fragment and then runs injectMembers() on it.
 * attach() must run first, because mSession stays null until then.
 */
package com.belvomex.hubapp.app.task;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TaskGroupSelectionDialogFragment$$InjectAdapter extends Binding<TaskGroupSelectionDialogFragment> implements Provider<TaskGroupSelectionDialogFragment>, MembersInjector<TaskGroupSelectionDialogFragment> {
  private Binding<Session> mSession;

  public TaskGroupSelectionDialogFragment$$InjectAdapter() {
    // The arguments are the provide key, the members key, a false singleton flag, and the class
    // that requires the binding.
    super("com.belvomex.hubapp.app.task.TaskGroupSelectionDialogFragment", "members/com.belvomex.hubapp.app.task.TaskGroupSelectionDialogFragment", false, TaskGroupSelectionDialogFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", TaskGroupSelectionDialogFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
  }

  @Override
  public TaskGroupSelectionDialogFragment get() {
    TaskGroupSelectionDialogFragment result = new TaskGroupSelectionDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TaskGroupSelectionDialogFragment object) {
    // Each call takes the Session from the binding that attach() resolved.
    object.mSession = mSession.get();
  }

}
