/*
 * Gives JavaScript the application ID and version details and answers whether a URL can be opened.
 * getInitJson puts the application ID, the marketing version and the viewer version under
 * "update". call handles "canOpenURL" by replying through sendUpdate with the callback ID it
 * received, so the script can match the reply to its request.
 */
package com.evlaria.vector.free01.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {
	private DeviceUtils _deviceUtils;
	private ExternalIntentHandler _externalIntentHandler;

	@Inject
	public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
		_deviceUtils = deviceUtils;
		_externalIntentHandler = externalIntentHandler;
	}

	@Override
	public String getName() {
		return "configurationService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject initObject = null;
		try {
			initObject = new JSONObject();
			JSONObject update = new JSONObject();

			initObject.put("path", this.getName());
			update.put("applicationID", _deviceUtils.getApplicationId());
			update.put("applicationVersion", _deviceUtils.getMarketingVersion());
			// The viewer version is read from a static on MainApplication, not from DeviceUtils.
			update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
			initObject.put("update", update);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initObject = null;
		}

		return initObject;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			// getString throws when "method", "url" or "callbackId" is missing, so the catch logs
			// a warning and no reply is sent.
			if (action.data.getString("method").equals("canOpenURL")) {
				String url = action.data.getString("url");
				String callbackId = action.data.getString("callbackId");
				// An empty url or callbackId also sends no reply, and in this case nothing is
				// logged.
				if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
					JSONObject initObject = new JSONObject();
					JSONObject update = new JSONObject();

					// The reply has no "path", only {"update":{"callbackId":...,
					// "urlCanBeOpened":true or false}}.
					update.put("callbackId", callbackId);
					update.put("urlCanBeOpened", canUrlBeOpened(url));

					initObject.put("update", update);

					sendUpdate(initObject);
				}

			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	/**
	 * Any exception from parsing or from the handler check is caught, so the result is false
	 * rather than an error.
	 */
	private boolean canUrlBeOpened(String url) {
		boolean result = false;
		try {
			Uri uri = Uri.parse(url);
			result = _externalIntentHandler.canHandleUri(uri);
		}
		catch (Exception e) {
			// an unparsable or unhandled URL simply cannot be opened
		}
		return result;
	}
}
