/*
 * Target-based action model for opening a link. The constructor sets all three fields, so the
 * field defaults are always overwritten.
 */
package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

/**
 * Model for open link action
 */
public final class OpenLinkAction extends OverlayAction {
	public Uri uri = null;
	public boolean requestConfirmation = false;
	public boolean openInApp = false;
	
	public OpenLinkAction(Uri uri, final boolean requestConfirmation, final boolean openInApp) {
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;		
	}
}
