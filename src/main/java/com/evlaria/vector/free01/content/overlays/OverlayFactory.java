/*
 * Builds the view object for a folio overlay, choosing the view class by the overlay's runtime
 * type and passing it the injected services it needs. Image overlays are assembled from up to
 * three layered image views that are wrapped in a crossfade. Hyperlinks are rewritten into a
 * synthetic button overlay with a click binding. Multi-state overlays receive this factory so that
 * their states can be built through createStateView. The injected fields must be populated before
 * any method is called, because the branches pass them on without checks.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.content.overlays.web.WebOverlayView;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.AudioOverlay;
import com.evlaria.vector.free01.foliomodel.ButtonOverlay;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HyperlinkOverlay;
import com.evlaria.vector.free01.foliomodel.ImageOverlay;
import com.evlaria.vector.free01.foliomodel.ImagePanOverlay;
import com.evlaria.vector.free01.foliomodel.ImageSequenceOverlay;
import com.evlaria.vector.free01.foliomodel.MultiStateOverlay;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OpenLinkAction;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.foliomodel.ScrollableFrameOverlay;
import com.evlaria.vector.free01.foliomodel.VideoOverlay;
import com.evlaria.vector.free01.foliomodel.WebviewOverlay;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.model.VideoOverlayViewModel;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.MediaUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory
{
  @Inject SignalFactory _signalFactory;
  @Inject RendererFactory _rendererFactory;
  @Inject ThreadUtils _threadUtils;
  @Inject FolioViewUtils _folioViewUtils;
  @Inject BitmapFactory _bitmapFactory;
  @Inject PdfManager _pdfManager;
  @Inject FolioViewModel _folioViewModel;
  @Inject BitmapUtils _bitmapUtils;
  @Inject ActivityLifecycleService _activityLifecycleService;
  @Inject OverlayBindingActionService _bindingService;
  @Inject BackgroundExecutor _executor;
  @Inject MediaPlaybackManager _mediaManager;
  @Inject MediaUtils _mediaUtils;
  @Inject InstantViewingUtils _instantViewingUtils;

  /**
   * The first matching instanceof test decides the view class. An overlay that matches none of the
   * listed types produces null, so callers must handle a null result.
   */
  public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation)
  {
    IOverlayView content = null;
    if(overlay instanceof ImageOverlay)
    {
      content = this.contentForImageOverlay(context, article, (ImageOverlay)overlay, orientation);
    }
    else if(overlay instanceof HyperlinkOverlay)
    {
      content = this.contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, dataStore, orientation);
    }
    else if(overlay instanceof MultiStateOverlay)
    {
      content = this.contentForContainerOverlay(context, article, (MultiStateOverlay)overlay, dataStore, orientation);
    }
    else if(overlay instanceof ButtonOverlay)
    {
      content = this.contentForButtonOverlay(context, article, (ButtonOverlay)overlay, dataStore, orientation);
    }
    else if(overlay instanceof WebviewOverlay)
    {
      content = new WebOverlayView(context, article, (WebviewOverlay)overlay, dataStore, _activityLifecycleService, _signalFactory);
    }
    else if(overlay instanceof VideoOverlay)
    {
      // The video view is built from the view model that _folioViewModel holds for this overlay
      // and article, not from the overlay itself. The cast throws ClassCastException if that model
      // is of another type.
      content = new VideoOverlayView(context, article, (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay, article), orientation, _bindingService, _activityLifecycleService, _signalFactory);
    }
    else if(overlay instanceof ScrollableFrameOverlay)
    {
      content = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, orientation, _signalFactory);
    }
    else if(overlay instanceof ImageSequenceOverlay)
    {
      content = new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
    }
    else if(overlay instanceof ImagePanOverlay)
    {
      content = new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation, _signalFactory);
    }
    else if(overlay instanceof AudioOverlay)
    {
      content = new AudioOverlayView(context, article, (AudioOverlay)overlay, orientation, _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _instantViewingUtils, _bitmapFactory, _bitmapUtils, _signalFactory);
    }
    return content;
  }

  /**
   * Any orientation other than PORTRAIT uses the landscape asset pair. When the chosen asset is
   * null, a warning is logged and null is returned, so no view is built.
   */
  private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation)
  {
    Asset asset;
    Asset thumbnailAsset;
    if(orientation == Orientation.PORTRAIT)
    {
      asset = overlay.portraitAsset;
      thumbnailAsset = overlay.portraitPdfThumbnail;
    }
    else
    {
      asset = overlay.landscapeAsset;
      thumbnailAsset = overlay.landscapePdfThumbnail;
    }

    IOverlayView content = null;
    if(asset == null)
    {
      DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
    }
    else
    {
      // For a PDF asset, the full and detail layers get renderers that differ only in the last
      // rendererForPdfAsset flag. The final ImageOverlayView argument is true only for non-PDF
      // assets.
      boolean isPdfAsset = asset instanceof PdfAsset;

      ImageOverlayView thumbnailImageView = null;
      if(thumbnailAsset != null)
      {
        // For a PDF, the thumbnail layer renders the thumbnail asset with its own renderer. For a
        // raster, it is given thumbnailAsset but uses the full asset's renderer. In both cases it
        // loads at OVERLAY_BACKGROUND priority.
        thumbnailImageView = new ImageOverlayView(
            context,
            article,
            overlay,
            thumbnailAsset,
            orientation,
            isPdfAsset ? _rendererFactory.rendererForAsset(article, thumbnailAsset) : _rendererFactory.rendererForAsset(article, asset),
            LoadPriority.ContentType.OVERLAY_BACKGROUND,
            _signalFactory,
            !isPdfAsset);
      }

      ImageOverlayView fullImageView = new ImageOverlayView(
          context,
          article,
          overlay,
          asset,
          orientation,
          isPdfAsset ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false) : _rendererFactory.rendererForAsset(article, asset),
          LoadPriority.ContentType.OVERLAY,
          _signalFactory,
          !isPdfAsset);

      ImageOverlayView detailImageView = null;
      if(isPdfAsset)
      {
        // The detail layer exists only for PDFs and shows the same asset as the full view at
        // OVERLAY_VIEWPORT priority. Because isPdfAsset is true here, its last argument is always
        // false.
        detailImageView = new ImageOverlayView(
          context,
          article,
          overlay,
          asset,
          orientation,
          _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true),
          LoadPriority.ContentType.OVERLAY_VIEWPORT,
          _signalFactory,
          !isPdfAsset);
      }

      content = fullImageView;
      // A raster with no thumbnail returns the bare full view. A raster with a thumbnail is
      // wrapped in a crossfade with a null detail layer. A PDF is always wrapped, because it
      // always has a detail layer.
      if(detailImageView != null || thumbnailImageView != null)
      {
        content = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbnailImageView, content, detailImageView, _signalFactory, article, overlay, -1);
      }

      // The description goes on the outermost view, which is the crossfade when one was built, so
      // automation sees the composite rather than one layer.
      if(null != overlay.contentDescriptionForAutomation)
      {
        content.getView().setContentDescription(overlay.contentDescriptionForAutomation);
      }
    }
    return content;
  }

  /**
   * Returns null when the hyperlink has no bounds for the current orientation. Otherwise the
   * returned button keeps the hyperlink's id, both bounds and its description, plus one CLICK
   * binding that opens overlay.uri with the confirmation and in-application flags.
   */
  private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
  {
    ButtonOverlayView hyperlinkView = null;
    final Rect bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
    if(bounds != null)
    {
      ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
      buttonOverlay.portraitBounds = overlay.portraitBounds;
      buttonOverlay.landscapeBounds = overlay.landscapeBounds;
      buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
      OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
      binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
      buttonOverlay.bindings.add(binding);
      if(overlay.upStateAssetUri != null)
      {
        // The state images are sized from the current orientation's bounds and shared by the
        // portrait and landscape slots. For example, portrait bounds of 200x50 make both assets
        // 200x50 even if the landscape bounds differ.
        buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
      }
      if(overlay.downStateAssetUri != null)
      {
        buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
      }
      hyperlinkView = this.contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);
      // The button's own tracker is switched off for views built from a hyperlink.
      hyperlinkView.getTracker().setOwnTrackingEnabled(false);
    }

    return hyperlinkView;
  }

  private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
  {
    return new ButtonOverlayView(
        article,
        overlay,
        dataStore,
        context,
        orientation,
        _bindingService,
        _rendererFactory,
        _signalFactory,
        _threadUtils,
        _bitmapUtils);
  }

  /**
   * Each multi-state view gets a new slideshow task factory and a reference to this factory, which
   * it can use to reach createStateView.
   */
  private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
  {
    MultiStateOverlayView.PlaySlideshowTaskFactory slideshowFactory = new MultiStateOverlayView.PlaySlideshowTaskFactory();

    return new MultiStateOverlayView(article, overlay, dataStore, context, orientation, this, _activityLifecycleService, slideshowFactory, _signalFactory, _threadUtils, _bindingService);
  }

  /**
   * Package-private, so only this package can call it. Each StateView receives this factory and
   * the caller's tracker.
   */
  StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker tracker)
  {
    return new StateView(context, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils, tracker, _signalFactory);
  }

  /**
   * The package name comes from the application context, not from any context a caller holds.
   */
  RemoteViews getViewForAudioNotification()
  {
    return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.audio_notification);
  }

  /**
   * Uses the single-argument Builder constructor with the caller's context.
   */
  NotificationCompat.Builder getBuilderForAudioNotification(final Context context)
  {
    return new NotificationCompat.Builder(context);
  }

}
