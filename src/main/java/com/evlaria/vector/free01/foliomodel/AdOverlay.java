/*
 * Overlay model for an ad slot: provider, slot name, keyword sets and key/value pairs, all
 * starting empty rather than null.
 */
package com.evlaria.vector.free01.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ad Overlay
 */
public class AdOverlay extends Overlay {
	public String provider = "";
	public String slotName = "";
	/**
	 * Linked collections keep entries in insertion order, and the sets drop duplicate keywords.
	 */
	public Set<String> keywords = new LinkedHashSet<String>();
	public Set<String> blockingKeywords = new LinkedHashSet<String>();
	public Map<String, String> keyValues = new LinkedHashMap<String, String>();

	public AdOverlay(String id) {
		super(id);
	}
}
