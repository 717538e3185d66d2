package com.evlaria.vector.free01.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrollable frame overlay. It doesnt do anything by itself, just holds state
 * info etc.
 */
public class ScrollableFrameOverlay extends BindableOverlay {
	public boolean showScrollIndicators = true;
	public boolean allowVerticalScroll = false;
	public boolean allowHorizontalScroll = false;
	/**
	 * Null scrollable bounds mean none were set. Both scroll directions are off by default.
	 */
	public Rect portraitScrollableBounds = null;
	public Rect landscapeScrollableBounds = null;

	public final List<Overlay> portraitChildren;
	public final List<Overlay> landscapeChildren;

	/**
	 * Child overlays grouped into chunks, per orientation.
	 */
	public Overlay[][][] portraitOverlayChunkGrid;
	/**
	 * The grids are not built here and stay null until assigned. The child lists start empty.
	 */
	public Overlay[][][] landscapeOverlayChunkGrid;

	public ScrollableFrameOverlay(String id) {
		super(id);

		this.portraitChildren = new ArrayList<Overlay>();
		this.landscapeChildren = new ArrayList<Overlay>();
	}
}
