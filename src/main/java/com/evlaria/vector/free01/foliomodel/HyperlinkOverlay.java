/*
 * Overlay model for a link: the target uri with its description, confirmation and in-app flags
 * (both off by default), and up and down state image uris.
 */
package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

/**
 * Model for hyperlink overlay
 */
public class HyperlinkOverlay extends Overlay {
	public Uri uri;
	public String uriDescription;
	public boolean requestNavigationConfirmation = false;
	public boolean openInApplication = false;
	public Uri upStateAssetUri;
	public Uri downStateAssetUri;

	public HyperlinkOverlay(String id) {
		super(id);
	}
}
