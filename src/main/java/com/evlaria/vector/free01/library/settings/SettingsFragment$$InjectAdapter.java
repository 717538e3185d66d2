/*
 * Dagger binding that builds SettingsFragment instances and fills their SettingsService field.
 * attach must run before get or injectMembers, because it resolves the binding both of them read.
 */
package com.evlaria.vector.free01.library.settings;

import com.evlaria.vector.free01.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger InjectAdapter, used by Dagger to construct and inject objects of type
 * {@link SettingsFragment}.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment>
{
    private Binding<SettingsService> _settingsService;

    public SettingsFragment$$InjectAdapter()
    {
        // Registers under the fragment's provide key and members key; false marks the binding as
        // not a singleton, so each get builds a new fragment.
        super("com.evlaria.vector.free01.library.settings.SettingsFragment", "members/com.evlaria.vector.free01.library.settings.SettingsFragment", false, SettingsFragment.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", SettingsFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Listed only as a members-injection dependency, because the fragment is built with its
        // no-argument constructor and receives the service through its field.
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public SettingsFragment get()
    {
        SettingsFragment result = new SettingsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SettingsFragment object)
    {
        object._settingsService = _settingsService.get();
    }
}
