package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DialogApi}'s members.
 */
public final class DialogApi$$InjectAdapter extends Binding<DialogApi>
        implements MembersInjector<DialogApi>, Provider<DialogApi>
{
    private Binding<ExternalIntentHandler> externalIntentHandler;
    private Binding<JsApiService> supertype;

	/*
     * Link the binding to the constructor
	 */
    public DialogApi$$InjectAdapter()
    {
        super("com.evlaria.vector.free01.jsapi.DialogApi", "members/com.evlaria.vector.free01.jsapi.DialogApi", true, DialogApi.class);
    }

    /*
     * Attach bindings for each injection
     */
    @Override
    public void attach(Linker linker)
    {
        externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.evlaria.vector.free01.utils.ExternalIntentHandler", DialogApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiService", DialogApi.class, false, true);
    }

    /*
     * Add each binding to the 'getBindings' set of bindings (used for injection)
     * and add each 'MembersInjector' binding to the set of MembersInjector bindings
     * used for injection
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(externalIntentHandler);
        injectMembersBindings.add(supertype);
    }

    /*
     * Construct the DialogApi instance by getting all the
     * bindings
     */
    @Override
    public DialogApi get()
    {
        DialogApi result = new DialogApi(externalIntentHandler.get());
        injectMembers(result);
        return result;
    }

    /*
     * Use the supertype binding for JsApiService to inject the members
     * declared in JsApiService
     */
    @Override
    public void injectMembers(DialogApi object)
    {
        supertype.injectMembers(object);
    }
}
