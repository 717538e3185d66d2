/*
 * Dagger binding that creates AuthenticationFragment instances and fills their six injected
 * fields. The linker calls attach first to resolve each dependency binding by key. getDependencies
 * then reports those bindings as members-injection dependencies. get or injectMembers reads each
 * binding to set the matching package-private field. attach must run before injectMembers, because
 * the binding fields stay null until then.
 */
package com.evlaria.vector.free01.auth;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment>
    implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
    private Binding<LibraryModel> libraryModel;
    private Binding<AuthenticationHandlerFactory> authenticationHandlerFactory;
    private Binding<AuthProgressDialogFactory> authProgressDialogFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    public AuthenticationFragment$$InjectAdapter() {
        // The false flag makes the binding non-singleton, so every get call constructs a new
        // fragment.
        super("com.evlaria.vector.free01.auth.AuthenticationFragment", "members/com.evlaria.vector.free01.auth.AuthenticationFragment", false, AuthenticationFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are plain fully qualified class names with no qualifier, so they resolve to the
        // unqualified bindings for these types.
        libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", AuthenticationFragment.class);
        authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
        authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", AuthenticationFragment.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", AuthenticationFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.evlaria.vector.free01.utils.ExternalIntentHandler", AuthenticationFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into the members-injection set rather than the get set, because they are set
        // as fields after construction and the constructor takes none.
        injectMembersBindings.add(libraryModel);
        injectMembersBindings.add(authenticationHandlerFactory);
        injectMembersBindings.add(authProgressDialogFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_externalIntentHandler);
    }

    @Override
    public AuthenticationFragment get() {
        AuthenticationFragment result = new AuthenticationFragment();
        // Construction and field injection happen together here, so a fragment from get is fully
        // wired; a fragment created some other way relies on onAttach calling inject on the graph.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationFragment object) {
        // For the singleton factory bindings, each get call here returns the same shared instance.
        object._libraryModel = libraryModel.get();
        object._authenticationHandlerFactory = authenticationHandlerFactory.get();
        object._authProgressDialogFactory = authProgressDialogFactory.get();
        object._networkUtils = _networkUtils.get();
        object._settingsService = _settingsService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }

}
