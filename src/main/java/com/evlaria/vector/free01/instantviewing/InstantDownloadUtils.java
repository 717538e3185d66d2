/*
 * Walks a folio's overlay tree and asks InstantViewingUtils to download, in the background, each
 * asset whose URI uses the file scheme, while keeping a running byte count. handleOverlays
 * dispatches on the overlay's concrete type. Multi-state and scrollable-frame overlays call back
 * into it for every portrait and landscape child, and the other handled types pass their URIs and
 * assets to handleOverlayAssetUri. Each successful download adds its returned size to
 * _bytesDownloaded, which initBackgroundDownload or resetProgress set to a starting value.
 * Failures are folded into one boolean with non-short-circuit operators, so the walk continues
 * after a failure and still tries the remaining assets.
 */
package com.evlaria.vector.free01.instantviewing;

import android.net.Uri;

import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.AudioOverlay;
import com.evlaria.vector.free01.foliomodel.ButtonOverlay;
import com.evlaria.vector.free01.foliomodel.HyperlinkOverlay;
import com.evlaria.vector.free01.foliomodel.ImageOverlay;
import com.evlaria.vector.free01.foliomodel.ImagePanOverlay;
import com.evlaria.vector.free01.foliomodel.ImageSequenceOverlay;
import com.evlaria.vector.free01.foliomodel.MultiStateOverlay;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.ScrollableFrameOverlay;
import com.evlaria.vector.free01.foliomodel.VideoOverlay;
import com.evlaria.vector.free01.foliomodel.WebviewOverlay;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InstantDownloadUtils
{

  private long                 _bytesDownloaded;
  @Inject
  InstantViewingUtils          _instantViewingUtils;
  @Inject
  StreamFactory                _streamFactory;
  @Inject
  FileUtils                    _fileUtils;
  @Inject
  FolioXmlReader               _folioXmlReader;
  @Inject
  SignalFactory                _signalFactory;
  /**
   * Starting byte count used by initBackgroundDownload when the remaining data fits in the
   * available size; declared per instance, not static.
   */
  public final long            BLOCKSIZE = 30000;
  /**
   * Only stored and returned here for callers, and cleared to 0 by resetProgress.
   */
  private long                 _previousBlock;

  public  InstantDownloadUtils()
  {
    _bytesDownloaded = 0;
    _previousBlock = 0;
  }

  public void initBackgroundDownload(long availableFolioSize, long dataToBeDownloaded)
  {
    // With 50000 available and 40000 to download, 40000 <= 50000, so the count starts at BLOCKSIZE
    // (30000). With 60000 to download it starts at 50000, and equal values also take BLOCKSIZE.
    long initialBytes = availableFolioSize;
    if (dataToBeDownloaded <= availableFolioSize)
      initialBytes = BLOCKSIZE;

    resetProgress(initialBytes);
  }

  public void resetProgress(long totalFileBytes)
  {
    // Seeds the count with the given starting value rather than zero, so the bytes added later
    // accumulate on top of it.
    _bytesDownloaded = totalFileBytes;
    _previousBlock = 0;

  }

  public void incBytesDownloaded(long incSize)
  {
    _bytesDownloaded += incSize;
  }

  public long getBytesDownloaded()
  {
    return _bytesDownloaded;
  }

  public void setPreviousBlock(long block)
  {
    _previousBlock = block;
  }
  
  public long getPreviousBlock()
  {
    return _previousBlock;
  }

  /**
   * The first matching instanceof branch wins. A null overlay, or one of a type not listed, falls
   * through and counts as success.
   */
  public boolean handleOverlays(Folio folio, Overlay overlay)
  {
    boolean isOk = true;
    if (overlay instanceof ImageOverlay)
    {
      isOk = handleImageOverlay(folio, (ImageOverlay) overlay);
    }
    else if (overlay instanceof AudioOverlay)
    {
      isOk = handleAudioOverlay(folio, (AudioOverlay) overlay);
    }
    else if (overlay instanceof VideoOverlay)
    {
      isOk = handleVideoOverlay(folio, (VideoOverlay) overlay);
    }
    else if (overlay instanceof ButtonOverlay)
    {
      isOk = handleButtonOverlay(folio, (ButtonOverlay) overlay);
    }
    else if (overlay instanceof HyperlinkOverlay)
    {
      isOk = handleHyperlinkOverlay(folio, (HyperlinkOverlay) overlay);
    }
    else if (overlay instanceof WebviewOverlay)
    {
      isOk = handleWebviewOverlay(folio, (WebviewOverlay) overlay);
    }
    else if (overlay instanceof MultiStateOverlay)
    {
      isOk = handleMultiStateOverlay(folio, (MultiStateOverlay) overlay);
    }
    else if (overlay instanceof ScrollableFrameOverlay)
    {
      isOk = handleScrollableFrameOverlay(folio, (ScrollableFrameOverlay) overlay);
    }
    else if (overlay instanceof ImagePanOverlay)
    {
      isOk = handleImagePanOverlay(folio, (ImagePanOverlay) overlay);
    }
    else if (overlay instanceof ImageSequenceOverlay)
    {
      isOk = handleImageSequenceOverlay(folio, (ImageSequenceOverlay) overlay);
    }
    return isOk;
  }

  private boolean handleImageOverlay(Folio folio, ImageOverlay overlay)
  {
    return handleAssets(folio, overlay.portraitAsset, overlay.portraitPdfThumbnail, overlay.landscapeAsset,
        overlay.landscapePdfThumbnail);
  }

  private boolean handleAudioOverlay(Folio folio, AudioOverlay overlay)
  {
    // Uses & instead of &&, so every URI and asset list is still attempted after an earlier one
    // fails.
    return handleOverlayAssetUri(folio, overlay.uri) & 
           handleAssets(folio, overlay.portraitPlayAssets) & 
           handleAssets(folio, overlay.portraitPauseAssets) & 
           handleAssets(folio, overlay.landscapePlayAssets) &
           handleAssets(folio, overlay.landscapePauseAssets);
  }

  private boolean handleVideoOverlay(Folio folio, VideoOverlay overlay)
  {
    return handleOverlayAssetUri(folio, overlay.uri);
  }

  private boolean handleButtonOverlay(Folio folio, ButtonOverlay overlay)
  {
    return handleAssets(folio, overlay.portraitDisabledAsset, overlay.portraitDownAsset, overlay.portraitNormalAsset,
        overlay.portraitSelectedAsset, overlay.landscapeDisabledAsset, overlay.landscapeDownAsset,
        overlay.landscapeNormalAsset, overlay.landscapeSelectedAsset);
  }

  private boolean handleHyperlinkOverlay(Folio folio, HyperlinkOverlay overlay)
  {
    // Each call sits on the left of &, so it runs even when isOk is already false.
    boolean isOk = handleOverlayAssetUri(folio, overlay.uri);
    isOk = handleOverlayAssetUri(folio, overlay.downStateAssetUri) & isOk;
    isOk = handleOverlayAssetUri(folio, overlay.upStateAssetUri) & isOk;

    return isOk;
  }

  private boolean handleWebviewOverlay(Folio folio, WebviewOverlay overlay)
  {
    return handleOverlayAssetUri(folio, overlay.uri);

  }

  private boolean handleMultiStateOverlay(Folio folio, MultiStateOverlay overlay)
  {
    boolean isOk = true;
    // The states' values are copied into a list before each state's portrait and landscape
    // children are walked.
    List<MultiStateOverlay.State> allStates = new ArrayList<MultiStateOverlay.State>();
    if (!overlay.states.isEmpty())
    {
      allStates.addAll(overlay.states.values());
      for (MultiStateOverlay.State state : allStates)
      {
        if (!state.portraitChildren.isEmpty())
        {
          for (Overlay child : state.portraitChildren)
          {
            // Recurses through handleOverlays first, then keeps isOk unless this child failed, so
            // a single failure leaves the result false for the rest of the loop.
            isOk = handleOverlays(folio, child) ? isOk : false;
          }
        }
        if (!state.landscapeChildren.isEmpty())
        {
          for (Overlay child : state.landscapeChildren)
          {
            isOk = handleOverlays(folio, child) ? isOk : false;
          }
        }
      }
    }
    return isOk;
  }

  private boolean handleScrollableFrameOverlay(Folio folio, ScrollableFrameOverlay overlay)
  {
    boolean isOk = true;
    if (!overlay.portraitChildren.isEmpty())
    {
      for (Overlay child : overlay.portraitChildren)
      {
        isOk = handleOverlays(folio, child) ? isOk : false;
      }
    }
    if (!overlay.landscapeChildren.isEmpty())
    {
      for (Overlay child : overlay.landscapeChildren)
      {
        isOk = handleOverlays(folio, child) ? isOk : false;
      }
    }
    return isOk;
  }

  private boolean handleImagePanOverlay(Folio folio, ImagePanOverlay overlay)
  {
    return handleAssets(folio, overlay.portraitAsset, overlay.landscapeAsset);
  }

  private boolean handleImageSequenceOverlay(Folio folio, ImageSequenceOverlay overlay)
  {
    return handleAssets(folio, overlay.portraitAssets) & handleAssets(folio, overlay.landscapeAssets);
  }

  /**
   * Varargs form: a null array or null entries are skipped, and with nothing to handle the result
   * is true.
   */
  private boolean handleAssets(Folio folio, Asset... assets)
  {
    boolean isOk = true;
    if (assets != null)
    {
      for (Asset asset : assets)
      {
        if (asset != null)
          isOk = handleOverlayAssetUri(folio, asset.uri) & isOk;
      }
    }
    return isOk;
  }

  /**
   * List form with the same rules: a null list and null elements are skipped, and every non-null
   * asset is still attempted after a failure.
   */
  private boolean handleAssets(Folio folio, List<Asset> assets)
  {
    boolean isOk = true;
    if (assets != null)
    {
      for (Asset asset : assets)
      {
        isOk = asset != null ? handleOverlayAssetUri(folio, asset.uri) & isOk : isOk;
      }
    }
    return isOk;
  }

  private boolean handleOverlayAssetUri(Folio folio, Uri uri)
  {
    boolean isOk = true;
    // The scheme is lowercased before the comparison, so "FILE" matches too. Null URIs, URIs
    // without a scheme, and any other scheme are skipped and count as success.
    if (uri != null && uri.getScheme() != null && uri.getScheme().toLowerCase().contentEquals("file"))
    {

      // A negative result marks failure and leaves the count unchanged. Otherwise the result is
      // added: a return of 12000 raises _bytesDownloaded by 12000.
      long ret = _instantViewingUtils.backgroundDownloadAsset(folio, uri.getPath());
      if (ret < 0)
      {
        isOk = false;
      }
      else
      {
        _bytesDownloaded += ret;
      }
    }
    return isOk;
  }

}
