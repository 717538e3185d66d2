/*
 * Builds SignOut objects for a Dagger object graph and fills their six injected fields. attach
 * looks up a binding for each field's type by key, plus the members binding of the Operation
 * supertype. getDependencies reports those bindings to the graph. get creates a SignOut and then
 * injects it. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Class injection for SignOut.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
	private Binding<AuthenticationProvider> _authenticationProvider;
	private Binding<EntitlementService> _entitlementService;
	private Binding<LibraryModel> _libraryModel;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<SettingsService> _settingsService;
	private Binding<Operation> supertype;
	
	/**
	 * Constructs an instance of SignOut$$InjectAdapter.
	 */
	public SignOut$$InjectAdapter() {
		// The first key lets the graph provide new SignOut objects, and the "members/" key lets it
		// inject into existing ones; false marks the binding as not singleton, so each get()
		// builds a new SignOut.
		super("com.evlaria.vector.free01.library.operation.SignOut", "members/com.evlaria.vector.free01.library.operation.SignOut", false, SignOut.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationProvider", SignOut.class);
		_entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.evlaria.vector.free01.entitlement.EntitlementService", SignOut.class);
		_libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", SignOut.class);
		_networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", SignOut.class);
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", SignOut.class);
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", SignOut.class);
		// The supertype is requested by its members key, so it only injects Operation's own fields
		// into an object that already exists and never constructs one.
		supertype = (Binding<Operation>)linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", SignOut.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All seven bindings are field-injection dependencies and getBindings stays empty, because
		// SignOut is built through its no-argument constructor and needs nothing from the graph to
		// be created.
		injectMembersBindings.add(_authenticationProvider);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public SignOut get() {
		// SignOut's constructor is protected, and this adapter can call it only because it is in
		// the same package.
		SignOut result = new SignOut();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(SignOut object) {
		object._authenticationProvider = _authenticationProvider.get();
		object._entitlementService = _entitlementService.get();
		object._libraryModel = _libraryModel.get();
		object._networkUtils = _networkUtils.get();
		object._persistenceManager = _persistenceManager.get();
		object._settingsService = _settingsService.get();
		// Operation's inherited fields are filled after SignOut's own fields, through the
		// supertype binding rather than directly here.
		supertype.injectMembers(object);
	}
}
