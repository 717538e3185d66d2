package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FolioDataApi}'s members.
 */
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi>
        implements MembersInjector<FolioDataApi>, Provider<FolioDataApi>
{
    private Binding<FolioViewModel> folioViewModel;
    private Binding<FolioViewUtils> folioViewUtils;
    private Binding<JsApiService> supertype;

	/*
     * Link the binding to the constructor
	 */
    public FolioDataApi$$InjectAdapter()
    {
        super("com.evlaria.vector.free01.jsapi.FolioDataApi", "members/com.evlaria.vector.free01.jsapi.FolioDataApi", true, FolioDataApi.class);
    }

    /*
     * Attach bindings for each injection
     */
    @Override
    public void attach(Linker linker)
    {
        folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", FolioDataApi.class);
        folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", FolioDataApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiService", FolioDataApi.class, false, true);
    }

    /*
     * Add each binding to the 'getBindings' set of bindings (used for injection)
     * and add each 'MembersInjector' binding to the set of MembersInjector bindings
     * used for injection
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(folioViewModel);
        getBindings.add(folioViewUtils);
        injectMembersBindings.add(supertype);
    }

    /*
     * Construct the FolioDataApi instance by getting all the
     * bindings
     */
    @Override
    public FolioDataApi get()
    {
        FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
        injectMembers(result);
        return result;
    }

    /*
     * Use the supertype binding for JsApiService to inject the members
     * declared in JsApiService
     */
    @Override
    public void injectMembers(FolioDataApi object)
    {
        supertype.injectMembers(object);
    }
}
