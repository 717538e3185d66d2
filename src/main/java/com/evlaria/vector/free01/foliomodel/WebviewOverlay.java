package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
	
	/**
	 * Defaults leave user interaction on and turn off autostart, transparency, soft bottom,
	 * scaling and trusted content.
	 */
	public WebviewOverlay(String internalId) {
		super(internalId);
	}
	
    /** Uri that an embedded webview points to */
    public Uri uri;

    public boolean hasSoftBottom = false;

    public boolean autoStart = false;

    /** Delay autostart in seconds by this number of seconds */
    public int autoStartDelay = 0;

    public boolean useTransparentBackground = false;

    public boolean userInteractionEnabled = true;

    public boolean scaleContentToFit = false;

    public boolean isTrustedContent = false;

}
