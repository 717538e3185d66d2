/*
 * Named logging categories, each holding a tag for android.util.Log and an on/off flag that DpsLog
 * checks before every call. The one-argument constructor leaves a category enabled; the
 * two-argument constructor sets the flag. Four constants pass false: BITMAP_POOLING,
 * PREVIEW_IMAGES, RENDERER and PERFORMANCE. Nothing in the enum changes the flag after
 * construction.
 */
package com.evlaria.vector.free01.debug.log;

/**
 * Used to be able to quickly enable/disable specific categories of logging messages.
 */
public enum DpsLogCategory
{
	ACTIVITY("ACTIVITY"),
	ANALYTICS("ANALYTICS"),
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH VIEW"),
	BACKGROUND_SERVICE("BACKGROUND SERVICE"),
	BITMAP_POOLING("BITMAP POOLING",false),
	CONFIG("CONFIG"),
	CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
	DATABASE("DATABASE"),
	DISTRIBUTION("DISTRIBUTION"),
	DOWNLOAD("DOWNLOAD"),
	ENTITLEMENT("ENTITLEMENT"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
	FOLIO_ARCHIVE("FOLIO ARCHIVE"),
	FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
	FOLIO_CONTROLLER("FOLIO CONTROLLER"),
	FOLIO_PROCESSING("FOLIO PROCESSING"),
	FOLIO_VIEW("FOLIO VIEW"),
	FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
	GESTURE("GESTURE"),
	PURCHASING("PURCHASING"),
	HYPERLINKS("HYPERLINKS"),
	INSTANTVIEWING("INSTANT VIEWING"),
	IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
	JS_BRIDGE("JS BRIDGE"),
	LIBRARY_UPDATE("LIBRARY_UPDATE"),
	LIBRARY_VIEW("LIBRARY VIEW"),
	LOG_TEST("LOG TEST"),
	MEMORY("MEMORY"),
	MODEL("MODEL"),
	MSO("MSO"),
	NETWORK("NETWORK"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PDF("PDF"),
	PREVIEW_IMAGES("PREVIEW IMAGES", false),
	REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
	RENDERER("RENDERER", false),
	SDK("SDK"),
	SETTINGS("SETTINGS"),
	TOC("TOC"),
	TEMPORARY("TEMPORARY"),
	PERFORMANCE("PERFORMANCE", false),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	WEBVIEW("WEBVIEW"),
	LOGGING("LOGGING"),
	HTML("HTML");

	/**
	 * Defaults to true, so only constants built with an explicit false are disabled.
	 */
	private boolean _isEnabled = true;
	private final String _tag;

	private DpsLogCategory(String tag)
	{
		if (tag == null)
		{
			// A null tag is replaced, so getTag never returns null.
			tag = "INVALIDTAG";
		}

		// We want to limit the length of these tags to 23 characters
		_tag = (tag.length() > 23) ? tag.substring(0, 23) : tag;
	}

	private DpsLogCategory(String tag, boolean isEnabled)
	{
		// The delegated constructor applies the null check and truncation before the flag is set;
		// for example, "EXTERNAL INTENT HANDLER" is exactly 23 characters and stays whole, while a
		// 30-character tag would keep only its first 23.
		this(tag);
		_isEnabled = isEnabled;
	}

	public boolean isEnabled()
	{
		return _isEnabled;
	}

	public String getTag()
	{
		return _tag;
	}
}
