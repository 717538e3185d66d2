/*
 * Exposes the analytics setting to JavaScript under the path settingsService. getInitJson reports
 * whether tracking is enabled, and call opens the native settings screen on request. onActivate
 * subscribes to the tracker's enabled signal so that later changes are pushed to the page through
 * sendUpdate.
 */
package com.evlaria.vector.free01.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.settings.SettingsActivity;
import com.evlaria.vector.free01.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class SettingsApi extends JsApiService {
	private Signal.Handler<Boolean> _changeHandler;
	private TrackerService _trackerService;

	@Inject
	public SettingsApi(TrackerService trackerService) {
		// Stays null until onActivate creates the handler.
		this._changeHandler = null;
		
		this._trackerService = trackerService;
	}

	@Override
	public String getName() {
		return "settingsService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject json = null;

		try {
			json = new JSONObject();
			JSONObject jsonUpdate = new JSONObject();
			// Builds {path: settingsService, update: {analytics: {update: {isEnabled, isSupported:
			// true}}}}; on any JSONException the method logs and returns null rather than a
			// partial object.
			json.put("path", getName());
			JSONObject analytics = new JSONObject();
			analytics.put("isEnabled", this._trackerService
					.getTrackerEnabled());
			analytics.put("isSupported", true);
			JSONObject analyticsUpdate = new JSONObject();
			analyticsUpdate.put("update", analytics);
			jsonUpdate.put("analytics", analyticsUpdate);
			json.put("update", jsonUpdate);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);

			json = null;
		}

		return json;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			JSONObject jsonData = action.data;
			// getString throws JSONException when the data has no method key, which lands in the
			// warning below instead of propagating.
			String method = jsonData.getString("method");
			if (method.equals("displaySettingsDialog")) {
				Activity activity = MainApplication.getCurrentActivity();
				Intent intent = new Intent(activity, SettingsActivity.class);
				// REORDER_TO_FRONT brings an existing SettingsActivity forward instead of stacking
				// a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivityForResult(intent, 0);
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	@Override
	public JSONObject onActivate() {
		this._changeHandler = new Signal.Handler<Boolean>() {
			public void onDispatch(Boolean enabled) {
				JSONObject json = new JSONObject();

				JSONObject jsonObject = new JSONObject();

				try {
					// Each change sends {path, update: {isEnabled}} tagged analytics, a flatter
					// shape than the one getInitJson sends.
					json.put("path", SettingsApi.this.getName());
					jsonObject.put("isEnabled", enabled);
					json.put("update", jsonObject);

					SettingsApi.this.sendUpdate(json, "analytics");
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
		this._trackerService.getTrackerEnabledSignal().add(
				this._changeHandler);

		return super.onActivate();
	}
}
