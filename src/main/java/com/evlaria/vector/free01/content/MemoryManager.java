package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle.LifecycleState;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is to estimate which content could fit in memory and how much
 * memory is available.
 * 
 */
@Singleton
public class MemoryManager {

	/** Whether or not a memory update is currently active */
	private boolean _memoryUpdateActive = false;
	
	/** Whether or not the memory windows reduced */
	private boolean _loadWindowsDecreased = false;
	
	/** Track the amount of space reserved by content */
	private int _reservedMemory = 0;
	
	/** Maximum Device Memory */
	private final int _maxDeviceMemory;
	
	/** Maximum Reserved Memory */
	private final int _maxReservedMemory;
	
	/** Indicates whether we can fit the in view content in memory or not */
	private boolean _inViewContentCanFit = true;
	
	/** Set of all the content that received a memory error */
	private final Set<Object> _outOfMemoryContent = new HashSet<Object>();
	
	/** Runnable that will invalidate the reserved memory */
	private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
		// The signal carries Void, so the payload is always null.
		@Override
		public void run() {
			_invalidateReservedMemorySignal.dispatch(null);
		}
	};
	
	@Inject DeviceUtils _deviceUtils;
	@Inject ThreadUtils _threadUtils;
	
	/** Signal that will be dispatched when the reserved memory is invalidated */
	private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
	
	@Inject
	public MemoryManager(final SignalFactory signalFactory) {
		// Must run before _deviceUtils is read below. Unlike MediaPlaybackManager this assumes the
		// application already exists.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_invalidateReservedMemorySignal = signalFactory.createSignal();
	
		// Scales megabytes to bytes in int arithmetic, e.g. 64 becomes 67,108,864. Values of 2048
		// or more overflow.
		_maxDeviceMemory = _deviceUtils.getMaxMemory()*1024*1024;
		// Content may reserve 40% of the device budget, e.g. 67,108,864 gives 26,843,546 bytes.
		_maxReservedMemory = (int)(_maxDeviceMemory*0.4f);
	}
	
	/**
	 * Gets the signal invoked when reserved memory is invalidated
	 */
	public Signal<Void> getInvalidateReservedMemorySignal() {
		return _invalidateReservedMemorySignal;
	}
	
	/**
	 * Starts a pass estimating whether the registered assets can be loaded in memory.
	 * Will throw an exception if a memory pass is already in progress. 
	 */
	public synchronized void startMemoryPass() {
		if (_memoryUpdateActive) {
			throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
		}
		
		DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
		// Each pass recomputes the total from zero and assumes in-view content fits until shown
		// otherwise.
		_reservedMemory = 0;
		_inViewContentCanFit = true;
		_memoryUpdateActive = true;
	}
	
	/**
	 * Adds the content estimate to the total memory reserved
	 * @param content Content to add to the total reserved memory
	 * @param location Window it is contained in
	 * @param contentState State based on window
	 * @return True if the content can be added to reserved memory and false if not
	 */
	public boolean addContent(final IContent content, final WindowLocation location, final LifecycleState contentState) {
		// Callers must add all IN_VIEW content first; once it has overflowed, any other state
		// throws.
		boolean result = false;
		
		if (!_inViewContentCanFit && contentState != LifecycleState.IN_VIEW) {
			throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
		}
		
		final int amountAdded = content.getMemoryEstimate(contentState);
		// The estimate stays in the total even when this returns false.
		_reservedMemory += amountAdded;
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, contentState, content.getClass().getSimpleName(), amountAdded);
		
		// Reaching the limit exactly still fits; only exceeding it fails.
		if (_reservedMemory > _maxReservedMemory) {
			if (contentState == LifecycleState.IN_VIEW) {
				_inViewContentCanFit = false;
			}
		}
		else {
			result = true;
		}
	
		return result;
	}
	
	/**
	 * Used to track the memory used by content and their states.
	 * In some locations assets may be removed. We need to update our
	 * memory values to match any assets that are discarded
	 * @param content Content to be removed
	 * @param location Location in the viewport
	 * @param state Current state of the content
	 */
	public void removeContent(final IContent content, final WindowLocation location, final LifecycleState state) {
		// The state must match the one used when adding, or the total drifts.
		final int amountRemoved = content.getMemoryEstimate(state);
		_reservedMemory -= amountRemoved;
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, state, content.getClass().getSimpleName(), amountRemoved);
	}
	
	/**
	 * Ends the current memory pass.
	 * Will throw an exception if no memory pass was started.
	 */
	public synchronized void endMemoryPass() {
		if (!_memoryUpdateActive) {
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
		}
		
		DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
		_memoryUpdateActive = false;
	}
	
	/**
	 * @return Whether we are currently in an updating pass
	 */
	public synchronized boolean isMemoryPassActive() {
		return _memoryUpdateActive;
	}
	
	/**
	 * Call when we fail to assign memory to a particular piece of content and it throws an OOM exception
	 * @param content The object that encountered the out of memory error
	 * @param state The state for which that piece of content was assigning memory to when the error occurred
	 */
	public synchronized void onOutOfMemory(final Object content, final LifecycleState state) {
		// If we have already received an out of memory error from this content we don't need to process it again
		if (_outOfMemoryContent.contains(content)) {
			// Repeats from the same content are detected through its equals and hashCode.
			DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state, content);
			return;
		}
		
		_outOfMemoryContent.add(content);
		// Only the first OOM since the last window invalidation shrinks every non-IN_VIEW window
		// to OUTSIDE and invalidates immediately.
		if (!_loadWindowsDecreased) {
			_loadWindowsDecreased = true;
			
			DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);
			
			// Reduce our loading windows in order to try and achieve a lower amount of 
			// reserved memory and we can avoid this out of memory error
			for (final WindowLocation windowLocation : WindowLocation.values()) {
				if (windowLocation != WindowLocation.IN_VIEW) {
					windowLocation.setLifecycleState(LifecycleState.OUTSIDE);
				}
			}
			_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
		}
		else if (state == LifecycleState.IN_VIEW) {
			// If we already decreased our loading windows but we're still in view
			// then try again in a few seconds
			DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.",
					state, content.getClass().getSimpleName(), 3 * 1000);
			// Later IN_VIEW failures retry after 3000 ms; failures in other states are ignored.
			_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3 * 1000, true);
		}
		else {
			DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
		}
	}
	
	/**
	 * Call when the lifecycle windows are invalidated/changed since we have
	 * new window positions and can try loading in memory again
	 */
	public synchronized void onLifecycleWindowsInvalidated() {
		// Reset our lifecycle windows in case they were decreased
		// after an OOM error, so loading is tried again
		for (final WindowLocation windowLocation : WindowLocation.values()) {
			// Restoring the windows and clearing both trackers lets the next OOM shrink the
			// windows again.
			windowLocation.reset();
		}
		
		_loadWindowsDecreased = false;
		_outOfMemoryContent.clear();
		
		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
	}
}
