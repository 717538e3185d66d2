/*
 * Web view that shows one web overlay from an article and reports its use to an OverlayTracker.
 * The constructor copies the overlay's settings into inherited fields, builds a lifecycle delegate
 * from the injected factory, and sets the scaling pivot. Pinch zoom arrives through
 * setScalingFactor, which scales the view and shrinks its layout params by the same ratio so the
 * scaled view keeps its size. While the gesture detector reports scaling, scrolling is suppressed.
 */
package com.evlaria.vector.free01.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.evlaria.vector.free01.analytics.overlays.ITrackableOverlay;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.content.IScalableContent;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory;
import com.evlaria.vector.free01.content.overlays.IOverlayDataStore;
import com.evlaria.vector.free01.content.overlays.IOverlayView;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.WebviewOverlay;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView
{
	private final OverlayTracker _tracker;
	private final WebviewOverlay _overlay;
	private final Article _article;
	/**
	 * Ratio of scale to minScale from the last setScalingFactor call; it starts at 0.
	 */
	private float _localScalingFactor;

	/**
	 * Unscaled layout height and width, captured the first time scaling changes while the stored
	 * value is below 1.
	 */
	private int _origHeight;
	private int _origWidth;

	@Inject
	ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

	public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore overlayDataStore,
	        ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
		super(context, overlay.id, activityLifecycleService);
		_tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
		_overlay = overlay;
		_article = article;

		// These inherited fields are set before the delegate is created below.
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;

		if (_overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(_overlay.contentDescriptionForAutomation);
		}

		// The injected factory must already be non-null here, because this field is read inside
		// the constructor.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart,
		        overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService, signalFactory);
		_lifecycleDelegate.addVisibilityBlocker(this);

		// The reading API is enabled only when the overlay is marked as trusted content.
		setReadingApiEnabled(_overlay.isTrustedContent);

		// A top-left pivot makes the setScaleX/Y calls in setScalingFactor grow the view from its
		// origin, which matches the resized layout params.
		setPivotX(0.0f);
		setPivotY(0.0f);
	}

	public WebviewOverlay getFolioOverlay()
	{
		return _overlay;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public void unloadContent()
	{
		super.unloadContent();
		// Stops tracking only after the superclass has unloaded the content.
		_tracker.trackStop();
	}

	@Override
	public Overlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public void scrollBy(int x, int y)
	{
		// We're scaling, so prevent the contentView from scrolling
		if (!_centralGestureDetector.isScaling())
		{
			super.scrollBy(x, y);
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// We're scaling, so prevent the contentView from scrolling
		if (!_centralGestureDetector.isScaling())
		{
			super.scrollTo(x, y);
		}
	}

	// TODO !REFACTOR! - Clean things up so we don't have expanded Layout stuff taking place
	@Override
	public void setScalingFactor(float minScale, float scale, Rect screenPosition, boolean isDoubleTapScaling)
	{
		super.setScalingFactor(minScale, scale, screenPosition, isDoubleTapScaling);
		float previousLocalScalingFactor = _localScalingFactor;
		// For example, minScale 0.5 and scale 1.0 give 2.0; because the field starts at 0, the
		// first call with a positive ratio always counts as a change.
		_localScalingFactor = scale / minScale;
		if (Float.compare(_localScalingFactor, previousLocalScalingFactor) != 0)
		{
			setScaleX(_localScalingFactor);
			setScaleY(_localScalingFactor);

			if (getLayoutParams() != null)
			{
				// make sure we're backing up the height
				if (_origHeight < 1)
				{
					_origHeight = getLayoutParams().height;
				}

				// make sure we're backing up the width
				if (_origWidth < 1)
				{
					_origWidth = getLayoutParams().width;
				}

				// resize the layout so the scaled view keeps its original size
				getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
				getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
			}
		}
	}

	@Override
	public void setViewportWhenScaled(Rect portionOfPageVisible, boolean isDoubleTapScaling)
	{

	}
}
