package com.evlaria.vector.free01.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the caching strategy employed by a {@link CoverGridView}, i.e.
 * what preview size is chosen depending on the app's current orientation, and what amount
 * of the model is kept in the in-memory and on-disk cache.
 *
 * <p>Currently, a sliding window strategy is used: only the folios of a fixed count of rows (8)
 * around the current scroll position in a view are kept in the in-memory cache. In addition, the
 * folios of 500 rows around the current scroll position are cached on-disk; this window is moved
 * after scrolling by 250 rows.
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener
{
    /** Cover Grid View */
    private final CoverGridView _view;

    /** The dps preview provider */
    private final FolioPreviewProvider _previewProvider;

    /** Size of the memory window */
    private static final int MEMORY_WINDOW_SIZE = 8;

    /** Size of the disk window */
    private static final int DISK_WINDOW_SIZE = 500;

    /** Refresh the caching only after x items */
    private static final int DISK_REFRESH_THRESHOLD = 250;

    /** Last position for memory */
    private int _lastMemoryUpdatePosition = -1;

    /** Last position for disk */
    private int _lastDiskUpdatePosition = -1;

    /**
     * Constructor.
     * @param view the cover grid to bind this strategy to.
     * @param previewProvider the preview provider
     */
    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) {
        _previewProvider = previewProvider;
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _view = view;
        // Only the layout listener is registered here. onScroll runs only where this object is
        // also set as the grid's scroll listener.
        _view.addOnLayoutChangeListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // nothing to do here.
    }

    /** {@inheritDoc} */
    @Override
    public void onScroll(AbsListView view, int firstVisibleRow, int visibleRowCount, int itemCount) {
        updateCachingWindows(firstVisibleRow, visibleRowCount, itemCount);
    }

    /**
     * Positions and counts are grid rows, and each row item is a list of folios. The memory and
     * disk windows are recomputed independently.
     */
    private void updateCachingWindows(int firstVisibleRow, int visibleRowCount, int itemCount) {
        // Just in case either of the parameters is invalid.
        if (visibleRowCount <= 0 || itemCount <= 0)
            return;

        // Memory window is updated whenever the first visible row changes
        if (_lastMemoryUpdatePosition != firstVisibleRow) {
            // The memory window spans the visible rows plus 8 on each side, clamped to the list.
            // Example: first row 20, 5 visible and 100 rows give rows 12 to 32.
            int memSize = MEMORY_WINDOW_SIZE;

            int startMemIdx = Math.max(0, firstVisibleRow - memSize);
            int endMemIdx = Math.max(0, Math.min(itemCount - 1, firstVisibleRow + visibleRowCount - 1 + memSize));
            List<Folio> folios = new ArrayList<Folio>(endMemIdx - startMemIdx + 1);

            // Find the items corresponding to those rows.
            for (int i = startMemIdx; i <= endMemIdx; ++i) {
                @SuppressWarnings({ "unchecked" })
                List<Folio> rowItems = (List<Folio>) _view.getItemAtPosition(i);
                // Rows without items are skipped.
                if (rowItems != null) {
                    folios.addAll(rowItems);
                }
            }

            _previewProvider.setFoliosToCacheInMemory(folios);

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", startMemIdx, endMemIdx);
            // Recorded after the push, so any change of first row builds a new window.
            _lastMemoryUpdatePosition = firstVisibleRow;
        }

        // Disk window is updated every 250 rows
        if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleRow) >= DISK_REFRESH_THRESHOLD) {
            // The disk window is rebuilt on the first call after invalidation (-1), or once the
            // first row has moved 250 rows either way since the last rebuild. Example: first row
            // 20, 5 visible and 100 rows give rows 0 to 99.
            int diskSize = DISK_WINDOW_SIZE;

            int startDiskIdx = Math.max(0, firstVisibleRow - diskSize);
            int endDiskIdx = Math.max(0, Math.min(itemCount - 1, firstVisibleRow + visibleRowCount - 1 + diskSize));
            List<Folio> folios = new ArrayList<Folio>(endDiskIdx - startDiskIdx + 1);

            // Find the items corresponding to those rows.
            for (int i = startDiskIdx; i <= endDiskIdx; ++i) {
                @SuppressWarnings({ "unchecked" })
                List<Folio> rowItems = (List<Folio>) _view.getItemAtPosition(i);
                if (rowItems != null) {
                    folios.addAll(rowItems);
                }
            }

            _previewProvider.setFoliosToCacheOnDisk(folios);

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", startDiskIdx, endDiskIdx);
            _lastDiskUpdatePosition = firstVisibleRow;
        }
    }

    private void invalidateCurrentCachingWindow() {
        // Setting both to -1 forces the next update to rebuild both windows, since a real row
        // position is never -1.
        _lastMemoryUpdatePosition = -1;
        _lastDiskUpdatePosition = -1;
    }


    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {
        // A layout change can change which rows are visible, so both windows are rebuilt from the
        // current view.
        int visibleCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;
        // Invalidate the current caching window and adjust it to the current view.
        if (visibleCount > 0) {
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleCount, _view.getAdapter().getCount());
        }
    }
}
