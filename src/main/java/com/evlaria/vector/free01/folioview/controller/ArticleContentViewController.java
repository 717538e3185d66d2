package com.evlaria.vector.free01.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.AnalyticsFolioController;
import com.evlaria.vector.free01.content.ContentFactory;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.MemoryManager;
import com.evlaria.vector.free01.content.OnImmediateScreenChangeListener;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.overlays.IOverlayDataStore;
import com.evlaria.vector.free01.content.overlays.OverlayFactory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.folioview.view.ScrollView2D;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.ScrollPosition;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.signal.ChangeSignalMessage;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Shows the content of one article: a scroll view with one content per tile and the tiles'
 * overlays on top, its pages along x for a horizontal article and along y otherwise. It maps the
 * window locations handed to the article onto its pages, drives the lifecycle of the content on
 * those pages, keeps the article's scroll position in step with the scroll view, and keeps the
 * overlays' data while it lives.
 */
public class ArticleContentViewController implements IOverlayDataStore, ScrollView2D.ScrollListener {

  @Inject
  ViewFactory _viewFactory;

  @Inject
  FolioViewUtils _folioViewUtils;

  @Inject
  ContentFactory _contentFactory;

  @Inject
  OverlayFactory _overlayFactory;

  @Inject
  MemoryManager _memoryManager;

  @Inject
  AnalyticsFolioController _analyticsFolioController;

  private final Article _article;
  private ArticleDescriptor _descriptor;
  private final Context _context;
  private final float _anchorScale;
  private final Dimension _fillDimension;
  private final ScrollView2D _scrollView;
  private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

  private final List<PagedContent> _contents = new ArrayList<PagedContent>();
  /**
   * The tiles the contents were built from; null while there are none.
   */
  private List<Tile> _tiles = null;
  private boolean _isHorizontal = false;
  private int _numberOfPages = 0;
  private int _distanceFromFocusArticle;
  private boolean _visibleToUser;

  /**
   * The page at each window location of the current pass, by ordinal, or -1.
   */
  private final int[] _pageAtLocation = new int[WindowLocation.values().length];
  private final int[] _pageRange = new int[2];
  /**
   * A content on several pages is counted once per pass and keeps the closest state it is given.
   */
  private final Set<IContent> _estimatedContents = new HashSet<IContent>();
  private final Map<IContent, IContentLifecycle.LifecycleState> _passStates =
    new HashMap<IContent, IContentLifecycle.LifecycleState>();

  private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _articlePositionChangedHandler =
    new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
      @Override
      public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
        // Positions set elsewhere (navigation, back stack) are shown here.
        if (message.getSender() != ArticleContentViewController.this) {
          scrollToArticlePosition();
        }
        if (message.getOldValue().getFocusIndex() != message.getNewValue().getFocusIndex()) {
          updateAnalytics();
          // Another page is in view, so the windows move.
          _memoryManager.onLifecycleWindowsInvalidated();
        }
      }
    };

  ArticleContentViewController(Article article, ArticleDescriptor descriptor, Context context,
      int distanceFromFocusArticle, boolean visibleToUser, float anchorScale, Dimension fillDimension) {
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _article = article;
    _descriptor = descriptor;
    _context = context;
    _distanceFromFocusArticle = distanceFromFocusArticle;
    _visibleToUser = visibleToUser;
    _anchorScale = anchorScale;
    _fillDimension = fillDimension;

    _scrollView = _viewFactory.createScrollView(context);
    _scrollView.addScrollListener(this);
    buildContent();

    _article.getScrollPositionChangedSignal().add(_articlePositionChangedHandler);
    if (_distanceFromFocusArticle == 0) {
      updateAnalytics();
    }
  }

  public View getView() {
    return _scrollView;
  }

  /**
   * Rebuilds the content when the article's tiles are not those it was built from, as when the
   * manifest has loaded after the content was built from cached data. The page stays.
   */
  void updateContent() {
    if (_article.isArticleManifestLoaded()) {
      _descriptor = null;
    }
    if (_folioViewUtils.getCurrentArticleTiles(_article, _descriptor) != _tiles) {
      removeContent();
      buildContent();
    }
  }

  /**
   * Every content leaves for good and its view is removed. enableController and updateContent
   * bring them back.
   */
  void removeContentAndDisableController() {
    _article.getScrollPositionChangedSignal().remove(_articlePositionChangedHandler);
    removeContent();
  }

  void enableController() {
    _article.getScrollPositionChangedSignal().add(_articlePositionChangedHandler);
  }

  void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
    boolean becomesFocus = distanceFromFocusArticle == 0 && _distanceFromFocusArticle != 0;
    _distanceFromFocusArticle = distanceFromFocusArticle;
    _visibleToUser = visibleToUser;
    if (distanceFromFocusArticle != 0) {
      for (PagedContent pagedContent : _contents) {
        IContentLifecycle lifecycle = pagedContent.content.getLifecycleDelegate();
        if (lifecycle.isFocused()) {
          lifecycle.onUnfocus();
        }
      }
    } else if (becomesFocus) {
      updateAnalytics();
    }
  }

  /**
   * Tells the content on the page in view that the article comes on screen or leaves it.
   */
  void setImmediateVisibility(boolean visibleToUser) {
    _visibleToUser = visibleToUser;
    int page = _article.getScrollPosition().getFocusIndex();
    for (PagedContent pagedContent : _contents) {
      if (pagedContent.isOnPage(page) && pagedContent.content instanceof OnImmediateScreenChangeListener) {
        OnImmediateScreenChangeListener listener = (OnImmediateScreenChangeListener) pagedContent.content;
        if (visibleToUser) {
          listener.onImmediateScreenEnter();
        } else {
          listener.onImmediateScreenExit();
        }
      }
    }
  }

  void onLifecycleUpdateStarting() {
    _estimatedContents.clear();
    _passStates.clear();
  }

  /**
   * Keeps the window locations that fall on pages of this article, around the page in view, and
   * notes the page of each. Content on no page of the windows goes outside.
   */
  void updateWindowSize(WindowSize windowSize) {
    if (_numberOfPages == 0) {
      windowSize.consumeVerticalSlice();
    } else if (_isHorizontal) {
      windowSize.unconsumeAroundHorizontalSlice(_pageRange, _article.getScrollPosition().getFocusIndex(), 0,
        _numberOfPages - 1);
    } else {
      windowSize.unconsumeAroundVerticalSlice(_pageRange, _article.getScrollPosition().getFocusIndex(), 0,
        _numberOfPages - 1);
    }

    int focusPage = _article.getScrollPosition().getFocusIndex();
    WindowLocation center = windowSize.getCenterLocation();
    for (WindowLocation location : WindowLocation.values()) {
      _pageAtLocation[location.ordinal()] = (_numberOfPages > 0 && windowSize.get(location))
        ? focusPage + location.getDistanceFromInView() - center.getDistanceFromInView() : -1;
    }

    for (PagedContent pagedContent : _contents) {
      IContentLifecycle lifecycle = pagedContent.content.getLifecycleDelegate();
      if (!isInWindows(pagedContent)
          && lifecycle.getLifecycleState().ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal()) {
        if (lifecycle.isFocused()) {
          lifecycle.onUnfocus();
        }
        lifecycle.onOutside();
      }
    }
  }

  /**
   * Adds the memory of the content on the location's page. Returns false as soon as the memory
   * manager has no room left.
   */
  boolean addMemoryEstimate(WindowLocation windowLocation) {
    int page = _pageAtLocation[windowLocation.ordinal()];
    for (PagedContent pagedContent : _contents) {
      if (pagedContent.isOnPage(page) && _estimatedContents.add(pagedContent.content)) {
        if (!_memoryManager.addContent(pagedContent.content, windowLocation, windowLocation.getLifecycleState())) {
          return false;
        }
      }
    }
    return true;
  }

  void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state) {
    int page = _pageAtLocation[windowLocation.ordinal()];
    List<IContentLifecycle> raised = new ArrayList<IContentLifecycle>();
    for (PagedContent pagedContent : _contents) {
      if (pagedContent.isOnPage(page)) {
        IContentLifecycle.LifecycleState applied = _passStates.get(pagedContent.content);
        if (applied == null || state.ordinal() > applied.ordinal()) {
          _passStates.put(pagedContent.content, state);
          raised.add(pagedContent.content.getLifecycleDelegate());
        }
      }
    }
    // Every content of the page comes near before any comes into view, so each overlay has met the
    // binding service before another (a slideshow) announces its state on entering view.
    for (IContentLifecycle lifecycle : raised) {
      if (state == IContentLifecycle.LifecycleState.IN_VIEW
          && lifecycle.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
        applyLifecycle(lifecycle, windowLocation, IContentLifecycle.LifecycleState.NEAR);
      }
    }
    for (IContentLifecycle lifecycle : raised) {
      applyLifecycle(lifecycle, windowLocation, state);
    }
  }

  void setContentScaleToDefault() {
    _scrollView.setScaleToDefault();
  }

  @Override
  public Object retrieveDataForOverlay(Overlay overlay) {
    return _overlayData.get(overlay);
  }

  @Override
  public void storeDataForOverlay(Overlay overlay, Object value) {
    _overlayData.put(overlay, value);
  }

  /**
   * The focus page moves only once both edges of the viewport are on the same side of it.
   */
  @Override
  public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
    int first;
    int last;
    if (_isHorizontal) {
      first = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
      last = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
    } else {
      first = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
      last = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
    }
    int focus = _article.getScrollPosition().getFocusIndex();
    if (first >= focus && last > focus) {
      focus = first;
    } else if (first < focus && last <= focus) {
      focus = last;
    }
    _article.setScrollPosition(new ScrollPosition(_isHorizontal ? l : t, first, last, focus), this, false);
  }

  /**
   * The article's pages are chunks of the article's size (or of the fill size), as many as the
   * article has pages or as its tiles reach, whichever is more.
   */
  private void buildContent() {
    _tiles = _folioViewUtils.getCurrentArticleTiles(_article, _descriptor);
    Dimension page = _fillDimension != null ? _fillDimension
      : _folioViewUtils.getCurrentArticleDimensions(_article, _descriptor);
    _isHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _descriptor) == LayoutType.HORIZONTAL;
    int pageSize = _isHorizontal ? page.width : page.height;
    Orientation orientation = _folioViewUtils.getArticleOrientation(_article);

    List<Rect> tileBounds = new ArrayList<Rect>();
    float pages = _folioViewUtils.getCurrentArticleNumberOfPages(_article, _descriptor);
    for (int i = 0; i < _tiles.size(); i++) {
      Tile tile = _tiles.get(i);
      // Tiles without a size, and all tiles of a filled article, take one page each.
      Rect bounds = (_fillDimension == null && tile.bounds != null) ? tile.bounds : pageBounds(i, page);
      tileBounds.add(bounds);
      pages = Math.max(pages, (float) (_isHorizontal ? bounds.right : bounds.bottom) / pageSize);
    }
    _numberOfPages = (int) Math.ceil(pages);

    ScrollView2D.SnappingType snapping = _folioViewUtils.isCurrentArticleSmoothscrolling(_article)
      ? ScrollView2D.SnappingType.NONE
      : (_isHorizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY);
    _scrollView.setScalingFactor(_anchorScale, _anchorScale, new Rect(0, 0, Math.round(page.width * _anchorScale),
      Math.round(page.height * _anchorScale)), true);
    _scrollView.setDimensionsOfScrollableContent(snapping, page.width, _isHorizontal ? pages : 1f, page.height,
      _isHorizontal ? 1f : pages);
    _scrollView.setScalingEnabled(_descriptor != null ? Boolean.TRUE.equals(_descriptor.enableZooming) : _article.isEnableZooming());

    for (int i = 0; i < _tiles.size(); i++) {
      addContent(_contentFactory.contentForTile(_article, _tiles.get(i), _context), tileBounds.get(i), pageSize, true);
    }
    // Overlays go above all tiles. One that crosses a tile edge is listed by every tile it touches.
    Set<Overlay> overlays = new LinkedHashSet<Overlay>();
    for (Tile tile : _tiles) {
      overlays.addAll(tile.overlays);
    }
    for (Overlay overlay : overlays) {
      addContent(_overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation),
        _folioViewUtils.getCurrentOverlayBounds(overlay, orientation), pageSize, false);
    }

    scrollToArticlePosition();
    if (_visibleToUser) {
      setImmediateVisibility(true);
    }
  }

  private void addContent(IContent content, Rect bounds, int pageSize, boolean isTile) {
    if (content != null) {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
      params.leftMargin = bounds.left;
      params.topMargin = bounds.top;
      _scrollView.addView(content.getView(), params);

      int start = _isHorizontal ? bounds.left : bounds.top;
      int end = _isHorizontal ? bounds.right : bounds.bottom;
      _contents.add(new PagedContent(content, start / pageSize, Math.max(start, end - 1) / pageSize, isTile));
    }
  }

  private void removeContent() {
    for (PagedContent pagedContent : _contents) {
      IContentLifecycle lifecycle = pagedContent.content.getLifecycleDelegate();
      if (lifecycle.isFocused()) {
        lifecycle.onUnfocus();
      }
      lifecycle.onExitFar();
    }
    _contents.clear();
    ((ViewGroup) _scrollView.getContentView()).removeAllViews();
    _tiles = null;
    _numberOfPages = 0;
  }

  private Rect pageBounds(int index, Dimension page) {
    return _isHorizontal ? new Rect(index * page.width, 0, (index + 1) * page.width, page.height)
      : new Rect(0, index * page.height, page.width, (index + 1) * page.height);
  }

  private void scrollToArticlePosition() {
    int page = _article.getScrollPosition().getFocusIndex();
    Dimension pageSize = _fillDimension != null ? _fillDimension
      : _folioViewUtils.getCurrentArticleDimensions(_article, _descriptor);
    _scrollView.finishAnimation();
    if (_isHorizontal) {
      _scrollView.scrollToScaledPosition(page * pageSize.width, 0);
    } else {
      _scrollView.scrollToScaledPosition(0, page * pageSize.height);
    }
  }

  private boolean isInWindows(PagedContent pagedContent) {
    for (int page : _pageAtLocation) {
      if (pagedContent.isOnPage(page)) {
        return true;
      }
    }
    return false;
  }

  private void applyLifecycle(IContentLifecycle lifecycle, WindowLocation location,
      IContentLifecycle.LifecycleState state) {
    if (state != IContentLifecycle.LifecycleState.IN_VIEW && lifecycle.isFocused()) {
      lifecycle.onUnfocus();
    }
    switch (state) {
      case IN_VIEW:
        lifecycle.onInView();
        if (_distanceFromFocusArticle == 0 && !lifecycle.isFocused()) {
          lifecycle.onFocus();
        }
        break;
      case NEAR:
        lifecycle.onNear(location.getSubPriorityWithinWindow(), location);
        break;
      case FAR:
        lifecycle.onFar(location.getSubPriorityWithinWindow(), location);
        break;
      case OUTSIDE:
        lifecycle.onOutside();
        break;
      case EXIT_FAR:
        lifecycle.onExitFar();
        break;
    }
  }

  private void updateAnalytics() {
    IContent content = null;
    int page = _article.getScrollPosition().getFocusIndex();
    for (PagedContent pagedContent : _contents) {
      if (pagedContent.isTile && pagedContent.isOnPage(page)) {
        content = pagedContent.content;
        break;
      }
    }
    _analyticsFolioController.updateAnalyticsContentInformation(_article, _descriptor,
      _folioViewUtils.isCurrentArticleHTML(_article), content);
  }

  /**
   * A content with the range of pages it lies on.
   */
  private static class PagedContent {
    final IContent content;
    final int firstPage;
    final int lastPage;
    final boolean isTile;

    PagedContent(IContent content, int firstPage, int lastPage, boolean isTile) {
      this.content = content;
      this.firstPage = firstPage;
      this.lastPage = lastPage;
      this.isTile = isTile;
    }

    boolean isOnPage(int page) {
      return page >= firstPage && page <= lastPage;
    }
  }
}
