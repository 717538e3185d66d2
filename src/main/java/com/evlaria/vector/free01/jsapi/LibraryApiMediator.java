/*
 * Mediator for library pages. It answers to the LibraryAPIReady and LibraryAPIActions event types
 * and registers eight services in the base class's service map.
 */
package com.evlaria.vector.free01.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator {

    // Use this list as a way to register only the needed objects for library controllers
    @Inject
    AuthenticationApi _authenticationApi;

    @Inject
    LibraryApi _libraryApi;

    @Inject
    TransactionApi _transactionApi;

    @Inject
    DialogApi _dialogApi;

    @Inject
    DeviceApi _deviceApi;

    @Inject
    SettingsApi _settingsApi;

    @Inject
    ConfigurationApi _configurationApi;

    @Inject
    AnalyticsApi _analyticsApi;

    public LibraryApiMediator( WebView webView ) {
        // The base constructor injects this object, so the service fields below are already set
        // when they are read.
        super( webView );
        // Use this to add in any controller specific APIs
        _services.put( _authenticationApi.getName(), _authenticationApi );
        _services.put( _libraryApi.getName(), _libraryApi );
        _services.put( _transactionApi.getName(), _transactionApi );
        _services.put( _dialogApi.getName(), _dialogApi );
        _services.put( _deviceApi.getName(), _deviceApi );
        _services.put( _configurationApi.getName(), _configurationApi );
        _services.put( _analyticsApi.getName(), _analyticsApi );
        // Keys come from getName(). Registration order here, not field order, sets the activation
        // order, and a repeated name would replace the earlier entry.
        _services.put( _settingsApi.getName(), _settingsApi );
    }

    @Override
    protected String getJsApiReadyEventType() {
        return "LibraryAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType() {
        return "LibraryAPIActions";
    }
}
