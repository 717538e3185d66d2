/*
 * Serves viewer configuration values from a map supplied by LocalSettingsReader, and overlays a
 * fixed set of endpoint keys with URLs fetched from the configuration service. When a service
 * origin is configured, the constructor starts a background refresh if online, or otherwise waits
 * on the network-changed signal. getString can also run the refresh synchronously on the calling
 * thread when an endpoint key is read before the service has answered. Every typed getter parses
 * the string returned by getString.
 */
package com.evlaria.vector.free01.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.library.model.Marketplace;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A lightweight Service to provide configuration information to the viewer.
 * Settings are read through the LocalSettingsReader, and endpoint settings
 * are updated with the values retrieved from the ConfigService.
 */
@Singleton
public class SettingsService {

	// Mapping from client key to server key for retrieving configuration
	// value from config service
	static Map<String, String> _endpointMap = new HashMap<String, String>();
	static {
		// Only keys in this map are overwritten by the refresher, and only they can make getString
		// trigger a refresh.
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");

		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");

		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");

		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");

		_endpointMap.put("Endpoints/LoggingService", "logging");
	}

	private ConfigService _configService;
	/**
	 * Mutable settings shared by all getters; the refresher writes merged endpoint values into it
	 * in place.
	 */
	private Map<String, Object> _settings;
	private LocalSettingsReader _localSettingsReader;
	private BackgroundExecutor _backgroundExecutor;
	private NetworkUtils _networkUtils;

	@Inject
	public SettingsService(ConfigService configService, LocalSettingsReader settingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
		_configService = configService;
		_localSettingsReader = settingsReader;
		_backgroundExecutor = backgroundExecutor;
		_networkUtils = networkUtils;

		// Field initializers for the refresher and the network handler run before this body, so
		// both are ready to be scheduled or registered below.
		_settings = _localSettingsReader.getSettings();
		
		String configUrl = getString("Endpoints/ConfigurationServiceOrigin");
		if (!Strings.isNullOrEmpty(configUrl)) {
			if(_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			} else {
				// The handler stays registered until a refresh succeeds, so each later network
				// change that finds the device online retries.
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		} else {
			DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
		}
	}

	// Keeps the protocol, host, port and path of the service url and appends the path of the setting url
	private String replaceRootPath(String urlFromService, String urlFromSetting){
		// For example, a service URL with path /api and a setting URL with path /v1/items give the
		// service protocol, host and port with path /api/v1/items, and the query and fragment of
		// both inputs are dropped. If either input fails to parse, the setting string is returned
		// unchanged.
		URL serviceUrl =null;
		String replacementResult = urlFromSetting;
		
		try{
			serviceUrl = new URL(urlFromService);
		}catch (MalformedURLException me) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + urlFromService );
			return replacementResult;
		}
		
		URL settingUrl=null;
		try{
			settingUrl = new URL(urlFromSetting);
		}catch (MalformedURLException me) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + urlFromSetting );
			return replacementResult;
		}
		
		// Fallback if composing the merged URL fails: the plain service URL.
		replacementResult = serviceUrl.toString();
		try{
			URL result = new URL(serviceUrl.getProtocol(), serviceUrl.getHost(), serviceUrl.getPort(), serviceUrl.getPath()+ settingUrl.getPath());
			replacementResult = result.toString();
		}catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
		}
		
		return replacementResult;
	}
	
	private Runnable _endpointSettingsRefresher = new Runnable() {
		@Override
		public synchronized void run() {
			if(!_configService.hasRetrievedEndpoints()) {
				ConfigService.ViewerRoleResponse response = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"), getString("AccountId"), getString("IntegratorId"), null);
				if(_configService.hasRetrievedEndpoints()) {
					// Setting should have retrieved
					DpsLog.d(DpsLogCategory.CONFIG,"[Configuration Service] : " + "Apply configuration from service: ");
					for(Map.Entry<String, String> entry : _endpointMap.entrySet()) {
						DpsLog.d(DpsLogCategory.CONFIG,"[Configuration Service] : " + entry.getKey() + " : " + response.endpoints.get(entry.getValue()));
						Object value = response.endpoints.get(entry.getValue());
						
						// A locally configured endpoint keeps its own path grafted onto the
						// service root; a key with no local value takes the service value as is.
						if(_settings.containsKey(entry.getKey())) {
							
							value = replaceRootPath(response.endpoints.get(entry.getValue()), _settings.get(entry.getKey()).toString());
						}
						_settings.put(entry.getKey(), value);
					}
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		}
	};

	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo info) {
			if(_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}
		}
	};

	public String getString(String key)
	{
		// When online, reading an endpoint key before retrieval succeeds blocks the caller on the
		// service request. The nested lookup of the origin key does not recurse, because that key
		// is not in _endpointMap.
		if(_endpointMap.containsKey(key) && !Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")) && !_configService.hasRetrievedEndpoints()) {
			if(_networkUtils.isOnline()) {
				_endpointSettingsRefresher.run();
			}
		}

		// Values for keys read here must be Strings, or this cast throws ClassCastException; a
		// missing key returns null.
		return (String)_settings.get(key);
	}

	public Integer getInteger(String key)
	{
		Integer result = null;
		String value  = getString(key);
		
		if (value != null)
		{
			// Ints.tryParse returns null on text it cannot parse, so "42" gives 42 while "4.2" or
			// "" gives null.
			result = Ints.tryParse(value);
		}

		return result;
	}

	public Float getFloat(String key)
	{
		Float result = null;
		String value  = getString(key);
		if (value != null)
		{
			result = Floats.tryParse(value);
		}

		return result;
	}
	
	public Boolean getBoolean(String key)
	{
		Boolean result = null;
		String value  = getString(key);

		if (value != null)
		{
			// Case-insensitive: "TRUE" gives true, while any other text such as "yes" leaves the
			// result null.
			if ("true".equalsIgnoreCase(value))          result = true;
			else if ("false".equalsIgnoreCase(value))    result = false;
		}

		return result;
	}
	
	public Marketplace getMarketplace() {
		Marketplace result = Marketplace.NONE;

		try
		{

			// Matching is case-sensitive. An absent Marketplace setting makes equals throw
			// NullPointerException, which the catch turns into NONE.
			if (getString("Marketplace").equals("GooglePlay")) result = Marketplace.GOOGLE;
			else if (getString("Marketplace").equals("Samsung")) result = Marketplace.SAMSUNG;
			else if (getString("Marketplace").equals("Amazon")) result = Marketplace.AMAZON;
		}
		catch (Throwable th) {}

		return result;
	}

	public Collection<TargetDimension> getSupportedRenditions() {
		return (Collection<TargetDimension>)_settings.get("SupportedRenditions");
	}
	
	public String getSupportedRenditionsAsServerString() {
		Collection<TargetDimension> renditions = getSupportedRenditions();
		// Elements are joined by their toString with commas; a null or empty collection gives
		// null, not an empty string.
		return renditions != null && renditions.size() > 0 ? Joiner.on(",").join(renditions) : null; 
	}

	public boolean isInstantViewingTurnedOn() {
		return false;
	}

	public boolean isAdobeContentViewer() {
		// True when the AccountId setting is absent or empty.
		return com.google.common.base.Strings.isNullOrEmpty( getString("AccountId") );
	}

}
