/*
 * Overlay model for audio playback: the audio uri, auto-start and background-play flags, and
 * per-orientation asset lists for the play and pause states.
 */
package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

import java.util.List;

/**
 * Model for audio playback overlay.
 */
public class AudioOverlay extends Overlay {
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean continuePlayingInBackground = false;
	public Uri uri;
	/**
	 * Unlike the flags, the uri and the asset lists start null, so code reading them must check
	 * for null.
	 */
	public List<Asset> landscapePlayAssets;
	public List<Asset> landscapePauseAssets;

	public List<Asset> portraitPlayAssets;
	public List<Asset> portraitPauseAssets;

	public AudioOverlay(String id) {
		super(id);
	}
}
