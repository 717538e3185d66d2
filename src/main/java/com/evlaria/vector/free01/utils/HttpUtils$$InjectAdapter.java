/*
 * Dagger binding that creates HttpUtils and sets its connection factory field. attach gets the
 * HttpUrlConnectionFactory binding from the linker and getDependencies reports it. get and
 * injectMembers read it after linking.
 */
package com.evlaria.vector.free01.utils;

import com.evlaria.vector.free01.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.evlaria.vector.free01.utils.HttpUtils}.
 */
public final class HttpUtils$$InjectAdapter
        extends Binding<HttpUtils>
        implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
    private Binding<HttpUrlConnectionFactory> _httpFactory;

    public HttpUtils$$InjectAdapter() {
        super("com.evlaria.vector.free01.utils.HttpUtils",
                "members/com.evlaria.vector.free01.utils.HttpUtils", true,
                HttpUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding(
                "com.evlaria.vector.free01.net.HttpUrlConnectionFactory",
                HttpUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectBindings,
            Set<Binding<?>> dependencies) {
        dependencies.add(_httpFactory);
    }

    @Override
    public HttpUtils get() {
        // The HttpUtils instance comes from the empty constructor; the field is set before it is
        // returned.
        HttpUtils result = new HttpUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HttpUtils object) {
        // Sets the package-private factory field directly from the linked binding.
        object._httpFactory = _httpFactory.get();
    }
}
