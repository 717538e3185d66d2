package com.evlaria.vector.free01.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout manager for a "row" of cover images. Measures and positions the covers side by side,
 * aligned to the bottom of the row.
 */
public class CoverGroup extends ViewGroup
{
    /** Number of columns size */
    private int _numColumns;

    /** Horizontal spacing between folios */
    private final int _horizontalSpacing;

    /** Left padding applied */
    private final int _paddingLeft;

    /** Right padding applied */
    private final int _paddingRight;

    /** Vertical spacing between each folio row */
    private final int _verticalSpacing;

    /** content width */
    private int _coverWidth;

    /** List of Folio cover view */
    private List<CoverView> _coverViews;

    /** DPS Preview provider */
    private FolioPreviewProvider _previewProvider;

    /** Maintains a dimension representation for each Cover View. */
    private Dimension _coverDimension = new Dimension(0, 0);

    /**
     * Constructor.
     * @param context application context.
     * @param numColumns number of cover views required.
     * @param spacing horizontal spacing between covers, also used as left and right padding.
     * @param verticalSpacing vertical spacing below the covers.
     * @param priorityGenerator load priority generator handed to each cover view.
     * @param previewProvider preview provider.
     */
    public CoverGroup(Context context, int numColumns, int spacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                      FolioPreviewProvider previewProvider)
    {
        super(context);

        _coverWidth = 0;
        _numColumns = numColumns;
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;

        _horizontalSpacing = spacing;
        _verticalSpacing = verticalSpacing;

        _paddingLeft = _horizontalSpacing;
        _paddingRight = _horizontalSpacing;

        // One CoverView per column, added in column order, so child index i and _coverViews index
        // i are the same view. numColumns must be at least 1, since onMeasure divides by it.
        for (int i = 0; i < numColumns; i++) {
            // Inflate
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params from the XML root are dropped. The size
            // comes only from the specs onMeasure passes.
            CoverView coverView = (CoverView) inflater.inflate(R.layout.cover_view, null);
            coverView.setLoadPriorityGenerator(priorityGenerator);

            // Add to group and store as member
            _coverViews.add(coverView);
            addView(coverView);
        }

    }

    /**
     * Method to get the coverview at given index
     * @param index position of the required item
     * @return CoverView at given index
     */
    public CoverView getCoverView(int  index) {
        // Valid indices are 0 to getNumColumns() - 1; anything else throws
        // IndexOutOfBoundsException.
        return _coverViews.get(index);
    }

    /**
     * Method to get the number of columns present in CoverGroup
     * @return number of columns
     */
    public int getNumColumns() {
        return _numColumns;
    }

    /**
     * Method to get the current width of each cover.
     * @return the width of the cover.
     */
    public int getCoverWidth() {
        // Zero until the first measure pass.
        return _coverWidth;
    }

    /** {@inheritDoc} */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Covers are placed left to right, starting after the left padding. Each is bottom-aligned
        // with _verticalSpacing left free below it, so shorter covers start lower. Example: row
        // height 420, spacing 20 and cover height 300 give top 100 and bottom 400.
        int left = _paddingLeft;

        for (int i = 0; i < _numColumns; i++) {
            final CoverView view = getCoverView(i);
            int top = getMeasuredHeight() - view.getMeasuredHeight() - _verticalSpacing;
            view.layout(left, top, left + view.getMeasuredWidth(), getMeasuredHeight() - _verticalSpacing);

            // Steps by the shared cover width rather than the child's own width; the two match
            // because children are measured EXACTLY to _coverWidth.
            left += _coverWidth + _horizontalSpacing;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Figure out how high and wide we are
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Width of each cover once spacing and padding are taken out
        _coverWidth = (width - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight) / _numColumns;

        // If the coverwidth has changed, update the portrait width to cache.
        if (_coverDimension.width != _coverWidth) {
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }
        // Example for the cover width above: width 1000, spacing 20, three columns gives (1000 -
        // 40 - 20 - 20) / 3 = 306, and integer division leaves 2 px unused.
        int coverHeight = 0;
        for (int i = 0; i < _numColumns; i++) {
            // Measure our individual child
            final CoverView view = getCoverView(i);
            view.setCoverWidth(_coverWidth);
            // Clears the child's measure cache so measure() below reruns even when the spec equals
            // the last one, picking up the width set just above.
            view.forceLayout();
            // Width is forced to the column width; height is left to the child.
            view.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Update cover height.
            if(view.getMeasuredHeight() > coverHeight) {
                coverHeight = view.getMeasuredHeight();
            }

        }
        // Row height is the tallest cover plus the spacing reserved below it. The full width from
        // the spec is claimed whatever its mode.
        setMeasuredDimension(width, coverHeight + _verticalSpacing);
    }
}
