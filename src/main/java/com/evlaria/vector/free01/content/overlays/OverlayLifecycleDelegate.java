/*
 * Extends content lifecycle handling for overlays with two jobs. First, it registers the overlay
 * with the binding action service on the in-view, near and far transitions and unregisters it on
 * exit. Second, it can auto-start the overlay: onAutoStart fires once the overlay is in view,
 * focused and has no visibility blockers, run by a DelayedStarter on the executor or inline.
 * Pending starts are canceled on near, far, exit, a folio activity pause, or manual start, and
 * reset on unfocus. The pause handler added in the constructor is removed only in onExitFar.
 */
package com.evlaria.vector.free01.content.overlays;

import android.app.Activity;

import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegate;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
  private int _autoStartDelay;
  private boolean _autoStart;
  private Executor _executor;
  private DelayedStarter _starter;
  private OverlayBindingActionService _bindingService;

  private final ActivityLifecycleService _activityLifecycleService;
  /**
   * Reacts only to pauses of a FolioActivity. Both this handler and the service are null when no
   * lifecycle service was supplied.
   */
  private final Signal.Handler<Activity> _activityPausedHandler;

  public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
  {
    super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
    _bindingService = bindingService;
    _autoStart = autoStart;
    _autoStartDelay = autoStartDelay;
    _executor = executor;
    if(activityLifecycleService != null)
    {
      _activityLifecycleService = activityLifecycleService;
      _activityPausedHandler = new Signal.Handler<Activity>()
      {
        @Override
        public void onDispatch(Activity value)
        {
          if(value instanceof FolioActivity)
          {
            cancelAutoStart();
          }
        }
      };

      _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    }
    else
    {
      _activityLifecycleService = null;
      _activityPausedHandler = null;
    }
  }

  public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
  {
    this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
  }

  public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory)
  {
    // Without a lifecycle service there is no pause handler, and with autoStart false the null
    // executor is never used.
    this(content, bindingService, false, 0, null, null, signalFactory);
  }

  @Override
  public void onInView()
  {
    // Registration also runs in onNear and onFar, so the service can be handed the same overlay
    // more than once before it is unregistered.
    registerWithBindingService();
    super.onInView();
    this.autoStart();
  }

  /**
   * Empty hook for subclasses. When an executor is present, it runs on the executor's thread, and
   * it always runs while holding the starter's monitor.
   */
  public void onAutoStart()
  {
  }

  /**
   * Starts nothing by itself. While in view, it only cancels a pending auto-start so that it
   * cannot fire after the caller's manual start.
   */
  public void manuallyStart()
  {
    if(_state != IContentLifecycle.LifecycleState.IN_VIEW)
    {
      DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
    }
    else
    {
      this.cancelAutoStart();
    }
  }


  @Override
  public void onNear(int index, WindowLocation location)
  {
    registerWithBindingService();
    super.onNear(index, location);
    cancelAutoStart();
  }

  @Override
  public void onFar(int index, WindowLocation location)
  {
    registerWithBindingService();
    super.onFar(index, location);
    cancelAutoStart();
  }

  @Override
  public void onExitFar()
  {
    super.onExitFar();
    cancelAutoStart();
    unregisterWithBindingService();
    if(_activityLifecycleService != null)
    {
      _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
    }
  }

  @Override
  public void onFocus()
  {
    super.onFocus();
    this.autoStart();
  }

  @Override
  public void onUnfocus()
  {
    super.onUnfocus();
    // Unlike cancelAutoStart, this clears _starter even after the starter has run, so focusing
    // again can trigger another auto-start.
    this.resetAutoStart();
  }

  @Override
  public boolean removeVisibilityBlocker(Object o)
  {
    boolean result = super.removeVisibilityBlocker(o);
    // The blocker that was just removed may have been the last one preventing auto-start, so the
    // conditions are checked again.
    this.autoStart();
    return result;
  }

  protected boolean canAutoStart()
  {
    return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
  }

  private void autoStart()
  {
    // Auto start if the overlay is in view and we have not already attempted to auto start
    if(_autoStart && _starter == null && this.canAutoStart())
    {
      // With a delay of zero or less and no executor, onAutoStart runs synchronously on the
      // calling thread. A positive delay always goes to the executor, because the starter blocks
      // while it waits.
      if(_autoStartDelay <= 0)
      {
        // Do not need to wait for auto start delay execute immediately
        _starter = new DelayedStarter(0);
        if(_executor != null)
        {
          _executor.execute(_starter);
        }
        else
        {
          _starter.run();
        }
      }
      else
      {
        // Wait until auto start delay has elapsed to handle the call
        _starter = new DelayedStarter(_autoStartDelay);
        _executor.execute(_starter);
      }
    }
  }

  protected void resetAutoStart()
  {
    if(_starter != null)
    {
      _starter.cancel();
      _starter = null;
    }
  }

  private void cancelAutoStart()
  {
    // cancel returns false once the starter has run, so _starter stays set and autoStart will not
    // fire again until resetAutoStart clears it.
    if(_starter != null && _starter.cancel())
    {
      _starter = null;
    }
  }

  /**
   * run and cancel share this object's monitor, and wait releases it so that cancel can acquire it
   * and notifyAll wakes the sleeper early. For example, with a 2000 ms delay and cancel after 500
   * ms, run wakes, sees _canceled and skips the start. A cancel during onAutoStart blocks until it
   * returns, then reports false.
   */
  private class DelayedStarter implements Runnable
  {
    private boolean _canceled = false;
    private boolean _hasStarted = false;
    private int _delay;
    public DelayedStarter(int delay)
    {
      _delay = delay;
    }

    @Override
    public synchronized void run()
    {
      if(_delay > 0)
      {
        try
        {
          // Wait the supplied delay, or until canceled
          this.wait(_delay);
        }
        catch (InterruptedException ignored){}
      }

      // Call the auto start as long as the content is still in view
      if(!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused)
      {
        // Set before the hook is called, so a cancel that waits on the monitor reports that the
        // start already happened.
        _hasStarted = true;
        OverlayLifecycleDelegate.this.onAutoStart();
      }
    }

    public synchronized boolean cancel()
    {
      _canceled = true;
      this.notifyAll();
      return !_hasStarted;
    }
  }


  private void registerWithBindingService()
  {
    if(_bindingService != null)
    {
      Article article = ((IOverlayView)_content).getArticle();
      Overlay overlay = ((IOverlayView)_content).getData();

      _bindingService.registerOverlay(article, overlay, _content.getView());
    }
  }

  private void unregisterWithBindingService()
  {
    if(_bindingService != null)
    {
      Article article = ((IOverlayView)_content).getArticle();
      Overlay overlay = ((IOverlayView)_content).getData();

      // Called only from onExitFar, which is also where the pause handler is removed.
      _bindingService.unregisterOverlay(article, overlay);
    }
  }
}
