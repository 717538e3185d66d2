/*
 * Holds one article's metadata as a Serializable value object with public fields and no behaviour.
 * It covers identity and server version, download sizes and checksum, and per-orientation page
 * counts, tiles and layout policies. It also holds reader-facing text, media flags, thumbnails,
 * tags and a root File. Every field starts as null and uses boxed types such as Boolean and
 * Integer, so code reading it must treat null as not set rather than as false or zero.
 */
package com.evlaria.vector.free01.model.vo;

import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArticleDescriptor implements Serializable {
    
    public String id = null;
    public String serverId = null;
    public Integer serverVersion = null;

    public Long downloadSize = null;
    public Long uncompressedSize = null;
    public String md5 = null;

    public String section = null;

    /**
     * A null here matches what DownloadPriority.fromString returns for null or unrecognised text.
     */
    public DownloadPriority downloadPriority = null;

    /**
     * Page counts are kept separately for portrait and landscape, as are the tile lists and layout
     * policies below.
     */
    public Integer portraitPages = null;
    public Integer landscapePages = null;
    
    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;
    public LayoutType portraitLayoutPolicy = null;
    public SupportedOrientations orientations = null;

    public Boolean isPortraitSmoothscrolling = null;
    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;

    public Boolean enableZooming = null;
    public Boolean alwaysDisplayOverlays = null;

    public String title = null;
    public String description = null;
    public String author = null;
    public String kicker = null;

    public Boolean hasPhoto = null;
    public Boolean hasVideo = null;
    public Boolean hasAudio = null;
    public Boolean hasSlideshow = null;

    public Boolean isAdvertisement = null;
    public Boolean hideFromToc = null;

    public TargetDimension targetDimensions = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;

    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;

    public Date lastUpdated = null;
    public ArrayList<String> tags = null;
    public ArrayList<String> intents = null;
    public HashMap<String, String> otherMetadata = null;

    public File root = null;

    public Integer index = null;

    public Boolean isTrustedContent = null;
}
