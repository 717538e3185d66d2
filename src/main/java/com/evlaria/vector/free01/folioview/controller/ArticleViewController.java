/*
 * Owns the container view for one article of a folio and decides what goes inside it. When the
 * article manifest is loaded, or cached article data can be read from the article's root
 * directory, and the article has tiles, a content controller from the factory supplies the view.
 * Otherwise an ArticleInfoView placeholder is shown. A handler on the article's changed signal
 * watches for the manifest loading, then posts displayArticleContent to the UI thread and notifies
 * the memory manager. Most other calls forward to the content controller when it exists and fall
 * back to the placeholder or a default when it does not.
 */
package com.evlaria.vector.free01.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.content.MemoryManager;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.folioview.cache.ArticleCacheUtilities;
import com.evlaria.vector.free01.folioview.view.ArticleInfoView;
import com.evlaria.vector.free01.folioview.view.ArticleView;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.model.ScrollPosition;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.utils.factories.ViewFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

public class ArticleViewController
{
  /**
   * This is the placeholder view. It is set only while _contentController is null, and it is
   * dropped when the content controller is created, so the two are never shown together.
   */
  private ArticleInfoView _articleInfoView;
  /**
   * The injected fields are package-private so the inject adapter can assign them. They stay null
   * until inject(this) runs in the constructor.
   */
  @Inject
  ViewControllerFactory _controllerFactory;
  @Inject
  ViewFactory _viewFactory;
  @Inject
  ArticleCacheUtilities _articleCacheUtilities;
  @Inject
  FolioViewUtils _folioViewUtils;
  @Inject
  ThreadUtils _threadUtils;
  @Inject
  MemoryManager _memoryManager;
  @Inject
  NavigationController _navController;
  private Article _article = null;
  private int _index = -1;
  /**
   * Descriptor read from disk while the manifest is not yet loaded. It is handed to the content
   * controller factory and reset to null once the manifest is loaded.
   */
  private ArticleDescriptor _cachedArticle = null;
  private Context _context = null;
  private ArticleContentViewController _contentController = null;
  private int _distanceFromFocusArticle = Integer.MAX_VALUE;
  private boolean _visibleToUser = false;
  private Dimension _scaleHtmlArticlesToFillDimension = null;
  /**
   * This instance is only returned by getWindowSize. updateWindowSize works on the WindowSize its
   * caller passes in, not on this one.
   */
  private WindowSize _windowSize = new WindowSize();
  private float _scale = 1.0F;
  private final ArticleView _articleView;

  ArticleViewController(final Article article, final int index, Context context, final int startingDistanceFromFocusArticle, final boolean startingVisibility, final float scale, final Dimension scaleHtmlArticlesToFillDimension)
  {
    if ((article == null) || (context == null)) {
      throw new IllegalArgumentException("Article and Context must not be null");
    }
    // Injection must happen before the next lines, because _viewFactory is used just below.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    this._article = article;
    this._index = index;
    this._context = context;
    this._scale = scale;
    this._scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
    this._distanceFromFocusArticle = startingDistanceFromFocusArticle;
    this._visibleToUser = startingVisibility;
    // The container must exist before initContentViews, which adds children to it.
    this._articleView = this._viewFactory.createArticleView(this._context);
    initContentViews();
  }

  private void initContentViews()
  {
    this._cachedArticle = null;
    // The load state is captured once so the check at the end of setup can detect a manifest that
    // finished loading in the meantime.
    boolean articleManifestLoaded = this._article.isArticleManifestLoaded();
    if (!articleManifestLoaded)
    {
      File root = this._article.getRoot();
      // If this returns null and the manifest is not loaded, no content is built and the
      // placeholder is used instead.
      this._cachedArticle = this._articleCacheUtilities.readCachedArticleData(root);
    }
    if ((articleManifestLoaded) || (this._cachedArticle != null)) {
      // This can still leave _contentController null if getCurrentArticleTiles returns null.
      displayArticleContent();
    }
    if ((ScrollPosition.BEGINNING.equals(this._article.getScrollPosition())) && (this._article.getFolio().isRightBinding())) {
      resetRightBindingPositionToBeginning();
    }
    // The handler is only registered here. A load that completes before registration fires no
    // event for this object, which is why the next check re-reads the flag.
    addSignalHandlers();
    if ((!articleManifestLoaded) && (this._article.isArticleManifestLoaded()))
    {
      this._cachedArticle = null;
      displayArticleContent();
    }
    // Locks on the same monitor as the creation block in displayArticleContent, so the null check
    // and the placeholder insertion cannot interleave with creating the content controller.
    synchronized (this)
    {
      // Show the info placeholder until the article content can be displayed
      if ((!this._article.isArticleManifestLoaded()) && (this._contentController == null))
      {
        // The layout is inflated without a parent. The cast requires the layout's root element to
        // be an ArticleInfoView.
        this._articleInfoView = ((ArticleInfoView)((LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_info_view, null));
        this._articleInfoView.setArticle(this._article);
        this._articleView.addView(this._articleInfoView);
      }
    }
  }

  private void addSignalHandlers()
  {
    this._article.getChangedSignal().add(this._changeHandler);
  }

  private void removeSignalHandlers()
  {
    this._article.getChangedSignal().remove(this._changeHandler);
  }

  private void resetRightBindingPositionToBeginning()
  {
    // LAST is chosen only when the folio is right-binding and the article's current layout policy
    // is HORIZONTAL. In every other case the position is FIRST.
    NavigationController.ArticleBoundary scrollBoundary = NavigationController.ArticleBoundary.FIRST;
    if ((this._article.getFolio().isRightBinding()) && (this._folioViewUtils.getCurrentArticleLayoutPolicy(this._article, null) == LayoutType.HORIZONTAL)) {
      scrollBoundary = NavigationController.ArticleBoundary.LAST;
    }
    this._navController.setArticlePosition(this._article, scrollBoundary);
  }

  /**
   * If a content controller exists, its content is refreshed, and the cached descriptor is dropped
   * once the manifest is loaded. If there is no controller, one is created only when the article
   * has tiles. When there is no controller and the tiles are null, this does nothing and any
   * placeholder stays.
   */
  void displayArticleContent()
  {
    if (this._contentController != null)
    {
      this._contentController.updateContent();
      if (this._article.isArticleManifestLoaded()) {
        this._cachedArticle = null;
      }
    }
    else if (this._folioViewUtils.getCurrentArticleTiles(this._article, null) != null)
    {
      synchronized (this)
      {
        if (this._articleInfoView != null)
        {
          // Clearing the container removes the placeholder before the content view is added.
          this._articleView.removeAllViews();
          this._articleInfoView.removeContent();
          this._articleInfoView = null;
        }
        // The current distance, visibility and scale are passed in, so values set through the
        // setters before the controller existed still reach it.
        this._contentController = this._controllerFactory.createArticleContentController(this._article, this._cachedArticle, this._context, this._distanceFromFocusArticle, this._visibleToUser, this._scale, this._scaleHtmlArticlesToFillDimension);
        View view = this._contentController.getView();
        this._articleView.addView(view);
      }
    }
  }

  public Article getArticle()
  {
    return this._article;
  }

  public void removeContentAndDisableController()
  {
    // Detaching the handler means a manifest load no longer rebuilds content while the controller
    // is disabled. enableController re-attaches it.
    removeSignalHandlers();
    if (this._contentController != null) {
      this._contentController.removeContentAndDisableController();
    }
  }

  public void enableController()
  {
    addSignalHandlers();
    // Content is displayed before the content controller is re-enabled. This picks up a manifest
    // that loaded while the handler was detached, and may create the controller that the next line
    // enables.
    displayArticleContent();
    if (this._contentController != null) {
      this._contentController.enableController();
    }
  }

  void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser)
  {
    // The values are stored even when nothing is forwarded, so a content controller created later
    // starts with them.
    this._distanceFromFocusArticle = distanceFromFocusArticle;
    this._visibleToUser = visibleToUser;
    if (this._contentController != null) {
      this._contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser);
    } else if (this._articleInfoView != null) {
      this._articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
    }
  }

  void setImmediateVisibility(boolean visibleToUser)
  {
    // The call is forwarded only when the value actually changes.
    if (this._visibleToUser != visibleToUser)
    {
      this._visibleToUser = visibleToUser;
      if (this._contentController != null) {
        this._contentController.setImmediateVisibility(visibleToUser);
      }
    }
  }

  int getIndex()
  {
    return this._index;
  }

  void onLifecycleUpdateStarting()
  {
    if (this._contentController != null) {
      this._contentController.onLifecycleUpdateStarting();
    }
  }

  void updateWindowSize(WindowSize windowSize)
  {
    // With no content controller, the article still takes its part of the caller's window through
    // consumeVerticalSlice.
    if (this._contentController == null) {
      windowSize.consumeVerticalSlice();
    } else {
      this._contentController.updateWindowSize(windowSize);
    }
  }

  WindowSize getWindowSize()
  {
    return this._windowSize;
  }

  boolean addMemoryEstimate(WindowLocation windowLocation)
  {
    // Returns true when there is no content controller. Otherwise it returns the content
    // controller's own result.
    return (this._contentController == null) || (this._contentController.addMemoryEstimate(windowLocation));
  }

  void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state)
  {
    if (this._contentController != null) {
      this._contentController.setContentLifecycle(windowLocation, state);
    }
  }

  public void setArticleScaleToDefault()
  {
    if (this._contentController != null) {
      this._contentController.setContentScaleToDefault();
    }
  }

  private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
  {
    // Only the first "isArticleManifestLoaded" change in the list is acted on, after which the
    // method returns.
    public void onDispatch(List<PropertyChange<Article>> propertyChanges)
    {
      for (PropertyChange<Article> propertyChange : propertyChanges) {
        if (propertyChange.getPropertyName().equals("isArticleManifestLoaded"))
        {
          DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", new Object[] { propertyChange.getChangedObject() });
          if ((ScrollPosition.BEGINNING.equals(ArticleViewController.this._article.getScrollPosition())) && (ArticleViewController.this._article.getFolio().isRightBinding())) {
            ArticleViewController.this.resetRightBindingPositionToBeginning();
          }
          ArticleViewController.this._cachedArticle = null;
          // The display work is posted to the UI thread rather than run in the dispatching thread.
          ArticleViewController.this._threadUtils.runOnUiThread(ArticleViewController.this._updateArticleContentRunnable);
          return;
        }
      }
    }
  };
  private final Runnable _updateArticleContentRunnable = new Runnable()
  {
    public void run()
    {
      ArticleViewController.this.displayArticleContent();
      // Runs after the content update, because the update may have created a new content
      // controller that the memory manager must account for.
      ArticleViewController.this._memoryManager.onLifecycleWindowsInvalidated();
    }
  };

  public View getView()
  {
    return this._articleView;
  }
}
