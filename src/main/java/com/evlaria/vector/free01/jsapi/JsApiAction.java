/*
 * Holds one bridge message's action, path and data; the constructor throws JSONException if any is
 * missing.
 */
package com.evlaria.vector.free01.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction
{
	public final String path;
	public final String action;
	public final JSONObject data;

	public JsApiAction(JSONObject json) throws JSONException
	{
		this.action = json.getString("action");
		this.path = json.getString("path");
		this.data = json.getJSONObject("data");
	}

	/**
	 * Returns the path text before the first dot, e.g. "a.b" gives "a"; a dotless path is returned
	 * whole.
	 */
	public String getDestination()
	{
		String[] parts = _pathPattern.split(this.path);
		return parts[0];
	}

	private static final Pattern _pathPattern = Pattern.compile("\\.");
}
