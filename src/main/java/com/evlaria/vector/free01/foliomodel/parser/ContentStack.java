/*
 * Describes one article's content as a folio descriptor: asset renditions and overlays kept
 * separately for portrait and landscape, display flags, and metadata fields with empty defaults.
 */
package com.evlaria.vector.free01.foliomodel.parser;

import android.net.Uri;

import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ContentStack extends FolioDescriptor {

	private static final long serialVersionUID = 1L;

	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
	
	public LayoutType layout = LayoutType.VERTICAL;
	
	/**
	 * The asset and overlay lists have no initializer, unlike the metadata collections below, so
	 * they stay null until set and readers must check before use.
	 */
	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;
	
	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;
	
	public boolean alwaysDisplayOverlays = true;

	public boolean enableZooming = false;

	/** Table of contents */
	public Uri toc;

	/** Metadata fields */
	public String kicker = "";
	/**
	 * Text metadata defaults to empty strings and the collections to empty instances, so among the
	 * metadata fields only subFolio, contentId, toc and lastUpdated are null when left unset.
	 */
	public String title = "";
	public String description = "";
	public String author = "";
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<String> intents = new ArrayList<String>();
	public boolean hasPhoto = false;
	public boolean hasVideo = false;
	public boolean hasAudio = false;
	public boolean hasSlideshow = false;
	public boolean isAdvertisement = false;
	public boolean hideFromToc = false;

	/** Non-standard metadata */
	public HashMap<String, String> otherMetadata = new HashMap<String, String>();

	public String subFolio;
	public String contentId;
	public String section = "";

	public boolean isTrustedContent = false;
	
	/** Date content was last updated */
	public Date lastUpdated;
}
