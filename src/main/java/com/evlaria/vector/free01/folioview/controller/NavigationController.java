package com.evlaria.vector.free01.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evlaria.vector.free01.InAppBrowserActivity;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.library.FolioOpenController;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.ScrollPosition;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Moves the reader: to an article of the current folio, to a page of an article, back to the last
 * saved reading position, to another folio, to the library, or out to a web page. Positions are
 * set on the model with this controller as sender, so the folio view controller scrolls to them.
 */
@Singleton
public class NavigationController {

  public enum ArticleBoundary {
    FIRST,
    LAST
  }

  public enum SetFolioPositionOptions {
    RESET_ARTICLE_POSITION
  }

  @Inject
  ViewControllerFactory _controllerFactory;

  @Inject
  FolioViewUtils _folioViewUtils;

  @Inject
  ExternalIntentHandler _externalIntentHandler;

  @Inject
  LibraryModel _libraryModel;

  @Inject
  FolioOpenController _folioOpenController;

  private Folio _folio = null;
  private FolioBackStackManager _backStackManager = null;

  @Inject
  public NavigationController() {
  }

  /**
   * Each folio gets a new back stack, so the handlers added to the old one's signals go with it.
   */
  public void setCurrentFolio(Folio folio) {
    _folio = folio;
    _backStackManager = _controllerFactory.createBackStackManager(folio);
  }

  public Signal<Void> getNewPositionSavedSignal() {
    return _backStackManager.getNewPositionSavedSignal();
  }

  public Signal<Void> getNavigatedBackSignal() {
    return _backStackManager.getNavigatedBackSignal();
  }

  public boolean canGoToPreviousReadingPosition() {
    return _backStackManager.canGoToPreviousReadingPosition();
  }

  public void goToLastSavedPosition() {
    _backStackManager.goBackToLastSavedLocation();
  }

  /**
   * Makes the article the focus of its folio. With RESET_ARTICLE_POSITION the article is first put
   * on its first page, or on its last one for a horizontal article in a right-bound folio.
   */
  public void setFolioPosition(Article article, SetFolioPositionOptions... options) {
    Folio folio = article.getFolio();
    if (Arrays.asList(options).contains(SetFolioPositionOptions.RESET_ARTICLE_POSITION)) {
      boolean startsAtEnd = folio.isRightBinding()
        && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;
      setArticlePosition(article, startsAtEnd ? ArticleBoundary.LAST : ArticleBoundary.FIRST);
    }
    // The position counts articles as the folio lists them, last first in a right-bound folio.
    int index = folio.getArticles().indexOf(article);
    int width = _folioViewUtils.getCurrentFolioDimensions(folio).width;
    folio.setScrollPosition(new ScrollPosition(width * index, index, index, index), this, true);
  }

  /**
   * Puts the article on its first or last page. Nothing changes when it is already there.
   */
  public void setArticlePosition(Article article, ArticleBoundary boundary) {
    int page = 0;
    if (boundary == ArticleBoundary.LAST) {
      page = Math.max(0, _folioViewUtils.getCurrentArticleNumberOfPages(article, null) - 1);
    }
    setArticlePage(article, page);
  }

  public void gotoLibrary() {
    Activity currentActivity = MainApplication.getCurrentActivity();
    if (currentActivity != null) {
      Intent intent = new Intent(currentActivity, LibraryActivity.class);
      // The library is brought to the front; the reader stays in the task for a later open.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(intent);
    } else {
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open the library because the currentActivity is null");
    }
  }

  /**
   * navto://articleId goes to an article of the current folio. A numeric fragment names a page of
   * the article (from 0); any other fragment is a named anchor inside it.
   */
  public void handleNavToUri(Uri uri) {
    Article article = findArticle(_folio, uri.getAuthority());
    if (article == null) {
      DpsLog.w(DpsLogCategory.HYPERLINKS, "No article found for %s", uri);
      return;
    }
    String fragment = uri.getFragment();
    if (!TextUtils.isEmpty(fragment)) {
      if (TextUtils.isDigitsOnly(fragment)) {
        setArticlePage(article, Integer.parseInt(fragment));
      } else {
        article.setNamedAnchor(fragment);
      }
    }
    setFolioPosition(article);
  }

  /**
   * goto://folio/folioId[/articleId] opens another folio of the library, found by id or product id,
   * optionally at one of its articles.
   */
  public void handleGoToUri(Uri uri) {
    List<String> segments = uri.getPathSegments();
    Folio folio = null;
    if ("folio".equalsIgnoreCase(uri.getAuthority()) && !segments.isEmpty()) {
      folio = findFolio(segments.get(0));
    }
    if (folio == null || !folio.isViewable()) {
      DpsLog.w(DpsLogCategory.HYPERLINKS, "No viewable folio found for %s", uri);
      return;
    }
    if (segments.size() > 1) {
      Article article = findArticle(folio, segments.get(1));
      if (article != null) {
        int index = folio.getArticles().indexOf(article);
        int width = _folioViewUtils.getCurrentFolioDimensions(folio).width;
        folio.setScrollPosition(new ScrollPosition(width * index, index, index, index), this, true);
      }
    }
    _folioOpenController.openFolio(folio);
  }

  /**
   * Opens a web page in the in-app browser, or hands it to the device.
   */
  public void handleHttpUri(Uri uri, boolean openInApp) {
    if (openInApp) {
      Activity currentActivity = MainApplication.getCurrentActivity();
      if (currentActivity != null) {
        Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
        intent.putExtra("url", uri.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActivity.startActivity(intent);
      } else {
        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open %s because the currentActivity is null", uri);
      }
    } else {
      _externalIntentHandler.handleUri(uri);
    }
  }

  private void setArticlePage(Article article, int page) {
    int offset = 0;
    if (page > 0) {
      Dimension dimension = _folioViewUtils.getCurrentArticleDimensions(article, null);
      boolean horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;
      offset = page * (horizontal ? dimension.width : dimension.height);
    }
    ScrollPosition position = new ScrollPosition(offset, page, page, page);
    if (!position.equals(article.getScrollPosition())) {
      article.setScrollPosition(position, this, true);
    }
  }

  private static Article findArticle(Folio folio, String articleId) {
    for (Article article : folio.getArticles()) {
      if (article.getId().equals(articleId)) {
        return article;
      }
    }
    return null;
  }

  private Folio findFolio(String idOrProductId) {
    Folio folio = _libraryModel.getFolios().get(idOrProductId);
    if (folio == null) {
      for (Folio candidate : _libraryModel.getFolios().values()) {
        if (idOrProductId.equals(candidate.getProductId())) {
          return candidate;
        }
      }
    }
    return folio;
  }
}
