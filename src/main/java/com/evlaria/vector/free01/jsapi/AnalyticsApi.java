/*
 * Carries analytics requests from the JavaScript bridge into the tracker service. The init payload
 * holds only the service path, {"path": "analyticsService"}. Each incoming action holds a "method"
 * name and an "event" object whose "variables" object supplies every tracked field. call picks one
 * of three tracker calls from the method name and copies the variables across as strings; any
 * other name only logs a warning.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.analytics.PurchaseType;
import com.evlaria.vector.free01.analytics.TrackEventType;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With Dagger, a single instance is shared across the object graph; its adapter passes true for
 * the singleton flag to match.
 */
@Singleton
public class AnalyticsApi extends JsApiService {

	/**
	 * Its generated adapter calls this with the TrackerService binding and then applies
	 * JsApiService's member injections.
	 */
	@Inject
	AnalyticsApi(TrackerService trackerService) {
		_trackerService = trackerService;
	}

	@Override
	public String getName() {
		return "analyticsService";
	}

	@Override
	protected JSONObject getInitJson() {
		// If the put fails, the method returns null instead of a partial object.
		JSONObject initObject = null;
		try {
			initObject = new JSONObject();
			initObject.put("path", this.getName());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initObject = null;
		}

		return initObject;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			// getString and getJSONObject throw when "method", "event" or "variables" is missing,
			// so any of these lands in the catch below and nothing is tracked. Even
			// trackCustomEvent needs a "variables" object.
			String methodName = action.data.getString("method");
			JSONObject event = action.data.getJSONObject("event");
			JSONObject variables = event.getJSONObject("variables");
			if (methodName.equals("trackPurchaseStart")) {
				// optString yields "" for an absent key, so a missing field becomes an empty
				// string rather than a failure. The start event passes "" where the completed
				// purchase passes its price.
				_trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.fromString(variables.optString("entitlementCategory")), variables.optString("productId"), "", variables.optString("folioManifestId"), "", null, null, variables.optString("screenId"), variables.optString("stackId"), variables.optString("stackTitle"), variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"), variables.optString("customVariable4"), variables.optString("customVariable5"), variables.optString("customVariable6"), variables.optString("customVariable7"), variables.optString("customVariable8"), variables.optString("customVariable9"), variables.optString("customVariable10"));
			} else if (methodName.equals("trackPurchaseComplete")) {
				// Differs from the start branch only in the event type and in passing
				// "purchasePrice".
				_trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.fromString(variables.optString("entitlementCategory")), variables.optString("productId"), "", variables.optString("folioManifestId"), variables.optString("purchasePrice"), null, null, variables.optString("screenId"), variables.optString("stackId"), variables.optString("stackTitle"), variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"), variables.optString("customVariable4"), variables.optString("customVariable5"), variables.optString("customVariable6"), variables.optString("customVariable7"), variables.optString("customVariable8"), variables.optString("customVariable9"), variables.optString("customVariable10"));
			} else if (methodName.equals("trackCustomEvent")) {
				// Unlike the other fields, the custom event name sits on the event object itself,
				// not inside "variables".
				String customEvent = event.optString("analyticsEvent");
				TrackEventType eventType = getCustomEventType(customEvent);
				// A name that is not recognised maps to null, and the event is dropped without the
				// warning logged for unknown methods.
				if (eventType != null) {
					_trackerService.trackCustom(eventType, variables.optString("productId"), variables.optString("folioManifestId"), variables.optString("purchasePrice"), variables.optString("screenId"), variables.optString("stackId"), variables.optString("stackTitle"), variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"), variables.optString("customVariable4"), variables.optString("customVariable5"), variables.optString("customVariable6"), variables.optString("customVariable7"), variables.optString("customVariable8"), variables.optString("customVariable9"), variables.optString("customVariable10"));
				}
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}

	}

	/**
	 * Matches the name exactly and with case: "customEvent3" gives CUSTOM_EVENT3, while
	 * "CustomEvent3", "customEvent11", "" or null all give null.
	 */
	private TrackEventType getCustomEventType(String customEvent) {
		TrackEventType eventType = null;
		if (customEvent != null) {
			if (customEvent.equals("customEvent1")) {
				eventType = TrackEventType.CUSTOM_EVENT1;
			} else if (customEvent.equals("customEvent2")) {
				eventType = TrackEventType.CUSTOM_EVENT2;
			} else if (customEvent.equals("customEvent3")) {
				eventType = TrackEventType.CUSTOM_EVENT3;
			} else if (customEvent.equals("customEvent4")) {
				eventType = TrackEventType.CUSTOM_EVENT4;
			} else if (customEvent.equals("customEvent5")) {
				eventType = TrackEventType.CUSTOM_EVENT5;
			} else if (customEvent.equals("customEvent6")) {
				eventType = TrackEventType.CUSTOM_EVENT6;
			} else if (customEvent.equals("customEvent7")) {
				eventType = TrackEventType.CUSTOM_EVENT7;
			} else if (customEvent.equals("customEvent8")) {
				eventType = TrackEventType.CUSTOM_EVENT8;
			} else if (customEvent.equals("customEvent9")) {
				eventType = TrackEventType.CUSTOM_EVENT9;
			} else if (customEvent.equals("customEvent10")) {
				eventType = TrackEventType.CUSTOM_EVENT10;
			}
		}
		return eventType;
	}

	/**
	 * Set once by the constructor and used by each tracking branch of call.
	 */
	TrackerService _trackerService;
}
