/*
 * Builds and fills in EntitlementService objects for Dagger's runtime object graph. attach looks
 * up eight dependency bindings by their class-name keys. getDependencies reports the three
 * constructor bindings and the five field bindings in separate sets. get builds the object with
 * the constructor values, then sets its fields through injectMembers. attach must run before get
 * or injectMembers, because until then every binding field is null.
 */
package com.evlaria.vector.free01.entitlement;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.SharedPreferencesFactory;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding wired up by Dagger that instantiates EntitlementService objects
 * whose dependencies which are annotated with @Inject.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService>
{
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntitlementXmlParser> _xmlParser;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<DirectEntitlementService> _directEntitlementService;

    /**
     * Bindings for the three constructor arguments, read only by get.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public EntitlementService$$InjectAdapter()
    {
        // The arguments are the provider key, the members-injection key, the singleton flag, and
        // the class that requires the binding; true matches the @Singleton annotation on
        // EntitlementService.
        super(
                "com.evlaria.vector.free01.entitlement.EntitlementService",
                "members/com.evlaria.vector.free01.entitlement.EntitlementService",
                true, EntitlementService.class
        );
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker)
    {
        // Each key is the plain fully qualified class name, with no qualifier.
        // EntitlementService.class is passed as the class that requires the binding. The cast is
        // unchecked because requestBinding returns a wildcard binding.
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", EntitlementService.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", EntitlementService.class);
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.evlaria.vector.free01.utils.SharedPreferencesFactory", EntitlementService.class);
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.HttpUtils", EntitlementService.class);
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", EntitlementService.class);
        _xmlParser = (Binding<EntitlementXmlParser>)linker.requestBinding("com.evlaria.vector.free01.entitlement.EntitlementXmlParser", EntitlementService.class);
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", EntitlementService.class);
        _directEntitlementService = (Binding<DirectEntitlementService>)linker.requestBinding("com.evlaria.vector.free01.entitlement.DirectEntitlementService", EntitlementService.class);
    }

    /**
     * Used internally to collect dependencies for bindings/providers
     * according to their dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Constructor dependencies go into getBindings and field dependencies into
        // injectMembersBindings, mirroring how get and injectMembers use them.
        getBindings.add(_signalFactory);
        getBindings.add(_backgroundExecutor);
        getBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_xmlParser);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_directEntitlementService);
    }

    /**
     * Invoked by Dagger to create fully injected objects.
     */
    @Override
    public EntitlementService get()
    {
        // The arguments follow the constructor's parameter order. The constructor already
        // schedules background work before the fields are set, so that work must not touch the
        // injected fields.
        EntitlementService entitlementService = new EntitlementService(_signalFactory.get(), _backgroundExecutor.get(), _sharedPreferencesFactory.get());
        injectMembers(entitlementService);
        return entitlementService;
    }

    /**
     * Injects any injectable fields.
     */
    @Override
    public void injectMembers(EntitlementService entitlementService)
    {
        // Each binding's get() supplies the instance, so whether it is new or shared depends on
        // that binding.
        entitlementService._httpUtils = _httpUtils.get();
        entitlementService._settingsService = _settingsService.get();
        entitlementService._xmlParser = _xmlParser.get();
        entitlementService._deviceUtils = _deviceUtils.get();
        entitlementService._directEntitlementService = _directEntitlementService.get();
    }
}
