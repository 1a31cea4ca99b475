package com.belvomex.hubapp.fragment;

import com.actionbarsherlock.app.SherlockListFragment;
import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<InvitationsFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including: Injecting the
 * constructor, fields, and methods as well as calling into superclass
 * bindings.
 */
public final class InvitationsFragment$$InjectAdapter
    extends Binding<InvitationsFragment>
    implements Provider<InvitationsFragment>, MembersInjector<InvitationsFragment> {
  private Binding<Session> mSession;
  private Binding<SherlockListFragment> supertype;

  public InvitationsFragment$$InjectAdapter() {
    // The first key is for providing instances, and the "members/" key is for injecting into
    // existing ones. NOT_SINGLETON makes each get() build a new fragment.
    super("com.belvomex.hubapp.fragment.InvitationsFragment", "members/com.belvomex.hubapp.fragment.InvitationsFragment",
        NOT_SINGLETON, InvitationsFragment.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graphs.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", InvitationsFragment.class, getClass().getClassLoader());
    // The superclass binding is requested so its members are injected too.
    supertype = (Binding<SherlockListFragment>) linker.requestBinding("members/com.actionbarsherlock.app.SherlockListFragment", InvitationsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependency information for any
   * dependencies required by this element.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of InvitationsFragment.
   */
  @Override public InvitationsFragment get() {
    InvitationsFragment result = new InvitationsFragment();
    // The no-argument constructor leaves mSession null until this runs.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract of Producer.  Rather
   * than injecting members directly, delegate to {@link MembersInjector MembersInjectors}.
   */
  @Override public void injectMembers(InvitationsFragment object) {
    // This class's field is set before the superclass members are injected.
    object.mSession = mSession.get();
    supertype.injectMembers(object);
  }
}
