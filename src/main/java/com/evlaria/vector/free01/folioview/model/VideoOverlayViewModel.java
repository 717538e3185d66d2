/*
 * Per-video playback state (seek time, playing flag and the seek time at which play finished),
 * with signals announcing seek and play changes and an analytics tracker made for the same overlay
 * and article. Seek time and the playing flag are written under the base class write lock and read
 * under its read lock. Each setter releases the lock before it optionally dispatches, so listeners
 * run without the lock held.
 */
package com.evlaria.vector.free01.folioview.model;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.overlays.VideoOverlayTracker;
import com.evlaria.vector.free01.content.overlays.CustomVideoView;
import com.evlaria.vector.free01.foliomodel.VideoOverlay;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {		
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	/**
	 * Starts at -1 and is read and written without the lock, unlike the other two fields; reset
	 * leaves it unchanged.
	 */
	private int _finishedPlayingSeekTime = -1;
	
	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;
	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;
	
	private VideoOverlayTracker _tracker;

	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}
	
	/**
	 * With DispatchChange.NO the value is stored silently; with YES the sender is passed to the
	 * seek listeners.
	 */
	public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange) {
		_writeLock.lock();
		try {
			_seekTime = seekTime;
		} finally {
			_writeLock.unlock();
		}
		
		if(dispatchChange == DispatchChange.YES) {
			_seekTimeChangedSignal.dispatch(sender);
		}
	}
	
	public int getSeekTime() {
		_readLock.lock();
		try {
			return _seekTime;
		} finally {
			_readLock.unlock();
		}
	}
	
	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
		return _isPlayingChangedSignal;
	}
	
	public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchChange) {
		_writeLock.lock();
		try {
			_isPlaying = isPlaying;
		} finally {
			_writeLock.unlock();
		}

		if(dispatchChange == DispatchChange.YES) {
			_isPlayingChangedSignal.dispatch(sender);
		}
	}
	
	public boolean isPlaying() {
		_readLock.lock();
		try {
			return _isPlaying;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void setFinishedSeekTime(int seekTime) {
		_finishedPlayingSeekTime = seekTime;
	}
	
	public int getFinishedSeekTime() {
		return _finishedPlayingSeekTime;
	}
	
	public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
		super(overlay, article);

		// Both signals come from the factory the base constructor already injected, so they can be
		// final.
		_seekTimeChangedSignal = _signalFactory.createSignal();
		_isPlayingChangedSignal = _signalFactory.createSignal();
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_tracker = new VideoOverlayTracker(overlay, article);
	}
		
	/**
	 * Clears play state and seek time under one write lock so readers never see a half-reset pair;
	 * no signal is dispatched.
	 */
	public void reset() {
		_writeLock.lock();
		try {
			_isPlaying = false;
			_seekTime = 0;
		} finally {
			_writeLock.unlock();
		}
	}
	
	public VideoOverlayTracker getTracker() {
		return _tracker;
	}
}
