/*
 * Turns folio XML into the app's model. readTopLevelFolioXml parses a folio-level document into a
 * FolioDescriptor and points each article at its directory on disk when one exists. It then either
 * updates an existing Folio or asks the injected FolioFactory for a new one. readArticleFolioXml
 * parses an article document into a ContentStack and rewrites legacy slideshow and container
 * overlays into multistate, scrollable-frame, image and button overlays. It remaps overlay
 * coordinates for horizontal stacks and copies the result into an ArticleDescriptor whose tiles
 * sit end to end, each carrying the overlays that intersect it.
 */
package com.evlaria.vector.free01.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.ButtonOverlay;
import com.evlaria.vector.free01.foliomodel.ChangeStateOverlayAction;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HtmlAsset;
import com.evlaria.vector.free01.foliomodel.ImageOverlay;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.MatchOverlayBinding;
import com.evlaria.vector.free01.foliomodel.MultiStateOverlay;
import com.evlaria.vector.free01.foliomodel.NextStateOverlayAction;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.OverlayAction;
import com.evlaria.vector.free01.foliomodel.OverlayActionGroup;
import com.evlaria.vector.free01.foliomodel.OverlayEvent;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.PlaySlideshowOverlayAction;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.foliomodel.ResetOverlayAction;
import com.evlaria.vector.free01.foliomodel.ScrollableFrameOverlay;
import com.evlaria.vector.free01.foliomodel.SleepOverlayAction;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.utils.ModificationKey;
import com.evlaria.vector.free01.utils.UriUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared through the graph. It holds no per-call state because every method works
 * only on its arguments and locals.
 */
@Singleton
public class FolioXmlReader {

    @Inject
    PersistenceManager _persistenceManager;

    /**
     * Builds a new Folio when there is no existing one to update.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * Empty, so both fields stay null until members injection fills them after construction.
     */
    @Inject
    public FolioXmlReader() {
    }
    
    /**
     * mk and existing may be null. When existing is given, it is updated in place and returned, so
     * callers keep the same Folio object.
     */
    public Folio readTopLevelFolioXml(ModificationKey mk, InputStream folioXmlStream, Uri folioXmlUri, Folio existing) throws FolioReaderException {
        try { 
            final FolioDescriptor fd = FolioXmlSaxParser.parseFolioXmlToInternalModel(folioXmlStream, folioXmlUri);
            final FolioDescriptor postProcessedFd = postProcessFolioDescriptorFromTopLevelFolioXml(fd, folioXmlUri);
            return convertFolioDescriptorToFolio(mk, postProcessedFd, existing);
            
        } catch (FolioReaderException e) {
            // The URI may be null, so the log shows a placeholder instead.
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Failed to read folio! Root URI: %s", (folioXmlUri != null ? folioXmlUri : "<unknown>"));
            throw e;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Failed to read folio! Root URI: %s", (folioXmlUri != null ? folioXmlUri : "<unknown>"));
            // Any other failure, including runtime exceptions from parsing or conversion, is
            // logged and wrapped, so callers only have to handle FolioReaderException.
            throw new FolioReaderException(e);
        } finally {
            // The stream is closed on every path, so callers must not reuse it. Errors from close
            // are swallowed so they cannot replace the result or the exception already in flight.
            if (folioXmlStream != null) {
                try {
                    folioXmlStream.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Passes no modification key and no existing Folio, so a successful call builds a new Folio
     * through the factory.
     */
    public Folio readTopLevelFolioXml(InputStream folioXmlStream, Uri folioXmlUri) throws FolioReaderException {
        return readTopLevelFolioXml(null, folioXmlStream, folioXmlUri, null);
    }
    
    /**
     * articleDescriptor may be null, in which case a new descriptor is created. isRightBinding
     * mirrors the tile order of horizontal stacks. The stream is closed and errors are wrapped
     * just as in the folio reader.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream folioXmlStream, Uri folioXmlUri, ArticleDescriptor articleDescriptor, boolean isRightBinding) throws FolioReaderException {
        try { 
            final ContentStack cs = FolioXmlSaxParser.parseArticleFolioXmlToInternalModel(folioXmlStream, folioXmlUri);
            // Post-processing must come before conversion. buildTileList attaches overlays to
            // tiles by intersecting rects, so the overlays must already be converted and in
            // tile-strip coordinates.
            final ContentStack csPostProcessed = postProcessContentStack(cs);
            final ArticleDescriptor ad= convertContentStackToArticle(csPostProcessed, articleDescriptor, isRightBinding);
            return postProcessArticle(ad);
            
        } catch (FolioReaderException e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Failed to read article folio! Root URI: %s", (folioXmlUri != null ? folioXmlUri : "<unknown>"));
            throw e;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Failed to read article folio! Root URI: %s", (folioXmlUri != null ? folioXmlUri : "<unknown>"));
            throw new FolioReaderException(e);
        } finally {
            if (folioXmlStream != null) {
                try {
                    folioXmlStream.close();
                } catch (Exception e) {
                }
            }
        }
    }    
    
    public ArticleDescriptor readArticleFolioXml(InputStream folioXmlStream, File articleDir, boolean isRightBinding) throws FolioReaderException {
        // The directory's file URI becomes the base for resolving relative sources, and no
        // existing descriptor is reused.
        return readArticleFolioXml(folioXmlStream, Uri.fromFile(articleDir), null, isRightBinding);
    }    
    
    private Folio convertFolioDescriptorToFolio(ModificationKey mk, FolioDescriptor fd, Folio existing) {
        if (existing != null) {
            existing.updateWith(mk, fd);
            return existing;
        } else {
            return _folioFactory.createFolio(fd);
        }
    }
    
    /**
     * Sets ad.root only when the article id, resolved against the folio URI, names an existing
     * directory and no root was set before. Otherwise the descriptor is left as it was. The same
     * descriptor is returned.
     */
    private FolioDescriptor postProcessFolioDescriptorFromTopLevelFolioXml(FolioDescriptor fd, Uri folioUri) {
        
        for (ArticleDescriptor ad : fd.articleDescriptors) {
            // Uri.encode escapes characters such as '/' and spaces, so the id is resolved as a
            // single path segment.
            Uri articleUri = UriUtils.resolveUri(folioUri, Uri.encode(ad.id));
            
            File articleDir = UriUtils.fileFromUri(articleUri);
            // The null check covers URIs that map to no file. A plain file that is not a directory
            // is also ignored.
            if (articleDir != null && articleDir.isDirectory() && ad.root == null) {
                ad.root = articleDir;
            }
        }
        
        return fd;
    }
    
    /**
     * Identity step: the descriptor passes through unchanged.
     */
    private ArticleDescriptor postProcessArticle(ArticleDescriptor ad) {
        return ad;
    }    
    
    private ContentStack postProcessContentStack(ContentStack cs) throws FolioReaderException {
        // Conversion runs first so that the horizontal remap below also reaches the MSOs and
        // buttons it splices into the overlay lists.
        convertObsoleteOverlaysInContentStack(cs);
        if (cs.layout == LayoutType.HORIZONTAL) {
            convertVerticalCoordinatesForHorizontalContentStack(cs);
        }
        return cs;
    }
    
    private void convertVerticalCoordinatesForHorizontalContentStack(ContentStack cs) {
        
        if (cs.layout != LayoutType.HORIZONTAL) {
            throw new IllegalArgumentException("Expected a horizontal ContentStack");
        }
        
        // Both dimensions must be at least 1 because each one is used as a row height and divided
        // into in getHorizontalOverlayBoundsFromVertical.
        if (cs.targetDimensions == null || cs.targetDimensions.narrowDimension < 1 || cs.targetDimensions.wideDimension < 1) {
            throw new IllegalArgumentException("Invalid target dimensions");
        }
        
        // In the horizontal ContentStack format, the articles were specified in terms of vertical boundaries and tiled
        // horizontally. The overlay positions, however, were specified "normally", i.e. in the narrow orientation.
        
        final Dimension targetSizePortrait = new Dimension(cs.targetDimensions.narrowDimension, cs.targetDimensions.wideDimension);
        // The portrait size pairs narrowDimension with wideDimension. The landscape size below
        // swaps them, so each orientation's rows use that orientation's tile size.
        if (cs.portraitOverlays != null) {
            for (Overlay overlay : cs.portraitOverlays) {
                overlay.portraitBounds = getHorizontalOverlayBoundsFromVertical(overlay.portraitBounds, targetSizePortrait);
            }
        }
        
        final Dimension targetSizeLandscape = new Dimension(cs.targetDimensions.wideDimension, cs.targetDimensions.narrowDimension);
        if (cs.landscapeOverlays != null) {
            for (Overlay overlay : cs.landscapeOverlays) {
                overlay.landscapeBounds = getHorizontalOverlayBoundsFromVertical(overlay.landscapeBounds, targetSizeLandscape);
            }
        }
    }
    
    /**
     * Keeps the rect's size and moves only its top-left corner. Example with tile width 768 and
     * height 1024: for r = (100, 1100, 300, 1300), centerY is 1200 and row is 1, so localY = 1100
     * - 1024 = 76 and localX = 100 + 768 = 868, giving (868, 76, 1068, 276).
     */
    private Rect getHorizontalOverlayBoundsFromVertical(Rect r, Dimension targetSize) {
        
        // The "vertical coordinates for a horizontal ContentStack layout" format for overlay
        // placement actually uses both vertical and horizontal components.
        
        // The "x" component in the overlay positions uses the actual x-offset in the tiled
        // horizontal layout. But the "y" component is the overall y-position relative to the
        // top of the first tile, and is encoded as though all the horizontally tiled assets
        // were laid out in a vertical stack. To determine the correct placement, we need to
        // determine which row contains the overlay, and then adjust the y-component of the
        // overlay position to be local to that row.
        
        int width = r.width();
        int height = r.height();
        
        // The row is picked by the rect's vertical center, so a rect that straddles a row edge
        // goes to the row that holds its center.
        int centerY = (r.top + r.bottom) / 2;
        int row = centerY / targetSize.height;
        
        int localY = r.top - row * targetSize.height;
        // Each row stands for the next tile along the horizontal strip, so x grows by one tile
        // width per row.
        int localX = r.left + row * targetSize.width;
        
        return new Rect(localX, localY, localX + width, localY + height);
    }
    
    /**
     * Fills the given descriptor in place, or a new one when ad is null, and returns it. Every
     * copied field is overwritten. Landscape and portrait both take their layout policy from the
     * single cs.layout.
     */
    private ArticleDescriptor convertContentStackToArticle(ContentStack cs, ArticleDescriptor ad, boolean isRightBinding) throws FolioReaderException {
        if (ad != null) {
            ad.id = cs.contentId;
        } else {
            ad = new ArticleDescriptor();
            ad.id = cs.contentId;
        }
        ad.formatVersion = cs.formatVersion;
        ad.targetViewerVersion = cs.targetViewerVersion;
        ad.orientations = cs.orientation;
        
        // This check comes after id, versions and orientations are written, so on failure a
        // passed-in descriptor is left partly updated.
        if (cs.targetDimensions == null) {
            throw new FolioReaderException("Missing targetDimensions");
        }
        ad.targetDimensions = cs.targetDimensions;
        // Smooth scrolling is on for an orientation when the stack lists that orientation alone or
        // BOTH.
        ad.isLandscapeSmoothscrolling = (cs.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY || cs.smoothScrolling == SupportedOrientations.BOTH);
        ad.landscapeLayoutPolicy = cs.layout;
        // Landscape tiles pair landscape assets with overlays matched by landscapeBounds. The
        // portrait list below uses portraitBounds.
        ad.landscapeTiles = buildTileList(true, cs.layout, cs.landscapeAssets, cs.landscapeOverlays, isRightBinding);
        ad.isPortraitSmoothscrolling = (cs.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY || cs.smoothScrolling == SupportedOrientations.BOTH);
        ad.portraitLayoutPolicy = cs.layout;
        ad.portraitTiles = buildTileList(false, cs.layout, cs.portraitAssets, cs.portraitOverlays, isRightBinding);
        // The TOC thumbnail is stored as its string form, or null when absent.
        ad.tocThumbnail = cs.toc != null ? cs.toc.toString(): null;
        ad.lastUpdated = cs.lastUpdated;
        ad.alwaysDisplayOverlays = cs.alwaysDisplayOverlays;
        ad.enableZooming = cs.enableZooming;
        ad.title = cs.title;
        ad.description = cs.description;
        ad.author = cs.author;
        ad.kicker = cs.kicker;
        ad.tags = cs.tags;
        ad.intents = cs.intents;
        ad.hasPhoto = cs.hasPhoto;
        ad.hasVideo = cs.hasVideo;
        ad.hasAudio = cs.hasAudio;
        ad.hasSlideshow = cs.hasSlideshow;
        ad.isAdvertisement = cs.isAdvertisement;
        ad.hideFromToc = cs.hideFromToc;
        ad.otherMetadata = cs.otherMetadata;
        ad.section = cs.section;
        ad.isTrustedContent = cs.isTrustedContent;
        
        return ad;
    }
    
    /**
     * Returns null when there are no assets. Otherwise it returns one Tile per asset in order,
     * numbered from 0. Tiles with a known content size sit end to end, along x for HORIZONTAL and
     * along y otherwise. For example, two 768x1024 horizontal assets get (0, 0, 768, 1024) and
     * (768, 0, 1536, 1024). An overlay is added to every tile its rect intersects, so one spanning
     * two tiles appears on both.
     */
    private List<Tile> buildTileList(boolean isLandscape, LayoutType layoutType, List<ContentStackAsset> contentStackAssets, List<Overlay> overlays, boolean isRightBinding) throws FolioReaderException {
        
        List<Tile> tiles = null;
        
        if (contentStackAssets != null) {
        
            tiles = new ArrayList<Tile>();
            int tileCount = 0;
            int offsetX = 0;
            int offsetY = 0;
            
            for (ContentStackAsset csAsset : contentStackAssets) {
                
                // csAsset.content must be non-null because its size is read below. The scrubber
                // and thumbnail renditions are optional.
                final Asset contentAsset = createAssetFromAssetRendition(csAsset.content);
                final Asset scrubberAsset;
                if (csAsset.scrubber != null) {
                    scrubberAsset = createAssetFromAssetRendition(csAsset.scrubber);
                } else {
                    scrubberAsset = null;
                }
                
                final Asset thumbnailAsset;
                if (csAsset.thumbnail != null) {
                    thumbnailAsset = createAssetFromAssetRendition(csAsset.thumbnail);
                } else {
                    thumbnailAsset = null;
                }
                
                Rect bounds = null;
                // An asset without a size gets null bounds, does not advance the offset and
                // receives no overlays. The next sized tile starts where the last sized one ended.
                if (csAsset.content.size != null) {
                    bounds = new Rect(offsetX, offsetY, offsetX + csAsset.content.size.width, offsetY + csAsset.content.size.height);
                    if (layoutType == LayoutType.HORIZONTAL) {
                        offsetX += csAsset.content.size.width;
                    } else {
                        offsetY += csAsset.content.size.height;
                    }
                }
                
                final Tile tile = new Tile(tileCount, contentAsset, bounds, thumbnailAsset, scrubberAsset);
                
                if (bounds != null && overlays != null) {
                    for (Overlay overlay : overlays) {
                        Rect r = (isLandscape ? overlay.landscapeBounds : overlay.portraitBounds);
                        // Rect.intersects needs real overlap, so an overlay that only touches a
                        // tile's edge is not attached to that tile.
                        if (r != null && Rect.intersects(r, tile.bounds)) {
                            tile.overlays.add(overlay);
                        }
                    }
                }
                
                tiles.add(tile);
                ++tileCount;
            }
            
            // Only horizontal strips are mirrored; vertical stacks keep their top-to-bottom order
            // under right binding.
            if (isRightBinding && layoutType == LayoutType.HORIZONTAL) {
                // Reverse all the tile and overlay bounds

                relayoutTilesToRightBinding(tiles, isLandscape);
            }
        }
        
        return tiles;
    }
    
    /**
     * Reverses the list and repacks the tiles from x = 0 with widths kept, so the original last
     * tile comes first. Tile numbers given at construction stay as they were, so they now run
     * opposite to list order. Every tile needs non-null bounds. Example: 768-wide tiles at 0 and
     * 768 swap, and an overlay at x 800 on the old second tile moves to 800 - 768 + 0 = 32.
     */
    private void relayoutTilesToRightBinding(List<Tile> tiles, boolean isLandscape) {
        Collections.reverse(tiles);
        int currentOffset = 0;
        // An overlay attached to more than one tile shares one rect, so it is moved only once.
        final Set<Overlay> movedOverlays = new HashSet<Overlay>();
        
        for (Tile tile : tiles) {
            int tileWidth = tile.bounds.right - tile.bounds.left;
            for (Overlay overlay : tile.overlays) {
                if (!movedOverlays.add(overlay)) {
                    continue;
                }
                Rect r = (isLandscape ? overlay.landscapeBounds : overlay.portraitBounds);
                // The two offsets add up to a pure horizontal shift of currentOffset minus the
                // tile's old left. Rects are mutated in place, so the stack's overlay lists see
                // the change. A shared overlay follows whichever of its tiles comes first after
                // the reversal.
                r.offset(-tile.bounds.left, -tile.bounds.top);
                r.offset(currentOffset, tile.bounds.top);
            }
            // Top and bottom are kept, so tiles move only horizontally.
            tile.bounds.set(currentOffset, tile.bounds.top, currentOffset + tileWidth, tile.bounds.bottom);
            currentOffset += tileWidth;
        }
    }
    
    /**
     * A null rendition yields a null asset. Each known type maps to its Asset class with the same
     * source and size, and any other type aborts the read.
     */
    private Asset createAssetFromAssetRendition(AssetRendition assetRendition) throws FolioReaderException {
        
        if (assetRendition == null) {
            return null;
        }
        
        Asset asset = null;
        
        switch (assetRendition.type) {
        case HTML:
            asset = new HtmlAsset(assetRendition.source, assetRendition.size);
            break;
        case PDF:
            asset = new PdfAsset(assetRendition.source, getPageIndexFromFragment(assetRendition.source), assetRendition.size);
            break;
        case RASTER:
            asset = new RasterAsset(assetRendition.source, assetRendition.size);
            break;
        default:
            throw new FolioReaderException("Internal error: unexpected asset rendition type");
        }
        
        return asset;
    }
    
    /**
     * The URI fragment holds a decimal page number: "#3" gives 3, and no fragment gives 1. A
     * non-numeric fragment throws NumberFormatException, which readArticleFolioXml wraps in
     * FolioReaderException.
     */
    private int getPageIndexFromFragment(Uri uri) {
        String fragment = uri.getFragment();
        return (fragment != null ? Integer.parseInt(fragment, 10) : 1);
    }
    
    /**
     * Collects each button's non-empty default and selected asset ids into skinIds, so those
     * images can be kept out of the slideshow's states.
     */
    private void determineButtonSkinIds(List<SlideshowOverlay.Button> buttons, Set<String> skinIds) {
        for  (SlideshowOverlay.Button buttonSpec : buttons) {
            if (buttonSpec.defaultId != null && !buttonSpec.defaultId.isEmpty()) {
                skinIds.add(buttonSpec.defaultId);
            }
            if (buttonSpec.selectedId != null && !buttonSpec.selectedId.isEmpty()) {
                skinIds.add(buttonSpec.selectedId);
            }
        }
    }
    
    /**
     * Index 1 gives "S1" and 2 gives "S2". Both orientation loops count from 1, which is how a
     * landscape image finds the portrait state with the same index.
     */
    private final String synthesizeStateId(int index) {
        final StringBuilder builder = new StringBuilder();
		builder.append("S");
		builder.append(index);
		return builder.toString();
    }
    
    /**
     * Truncates toward zero: 1.5 s gives 1500 ms and 0.0004 s gives 0.
     */
    private final int secondsToMs(float val) {
        return (int)(val * 1000f);
    }
    
    /**
     * Copies loop count, direction and stop-at-last from the slideshow and converts the
     * auto-transition duration to milliseconds. toggle is always set.
     */
    private final OverlayAction createPlayAction(SlideshowOverlay ss) {
        PlaySlideshowOverlayAction playAction = new PlaySlideshowOverlayAction();
        playAction.loopCount = ss.loopCount;
        playAction.delayInMs = secondsToMs(ss.autoTransitionDuration);
        playAction.reverseDirection = ss.reverseImageOrder;
        playAction.stopAtEnd = ss.autoPlayStopAtLast;
        playAction.toggle = true;
        return playAction;
    }
    
    /**
     * autoStart adds an ENTERVIEW binding that plays the slideshow. When autoStartDelay is
     * positive, the play action is wrapped in a SEQUENCE after a sleep, so 0.5 s gives a 500 ms
     * sleep. tapEnabled adds a CLICK binding that plays and a DOUBLECLICK binding that resets.
     */
    private final void setUpMSOBindingsAndEvents(MultiStateOverlay mso, SlideshowOverlay ss) {
        
        OverlayAction playAction = null;
        
        if (ss.autoStart) {
            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            playAction = createPlayAction(ss);
            if (ss.autoStartDelay > 0f) {
                // prepend a sleep action
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.timeInMs = secondsToMs(ss.autoStartDelay);
                group.actions = new ArrayList<>();
                group.actions.add(sleep);
                group.actions.add(playAction);
                binding.action = group;
            } else {
                binding.action = playAction;
            }
            mso.bindings.add(binding);
        }
        
        if (ss.tapEnabled) {
            OnEventOverlayBinding bindingPlay = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            // When autoStart is also on, the click binding shares the play action object built for
            // the enter-view binding instead of making a second one.
            bindingPlay.action = (playAction != null ? playAction : createPlayAction(ss));
            mso.bindings.add(bindingPlay);
         
            OnEventOverlayBinding bindingReset = new OnEventOverlayBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
            ResetOverlayAction resetAction = new ResetOverlayAction();
            bindingReset.action = resetAction;
            mso.bindings.add(bindingReset);
        }
    }
    
    /**
     * Offsets a child rect given relative to its container by the container's top-left. Example: a
     * container at (100, 200) and child (10, 20, 60, 80) give (110, 220, 160, 280).
     */
    private Rect boundsInStackCoords(Rect containerBounds, Rect childBounds) {
        return new Rect(containerBounds.left + childBounds.left, containerBounds.top + childBounds.top, containerBounds.left + childBounds.right, containerBounds.top + childBounds.bottom);
    }

    /**
     * Replaces one slideshow with a MultiStateOverlay followed by one ButtonOverlay per layout
     * button, appended to the list in that order. The MSO holds one state per non-skin image. Each
     * state carries a full-size ImageOverlay for that image. The MSO's bounds are the layout's
     * display area moved by the slideshow's own bounds.
     */
    private void convertSlideshowToMSO(SlideshowOverlay ss, List<Overlay> overlaysWithoutObsoleteTypes) throws FolioReaderException {
        
        final MultiStateOverlay mso = new MultiStateOverlay(ss.id);
        // A slideshow not selected by default stays hidden until triggered. Leaving swipeStop off
        // turns on circular viewing.
        mso.hiddenUntilTriggered = (!ss.defaultSelected);
        mso.circularViewEnabled = (!ss.swipeStop);
        mso.swipeBehavior = (ss.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE);
        // The cross-fade delay becomes the state transition time; without cross-fade, state
        // changes are immediate.
        if (ss.crossFadeImages) {
            mso.stateTransitionDuration = secondsToMs(ss.crossFadeImageDelay);
        } else {
            mso.stateTransitionDuration = 0;
        }
        
        setUpMSOBindingsAndEvents(mso, ss);
        
        overlaysWithoutObsoleteTypes.add(mso);
        
        // Skin ids from both layouts are pooled, so an image used as a button skin in either
        // orientation is left out of the states of both.
        Set<String> buttonSkinIds = new HashSet<String>();
        
        if (ss.portraitLayout != null) {
            mso.portraitBounds = boundsInStackCoords(ss.portraitBounds, ss.portraitLayout.displayBounds);
            if (ss.portraitLayout.buttons != null) {
                determineButtonSkinIds(ss.portraitLayout.buttons, buttonSkinIds);
            }
        }
        
        if (ss.landscapeLayout != null) {
            mso.landscapeBounds = boundsInStackCoords(ss.landscapeBounds, ss.landscapeLayout.displayBounds);
            if (ss.landscapeLayout.buttons != null) {
                determineButtonSkinIds(ss.landscapeLayout.buttons, buttonSkinIds);
            }
        }
        
        // Maps each image key to its state name so that buttons targeting a specific image can
        // find the state to show.
        Map<String, String> stateNamesByAssetKey = new HashMap<String, String>();
        
        if (ss.portraitAssets != null) {
            
            // Create states for portrait
            
            int stateIndex = 1;
            // States are numbered in the key iteration order of the asset map, so S1, S2 and so on
            // follow that order.
            for (String key : ss.portraitAssets.keySet()) {
                // Exclude skin assets
                if (buttonSkinIds.contains(key)) {
                    continue;
                }
                
                String stateName = synthesizeStateId(stateIndex++);
                stateNamesByAssetKey.put(key, stateName);
                
                MultiStateOverlay.State state = new MultiStateOverlay.State(stateName, mso);
                mso.states.put(stateName, state);
                
                ImageOverlay image = new ImageOverlay(stateName);
                // The image fills the whole MSO, which needs portrait bounds, and those are only
                // set when a portrait layout exists.
                image.portraitBounds = new Rect(0, 0, mso.portraitBounds.width(), mso.portraitBounds.height());
                image.portraitAsset = ss.portraitAssets.get(key);
                if (image.portraitAsset == null) {
                    throw new FolioReaderException("Failed to resolve image overlay asset for slideshow state");
                }
                
                state.portraitChildren.add(image);
                
                // With reverseImageOrder each new state replaces the default, so the last one
                // wins; otherwise the first state created stays the default.
                if (mso.defaultState == null || ss.reverseImageOrder) {
                    mso.defaultState = state;
                }
            }
        }
        
        if (ss.landscapeAssets != null) {
            // Create states for landscape
            
            int stateIndex = 1;
            for (String key : ss.landscapeAssets.keySet()) {
                // Exclude skin assets
                if (buttonSkinIds.contains(key)) {
                    continue;
                }
                
                String stateName = synthesizeStateId(stateIndex++);
                stateNamesByAssetKey.put(key, stateName);
                
                // Reuse the portrait state with the same index, if there is one
                MultiStateOverlay.State state = mso.states.get(stateName);
                
                // A landscape image with no portrait state at the same index gets its own state
                // here, so the landscape side can have more states than the portrait side.
                if (state == null) {
                    stateNamesByAssetKey.put(key, stateName);
                    state = new MultiStateOverlay.State(stateName, mso);
                    mso.states.put(stateName, state);
                }
                
                ImageOverlay image = new ImageOverlay(stateName);
                image.landscapeBounds = new Rect(0, 0, mso.landscapeBounds.width(), mso.landscapeBounds.height());
                image.landscapeAsset = ss.landscapeAssets.get(key);
                if (image.landscapeAsset == null) {
                    throw new FolioReaderException("Failed to resolve image overlay asset for slideshow state");
                }
                
                state.landscapeChildren.add(image);
                
                // When portrait states exist and reverseImageOrder is off, the default chosen in
                // the portrait loop is kept.
                if (mso.defaultState == null || ss.reverseImageOrder) {
                    mso.defaultState = state;
                }
            }
        }
        
        // Buttons are emitted per orientation, and each carries only that orientation's bounds and
        // skins.
        if (ss.portraitLayout != null && ss.portraitLayout.buttons != null) {
            createSlideshowButtons(ss, true, stateNamesByAssetKey, mso.id, mso.stateTransitionDuration, overlaysWithoutObsoleteTypes);
        }

        if (ss.landscapeLayout != null && ss.landscapeLayout.buttons != null) {
            createSlideshowButtons(ss, false, stateNamesByAssetKey, mso.id, mso.stateTransitionDuration, overlaysWithoutObsoleteTypes);
        }
    }
    
    /**
     * Returns a new list in the same order. Every ContainerOverlay in it is replaced by its
     * converted form, recursing through nested containers. All other overlays, slideshows
     * included, pass through unchanged.
     */
    private List<Overlay> convertObsoleteOverlays(ContainerOverlay container, List<Overlay> overlays) {
        List<Overlay> convertedList = new ArrayList<Overlay>(overlays.size());
        
        for (Overlay childOverlay : overlays) {
            if (childOverlay instanceof ContainerOverlay) {
                convertedList.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay)childOverlay));
            } else {
                convertedList.add(childOverlay);
            }
        }
        
        return convertedList;
    }
    
    /**
     * Picks a replacement from the container's contents. With states it becomes a
     * MultiStateOverlay. Without scroll events it may collapse into one combined ImageOverlay or a
     * single pulled-up child, or stay as is when it has no children. Every other case becomes a
     * ScrollableFrameOverlay around the converted children.
     */
    private Overlay convertContainerToMsoOrScrollableFrame(ContainerOverlay container) {

        // First convert any nested containers
        List<Overlay> convertedPortraitChildren = convertObsoleteOverlays(container, container.portraitChildren);
        // Children are converted before the container is, so states and frames refer to overlays
        // that are already converted.
        List<Overlay> convertedLandscapeChildren = convertObsoleteOverlays(container, container.landscapeChildren);
        
        Overlay retval;
        
        if (container.overlayStates != null && !container.overlayStates.isEmpty()) {
            
            // This should be a multistate overlay
            final MultiStateOverlay mso = new MultiStateOverlay(container.id);
            mso.bindings.addAll(container.bindings);
            mso.circularViewEnabled = container.circularViewEnabled;
            mso.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            mso.hiddenUntilTriggered = container.hiddenUntilTriggered;
            mso.landscapeBounds = container.landscapeBounds;
            mso.portraitBounds = container.portraitBounds;
            mso.stateTransitionDuration = container.stateTransitionDuration;
            
            // Only CHANGE_STATE swipe events set the swipe behavior, and when several are present
            // the last one wins.
            for (OverlayEvent event : container.overlayEvents) {
                if (event.handler == OverlayEvent.Handler.CHANGE_STATE && event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                    if (event.reverseDirection) {
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
                    } else {
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                    }
                } else if (event.handler == OverlayEvent.Handler.CHANGE_STATE && event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
                    if (event.reverseDirection) {
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
                    } else {
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL;
                    }
                }
            }
            
            // Children are indexed by id; a later child with a duplicate id replaces the earlier
            // one in the map.
            Map<String, Overlay> portraitOverlaysById = new HashMap<String, Overlay>();
            for (Overlay o : convertedPortraitChildren) {
                portraitOverlaysById.put(o.id, o);
            }
            
            Map<String, Overlay> landscapeOverlaysById = new HashMap<String, Overlay>();
            for (Overlay o : convertedLandscapeChildren) {
                landscapeOverlaysById.put(o.id, o);
            }
            
            for (String stateName : container.overlayStates.keySet()) {
                MultiStateOverlay.State state = new MultiStateOverlay.State(stateName, mso);
                
                // A state's child id is looked up in both orientations, so it may add an overlay
                // to portrait, landscape, both or neither. Unknown ids are skipped.
                for (String stateChildId : container.overlayStates.get(stateName)) {
                    Overlay o = portraitOverlaysById.get(stateChildId);
                    if (o != null) {
                        state.portraitChildren.add(o);
                    }
                    o = landscapeOverlaysById.get(stateChildId);
                    if (o != null) {
                        state.landscapeChildren.add(o);
                    }
                }
                
                mso.states.put(state.id, state);
            }
            
            if (mso.states.size() == 0) {
                throw new IllegalStateException();
            }
            
            // A default name that matches no state falls back to the first entry in the states
            // map's iteration order.
            mso.defaultState = mso.states.get(container.defaultState);
            if (mso.defaultState == null) {
                Iterator<Map.Entry<String, MultiStateOverlay.State>> iter = mso.states.entrySet().iterator();
                if (iter.hasNext()) {
                    mso.defaultState = iter.next().getValue();
                }
            }
            retval = mso;
            
        } else {
            final ScrollableFrameOverlay scrollOverlay;
            
            boolean allowVerticalScroll = false;
            boolean allowHorizontalScroll = false;
            
            if (container.overlayEvents != null && !container.overlayEvents.isEmpty()) {
                for (OverlayEvent event : container.overlayEvents) {
                    if (event.handler == OverlayEvent.Handler.SCROLL && event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                        allowHorizontalScroll = true;
                    } else if (event.handler == OverlayEvent.Handler.SCROLL && event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
                        allowVerticalScroll = true;
                    }
                }
            }
            
            if (!allowVerticalScroll && !allowHorizontalScroll) {
                // One image per orientation merges into a single ImageOverlay with the container's
                // id, and portrait-side settings such as justification and scaling win. Any other
                // pair of single children falls through to a scrollable frame.
                if (convertedPortraitChildren.size() == 1 && convertedLandscapeChildren.size() == 1) {
                    Overlay portraitChild = convertedPortraitChildren.get(0);
                    Overlay landscapeChild = convertedLandscapeChildren.get(0);
                    if (portraitChild instanceof ImageOverlay && landscapeChild instanceof ImageOverlay) {
                        ImageOverlay combined = new ImageOverlay(container.id);
                        ImageOverlay portraitImage = (ImageOverlay)portraitChild;
                        ImageOverlay landscapeImage = (ImageOverlay)landscapeChild;
                        combined.backgroundColor = portraitImage.backgroundColor;
                        combined.contentDescriptionForAutomation = portraitImage.contentDescriptionForAutomation;
                        combined.horizontalJustification = portraitImage.horizontalJustification;
                        combined.landscapeAsset = landscapeImage.landscapeAsset;
                        combined.landscapeBounds = landscapeImage.landscapeBounds;
                        // Child rects are relative to the container, so they are moved by its
                        // origin. The child's own Rect objects are changed in place and reused.
                        combined.landscapeBounds.offset(container.landscapeBounds.left, container.landscapeBounds.top);
                        combined.landscapePdfThumbnail = landscapeImage.landscapePdfThumbnail;
                        combined.portraitAsset = portraitImage.portraitAsset;
                        combined.portraitBounds = portraitImage.portraitBounds;
                        combined.portraitBounds.offset(container.portraitBounds.left, container.portraitBounds.top);
                        combined.portraitPdfThumbnail = portraitImage.portraitPdfThumbnail;
                        combined.scalingBehavior = portraitImage.scalingBehavior;
                        combined.verticalJustification = portraitImage.verticalJustification;
                        return combined;
                    }
                } else if (convertedPortraitChildren.size() == 1 && convertedLandscapeChildren.isEmpty()) {
                    // We can pull up this convertedChild to the level of this container
                    final Overlay pulledOverlay = convertedPortraitChildren.get(0);
                    // The pulled child takes the container's id, so a parent container's state
                    // lists, which look children up by id, still find it.
                    pulledOverlay.id = container.id;
                    pulledOverlay.portraitBounds.offset(container.portraitBounds.left, container.portraitBounds.top);
                    return pulledOverlay;
                } else if (convertedLandscapeChildren.size() == 1 && convertedPortraitChildren.isEmpty()) {
                    // We can pull up this convertedChild to the level of this container
                    final Overlay pulledOverlay = convertedLandscapeChildren.get(0);
                    pulledOverlay.id = container.id;
                    pulledOverlay.landscapeBounds.offset(container.landscapeBounds.left, container.landscapeBounds.top);
                    return pulledOverlay;
                } else if (convertedLandscapeChildren.isEmpty() && convertedPortraitChildren.isEmpty()) {
                    // If there are no child overlays, just retain the original
                    return container;
                }
            }
            
            // Reached when scrolling is allowed or when the children fit none of the shortcuts
            // above, for example two portrait children.
            scrollOverlay = new ScrollableFrameOverlay(container.id);
            scrollOverlay.allowHorizontalScroll = allowHorizontalScroll;
            scrollOverlay.allowVerticalScroll = allowVerticalScroll;
            scrollOverlay.bindings.addAll(container.bindings);
            scrollOverlay.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            scrollOverlay.landscapeBounds = container.landscapeBounds;
            scrollOverlay.portraitBounds = container.portraitBounds;
            scrollOverlay.showScrollIndicators = container.showScrollIndicators;
            scrollOverlay.portraitChildren.addAll(convertedPortraitChildren);
            scrollOverlay.landscapeChildren.addAll(convertedLandscapeChildren);
            
            retval = scrollOverlay;
        }
        return retval;
    }
    
    /**
     * Emits one ButtonOverlay per button in the chosen orientation's layout. Ids follow msoId +
     * "_Button_" + n + "P_" or "L_" + target, so a next button in portrait becomes
     * "gallery_Button_1P_nextSlide" and a button for the third image "gallery_Button_2P_S3".
     */
    private void createSlideshowButtons(SlideshowOverlay ss, boolean isPortrait, Map<String, String> stateNamesByAssetKey, String msoName, int stateTransitionDuration, List<Overlay> overlaysWithoutObsoleteTypes) throws FolioReaderException {
         
        SlideshowOverlay.Layout layout = (isPortrait ? ss.portraitLayout : ss.landscapeLayout);
        
        int buttonNumber = 1;
        StringBuilder buttonId = new StringBuilder();
        for (SlideshowOverlay.Button slideshowButton : layout.buttons) {
            
            String targetId = slideshowButton.targetId;
            String stateText = null;
            boolean isNext = false;
            String orientationText = (isPortrait ? "P_" : "L_");
            boolean stopAtEnd = false;
            
            // The builder is shared across buttons, so it is cleared before each id is built.
            buttonId.setLength(0);
            buttonId.append(msoName).append("_Button_").append(buttonNumber++).append(orientationText);
            
            // targetId must be non-null because equals is called on it.
            if (targetId.equals("nextSlide")) {
                // This is a next button
                buttonId.append(targetId);
                isNext = true;
            } else if (targetId.equals("previousSlide")) {
                // This is a previous button
                isNext = false;
                // Here stopAtEnd only routes a previous button into the navigation branch below.
                // The action's own stopAtEnd comes from the button's stopEnabled.
                stopAtEnd = true;
                buttonId.append(targetId);
            } else {
                // Any other target is an image key. It maps to that image's state name, or to null
                // when the key has no state, for example a skin.
                stateText = stateNamesByAssetKey.get(targetId);
                buttonId.append(stateText);
            }
            
            ButtonOverlay buttonOverlay = new ButtonOverlay(buttonId.toString());
            Map<String, ? extends Asset> assets = null;
            if (isPortrait) {
                buttonOverlay.portraitBounds = boundsInStackCoords(ss.portraitBounds, slideshowButton.bounds);
                assets = ss.portraitAssets;
            } else {
                buttonOverlay.landscapeBounds = boundsInStackCoords(ss.landscapeBounds, slideshowButton.bounds);
                assets = ss.landscapeAssets;
            }
            
            if (assets == null) {
                throw new FolioReaderException("Unexpected null assets list for slideshow");
            }
            
            // A null or empty skin id leaves that skin unset, but an id naming no asset aborts the
            // read.
            if (slideshowButton.defaultId != null && !slideshowButton.defaultId.isEmpty()) {
                Asset asset = assets.get(slideshowButton.defaultId);
                if (asset != null) {
                    if (isPortrait) {
                        buttonOverlay.portraitNormalAsset = asset;
                    } else {
                        buttonOverlay.landscapeNormalAsset = asset;
                    }
                } else {
                    throw new FolioReaderException("Failed to resolve asset for slideshow button");
                }
            }
            
            if (slideshowButton.selectedId != null && !slideshowButton.selectedId.isEmpty()) {
                Asset asset = assets.get(slideshowButton.selectedId);
                if (asset != null) {
                    if (isPortrait) {
                        buttonOverlay.portraitDownAsset = asset;
                    } else {
                        buttonOverlay.landscapeDownAsset = asset;
                    }
                } else {
                    throw new FolioReaderException("Failed to resolve asset for slideshow button");
                }
            }
            
            if (!isNext && stopAtEnd == false) {
                // A button for a specific state is selected while the overlay shows that state
                final MatchOverlayBinding dynamicStateMatchBinding = new MatchOverlayBinding();
                dynamicStateMatchBinding.target = msoName;
                dynamicStateMatchBinding.attributeToMatch = "state";
                dynamicStateMatchBinding.valueToMatch = stateText;
                dynamicStateMatchBinding.attributeToSet = "selected";
                dynamicStateMatchBinding.valueToSetIfMatch = "true";
                dynamicStateMatchBinding.valueToSetIfNoMatch = "false";
                buttonOverlay.bindings.add(dynamicStateMatchBinding);
                
                // Also add a simple binding to take us to the right state when clicked
                OnEventOverlayBinding clickBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
                changeState.target = msoName;
                changeState.state = stateText;
                clickBinding.action = changeState;
                buttonOverlay.bindings.add(clickBinding);
                
                // Direct jumps use the slideshow's cross-fade time, while next and previous steps
                // below use 0.
                buttonOverlay.stateTransitionDuration = stateTransitionDuration;
            } else {
                OnEventOverlayBinding nextBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                
                // Next and previous buttons differ only in this flag and in their ids.
                NextStateOverlayAction nextState = new NextStateOverlayAction(isNext);
                nextState.target = msoName;
                nextState.stopAtEnd = slideshowButton.stopEnabled;
                nextBinding.action = nextState;
                buttonOverlay.bindings.add(nextBinding);
                
                buttonOverlay.stateTransitionDuration = 0;
            }
            overlaysWithoutObsoleteTypes.add(buttonOverlay);
        }
    }
    
    /**
     * Converts each slideshow or container in the list once and maps the original to its
     * replacement list. The containsKey check means an overlay in both the portrait and landscape
     * lists is converted at its first sighting, and both lists later receive the same
     * replacements. A container yields exactly one replacement; a slideshow yields its MSO plus
     * buttons.
     */
    private void convertObsoleteOverlaysInList(ContainerOverlay container, List<Overlay> overlays, Map<Overlay, List<Overlay>> convertedOverlaysMap) throws FolioReaderException {
        
        for (Overlay overlay : overlays) {
            if (overlay instanceof SlideshowOverlay && !convertedOverlaysMap.containsKey(overlay)) {
                List<Overlay> convertedOverlays = new ArrayList<Overlay>();
                convertSlideshowToMSO((SlideshowOverlay)overlay, convertedOverlays);
                convertedOverlaysMap.put(overlay, convertedOverlays);
            } else if (overlay instanceof ContainerOverlay && !convertedOverlaysMap.containsKey(overlay)) {
                List<Overlay> convertedOverlays = new ArrayList<Overlay>();
                convertedOverlays.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay)overlay));
                convertedOverlaysMap.put(overlay, convertedOverlays);
            }
        }
    }
    
    /**
     * Removes the first occurrence of original and inserts the converted overlays at its former
     * position, in order. Only those with bounds for this orientation go in, so a portrait-only
     * button is dropped from the landscape list. Example: [A, S, B] with S converted to [mso,
     * btnP] gives [A, mso, btnP, B] in portrait. If original is absent, nothing changes.
     */
    private void replaceOverlayWithConvertedEquivalent(List<Overlay> overlayList, Overlay original, List<Overlay> converted, boolean isPortrait) {
        int index = overlayList.indexOf(original);
        if (index >= 0) {
            overlayList.remove(index);
            if (!converted.isEmpty()) {
                int insCount = 0;
                for (Overlay o : converted) {
                    if ((isPortrait && o.portraitBounds != null) || (!isPortrait && o.landscapeBounds != null)) {
                        overlayList.add(index + insCount, o);
                        insCount++;
                    }
                }
            }
        }
    }
    
    /**
     * Works in three phases: convert every obsolete overlay at the top level of either list,
     * splice each replacement into both lists, then optimize scrollable frames. Optimization only
     * runs when something was converted.
     */
    private void convertObsoleteOverlaysInContentStack(ContentStack contentStack) throws FolioReaderException {
        final Map<Overlay, List<Overlay>> mapOfConversions = new HashMap<Overlay, List<Overlay>>();
        
        // We need to walk all overlays and, in dependency (child-parent) order,
        // build separate lists of landscape and portrait overlays without any
        // containers or slideshows. Convert the landscape and portrait overlays
        // as well.
        
        if (contentStack.portraitOverlays != null) {
            convertObsoleteOverlaysInList(null, contentStack.portraitOverlays, mapOfConversions);
        }
        
        if (contentStack.landscapeOverlays != null) {
            convertObsoleteOverlaysInList(null, contentStack.landscapeOverlays, mapOfConversions);
        }
        
        if (!mapOfConversions.isEmpty()) {
            // Entry order does not change the result because each original's position is looked up
            // again after the earlier splices.
            for (Map.Entry<Overlay, List<Overlay>> entry : mapOfConversions.entrySet()) {
                Overlay original = entry.getKey();
                List<Overlay> converted = entry.getValue();
                
                if (contentStack.portraitOverlays != null) {
                    replaceOverlayWithConvertedEquivalent(contentStack.portraitOverlays, original, converted, true);
                }
                
                if (contentStack.landscapeOverlays != null) {
                    replaceOverlayWithConvertedEquivalent(contentStack.landscapeOverlays, original, converted, false);
                }
            }
            
            if (contentStack.portraitOverlays != null) {
                optimizeOverlays(null, contentStack.portraitOverlays);
            }
            
            if (contentStack.landscapeOverlays != null) {
                optimizeOverlays(null, contentStack.landscapeOverlays);
            }
        }
    }
    
    /**
     * Optimizes nested frames first. When the frame sits in an MSO state and allows no scrolling,
     * its children are lifted into the state lists in its place. The scrollable extents and chunk
     * grids are computed afterwards.
     */
    private void optimizeScrollableFrameOverlay(MultiStateOverlay.State state, ScrollableFrameOverlay sfo) {
        // Nested frames are passed no state, so a frame inside a frame is never lifted out, only
        // measured and chunked.
        optimizeOverlays(null, sfo.landscapeChildren);
        optimizeOverlays(null, sfo.portraitChildren);
        // If neither horizontal nor vertical scrolling is enabled, we can pull all these children out of the scrollable frame.
        if (state != null && (!sfo.allowHorizontalScroll && !sfo.allowVerticalScroll) && (!sfo.landscapeChildren.isEmpty() || !sfo.portraitChildren.isEmpty())) {
            // The offsets must be applied before the splice, because offsetPulledChildren acts
            // only while the frame is still in the state list.
            offsetPulledChildren(state.landscapeChildren, sfo, false);
            offsetPulledChildren(state.portraitChildren, sfo, true);
            replaceOverlayWithConvertedEquivalent(state.landscapeChildren, sfo, sfo.landscapeChildren, false);
            replaceOverlayWithConvertedEquivalent(state.portraitChildren, sfo, sfo.portraitChildren, true);
        }
        sfo.portraitScrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.portraitBounds, sfo.portraitChildren, Orientation.PORTRAIT);
        sfo.landscapeScrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.landscapeBounds, sfo.landscapeChildren, Orientation.LANDSCAPE);
        
        // The grids are built from the scrollable bounds, so these must be computed first.
        sfo.portraitOverlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.portraitBounds, sfo.portraitScrollableBounds, sfo.portraitChildren, Orientation.PORTRAIT);
        sfo.landscapeOverlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.landscapeBounds, sfo.landscapeScrollableBounds, sfo.landscapeChildren, Orientation.LANDSCAPE);
    }
    
    /**
     * Moves the frame's children by the frame's origin into the state's coordinates, when the
     * frame sits in that state list.
     */
    private void offsetPulledChildren(List<Overlay> stateChildren, ScrollableFrameOverlay sfo, boolean isPortrait) {
        Rect frameBounds = (isPortrait ? sfo.portraitBounds : sfo.landscapeBounds);
        if (frameBounds == null || !stateChildren.contains(sfo)) {
            return;
        }
        // Child rects change in place: a frame at (40, 60) moves child (0, 0, 100, 50) to (40, 60,
        // 140, 110).
        for (Overlay child : (isPortrait ? sfo.portraitChildren : sfo.landscapeChildren)) {
            Rect r = (isPortrait ? child.portraitBounds : child.landscapeBounds);
            if (r != null) {
                r.offset(frameBounds.left, frameBounds.top);
            }
        }
    }

    /**
     * Starts from the frame's own size at origin 0, 0 and widens it along each allowed scroll axis
     * to cover every child's rect, in frame-local coordinates. Example: a 300x200 frame with
     * horizontal scrolling and children spanning x -50 to 700 gives (-50, 0, 700, 200). Returns
     * null when the frame has no bounds for this orientation.
     */
    private Rect getScrollableFrameScrollableBounds(ScrollableFrameOverlay sfo, Rect bounds, List<Overlay> children, Orientation orientation) {
        Rect scrollableBounds = null;
        
        if (bounds != null) {
            int maxX = bounds.width();
            int minX = 0;
            int maxY = bounds.height();
            int minY = 0;
            
            if (sfo.allowHorizontalScroll) {
                for (Overlay child : children) {
                    Rect childBounds = (orientation == Orientation.LANDSCAPE ? child.landscapeBounds : child.portraitBounds);
                    if (childBounds.right > maxX) {
                        maxX = childBounds.right;
                    }
                    if (childBounds.left < minX) {
                        minX = childBounds.left;
                    }
                }
            }
            
            if (sfo.allowVerticalScroll) {
                for (Overlay child : children) {
                    Rect childBounds = (orientation == Orientation.LANDSCAPE ? child.landscapeBounds : child.portraitBounds);
                    if (childBounds.bottom > maxY) {
                        maxY = childBounds.bottom;
                    }
                    if (childBounds.top < minY) {
                        minY = childBounds.top;
                    }
                }
            }
            
            scrollableBounds = new Rect(minX, minY, maxX, maxY);
        }
        
        return scrollableBounds;
    }
    
    /**
     * Splits the scrollable area into frame-sized cells indexed [column][row], each listing the
     * children that overlap or lie within it. Example: a 300x200 frame over (-50, 0, 700, 200)
     * gives ceil(750 / 300) = 3 columns and 1 row, with cell 0 covering x -50 to 250. A child
     * spanning two cells appears in both.
     */
    private Overlay[][][] getScrollableFrameChunkGrid(ScrollableFrameOverlay sfo, Rect bounds, Rect scrollableBounds, List<Overlay> children, Orientation orientation) {
        Overlay[][][] result = null;
        
        if (bounds != null && children != null) {
            int tileWidth = bounds.width();
            int tileHeight = bounds.height();
            int numHorizontalTiles = (int)Math.ceil((double)scrollableBounds.width() / tileWidth);
            int numVerticalTiles = (int)Math.ceil((double)scrollableBounds.height() / tileHeight);
            
            result = new Overlay[numHorizontalTiles][][];
            for (int i = 0; i < result.length; ++i) {
                Overlay[][] horizontalColumn =  new Overlay[numVerticalTiles][];
                result[i] = horizontalColumn;
                for (int j = 0; j < horizontalColumn.length; ++j) {
                    // Cells start at the scrollable area's top-left, which can be negative.
                    int x = i * tileWidth + scrollableBounds.left;
                    int y = j * tileHeight + scrollableBounds.top;
                    
                    Rect tileRect = new Rect(x, y, x + tileWidth, y + tileHeight);
                    ArrayList<Overlay> chunkOverlays = new ArrayList<Overlay>();
                    for (int k = 0; k < children.size(); ++k) {
                        Overlay child = children.get(k);
                        Rect childBounds = (orientation == Orientation.LANDSCAPE ? child.landscapeBounds : child.portraitBounds);
                        if (Rect.intersects(tileRect, childBounds) || tileRect.contains(childBounds)) {
                            chunkOverlays.add(child);
                        }
                    }
                    
                    horizontalColumn[j] = chunkOverlays.toArray(new Overlay[chunkOverlays.size()]);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Walks a snapshot array because optimizeScrollableFrameOverlay can splice children into the
     * very state list being walked. Frames get the enclosing state, and MSOs recurse into each
     * state's lists with that state, so only frames directly inside a state can be lifted out.
     */
    private void optimizeOverlays(MultiStateOverlay.State state, List<Overlay> overlays) {
        // Optimize scrollable frames, walking into the states of multistate overlays
        for (Overlay childOverlay : overlays.toArray(new Overlay[overlays.size()])) {
            
            if (childOverlay instanceof ScrollableFrameOverlay) {
                ScrollableFrameOverlay sfo = (ScrollableFrameOverlay)childOverlay;
                optimizeScrollableFrameOverlay(state, sfo);
            } else if (childOverlay instanceof MultiStateOverlay) {
                MultiStateOverlay mso = (MultiStateOverlay)childOverlay;
                
                // Optimize each state
                for (Map.Entry<String, MultiStateOverlay.State> entry : mso.states.entrySet()) {
                    MultiStateOverlay.State statechild = entry.getValue();
                    optimizeOverlays(statechild, statechild.landscapeChildren);
                    optimizeOverlays(statechild, statechild.portraitChildren);
                }
            }
        }     
    }
}
