/*
 * Dagger binding that builds AnalyticsAppStartCloseMonitor and fills its package-visible
 * _sharedPreferencesFactory field. The linker calls attach first to resolve the
 * SharedPreferencesFactory binding, and get then constructs the monitor and runs injectMembers.
 * Calling get or injectMembers before attach dereferences a null binding.
 */
package com.evlaria.vector.free01.analytics;

import com.evlaria.vector.free01.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
        // Registers the provision key and the members key under the class name; the true flag
        // marks the binding as a singleton, matching @Singleton on the class.
        super("com.evlaria.vector.free01.analytics.AnalyticsAppStartCloseMonitor", "members/com.evlaria.vector.free01.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
    }

    @Override // dagger.internal.Binding
    public void attach(Linker linker) {
        this._sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.evlaria.vector.free01.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The factory is reported only as a members-injection dependency, because the constructor
        // takes no arguments.
        injectMembersBindings.add(this._sharedPreferencesFactory);
    }

    @Override // dagger.internal.Binding, javax.inject.Provider
    public AnalyticsAppStartCloseMonitor get() {
        AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
        injectMembers(result);
        return result;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(AnalyticsAppStartCloseMonitor object) {
        object._sharedPreferencesFactory = this._sharedPreferencesFactory.get();
    }
}
