/*
 * Holds a slideshow overlay's settings: per-orientation layouts of display bounds and buttons,
 * per-orientation assets keyed by string, and playback options for fading, auto start, looping and
 * gestures.
 */
package com.evlaria.vector.free01.foliomodel.parser;

import android.graphics.Rect;

import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay
{
	final static class Button	
	{
		public Rect bounds;
		public String defaultId;
		public String selectedId;
		public boolean stopEnabled;
		public String targetId;
	}
	
	final static class Layout
	{
		public Rect displayBounds;
		public List<Button> buttons;
	}

	/**
	 * The layouts and asset maps have no initializer and stay null until set.
	 */
	public Layout portraitLayout;
	public Layout landscapeLayout;
	
	/**
	 * LinkedHashMap keeps insertion order, so iterating yields assets in the order they were
	 * added.
	 */
	public LinkedHashMap<String, Asset> portraitAssets;
	public LinkedHashMap<String, Asset> landscapeAssets;

	public boolean crossFadeImages = true;
	public float crossFadeImageDelay = 0.5f;
	public boolean defaultSelected = true;

	public boolean autoStart = false;
	public float autoStartDelay = 0.0f;

	public int loopCount = -1;
	public boolean reverseImageOrder = false;
	public boolean tapEnabled = true;
	public boolean swipeEnabled = true;
	public boolean swipeStop = false;
	public float autoTransitionDuration = 2.0f;

	/** Auto Play. Stop on last image, if false it will loop. */
	public boolean autoPlayStopAtLast = false;
	
	public SlideshowOverlay(String internalId)
	{
		super(internalId);
	}
}
