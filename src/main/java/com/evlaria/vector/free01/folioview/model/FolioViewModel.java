/*
 * Single shared holder for the folio being viewed, its anchor scale, the orientation, the
 * fullscreen video model and a cache of overlay view models keyed by Overlay. setCurrentFolio
 * passes the folio to the binding service, and on a switch away from an existing folio it removes
 * all scroll-position listeners from the old folio and its articles and empties the cache. It then
 * resets the anchor scale and, if the folio changed, dispatches an old/new change message. Plain
 * getters and setters lock the instance, while the cache is guarded by its own monitor.
 */
package com.evlaria.vector.free01.folioview.model;

import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.VideoOverlay;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.ChangeSignalMessage;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewModel {

	private OverlayBindingActionService _bindingService;
	
	private volatile Folio _currentFolio = null;
	private volatile float _currentFolioAnchorScale = 1f;
	private volatile Orientation _currentOrientation = null;
	/**
	 * Guarded by synchronizing on the map itself, which lets getOverlay run without the instance
	 * lock.
	 */
	private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();

	
	private VideoOverlayViewModel _fullscreenVideoOverlay = null;
	
	private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;
	
	@Inject
    public FolioViewModel(final OverlayBindingActionService bindingService, final SignalFactory signalFactory) {
		_bindingService = bindingService;
		_currentFolioChangedSignal = signalFactory.createSignal();
	}
	
	public synchronized void setCurrentFolio(Folio currentFolio) {
		_bindingService.setCurrentFolio(currentFolio);
		
		synchronized(_currentOverlays) {
			// Cleanup happens only when replacing a different non-null folio: calling
			// setCurrentFolio(A) twice keeps A's listeners and cached models, and the first call
			// after start has nothing to clear.
			if(_currentFolio != null && _currentFolio != currentFolio) {
				_currentFolio.getScrollPositionChangedSignal().removeAll();
				for(final Article article : _currentFolio.getArticles()) {
					article.getScrollPositionChangedSignal().removeAll();
				}
				
				_currentOverlays.clear();
			}
		}
				
		// The message is built before the field is overwritten so it carries the previous folio;
		// for A then B it holds old A and new B.
		ChangeSignalMessage<Folio> message = null;
		if(_currentFolio != currentFolio) {
			message = new ChangeSignalMessage<Folio>(_currentFolio, currentFolio, this);
		}

		_currentFolio = currentFolio;
		// The scale returns to 1 on every call, including when the same folio is set again.
		_currentFolioAnchorScale = 1f;
		// Dispatch happens while this object's monitor is still held; same-thread listeners can
		// still call the synchronized getters because Java monitors are reentrant.
		if(message != null) {
			_currentFolioChangedSignal.dispatch(message);
		}
	}
	
	public synchronized Folio getCurrentFolio() {
		return _currentFolio;
	}
	
	public synchronized void setCurrentFolioAnchorScale(float scale) {
		_currentFolioAnchorScale = scale;
	}
	
	public synchronized float getCurrentFolioAnchorScale() {
		return _currentFolioAnchorScale;
	}
	
	public synchronized void setCurrentOrientation(Orientation orientation) {
		_currentOrientation = orientation;
	}
	
	public synchronized Orientation getCurrentOrientation() {
		return _currentOrientation;
	}
	
	public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
		synchronized(_currentOverlays) {
			ContentViewModel<?> result = _currentOverlays.get(overlay);
			
			// Only VideoOverlay gets a model; other overlay types return null and nothing is
			// cached for them.
			if(result == null) {
				if(overlay instanceof VideoOverlay) {
					result = new VideoOverlayViewModel((VideoOverlay) overlay, article);
					_currentOverlays.put(overlay, result);
				}
			}
			
			return result;
		}
	}
	
	public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel overlay) {
		_fullscreenVideoOverlay = overlay;
	}
	
	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
		return _fullscreenVideoOverlay;
	}
		
	public SupportedOrientations getOrientationToRequest() {
		return _currentFolio.getSupportedOrientations();
	}
	
	public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
		return _currentFolioChangedSignal;
	} 
}
