package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay
{
	
	/**
	 * Defaults are in-context play, hide when finished and pausable, with controls off and no
	 * autostart.
	 */
	public VideoOverlay(String internalId) {
		super(internalId);
	}
	
    /** Details about a video overlay */

    public Uri uri;

    /** Whether or not the video should be played in a context on the same page */
    public boolean playInContext = true;

    public boolean showControlsByDefault = false;

    public boolean autoStart = false;

    /** Delay autostart in seconds by this number of seconds */
    public int autoStartDelay = 0;

    /** Hide overlay when playback stops */
    public boolean hideWhenFinishedPlaying = true;

    /** Allow video to be paused **/
    public boolean allowPause = true;
}
