/*
 * Shows the user's sign-in state to JavaScript and lets the script ask for the sign-in screen. The
 * init payload and each pushed update come from getUpdateJson, which reads the token and user name
 * only when the provider is also an EntitlementService. onActivate subscribes to authentication
 * changes and, for an EntitlementService, to token changes, and pushes an update through
 * sendUpdate on each one. call handles only "displaySignIn" and ignores any other method.
 */
package com.evlaria.vector.free01.jsapi;

import android.app.Activity;

import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {

	@Inject
	AuthenticationApi(AuthenticationProvider authenticationProvider) {
		_authenticationProvider = authenticationProvider;
	}

	@Override
	public String getName() {
		return "authenticationService";
	}

	@Override
	public JSONObject onActivate() {
		// Each authentication change pushes an update with no path, holding the new status, the
		// user name and the token.
		_authenticationChangedHandler = new Signal.Handler<Boolean>() {
			@Override
			public void onDispatch(Boolean isAuthenticated) {
				try {
					sendUpdate(getUpdateJson(null, isAuthenticated));
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
		if (_authenticationProvider instanceof EntitlementService) {
			// A token change sends an update holding only "token", because getTokenUpdateJson
			// passes a null status.
			_tokenChangedHandler = new Signal.Handler<String>() {
				@Override
				public void onDispatch(String token) {
					try {
						sendUpdate(getTokenUpdateJson(null));
					} catch (JSONException e) {
						DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
					}
				}
			};
			((EntitlementService) _authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
		}
		// The handlers are registered before the base activation runs, and its result is returned
		// unchanged.
		return super.onActivate();
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject initObject = null;

		try {
			initObject = getUpdateJson(this.getName(), _authenticationProvider.isAuthenticated());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initObject = null;
		}

		return initObject;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			if (action.data.getString("method").equals("displaySignIn")) {
				// Nothing happens when the user is already signed in, or when the current activity
				// is not a LibraryActivity; a null activity also fails instanceof.
				if (!_authenticationProvider.isAuthenticated()) {
					final Activity currentActivity = MainApplication.getCurrentActivity();
					if (currentActivity instanceof LibraryActivity) {
						// showAuthentication works on the UI, so it is posted to the activity's UI
						// thread instead of running on the caller's thread.
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((LibraryActivity) currentActivity).showAuthentication();
							}
						});
					}
				}
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	private JSONObject getTokenUpdateJson(String path) throws JSONException {
		return getUpdateJson(path, null);
	}

	/**
	 * Example: path "authenticationService", status true and a provider that is not an
	 * EntitlementService give
	 * {"path":"authenticationService","update":{"isUserAuthenticated":true,"userName":"","token":""}}.
	 */
	private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {

		String token = null;
		String userName = null;
		JSONObject initObject = new JSONObject();
		JSONObject update = new JSONObject();

		if (_authenticationProvider instanceof EntitlementService) {
			token = ((EntitlementService) _authenticationProvider).getToken();
			userName = ((EntitlementService) _authenticationProvider).getUserName();
		}

		// With org.json, putting a null value removes the key, so updates built with a null path
		// carry no "path" field.
		initObject.put("path", path);
		// A null status leaves out both "isUserAuthenticated" and "userName", which gives the
		// token-only update.
		if (isAuthenticated != null) {
			update.put("isUserAuthenticated", isAuthenticated);
			update.put("userName", userName == null ? "" : userName);
		}
		update.put("token", token == null ? "" : token);

		initObject.put("update", update);

		return initObject;
	}

	private AuthenticationProvider _authenticationProvider;
	private Signal.Handler<Boolean> _authenticationChangedHandler = null;
	private Signal.Handler<String> _tokenChangedHandler = null;
}
