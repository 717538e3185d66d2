/*
 * Gives Dagger a members-only binding for ContentImpl: it does not implement Provider, so it never
 * builds an instance and only fills the three injected fields of an existing object. attach must
 * run first, because it resolves the three bindings from the Linker. getDependencies reports them
 * as members-injection dependencies so they are linked before injectMembers reads each one through
 * get().
 */
package com.evlaria.vector.free01.model;

import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;

	public ContentImpl$$InjectAdapter() {
		super(null, "members/com.evlaria.vector.free01.model.ContentImpl", false, ContentImpl.class);
	}

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager",
				ContentImpl.class);
		_signalFactory = (Binding<SignalFactory>) linker
				.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", ContentImpl.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor",
				ContentImpl.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_executor);
	}

	@Override
	public void injectMembers(ContentImpl object) {
		// The target fields are package-private, so this works only because the adapter shares
		// ContentImpl's package. If attach has not run, the binding fields are still null and
		// get() throws NullPointerException.
		object._persistenceManager = _persistenceManager.get();
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
	}
}
