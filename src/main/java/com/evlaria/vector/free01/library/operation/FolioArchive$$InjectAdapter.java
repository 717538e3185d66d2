/*
 * Builds FolioArchive instances for the Dagger 1 linker and fills their injected fields. The
 * linker must call attach first, which looks up one binding per dependency; get or injectMembers
 * then read from those bindings. No dependency is a constructor argument: get uses the no-argument
 * constructor, and injectMembers then sets the six fields and hands the object to the Operation
 * members binding.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
    private Binding<FileUtils> _fileUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DownloadManager> _downloadManager;
    private Binding<Operation> supertype;

    public FolioArchive$$InjectAdapter() {
        // The keys are the provide key and the members key, followed by the singleton flag and the
        // class that requires the binding. Because the flag is false, each get call returns a new
        // FolioArchive.
        super("com.evlaria.vector.free01.library.operation.FolioArchive", "members/com.evlaria.vector.free01.library.operation.FolioArchive", false, FolioArchive.class);
    }

    @Override
    public void attach(Linker linker) {
        // Every field below stays null until attach runs, so get or injectMembers called earlier
        // would throw NullPointerException.
        _fileUtils = (Binding) linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", FolioArchive.class);
        _settingsService = (Binding) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", FolioArchive.class);
        _authenticationProvider = (Binding) linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationProvider", FolioArchive.class);
        _libraryModel = (Binding) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", FolioArchive.class);
        _executor = (Binding) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", FolioArchive.class);
        _downloadManager = (Binding) linker.requestBinding("com.evlaria.vector.free01.library.operation.DownloadManager", FolioArchive.class);
        // The two extra flags make the superclass members binding optional and library-scoped, so
        // Operation may have no injectable members.
        supertype = (Binding) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", FolioArchive.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing is added to the first set because the constructor takes no injected arguments.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public FolioArchive get() {
        // The object is built first and injected afterwards, so the constructor sees null
        // dependencies.
        FolioArchive result = new FolioArchive();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioArchive object) {
        object._fileUtils = _fileUtils.get();
        object._settingsService = _settingsService.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._executor = _executor.get();
        object._downloadManager = _downloadManager.get();
        // The superclass members are injected last, after this class's own fields.
        supertype.injectMembers(object);
    }
}
