/*
 * Reports device and network details to JavaScript and keeps the network state current.
 * getInitJson collects a one-time set of values: device ID, OS release, device name, whether
 * purchasing is enabled, and the online status with the network type. onActivate subscribes to
 * network changes and pushes an update with the new online status and network type on each one.
 */
package com.evlaria.vector.free01.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.NetworkType;
import com.evlaria.vector.free01.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService {

	@Inject
	DeviceApi(DeviceUtils deviceUtils,
	          NetworkUtils networkUtils,
	          PurchasingServiceFactory purchasingServiceFactory) {
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_purchasingServiceFactory = purchasingServiceFactory;
	}

	@Override
	public String getName() {
		return "deviceService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject initObject = null;
		try {
			initObject = new JSONObject();
			JSONObject update = new JSONObject();

			initObject.put("path", this.getName());
			update.put("deviceId", _deviceUtils.getDeviceId());
			// For example, a release string of "13" gives "Android 13".
			update.put("os", "Android " + Build.VERSION.RELEASE);
			update.put("deviceName", _deviceUtils.getDeviceName());
			// Purchasing counts as enabled whenever the factory returns a service, whatever that
			// service's own state.
			update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
			update.put("isOnline", _networkUtils.isOnline());
			update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());

			// The visitor ID reuses the device ID, so both fields always hold the same value.
			update.put("omnitureVisitorId", _deviceUtils.getDeviceId());
			initObject.put("update", update);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initObject = null;
		}

		return initObject;
	}


	@Override
	public JSONObject onActivate() {
		// Unlike the init payload, these updates carry no "path".
		_networkChangeHandler = new Signal.Handler<NetworkInfo>() {
			@Override
			public void onDispatch(NetworkInfo info) {
				JSONObject data = new JSONObject();
				JSONObject update = new JSONObject();

				// A null NetworkInfo, or one that is not connected, counts as offline, and the
				// type is then reported as UNKNOWN.
				boolean isOnline = info != null && info.isConnected();

				try {
					update.put("networkType", isOnline ? NetworkType.getNetworkType(info).toString() : NetworkType.UNKNOWN.toString());
					update.put("isOnline", isOnline);

					data.put("update", update);
				} catch (JSONException e) {
					// After a put failure the update is still sent, holding whatever fields were
					// added before the failure.
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}

				sendUpdate(data);
			}
		};
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

		return super.onActivate();
	}

	DeviceUtils _deviceUtils;
	NetworkUtils _networkUtils;
	PurchasingServiceFactory _purchasingServiceFactory;
	/**
	 * Set in onActivate and kept here, so the handler stays referenced while it is registered with
	 * the signal.
	 */
	private Signal.Handler<NetworkInfo> _networkChangeHandler = null;
}
