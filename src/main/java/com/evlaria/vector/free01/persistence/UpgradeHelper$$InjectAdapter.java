/*
 * Builds UpgradeHelper instances for the Dagger object graph and fills their four injected fields.
 * The Linker calls attach first to resolve a binding for each dependency, and getDependencies then
 * reports those same four bindings. get creates the object with its no-argument constructor and
 * passes it to injectMembers, which copies a value from each binding into the matching
 * package-private field of UpgradeHelper. Both get and injectMembers depend on attach having run.
 */
package com.evlaria.vector.free01.persistence;

import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.SharedPreferencesFactory;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public UpgradeHelper$$InjectAdapter() {
        // The two strings are the keys for providing the type and for injecting its members; true
        // marks the binding as a singleton, matching the @Singleton annotation on UpgradeHelper.
        super("com.evlaria.vector.free01.persistence.UpgradeHelper", "members/com.evlaria.vector.free01.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each binding is requested by the dependency's fully qualified class name, with
        // UpgradeHelper.class named as the class that needs it.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.evlaria.vector.free01.utils.SharedPreferencesFactory", UpgradeHelper.class);
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.evlaria.vector.free01.entitlement.EntitlementService", UpgradeHelper.class);
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", UpgradeHelper.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependangs) {
        // All four bindings are reported as dependencies, and injectedBindings is left unchanged.
        dependangs.add(_sharedPreferencesFactory);
        dependangs.add(_entitlementService);
        dependangs.add(_fileUtils);
        dependangs.add(_backgroundExecutor);
    }

    @Override
    public UpgradeHelper get() {
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(UpgradeHelper object) {
        // These binding fields stay null until attach has run, so calling injectMembers or get
        // before linking throws NullPointerException.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._entitlementService = _entitlementService.get();
        object._fileUtils = _fileUtils.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
