/*
 * Stacks a background, a foreground and an optional viewport child in one full-size ViewGroup, and
 * fades the foreground in once it becomes fully ready. Lifecycle calls on the composite delegate
 * are forwarded to every child. Readiness signals from the foreground add or remove a visibility
 * blocker, and removing the foreground's blocker starts the fade: directly on the UI thread, by
 * posting to it, or deferred until attach when there is no handler yet. The foreground's
 * visibility changes and the end of the fade toggle a blocker on the background. Scaling calls go
 * to every child, and the viewport gets a rectangle mapped into this view's bounds.
 */
package com.evlaria.vector.free01.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegate;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.UiUtils;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Fades a foreground view in over an optional background view.  Once the fade has finished,
 *   the background view is given a visibility blocker.  A negative duration disables fading.
 * 
 * This can also optionally display a scalable viewport view on top of the foreground view.
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener
{

	/**
	 * Added first in the constructor, so it is drawn beneath the foreground; may be null.
	 */
	protected final IContent _backgroundView;
	protected final IContent _foregroundView;
	protected final IContent _viewportView;

	/**
	 * Only created when a background exists; stays null otherwise.
	 */
	private Signal.Handler<IContent> _backgroundReadyHandler = null;
	private final Signal.Handler<IContent> _foregroundReadyHandler;
	/**
	 * Null when there is no background, since its only job is to block or unblock the background.
	 */
	private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
	private final int _crossfadeDuration; // The duration of the crossfade in MILLISECONDS.  zero = instantaneous, negative = no fading
	
	protected final ContentLifecycleDelegate _lifecycleDelegate;

	/**
	 * Set when a fade is requested off the UI thread before the view has a handler;
	 * onAttachedToWindow consumes it. Its monitor also serialises the handler check against
	 * attach.
	 */
	private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
	/**
	 * True from the moment a fade is requested until it ends, is cancelled or is skipped. It is
	 * checked again when a posted fade runs, so a cancel that lands in between wins.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
	/**
	 * Last applied scale; it starts at 1, so a first call with a scale of 1 is skipped unless
	 * forced.
	 */
	private float _viewportViewScale = 1f;
	/**
	 * Scratch rectangles reused by the scaling methods under the view's own monitor.
	 */
	private final Rect _viewPositionRect = new Rect(0,0,0,0);
	private final Rect _viewportRect = new Rect(0,0,0,0);

	/**
	 * Filled by the graph injection at the start of the constructor; the thread checks and posting
	 * below depend on it.
	 */
	@Inject ThreadUtils _threadUtils;
    
	/**
	 * @param backgroundView (optional, if null the view behind will be visible)
	 * @param foregroundView (required)
	 * @param viewportView (optional, must implement IScalableContent)
	 * @param crossfadeDuration The duration of the crossfade in MILLISECONDS.  zero = instantaneous, negative = no fading
	 */
	public CrossfadeView(final Context context, final LoadPriority.ContentType contentType, final IContent backgroundView, final IContent foregroundView, final IContent viewportView, final SignalFactory signalFactory, final int crossfadeDuration )
	{
		super(context);

		((MainApplication)getContext().getApplicationContext()).getApplicationGraph().inject(this);

		if( foregroundView == null )
		{
			throw new IllegalArgumentException("Foreground view was null");
		}
		// Only the viewport is type-checked here, but setScalingFactor also casts the background
		// and foreground to IScalableContent, so they must implement it as well.
		if( viewportView != null )
		{
			if( !(viewportView instanceof IScalableContent) )
			{
				throw new IllegalArgumentException("Viewport view must implement IScalableContent");
			}
		}
		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
		_viewportView = viewportView;
		_crossfadeDuration = crossfadeDuration;
		
		// Composite delegate: each transition goes to the background if present, then the
		// foreground, then the viewport if present, and only then to the superclass for this
		// view's own state.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
		{
			@Override
			public void onInView()
			{
				if( _backgroundView != null )
				{
					_backgroundView.getLifecycleDelegate().onInView();
				}
				_foregroundView.getLifecycleDelegate().onInView();
				if( _viewportView != null )
				{
					_viewportView.getLifecycleDelegate().onInView();
				}
				super.onInView();
			}
			
			@Override
			public void onNear( final int direction, final WindowLocation windowLocation )
			{
				if( _backgroundView != null )
				{
					_backgroundView.getLifecycleDelegate().onNear(direction, windowLocation);
				}
				_foregroundView.getLifecycleDelegate().onNear(direction, windowLocation);

				// Note: do NOT release the visibility blocker here.

				if( _viewportView != null )
				{
					_viewportView.getLifecycleDelegate().onNear(direction, windowLocation);
				}
				super.onNear(direction, windowLocation);
			}
			
			@Override
			public void onFar( final int direction, final WindowLocation windowLocation )
			{
				if( _backgroundView != null )
				{
					_backgroundView.getLifecycleDelegate().onFar(direction, windowLocation);
				}
				_foregroundView.getLifecycleDelegate().onFar(direction, windowLocation);
				if( _viewportView != null )
				{
					_viewportView.getLifecycleDelegate().onFar(direction, windowLocation);
				}

				// Children moving to far may have changed readiness, so the composite state is
				// recomputed before the superclass handles the transition.
				updateReadyState();
				super.onFar(direction, windowLocation);
			}
			
			@Override
			public void onOutside()
			{
				if( _backgroundView != null )
				{
					_backgroundView.getLifecycleDelegate().onOutside();
				}
				_foregroundView.getLifecycleDelegate().onOutside();
				if( _viewportView != null )
				{
					_viewportView.getLifecycleDelegate().onOutside();
				}
				// Once outside, nothing is reported as ready, whatever the children's states.
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onOutside();
			}
			
			@Override
			public void onExitFar()
			{
				if( _backgroundView != null )
				{
					_backgroundView.getLifecycleDelegate().onExitFar();
				}
				_foregroundView.getLifecycleDelegate().onExitFar();
				if( _viewportView != null )
				{
					_viewportView.getLifecycleDelegate().onExitFar();
				}
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onExitFar();
			}
			
			// Blockers go to the viewport and foreground only, never the background; the result
			// reflects the foreground alone.
			@Override
			public boolean addVisibilityBlocker( final Object reason )
			{
				if( _viewportView != null )
				{
					_viewportView.getLifecycleDelegate().addVisibilityBlocker(reason);
				}
				return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(reason);
			}

			@Override
			public boolean removeVisibilityBlocker( final Object reason )
			{
				boolean stateChanged = false;
				if( _viewportView != null )
				{
					_viewportView.getLifecycleDelegate().removeVisibilityBlocker(reason);
				}
				// The fade starts only when the foreground reports a change, and that alone
				// decides the return value; the viewport's result is ignored.
				if( _foregroundView.getLifecycleDelegate().removeVisibilityBlocker(reason) )
				{
					postCrossfadeToForegroundView();
					stateChanged = true;
				}
				return stateChanged;
			}

		};
		
		// Runs when the foreground's readiness changes. Anything short of FULL cancels a pending
		// fade and blocks the children, while FULL removes that blocker, which can start the fade;
		// the composite ready state is refreshed either way.
		_foregroundReadyHandler = new Signal.Handler<IContent>()
		{
			@Override
			public void onDispatch( final IContent content )
			{
				if( content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL )
				{
					// NOTE: it's okay if it's a redundant blocker
					postCancelCrossfadeToForegroundView();
					_lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
				}
				else
				{
					_lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
				}
				updateReadyState();
			}
		};
		_foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);
		
		if( _backgroundView != null )
		{
			addView( _backgroundView.getView(), -1 );
			_backgroundReadyHandler = new Signal.Handler<IContent>()
			{
				@Override
				public void onDispatch( final IContent content )
				{
					updateReadyState();
				}
			};
			_backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);
			
			// Keeps the background hidden behind a visible foreground when no fade is running;
			// during a fade, the fade's end adds the blocker instead. A foreground going INVISIBLE
			// lets the background show again.
			_foregroundChangingVisibilityHandler = new Signal.Handler<Integer>()
			{
				@Override
				public void onDispatch(final Integer visibility)
				{
		            switch( visibility )
		            {
			            case View.VISIBLE:					
			            	if( !_crossfadeToForegroundInitiated.get() )
			            	{
								_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
			            	}
							break;
			            	
			            case View.INVISIBLE:
							_backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
			            	break;
			            	
			            // GONE leaves the background blocker as it is.
			            default: // case View.GONE:
			            	break;
		            }
				}
			};
			_foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
		}
		else
		{
			_foregroundChangingVisibilityHandler = null;
		}

		// Foreground and then viewport are appended after the background, so the viewport is drawn
		// on top.
		addView( _foregroundView.getView(), -1 );
		if( _viewportView != null )
		{
			addView( _viewportView.getView(), -1 );
		}
		
	}
	
	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}
	
	
	@Override
	public void onImmediateScreenEnter()
	{
		if( _backgroundView instanceof OnImmediateScreenChangeListener && _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL )
		{
			((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
		}
	}

	/**
	 * Exit is not forwarded, even to a background that received the enter call.
	 */
	@Override
	public void onImmediateScreenExit()
	{
	}

	
	/**
	 * Derives the composite state from the foreground and falls back on the background only when
	 * the foreground has nothing. For example, foreground NONE with background PARTIAL gives
	 * PARTIAL, foreground NONE with no background gives NONE, and foreground PARTIAL gives PARTIAL
	 * whatever the background is.
	 */
	private void updateReadyState()
	{
		switch( _foregroundView.getLifecycleDelegate().getReadyState() )
		{
			case FULL:
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
				break;
				
			case PARTIAL:
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
				break;
				
			case NONE:
				// Even though we have a background view, only show ready partial if the bg itself is partial or ready.
				if( _backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE )
				{
					_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
				}
				else
				{
					_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
				}
				break;
		}
	}

	
	/**
	 * One shared instance, so repeated posts reuse the same runnable.
	 */
	private final Runnable _crossfadeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			crossfadeToForegroundView();
		}
	};
	
	/**
	 * Marks the fade as requested before dispatch, so a cancel arriving in between can clear it.
	 * On the UI thread the fade runs at once. Elsewhere it is posted to the UI thread, or, with no
	 * handler yet because the view is not attached, recorded for onAttachedToWindow.
	 */
	private void postCrossfadeToForegroundView()
	{
		_crossfadeToForegroundInitiated.set(true);
		
		if( _threadUtils.isMainThread() )
		{
			crossfadeToForegroundView();
		}
		else
		{
			// Locked so attach cannot consume the deferred flag between the handler check and the
			// flag update.
			synchronized( _needsCrossfadeOnAttach )
			{
				if( getHandler() == null )
				{
					_needsCrossfadeOnAttach.set(true);
				}
				else
				{
					_threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
				}
			}
		}
	}


	/**
	 * Must run on the UI thread. A positive duration installs a fade from alpha 0 to 1 that keeps
	 * its end state; zero or a negative duration just clears the in-progress flag, so the
	 * foreground shows at once. With 300 ms, the background is blocked about 300 ms later, when
	 * the animation ends.
	 */
	private void crossfadeToForegroundView()
	{
		if( !_threadUtils.isMainThread() )
		{
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}

		if( _crossfadeToForegroundInitiated.get() )
		{ // There's a possibility that another thread may have canceled between posting the message and actually running it.
		
			if( _crossfadeDuration > 0 )
			{
				final AlphaAnimation foregroundFadeIn = new AlphaAnimation(0, 1);
				foregroundFadeIn.setDuration(_crossfadeDuration);
				foregroundFadeIn.setFillAfter(true);
				foregroundFadeIn.setAnimationListener(new Animation.AnimationListener()
				{ // only used to tell us when it's done
					@Override
					public void onAnimationStart(Animation animation) { }
			
					@Override
					public void onAnimationRepeat(Animation animation) { }
			
					@Override
					public void onAnimationEnd(Animation animation)
					{
						if( _backgroundView != null )
						{
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						}
						// Clearing the flag lets later VISIBLE notifications block the background
						// directly.
						_crossfadeToForegroundInitiated.set(false);
					}
				});
				// Starts the animation clock now instead of at the first drawn frame.
				foregroundFadeIn.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				
				_foregroundView.getView().setAnimation(foregroundFadeIn);
			}
			else
			{
				_crossfadeToForegroundInitiated.set(false);
			}
		}
	}
	

	/**
	 * Mirrors postCrossfadeToForegroundView: it cancels at once on the UI thread and otherwise
	 * posts a new runnable. When the view is unattached, it drops any deferred fade request
	 * instead.
	 */
	private void postCancelCrossfadeToForegroundView()
	{
		if( _threadUtils.isMainThread() )
		{
			cancelCrossfadeToForegroundView();
		}
		else
		{
			synchronized( _needsCrossfadeOnAttach )
			{
				if( getHandler() == null )
				{
					_needsCrossfadeOnAttach.set(false);
				}
				else
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							cancelCrossfadeToForegroundView();
						}
					});
				}
			}
		}		
	}
	
	
	/**
	 * Clears the in-progress flag and removes the foreground animation only if the flag was set;
	 * with nothing pending it does nothing.
	 */
	private void cancelCrossfadeToForegroundView()
	{
		if( !_threadUtils.isMainThread() )
		{
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}
		
		if( _crossfadeToForegroundInitiated.getAndSet(false) )
		{ // Note that there's a possibility that another thread may have PRE-set crossfading.
			_foregroundView.getView().clearAnimation();
		}
		
	}
	

	/**
	 * Replays a fade that was requested before the view had a handler; getAndSet ensures each
	 * deferred request is replayed at most once.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		synchronized( _needsCrossfadeOnAttach )
		{
			// A negative duration drops the deferred request here and clears the in-progress flag.
			if( _needsCrossfadeOnAttach.getAndSet(false) )
			{
				// Note: no need to double check _crossfadeToForegroundInitiated since crossfadeToForegroundView() does that
				if( _crossfadeDuration >= 0 )
				{
					// Attach runs on the UI thread, so this normally fades immediately rather than
					// posting.
					postCrossfadeToForegroundView();
				}
				else
				{
					_crossfadeToForegroundInitiated.set(false);
				}
			}
		}
	}


	/**
	 * Skips non-positive scales, and repeats of the current scale unless forced. Otherwise it
	 * passes the scale to every child: the background and foreground get no viewport rectangle,
	 * and the viewport gets the parent's viewport translated into this view's bounds. A layout is
	 * requested afterwards.
	 */
	@Override
	public void setScalingFactor( final float initialScale, final float currentScale, final Rect unscaledViewportRect, final boolean isForceSet )
	{
		synchronized( CrossfadeView.this )
		{
			if( isForceSet || currentScale != _viewportViewScale )
			{
				if( currentScale > 0f )
				{
					_viewportViewScale = currentScale;
					
					if( _backgroundView != null )
					{
						((IScalableContent)_backgroundView).setScalingFactor(initialScale, currentScale, null, isForceSet);
					}
					((IScalableContent)_foregroundView).setScalingFactor(initialScale, currentScale, null, isForceSet);
					if( _viewportView != null )
					{
						// Uses this view's current position in its parent, so the result depends
						// on the last layout.
						_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
						UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, unscaledViewportRect, _viewportRect);
						((IScalableContent)_viewportView).setScalingFactor(initialScale, currentScale, _viewportRect, isForceSet);
					}
					requestLayout();
				}
			}
		}
	}

	/**
	 * Only the viewport child receives the viewport rectangle; with no viewport this does nothing.
	 */
	@Override
	public void setViewportWhenScaled( final Rect unscaledViewportRect, final boolean isForceSet )
	{
		synchronized( CrossfadeView.this )
		{
			if( _viewportView != null )
			{
				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, unscaledViewportRect, _viewportRect);
				((IScalableContent)_viewportView).setViewportWhenScaled(_viewportRect, isForceSet);
			}
		}
	}

	
	@Override
	public View getView()
	{
		return this;
	}

	
	@Override
	public boolean setLayerType(final int layerType)
	{
		// We never change this view's layer type, so return false
		return false;
	}


	/**
	 * Sums the children's estimates for the given state; for example, foreground 10 and background
	 * 5 with no viewport gives 15.
	 */
	@Override
	public int getMemoryEstimate( final IContentLifecycle.LifecycleState lifecycleState )
	{
		int total = _foregroundView.getMemoryEstimate(lifecycleState);
		if( _backgroundView != null )
		{
			total += _backgroundView.getMemoryEstimate(lifecycleState);
		}
		if( _viewportView != null )
		{
			total += _viewportView.getMemoryEstimate(lifecycleState);
		}
		return total;
	}

	
	/**
	 * Takes the size from the specs whatever their mode, and lets each child be at most that size.
	 */
	@Override
	protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
	{
		// Always match parent.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension( width, height );

    	for( int i = 0, size = getChildCount(); i < size; ++i )
    	{
    		final View child = getChildAt(i);
			child.measure( MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST) );
    	}
	}

	
	/**
	 * GONE children are skipped; every other child overlaps exactly, so in an 800 by 600 view each
	 * is laid out at 0,0,800,600.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		// Layout children.  Children match their parent.
		
		int w = getWidth();
		int h = getHeight();

		for( int i = 0, size = getChildCount(); i < size; ++i )
		{
			View child = getChildAt(i);
			if( child.getVisibility() != GONE )
			{
				child.layout( 0, 0, w, h );
			}
		}	

	}
}
