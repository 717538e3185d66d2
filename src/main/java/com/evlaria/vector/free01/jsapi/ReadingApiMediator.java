/*
 * Links a WebView page to seven native API services: the constructor puts each one into the
 * inherited _services table under the name it reports, and the two overrides return the ready and
 * actions event type strings.
 */
package com.evlaria.vector.free01.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator {
	@Inject ReadingApi _readingApi;
	@Inject TransactionApi _transactionApi;
	@Inject DialogApi _dialogApi;
	@Inject DeviceApi _deviceApi;
	@Inject ConfigurationApi _configurationApi;
	@Inject AnalyticsApi _analyticsApi;
	@Inject FolioDataApi _folioDataApi;
	
	public ReadingApiMediator(WebView webView) {
		super(webView);
		_services.put(this._readingApi.getName(), this._readingApi);
		_services.put(this._transactionApi.getName(), this._transactionApi);
		_services.put(this._dialogApi.getName(), this._dialogApi);
		_services.put(this._deviceApi.getName(), this._deviceApi);
		_services.put(this._configurationApi.getName(), this._configurationApi);
		_services.put(this._analyticsApi.getName(), this._analyticsApi);
		_services.put(this._folioDataApi.getName(), this._folioDataApi);
	}

	@Override
	protected String getJsApiReadyEventType() {
		return "ReadingAPIReady";
	}

	@Override
	protected String getJsApiActionsEventType() {
		return "ReadingAPIActions";
	}

}
