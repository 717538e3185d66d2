/*
 * Shows an Asset as a bitmap drawn by an AbstractRenderer, and loads or unloads that bitmap as a
 * lifecycle delegate moves the view through the IN_VIEW, NEAR, FAR, OUTSIDE and EXIT_FAR states. A
 * render arrives either synchronously on the main thread or through a future whose callback
 * postBitmap moves onto the main thread. The frame then passes from _postedBitmap to _canvasBitmap
 * in onDraw, and each of those fields holds one reference that is released when it is replaced or
 * reset. Scaling and viewport updates lead to re-renders through postLoadContent, which posts a
 * shared runnable that either loads or cancels depending on _shouldRenderAsset. The view blocks
 * its own visibility until a frame reaches the FULL ready state.
 */
package com.evlaria.vector.free01.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegate;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.UiUtils;
import com.evlaria.vector.free01.utils.concurrent.CalledFromWrongThreadException;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
   /**
    * MAIN makes loadContent call the blocking render() on the current thread; BACKGROUND starts
    * renderAsync and gets the result through a callback.
    */
   public enum ThreadPreference
   {
      MAIN, BACKGROUND
   }

   /**
    * These are filled by the inject call in the constructor, which must come before any use of
    * _folioViewModel or _bitmapUtils there.
    */
   @Inject ThreadUtils _threadUtils;
   @Inject MemoryManager _memoryManager;
   @Inject BitmapUtils _bitmapUtils;
   @Inject FolioViewModel _folioViewModel;

   /**
    * Holds the last viewport passed in, or an empty rect when null was passed. postBitmap compares
    * it with the viewport of a delivered frame to decide whether to render again.
    */
   protected final Rect _currentViewport = new Rect();

   // Future of the pending background render
   private ListenableFuture<RefCountedBitmap> _future = null;
   // Frame being posted, null when no frame is pending
   protected RefCountedBitmap _postedBitmap = null;
   // Reference to the frame currently being drawn, null once released
   protected RefCountedBitmap _canvasBitmap = null;
   /**
    * _scalingFactor and _anchorScalingFactor both store the incoming factors multiplied by
    * _scalingFactorAdjuster. When a scalable renderer has them equal, loadContent renders nothing.
    */
   protected float _scalingFactor = 1.0f;
   protected float _scalingFactorAdjuster = 1.f;
   protected float _anchorScalingFactor = 1.0f;
   /**
    * Stays true while a scale is not final. setViewportWhenScaled starts no load while it is set.
    */
   private boolean _scaleActive = false;

   protected boolean _isBitmapRendered = false; // true once a bitmap has been delivered for the current content,
   // false after the content is cancelled or a new render is requested
   protected final Rect _canvasBitmapRect = new Rect(); // reused rect for drawing to the view dimensions
   protected final Asset _asset;
   protected final AbstractRenderer _renderer;

   protected final ContentLifecycleDelegate _lifecycleDelegate;
   protected final LoadPriority.ContentType _contentType;
   /**
    * Fixed at construction. getMemoryEstimate reports either this value or 0.
    */
   private final int _memoryEstimate;

   /**
    * Set by the lifecycle callbacks and read when the shared runnable runs, so the runnable acts
    * on the latest state and not on the state at posting time.
    */
   private boolean _shouldRenderAsset = false;

   /**
    * Is false while the runnable is posted. A non-forced postLoadContent posts only when this is
    * true, so repeated calls within the 500 ms delay collapse into one run.
    */
   private boolean _loadRunnableCompleted = true;
   private final Runnable _loadAndUnloadRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         try
         {
            if (_shouldRenderAsset)
            {
               loadContent(ThreadPreference.BACKGROUND);
            }
            else
            {
               cancelAndReset();
            }
         }
         finally
         {
            // Resetting in finally means a thrown load still lets later non-forced loads be
            // posted.
            _loadRunnableCompleted = true;
         }
      }
   };

   public AssetView(Context context, final Asset asset, AbstractRenderer renderer, final LoadPriority.ContentType contentType, SignalFactory signalFactory)
   {
      super(context);
      // Assumes the application context is a MainApplication; any other type throws
      // ClassCastException.
      MainApplication application = (MainApplication) context.getApplicationContext();
      application.getApplicationGraph().inject(this);

      // The null checks come after injection, and asset.size must be set because the memory
      // estimate reads its width and height.
      if (renderer == null)
      {
         throw new IllegalArgumentException("Renderer is null");
      }
      else if (asset == null)
      {
         throw new IllegalArgumentException("Asset is null");
      }
      else if (asset.size == null)
      {
         throw new IllegalArgumentException("Asset size is null");
      }

      _asset = asset;
      _renderer = renderer;
      _contentType = contentType;

      float scaleFactor = 1.0f;

      // only PDFs are rendered at the folio anchor scale
      if (_asset instanceof  PdfAsset)
      {
         scaleFactor = _folioViewModel.getCurrentFolioAnchorScale();
      }

      // don't use 4 bytes per pixel when it's not necessary
      Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
      // Only PDF foreground tiles use RGB_565, which takes 2 bytes per pixel instead of 4 and has
      // no alpha channel.
      if (_asset instanceof PdfAsset && contentType == LoadPriority.ContentType.TILE_FOREGROUND)
      {
         bitmapConfig = Bitmap.Config.RGB_565;
      }

      // The dimensions are rounded after scaling. For example, a PDF asset 1000 wide at an anchor
      // scale of 1.5 is estimated at a width of 1500.
      _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * scaleFactor), Math.round(_asset.size.height * scaleFactor), bitmapConfig);

      // Instantiate the lifecycle delegate and hook up to its events
      _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
      {
         @Override
         public void onNear(int offset, WindowLocation windowLocation)
         {
            super.onNear(offset, windowLocation);

            // update priority
            _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, offset));
            _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
            _loadRunnableCompleted = true;

            _shouldRenderAsset = true;
            loadContent(ThreadPreference.BACKGROUND);
         }

         @Override
         public void onInView()
         {
            super.onInView();

            // update priority
            _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
            _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
            _loadRunnableCompleted = true;

            _shouldRenderAsset = true;
            loadContent(ThreadPreference.BACKGROUND);
         }

         @Override
         public void onFar(int offset, WindowLocation windowLocation)
         {
            super.onFar(offset, windowLocation);

            // Background content types keep their render while FAR, and every other type unloads.
            // This matches the FAR case of getMemoryEstimate.
            switch (_contentType)
            {
               case OVERLAY_BACKGROUND:
               case TILE_BACKGROUND:
               {
                  // update priority
                  _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, offset));

                  // Always kick off a load on entry to this mode
                  _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                  _loadRunnableCompleted = true;

                  _shouldRenderAsset = true;
                  loadContent(ThreadPreference.BACKGROUND);
                  break;
               }
               default:
               {
                  _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                  _loadRunnableCompleted = true;
                  _shouldRenderAsset = false;
                  unloadInternal();
                  break;
               }
            }
         }

         @Override
         public void onOutside()
         {
            super.onOutside();

            _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
            _loadRunnableCompleted = true;

            _shouldRenderAsset = false;
            unloadInternal();
         }

         @Override
         public void onExitFar()
         {
            super.onExitFar();

            _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
            _loadRunnableCompleted = true;

            _shouldRenderAsset = false;
            unloadInternal();
         }
      };
      // The view starts blocked and is unblocked only when setReadyState(FULL) runs after the
      // first frame arrives.
      _lifecycleDelegate.addVisibilityBlocker(this);
   }

   @Override
   public ContentLifecycleDelegate getLifecycleDelegate()
   {
      return _lifecycleDelegate;
   }

   @Override
   public void onImmediateScreenEnter()
   {
      // Only background content types render synchronously on entering the screen. loadContent
      // still returns early when a frame is already rendered.
      switch (_contentType)
      {
         case OVERLAY_BACKGROUND:
         case TILE_BACKGROUND:
            loadContent(ThreadPreference.MAIN);
            break;
         default:
            // no-op
            break;
      }
   }

   @Override
   public void onImmediateScreenExit()
   {
      //  Do nothing on exit screen
   }

   /**
    * Must run on the main thread. A forced call cancels the running future and posts the runnable
    * with no delay. A non-forced call posts it after 500 ms, and only if no run is already
    * pending. Both clear _isBitmapRendered so that loadContent does not return early.
    */
   private void postLoadContent(boolean forced)
   {
      if (!_threadUtils.isMainThread())
      {
         throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
      }

      if (forced)
      {
         _isBitmapRendered = false;
         _loadRunnableCompleted = false;
         if(null != _future)
         {
            _future.cancel(true);
         }
         _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
      }
      else
      {
         if (_loadRunnableCompleted)
         {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
         }
      }
   }

   private void loadContent(final ThreadPreference thread)
   {
      // Returns early when a frame was already delivered, or when a scalable renderer sits exactly
      // at the anchor scale; in either case nothing is rendered.
      if (_isBitmapRendered || (_renderer.isViewportScalable() && _scalingFactor == _anchorScalingFactor))
      {
         // already rendered, or the scale matches the anchor scale
         return;
      }
      else if (thread == ThreadPreference.MAIN)
      {
         DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());
         // Cancelling the async render makes its callback end in onFailure with a
         // CancellationException, which is ignored, so it cannot overwrite this synchronous frame.
         if (_future != null)
         {
            _future.cancel(true);
         }

         try
         {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s",
                  getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);
            postBitmap(_renderer.render());
         }
         catch (InterruptedException e)
         {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
            cancelAndReset();
         }
         catch (ExecutionException e)
         {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
            cancelAndReset();
         }
         catch (OutOfMemoryError e)
         {
            // The reset comes first so the posted and canvas frames are released before the memory
            // manager is told about the state.
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
            cancelAndReset();
            _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
         }
      }
      else
      {
         DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);
         // Starts a new render only when none is running and the view is not OUTSIDE. A render in
         // flight is left alone, so repeated calls never stack renders.
         if ((_future == null || _future.isDone()) && (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE))
         {
            _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>()
            {
               @Override
               public void onFailure(Throwable t)
               {
                  // A cancellation is the expected result of cancel(true), so it is not logged.
                  if (t instanceof OutOfMemoryError)
                  {
                     DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                     _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                  }
                  else if (!(t instanceof CancellationException))
                  {
                     DpsLog.w(DpsLogCategory.FOLIO_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate
                           .getLifecycleState(), _asset.uri);
                  }
               }

               @Override
               public void onSuccess(RefCountedBitmap refCountedBitmap)
               {
                  // Can run on a pool thread; postBitmap moves delivery onto the main thread
                  // itself.
                  postBitmap(refCountedBitmap);
               }
            });
         }
      }
   }

   @Override
   public View getView()
   {
      return this;
   }

   /*
    * The layer type of this view is never changed
    */
   @Override
   public boolean setLayerType(int layerType)
   {
      return false;
   }

   @Override
   public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
   {
      // For example, TILE_BACKGROUND reports _memoryEstimate when FAR while TILE_FOREGROUND
      // reports 0, and viewport types report 0 when NEAR. A state not listed here throws.
      int memory = 0;
      switch (state)
      {
         case IN_VIEW:
            memory = _memoryEstimate;
            break;
         case NEAR:
            switch (_contentType)
            {
               case OVERLAY_VIEWPORT:
               case TILE_VIEWPORT:
                  break;
               default:
                  memory = _memoryEstimate;
                  break;
            }
            break;
         case FAR:
            switch (_contentType)
            {
               case OVERLAY_BACKGROUND:
               case TILE_BACKGROUND:
                  memory = _memoryEstimate;
                  break;
               default:
                  break;
            }
            break;
         case OUTSIDE:
         case EXIT_FAR:
            break;
         default:
            throw new IllegalArgumentException("Unhandled state: " + state);
      }
      return memory;
   }

   @Override
   public void setScalingFactor(float anchorFactor, float factor, Rect viewport, boolean isFinalScale)
   {
      float adjustedFactor = factor * _scalingFactorAdjuster;

      _anchorScalingFactor = anchorFactor * _scalingFactorAdjuster;
      // The scale is active until the caller passes isFinalScale.
      _scaleActive = !isFinalScale;

      if (_renderer.isViewportScalable())
      {
         // Only scalable renderers check that the factor is positive; the other branch accepts any
         // factor, including 0.
         if (adjustedFactor <= 0)
         {
            throw new IllegalArgumentException("Scaling factor must be greater than 0");
         }

         if (adjustedFactor != _scalingFactor)
         {
            _scalingFactor = adjustedFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
         }

         // The renderer receives the viewport exactly as passed, null included, while
         // _currentViewport keeps an empty rect in place of null.
         if (!_currentViewport.equals(viewport))
         {
            if (viewport != null)
            {
               _currentViewport.set(viewport);
            }
            else
            {
               _currentViewport.setEmpty();
            }
            _renderer.setViewport(viewport);
         }

         if (isFinalScale)
         {
            // On the final scale the current frame is dropped. At the anchor scale the view stays
            // blocked with no load. Otherwise a forced load starts only when the viewport overlaps
            // the view and the state is IN_VIEW.
            cancelAndReset();
            if (_scalingFactor == _anchorScalingFactor)
            {
               // back at the anchor scale, block visibility until the anchor rendering is ready
               _lifecycleDelegate.addVisibilityBlocker(this);
            }
            else if (isRelativeRectInViewBounds(viewport) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
            {
               // Perform a forced load as this AssetView has completely stopped scaling
               postLoadContent(true);
            }
         }
      }
      else
      {
         _scalingFactor = adjustedFactor;
         // A non-scalable renderer always gets the anchor factor for both arguments, so its
         // renders do not follow the live zoom.
         _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
      }
   }

   @Override
   public void setViewportWhenScaled(Rect viewport, boolean isFinalScale)
   {
      // only update a scalable viewport that changed, or when scaling is still in progress
      if (!_renderer.isViewportScalable() || (_currentViewport.equals(viewport) && isFinalScale))
      {
         return;
      }

      if (viewport != null)
      {
         _currentViewport.set(viewport);
      }
      else
      {
         _currentViewport.setEmpty();
      }

      // wait for the future to finish before updating or replacing a future
      if (_future != null && !_future.isDone())
      {
         return;
      }

      _renderer.setViewport(viewport);

      if (!_scaleActive &&
            _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW &&
            isRelativeRectInViewBounds(viewport))
      {
         // A non-final update forces an immediate load; a final update uses the delayed, merged
         // load.
         postLoadContent(!isFinalScale);
      }
      else
      {
         cancelAndReset();
      }
   }

   /**
    * takes a ref reference to the bitmap
    */
   private void postBitmap(final RefCountedBitmap refCountedBitmap)
   {
      // render callbacks and cancel callbacks will arrive on any of the pool threads, need to deliver
      // main thread
      if (!_threadUtils.isMainThread())
      {
         _threadUtils.postOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               postBitmap(refCountedBitmap);
            }
         }, 0, false);
         return;
      }

      DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());

      // we are on the main thread now
      _isBitmapRendered = true;
      // The render is finished, so the stale future is cleared, and a later BACKGROUND load may
      // then start a new one.
      _future = null;

      // Re-posting the same object must not release it, because that would drop the only reference
      // held; it is only marked ready again.
      if (_postedBitmap == refCountedBitmap)
      {
         // already posted, mark as ready
         setReadyState(IContentLifecycle.ReadyState.FULL);
         return;
      }

      if (refCountedBitmap != null)
      {
         // A posted frame that onDraw has not consumed yet is released here before being replaced.
         if (_postedBitmap != null)
         {
            _postedBitmap.release();
            _postedBitmap = null;
         }

         _postedBitmap = refCountedBitmap;
         setReadyState(IContentLifecycle.ReadyState.FULL);
         UiUtils.postInvalidateWithCompatibility(this);

         boolean rendererViewportIsEmpty = (_renderer.getViewport() == null || _renderer.getViewport().isEmpty());
         boolean viewportIsEmpty = (_currentViewport == null || _currentViewport.isEmpty());

         boolean invalidViewport = rendererViewportIsEmpty || viewportIsEmpty;

         // A re-render is triggered only when the frame's viewport drifted by 3 px or more. For
         // example, a current viewport of (0,0,100,100) against a frame at (2,0,100,100) differs
         // by 2 in left and 2 in width, so no new render starts.
         if (_renderer.isViewportScalable() && !invalidViewport && !equalRectWithinThreshold(_currentViewport, refCountedBitmap.getViewport()))
         {
            _renderer.setViewport(_currentViewport);
            postLoadContent(false);
         }
      }
   }

   protected boolean isRelativeRectInViewBounds(Rect viewport)
   {
      // True when a non-empty rect overlaps the view's own 0..width by 0..height area. For a
      // 200x300 view, (-50,10,0,50) gives false because right <= 0, and (150,10,250,50) gives
      // true.
      return !(viewport == null || viewport.isEmpty() || viewport.right <= 0 || viewport.bottom <= 0 ||
            viewport.left >= getWidth() || viewport.top >= getHeight());
   }

   private void cancelAndReset()
   {
      // The NONE state adds the visibility blocker. Then the future and the renderer are cancelled
      // and both frame references are released.
      _isBitmapRendered = false;
      setReadyState(IContentLifecycle.ReadyState.NONE);

      if (_future != null)
      {
         _future.cancel(true);
         _future = null;
      }

      _renderer.cancel();

      if (_postedBitmap != null)
      {
         _postedBitmap.release();
         _postedBitmap = null;
      }

      if (_canvasBitmap != null)
      {
         _canvasBitmap.release();
         _canvasBitmap = null;

         // refresh the view when resetting
         setBackgroundColor(Color.TRANSPARENT);
         // The visibility toggle happens only for a visible view, so a hidden view stays hidden.
         if (getVisibility() == VISIBLE)
         {
            setVisibility(View.INVISIBLE);
            setVisibility(View.VISIBLE);
         }
      }
   }

   private void unloadInternal()
   {
      cancelAndReset();

      // Used when content leaves range; unlike cancelAndReset alone, it also unloads the renderer.
      _renderer.unload();
   }

   private void setReadyState(IContentLifecycle.ReadyState readyState)
   {
      // FULL removes this view's visibility blocker, and every other state adds it.
      _lifecycleDelegate.setReadyState(readyState);

      if (readyState == IContentLifecycle.ReadyState.FULL)
      {
         _lifecycleDelegate.removeVisibilityBlocker(this);
      }
      else
      {
         _lifecycleDelegate.addVisibilityBlocker(this);
      }
   }



   @Override
   public String toString()
   {
      return getClass().getSimpleName() + " - " + _asset.uri;
   }

   private boolean equalRectWithinThreshold(Rect rect1, Rect rect2)
   {
      final int THRESHOLD = 3;
      // Compares left, top, width and height with a strict < 3, so a difference of exactly 3
      // counts as unequal.
      return Math.abs(rect1.left - rect2.left) < THRESHOLD &&
            Math.abs(rect1.top - rect2.top) < THRESHOLD &&
            Math.abs(rect1.width() - rect2.width()) < THRESHOLD &&
            Math.abs(rect1.height() - rect2.height()) < THRESHOLD;
   }

   @Override
   public void onDraw(Canvas canvas)
   {
      // transfer ref from posted to canvas
      if (_postedBitmap != null)
      {
         // The posted reference moves to _canvasBitmap, which keeps it across redraws until a
         // newer frame arrives or the view is reset.
         if (_canvasBitmap != null)
         {
            _canvasBitmap.release();
            _canvasBitmap = null;
         }
         _canvasBitmap = _postedBitmap;
         _postedBitmap = null;
      }

      // draw canvas bitmap
      if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null)
      {
         // A scalable frame is drawn into its own viewport rect, but only when its scaling factor
         // equals the current one; otherwise the canvas is cleared.
         if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null)
         {
            // viewport scaling
            if (_canvasBitmap.getScalingFactor() == _scalingFactor)
            {
               // scaling factors match, valid to override view specified dimensions
               canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);

               DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(), _asset.uri);
            }
            else
            {
               // wipe the canvas if a mismatched scaling factor may cause issues
               canvas.drawColor(Color.TRANSPARENT);
               DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
            }
         }
         else
         {
            // draw to view dimensions
            int w = getWidth();
            int h = getHeight();
            // The reused rect stretches the whole bitmap over the view's current size without
            // allocating a new rect on each draw.
            _canvasBitmapRect.set(0, 0, w, h);
            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
         }
      }
      else
      {
         // null bitmap, wipe canvas
         canvas.drawColor(Color.TRANSPARENT);
         DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
      }
   }
}
