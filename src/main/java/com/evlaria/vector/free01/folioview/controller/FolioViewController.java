package com.evlaria.vector.free01.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.analytics.AnalyticsFolioController;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.MemoryManager;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.toc.TocListView;
import com.evlaria.vector.free01.folioview.view.FolioDrawerLayout;
import com.evlaria.vector.free01.folioview.view.FolioView;
import com.evlaria.vector.free01.folioview.view.ScrollView2D;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.ScrollPosition;
import com.evlaria.vector.free01.signal.ChangeSignalMessage;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.collection.SignalingArrayList;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.CollectionUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.DpsIterator;
import com.evlaria.vector.free01.utils.concurrent.CalledFromWrongThreadException;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * The folio view controller is much like an MVC where this controller is the controller, the FolioView is a
 * view, and the Folio is the model. Whenever the folio scroll position changes, this controller signals the
 * article controllers to update the state of their content if necessary.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {
  /**
   * Sizes the per-location cache and bounds the memory loops. Ordinals are used as indices.
   */
  private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

  @Inject
  ViewFactory _viewFactory;

  @Inject
  ViewControllerFactory _controllerFactory;

  @Inject
  FolioViewUtils _folioViewUtils;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  SettingsService _settingsService;

  @Inject
  NavigationController _navController;

  @Inject
  AnalyticsFolioController _analyticsFolioController;

  @Inject
  ActivityLifecycleService _activityLifecycleService;

  @Inject
  MemoryManager _memoryManager;

  @Inject
  ThreadUtils _threadUtils;

  @Inject
  FolioViewModel _folioViewModel;

  @Inject
  MediaPlaybackManager _mediaManager;

  private final boolean _scaleHtmlArticlesToFill;
  private final SparseArray<ArticleViewController> _loadedArticleControllers;
  private final SparseArray<ArticleViewController> _unloadedArticleControllers;
  private final FolioDrawerLayout _drawerLayout;
  private final TocListView _tocView;
  private final FolioView _folioView;

  // State variables
  private Folio _folio = null;
  /**
   * Indices given immediate visibility by the last visible-range change.
   */
  private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
  private Dimension _scaleHtmlArticlesToFillDimension;
  private Context _context = null;
  private ScrollView2D _scrollView = null;
  private float _folioScale = 1.0f;
  private boolean _needsLifecycleWindowUpdate = false;
  private boolean _activityPaused = false;
  private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

  // Hot paths
  private final WindowSize _remainingWindowSize = new WindowSize();
  /**
   * One slot per WindowLocation ordinal, naming the controller that owns that location in the
   * current pass. It is reset at the start of every pass.
   */
  private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[
    WINDOW_LOCATION_LENGTH];

  /**
   * Handle positioning within the folio is the foundation for maintaining the correct lifecycle windows
   */
  private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
    new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
      @Override
      public void onDispatch(ChangeSignalMessage<ScrollPosition> event) {
        handleScrollPositionChange(event);
      }
    };

  private final Signal.Handler<Activity> _activityPausedHandler =
    new Signal.Handler<Activity>() {
      @Override
      public void onDispatch(Activity activity) {
        // Pause is tracked only for FolioActivity, and only until onDestroy clears _folio.
        if (activity instanceof FolioActivity && _folio != null) {
          _activityPaused = true;
        }
      }
    };

  private final Signal.Handler<Activity> _activityPostResumeHandler =
    new Signal.Handler<Activity>() {
      @Override
      public void onDispatch(Activity activity) {
        if (activity instanceof FolioActivity && _folio != null) {
          _activityPaused = false;

          // The replay runs the full handler now that the paused flag is cleared, so it is not
          // stored again.
          if (_scrollChangeWhilePaused != null) {
            // Simulate a scroll change
            handleScrollPositionChange(_scrollChangeWhilePaused);
            _scrollChangeWhilePaused = null;
          }
        }
      }
    };

  private final Signal.Handler<Activity> _activityDestroyedHandler =
    new Signal.Handler<Activity>() {
      @Override
      public void onDispatch(Activity activity) {
        // Removes the handlers registered in initializeViews. The folio position handler is
        // removed separately, in onDestroy.
        if (activity instanceof FolioActivity) {
          // TODO: Should remove this in onDestroy
          _activityLifecycleService.getActivityPausedSignal()
            .remove(_activityPausedHandler);
          _activityLifecycleService.getActivityDestroyedSignal()
            .remove(_activityDestroyedHandler);
          _activityLifecycleService.getActivityPostResumedSignal()
            .remove(_activityPostResumeHandler);
          _memoryManager.getInvalidateReservedMemorySignal().remove(
            _updateContentLifecycleHandler);
        }
      }
    };

  private final Signal.Handler<Void> _updateContentLifecycleHandler =
    new Signal.Handler<Void>() {
      @Override
      public void onDispatch(Void event) {
        updateContentLifecycleWindows(_folio.getScrollPosition());
      }
    };

  FolioViewController(Folio folio, Context context) {
    if (folio == null) {
      throw new IllegalArgumentException("Folio must not be null.");
    }
    if (context == null) {
      throw new IllegalArgumentException("Context must not be null.");
    }

    // Injection must run before anything below, because the setting read and the view factory use
    // injected fields.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _context = context;
    _folio = folio;
    _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

    _loadedArticleControllers = new SparseArray<ArticleViewController>();
    _unloadedArticleControllers = new SparseArray<ArticleViewController>();
    _drawerLayout = _viewFactory.createFolioView(_context);
    _tocView = (TocListView) _drawerLayout.findViewById(R.id.desktopToc);
    _folioView = (FolioView) _drawerLayout.findViewById(R.id.folioView);
    // Layout waits for the first size change, since the scroll view's scale depends on the frame
    // size.
    _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
      @Override
      public void onSizeChanged(int w, int h) {
        initializeViews(w, h);
      }
    });

    // Handle positioning within the folio to maintain the correct lifecycle windows
    _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
  }

  /**
   * The scroll view is built only on the first size change. Later size changes only log and keep
   * the old layout. Layout must come before positioning, because scrolling uses the scale computed
   * there.
   */
  private void initializeViews(int width, int height) {
    if (_scrollView == null) {
      _scrollView = _viewFactory.createScrollView(_context);
      _scrollView.addScrollListener(this);
      _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
      _scrollView.setScalingEnabled(false);
      _scrollView.setDoubletapEnabled(false);
      // Index 0 places the scroll view beneath the folio view's other children.
      _folioView.addView(_scrollView, 0);

      layoutFolioScrollView(width, height);

      // Needs at least one article. Right-binding folios open on the last article, others on the
      // first.
      if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
        // Set the initial position.
        if (_folio.isRightBinding()) {
          Article article = _folio.getArticles().get(
            _folio.getArticles().size() - 1);
          _navController.setFolioPosition(article);
        } else {
          _navController.setFolioPosition(_folio.getArticles().get(0));
        }
      } else {
        scrollToCurrentPosition();
      }

      // These registrations happen only once, here. They are removed again when the FolioActivity
      // is destroyed.
      _activityLifecycleService.getActivityPausedSignal()
        .add(_activityPausedHandler);
      _activityLifecycleService.getActivityDestroyedSignal().add(
        _activityDestroyedHandler);
      _activityLifecycleService.getActivityPostResumedSignal().add(
        _activityPostResumeHandler);
      _memoryManager.getInvalidateReservedMemorySignal().add(
        _updateContentLifecycleHandler);

      // Signal the memory manager that we're ready to fire up our windows
      _memoryManager.onLifecycleWindowsInvalidated();
    } else {
      // TODO Handle rotation. This isn't currently supported
      DpsLog
        .d(
          DpsLogCategory.FOLIO_CONTROLLER,
          "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
    }
  }

  /**
   * While paused, only the latest message is kept and any earlier one is overwritten. Otherwise
   * three independent checks run: a visible-range change, a focus change, and a change made by a
   * sender other than this controller.
   */
  private void handleScrollPositionChange(
    ChangeSignalMessage<ScrollPosition> message) {
    if (_activityPaused) {
      _scrollChangeWhilePaused = message;
    } else {
      ScrollPosition oldValue = message.getOldValue();
      ScrollPosition newValue = message.getNewValue();

      if (oldValue.getFirstIndex() != newValue.getFirstIndex()
          || oldValue.getLastIndex() != newValue.getLastIndex()) {
        handleImmediateVisibilityChange(newValue);
      }

      if (oldValue.getFocusIndex() != newValue.getFocusIndex()) {
        _mediaManager.onFocusArticleChanged();

        // Signal the memory manager that we need to update our road map
        _memoryManager.onLifecycleWindowsInvalidated();
      }

      if (message.getSender() != this) {
        // Changing scroll position may occur via other methods (e.g., table of contents)
        // rather than just internal scroll view logic. If that's the case, we need to
        // immediately tell the scroll view to finish any active animation. Otherwise,
        // the animation will override any programmatic positioning.
        _scrollView.finishAnimation();

        // Position has been changed by someone outside of the scroll logic
        scrollToCurrentPosition();
      }
    }
  }

  /**
   * Fits the folio page inside the frame and centers it. For example, with a 1080x1920 frame, a
   * 768x1024 folio and a scale-up maximum of 1, the ratios are 1.406 and 1.875, and the scale is
   * capped at 1.0, giving a 768x1024 view. With a maximum of 2 the scale is 1.406 and the view is
   * 1080x1440. In fill mode the folio takes the frame size and the scale stays 1.
   */
  private void layoutFolioScrollView(int frameWidth, int frameHeight) {
    Dimension folioDimension;

    if (_scaleHtmlArticlesToFill) {
      _scaleHtmlArticlesToFillDimension = new Dimension(frameWidth, frameHeight);
      folioDimension = _scaleHtmlArticlesToFillDimension;
      _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
    } else {
      folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
    }
    int folioWidth = folioDimension.width;
    int folioHeight = folioDimension.height;

    float scaleToFolioWidth;
    float scaleToFolioHeight;
    float scaleUpMax = getScaleUpFoliosMaximum();

    scaleToFolioWidth = ((float) frameWidth / (float) folioDimension.width);
    scaleToFolioHeight = ((float) frameHeight / (float) folioDimension.height);
    _folioScale = _scaleHtmlArticlesToFill ? 1.0f :
      Math.min(Math.min(scaleToFolioWidth, scaleToFolioHeight), scaleUpMax);

    _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

    int viewWidth = Math.round(_folioScale * folioDimension.width);
    int viewHeight = Math.round(_folioScale * folioDimension.height);

    _scrollView.setScalingFactor(_folioScale, _folioScale,
      new Rect(0, 0, viewWidth, viewHeight), true);

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth,
      viewHeight, Gravity.CENTER);
    _scrollView.setLayoutParams(params);

    int numArticles = _folio.getArticles().size();
    final float chunkFactor = 1f;

    // One chunk per article, each one folio width wide. Chunk indices are therefore article
    // indices, which the scroll listener and scrollToCurrentPosition rely on.
    _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
      folioWidth, numArticles, folioHeight, chunkFactor);
  }

  /**
   * A missing setting means false.
   */
  private boolean getScaleHtmlArticlesToFill() {
    Boolean scaleToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
    return (scaleToFill != null && scaleToFill);
  }

  /**
   * A missing setting means 1.0. Values below 1 are raised to 1, so this limits only scaling up
   * and never stops the folio shrinking to fit.
   */
  private float getScaleUpFoliosMaximum() {
    Float scaleUpMaximum = _settingsService.getFloat("ScaleUpFoliosMaximum");
    return Math.max(scaleUpMaximum == null ? 1.0f : scaleUpMaximum, 1.0f);
  }

  /**
   * Runs one memory pass. The article iterator walks outward from the focus article, higher index
   * first. Each article claims the window locations still free on its side of the focus, and each
   * location goes to at most one controller. Memory is then estimated per location. Must run on
   * the main thread.
   */
  private void updateContentLifecycleWindows(ScrollPosition position) {
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException(
        "Must update content windows on the ui thread");
    }

    if (!_memoryManager.isMemoryPassActive()) {
      _memoryManager.startMemoryPass();

      _remainingWindowSize.setLocationsToInitialValues();

      // Null out our hot path cache
      for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
        _controllerAtWindowLocation[i] = null;
      }

      // Disable all controllers, then re-enable if they are in a lifecycle region. We start by
      // assuming the inactive set is the set of controllers active before this call
      Set<ArticleViewController> inactiveControllers = CollectionUtils
        .sparseArrayToSet(_loadedArticleControllers);
      Set<ArticleViewController> activeControllers = new HashSet<ArticleViewController>();

      SignalingArrayList<Article> articles = _folio.getArticles();
      int scrollFocusIndex = position.getFocusIndex();

      DpsIterator<Article> articleIterator = new DpsIterator<Article>(
        articles, scrollFocusIndex,
        DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

      int furthestRightSideIndex = scrollFocusIndex;
      int furthestLeftSideIndex = scrollFocusIndex;

      while (articleIterator.hasNext()) {
        int indexOfCurrentItem = articleIterator.getIndexOfNextItem();

        // Tracks the furthest index reached on each side, so the stop test can tell whether a
        // content boundary has been hit.
        if (indexOfCurrentItem > scrollFocusIndex) {
          furthestRightSideIndex = indexOfCurrentItem;
        } else if (indexOfCurrentItem < scrollFocusIndex) {
          furthestLeftSideIndex = indexOfCurrentItem;
        }

        Article currentArticle = articleIterator.next();

        // A side with no free windows is skipped, but iteration continues so the other side can
        // still be filled.
        if ((indexOfCurrentItem > scrollFocusIndex && !_remainingWindowSize
          .containsEnabledRightSideWindowLocation())
          || (indexOfCurrentItem < scrollFocusIndex
              && !_remainingWindowSize
                .containsEnabledLeftSideWindowLocation())) {
          // There is no more content to enable on the left or right side of
          // the focus article
          continue;
        }

        int distanceFromFocus = currentArticle.getIndex() - scrollFocusIndex;

        // Only this value is flipped, and it is used just to fetch or create the controller. The
        // distances set after the loop use the plain index difference. For example, with 10
        // articles, focus 3 and article 5, the plain difference is 2 and the flipped one is 10 - 5
        // - 1 - 3 = 1.
        if (_folio.isRightBinding()) {
          // Flip a right-bind's indexing so that the distance is backwards.
          distanceFromFocus = articles.size() - currentArticle.getIndex() - 1
            - scrollFocusIndex;
        }

        ArticleViewController articleController =
          getArticleController(currentArticle, indexOfCurrentItem,
            distanceFromFocus, distanceFromFocus == 0);

        inactiveControllers.remove(articleController);

        // Make callbacks for moving forward in time
        WindowSize currentWindowSize = articleController.getWindowSize();

        // The focus article takes every location still enabled, and its center is forced to
        // IN_VIEW. Articles to the right or left only take locations on their own side.
        if (indexOfCurrentItem == scrollFocusIndex) {
          // We start with the focus articles in order to determine the central
          // window positions we cannot exceed
          currentWindowSize.copyEnabledWindowLocations(_remainingWindowSize);

          // Ensure we use this information on the focus controller to properly
          // manage memory
          currentWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
        } else if (indexOfCurrentItem > scrollFocusIndex) {
          currentWindowSize
            .copyEnabledRightWindowLocations(_remainingWindowSize);
        } else {
          currentWindowSize
            .copyEnabledLeftWindowLocations(_remainingWindowSize);
        }

        articleController.updateWindowSize(currentWindowSize);

        // Locations this article took are removed from the pool, so articles further out can only
        // claim what is left.
        _remainingWindowSize.disableFrom(currentWindowSize);

        // Add to hot path
        for (WindowLocation location : WindowLocation.values()) {
          if (currentWindowSize.get(location)) {
            int indexOfLocation = location.ordinal();

            if (_controllerAtWindowLocation[indexOfLocation] == null) {
              _controllerAtWindowLocation[indexOfLocation] =
                articleController;
            } else {
              // A location claimed twice means the pool was not reduced by an earlier article. The
              // pass aborts rather than let two controllers share a window.
              throw new IllegalStateException(
                "Article controller was not null at location " + location);
            }

            activeControllers.add(articleController);
          }
        }

        if (indexOfCurrentItem == scrollFocusIndex) {
          if (!_remainingWindowSize.containsEnabledWindowLocation()) {
            // Finished disabling the remaining windows. We're done
            break;
          }
        } else {
          // Iterate until you find an article where all regions are disabled,
          // or until you've disabled windows on both content boundaries
          if (indexOfCurrentItem > scrollFocusIndex
              && !_remainingWindowSize.containsEnabledRightSideWindowLocation()
              && (furthestLeftSideIndex <= 0 || !_remainingWindowSize
                .containsEnabledLeftSideWindowLocation())) {
            break;
          } else if (indexOfCurrentItem < scrollFocusIndex
              && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()
              && (furthestRightSideIndex >= articles.size() - 1 || !_remainingWindowSize
                .containsEnabledRightSideWindowLocation())) {
            break;
          }
        }
      }

      // Remove all controllers whose active windows were not set
      for (ArticleViewController controller : inactiveControllers) {
        disableArticleController(controller);
      }

      // Every active controller is told the update is starting before any distance, scale or
      // lifecycle change is made.
      for (ArticleViewController controller : activeControllers) {
        controller.onLifecycleUpdateStarting();
      }

      // Now that all lifecycle decisions have been made, tell the
      // ArticleViewControllers the article's position so that WebViews can
      // do the right thing with memory, audio, etc.
      for (ArticleViewController controller : activeControllers) {
        int articlePositionIndex = controller.getIndex() - scrollFocusIndex;
        boolean isFocusArticle = (articlePositionIndex == 0);
        controller.setDistanceFromFocusArticle(articlePositionIndex,
                isFocusArticle);

        // Only the focus article keeps a non-default scale.
        if (articlePositionIndex != 0) {
          controller.setArticleScaleToDefault();
        }
      }

      // Now that all of the windows are in order, estimate the memory required
      // to fill each window
      int indexWhereMemoryMaximumReached = WINDOW_LOCATION_LENGTH;

      for (int i = 0; i < WINDOW_LOCATION_LENGTH; i++) {
        ArticleViewController controller = _controllerAtWindowLocation[i];

        if (controller != null) {
          if (!controller.addMemoryEstimate(WindowLocation.values()[i])) {
            indexWhereMemoryMaximumReached = i;

            DpsLog
              .w(
                DpsLogCategory.MEMORY,
                "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s",
                WindowLocation.values()[i]);
            break;
          }
        }
      }

      // We reached the memory maximum. Begin invalidating all remaining window
      // locations
      for (int i = indexWhereMemoryMaximumReached; i < WINDOW_LOCATION_LENGTH; i++) {
        ArticleViewController controller = _controllerAtWindowLocation[i];

        if (controller != null) {
          controller.setContentLifecycle(WindowLocation.values()[i],
              IContentLifecycle.LifecycleState.FAR);
        }
      }

      // Locations before the failure point get their own lifecycle state, applied after the FAR
      // assignments. If no estimate failed, every occupied location gets its own state.
      for (int i = 0; i < indexWhereMemoryMaximumReached; i++) {
        ArticleViewController controller = _controllerAtWindowLocation[i];

        if (controller != null) {
          WindowLocation windowLocation = WindowLocation.values()[i];
          controller.setContentLifecycle(windowLocation, windowLocation.getLifecycleState());
        }
      }

      // Done with all updates
      _memoryManager.endMemoryPass();

      // Clear the flag before recursing, or the repeat would loop forever. The repeat reads the
      // folio's current position, not the one passed to this call.
      if (_needsLifecycleWindowUpdate) {
        // Go back in and redo this because the windows changed during this pass
        _needsLifecycleWindowUpdate = false;

        DpsLog
          .d(DpsLogCategory.FOLIO_CONTROLLER,
            "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
        updateContentLifecycleWindows(_folio.getScrollPosition());
      }
    } else {
      // There is already a memory pass in progress. Wait for that pass to
      // finish before recalculating the latest window positions
      _needsLifecycleWindowUpdate = true;
    }
  }

  /**
   * Turns on immediate visibility for every index from first to last inclusive. Indices that were
   * visible before and are outside the new range are turned off. The previous set is replaced
   * rather than cleared, so whatever is left in it is exactly what to hide.
   */
  private void handleImmediateVisibilityChange(ScrollPosition position) {
    HashSet<Integer> lastVisibleIndices = _lastVisibleWindowSet;

    _lastVisibleWindowSet = new HashSet<Integer>();

    int indexOfFirstVisibleArticle = position.getFirstIndex();
    int indexOfLastVisibleArticle = position.getLastIndex();

    // Activate all controllers visible immediately
    for (int i = indexOfFirstVisibleArticle; i <= indexOfLastVisibleArticle; i++) {
      Article currentArticle = _folio.getArticles().get(i);
      // The distance here is the plain index difference, even for right binding.
      int distanceFromFocus = i - position.getFocusIndex();

      ArticleViewController controller = getArticleController(
        currentArticle, i, distanceFromFocus, true /*isFocusArticle*/);
      controller.setImmediateVisibility(true);

      lastVisibleIndices.remove(i);
      _lastVisibleWindowSet.add(i);
    }

    // Disable all remaining controllers
    for (Integer i : lastVisibleIndices) {
      ArticleViewController controller =
        _loadedArticleControllers.get(i);

      // A previously visible index may have been disabled by a memory pass, leaving no loaded
      // controller for it.
      if (controller != null) {
        controller.setImmediateVisibility(false);
      }
    }
  }

  @Override
  public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
    // TODO: How do we handle unassigned frames when binding left?
    int leftChunk = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
    // The focus index moves only when both viewport edges fall on the same side of it. For
    // example, with focus 3: edges 4 and 5 give focus 4, edges 3 and 4 keep focus 3, and edges 1
    // and 2 give focus 2.
    int rightChunk = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
    int focusChunk = _folio.getScrollPosition().getFocusIndex();

    // Keep the focus index in sync with scroll position
    if (leftChunk >= focusChunk && rightChunk > focusChunk) {
      focusChunk = leftChunk;
    } else if (leftChunk < focusChunk && rightChunk <= focusChunk) {
      focusChunk = rightChunk;
    }

    // The sender is this controller, so the position handler skips the programmatic scroll back.
    // Without that, the scroll view would be fighting its own user scroll.
    _folio.setScrollPosition(new ScrollPosition(l, leftChunk, rightChunk,
      focusChunk), this, false);
  }

  public View getView() {
    return _drawerLayout;
  }

  /**
   * The loaded map is cloned because disableArticleController removes entries from it while this
   * loop runs. Controllers move to the unloaded map rather than being released. Clearing _folio
   * makes the pause and resume handlers ignore later events.
   */
  public void onDestroy() {
    if (_folio != null) {
      // Stop listening to Folio position
      _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);

      _folio = null;
    }

    if (_tocView != null) {
      // Allow the TOC view to clean itself up
      _tocView.onDestroy();
    }

    // Disable all active controllers. This moves them to the unloaded controllers
    // rather than releasing them, so they could be reused later
    SparseArray<ArticleViewController> controllersCopy = _loadedArticleControllers
      .clone();
    for (int i = 0; i < controllersCopy.size(); i++) {
      ArticleViewController controller = controllersCopy.valueAt(i);
      disableArticleController(controller);
    }
    controllersCopy.clear();

    _analyticsFolioController.notifyOfRemovingFolio();
  }

  /**
   * Content is removed before the maps change. A controller must be in the loaded map and absent
   * from the unloaded one, so each index lives in at most one map.
   */
  private void disableArticleController(ArticleViewController controller) {
    controller.removeContentAndDisableController();

    int index = controller.getIndex();

    if (_loadedArticleControllers.get(index) == null) {
      throw new IllegalStateException("Cannot remove article at index "
        + index + ". Controller not found.");
    } else {
      _loadedArticleControllers.remove(index);

      if (_unloadedArticleControllers.get(index) != null) {
        throw new IllegalStateException(
          "We already created a controller for article with index " + index);
      } else {
        _unloadedArticleControllers.put(index, controller);
      }
    }
  }

  /**
   * Returns the loaded controller for the index. Failing that, it re-enables an unloaded one, and
   * failing that, it creates a new one. New views get the article index as view id, and a left
   * margin of page width times index. For example, a width of 768 at index 3 gives 2304.
   */
  private ArticleViewController getArticleController(Article article,
      int index, int distanceFromFocusArticle, boolean isFocusArticle) {
    ArticleViewController controller = _loadedArticleControllers.get(index);

    if (controller == null) {
      controller = _unloadedArticleControllers.get(index);

      if (controller == null) {
        DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s",
          index, article.getId());
        controller = _controllerFactory.createArticleController(article,
          index, _context, distanceFromFocusArticle, isFocusArticle,
          _folioScale, _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

        Dimension d = _folioViewUtils.getCurrentFolioDimensions(_folio);
        RelativeLayout.LayoutParams params;
        if (_scaleHtmlArticlesToFill) {
          params =
            new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width,
              _scaleHtmlArticlesToFillDimension.height);
          params.leftMargin = _scaleHtmlArticlesToFillDimension.width * index;
        } else {
          params = new RelativeLayout.LayoutParams(d.width, d.height);
          params.leftMargin = d.width * index;
        }

        controller.getView().setId(index);
        _scrollView.addView(controller.getView(), params);

        updateFlattenedArticlePosition(controller, distanceFromFocusArticle);
      } else {
        _unloadedArticleControllers.remove(index);
        controller.enableController();
        // Reused controllers get their distance here. New ones receive it through the factory.
        updateFlattenedArticlePosition(controller, distanceFromFocusArticle);

        controller.setDistanceFromFocusArticle(distanceFromFocusArticle,
            isFocusArticle);
      }

      _loadedArticleControllers.put(index, controller);
    } else {
      updateFlattenedArticlePosition(controller, distanceFromFocusArticle);
    }

    return controller;
  }

  /**
   * Adjusts the position within a horizontally laid out article that is not the focus article. An article
   * before the focus article is moved to its last boundary, an article after it to its first boundary.
   * Nothing is done for a distance of 0 or for articles with another layout policy.
   *
   * @param articleViewController Article view controller to check for position correction
   * @param distanceFromFocusArticle Distance (index difference) of the article from the focus article
   */
  private void updateFlattenedArticlePosition(
    ArticleViewController articleViewController, int distanceFromFocusArticle) {
    if (distanceFromFocusArticle != 0) {
      Article article = articleViewController.getArticle();

      if (distanceFromFocusArticle < 0
          && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
        _navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
      } else if (distanceFromFocusArticle > 0
          && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
        _navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
      }
    }
  }

  /**
   * Scrolls to the focus article's page. For example, a width of 768 with focus 4 gives 3072.
   */
  private void scrollToCurrentPosition() {
    int width = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
    _scrollView.scrollToScaledPosition(
      width * _folio.getScrollPosition().getFocusIndex(), 0);
  }
}
