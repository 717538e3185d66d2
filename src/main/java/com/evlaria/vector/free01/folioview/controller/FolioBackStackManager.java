/*
 * Keeps a back stack of at most 26 reading positions for one folio. Changes to the folio's scroll
 * position, changes to the scroll position of loaded horizontal articles, and articles reporting
 * that their manifest is loaded all lead to saveCurrentReadingPosition. That method compares the
 * current position with the top of the stack and pushes a new entry when the focus article changed
 * or a horizontal article moved past the previously saved page. goBackToLastSavedLocation pops the
 * top entry and restores the one below it, passing this manager as the sender so its own handlers
 * skip the resulting changes. Two signals tell listeners when a position is saved while going back
 * is possible, and when a back navigation has happened.
 */
package com.evlaria.vector.free01.folioview.controller;

import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.model.ScrollPosition;
import com.evlaria.vector.free01.signal.ChangeSignalMessage;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

public class FolioBackStackManager
{
  /**
   * This is a sentinel meaning no article position was recorded. It is compared by identity when
   * navigating back.
   */
  private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);
  private Folio _folio = null;
  /**
   * The most recent entry is on top.
   */
  private Stack<ReadingPosition> _readingPositions = new Stack<>();
  FolioViewUtils _folioViewUtils;
  private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
  private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

  FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils)
  {
    if (folio == null) {
      throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
    }
    this._folioViewUtils = folioViewUtils;
    this._newPositionSavedSignal = signalFactory.createSignal();
    this._navigatedBackSignal = signalFactory.createSignal();
    this._folio = folio;
    this._folio.getScrollPositionChangedSignal().add(this._folioPositionChangedHandler);
    for (Article article : this._folio.getArticles())
    {
      article.getChangedSignal().add(this._changeHandler);
      if (article.isArticleManifestLoaded())
      {
        LayoutType layoutPolicy = this._folioViewUtils.getCurrentArticleLayoutPolicy(article, null);
        if (layoutPolicy == LayoutType.HORIZONTAL) {
          article.getScrollPositionChangedSignal().add(this._horizontalArticlePositionChangedHandler);
        }
        // Seeds the stack when the focused article is already loaded at construction time.
        if (this._folio.getArticles().indexOf(article) == this._folio.getScrollPosition().getFocusIndex()) {
          saveCurrentReadingPosition();
        }
      }
    }
  }

  /**
   * Applies the same setup as the constructor to an article whose manifest loads later.
   */
  private void parsedArticle(Article changedArticle)
  {
    LayoutType layoutPolicy = this._folioViewUtils.getCurrentArticleLayoutPolicy(changedArticle, null);
    if (layoutPolicy == LayoutType.HORIZONTAL) {
      changedArticle.getScrollPositionChangedSignal().add(this._horizontalArticlePositionChangedHandler);
    }
    if (this._folio.getArticles().indexOf(changedArticle) == this._folio.getScrollPosition().getFocusIndex()) {
      saveCurrentReadingPosition();
    }
  }

  private void saveReadingPosition(ReadingPosition readingPosition)
  {
    this._readingPositions.push(readingPosition);
    // Keep the back stack bounded by dropping the oldest entry
    if (this._readingPositions.size() > 26) {
      // Stack extends Vector, so index 0 is the bottom. For example, the 27th push removes the
      // first position that was saved.
      this._readingPositions.remove(0);
    }
    // The signal fires on every save once at least two entries exist, not only on the first time
    // going back becomes possible.
    if (canGoToPreviousReadingPosition()) {
      this._newPositionSavedSignal.dispatch(null);
    }
  }

  private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
  {
    public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
    {
      // Skips changes this manager made itself while navigating back, so restoring a position does
      // not push a new one.
      if (message.getSender() != FolioBackStackManager.this) {
        FolioBackStackManager.this.saveCurrentReadingPosition();
      }
    }
  };
  private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
  {
    public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
    {
      if (message.getSender() != FolioBackStackManager.this) {
        FolioBackStackManager.this.saveCurrentReadingPosition();
      }
    }
  };
  private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
  {
    public void onDispatch(List<PropertyChange<Article>> propertyChanges)
    {
      for (PropertyChange<Article> propertyChange : propertyChanges) {
        if (propertyChange.getPropertyName().equals("isArticleManifestLoaded"))
        {
          FolioBackStackManager.this.parsedArticle(propertyChange.getChangedObject());
          break;
        }
      }
    }
  };

  /**
   * On an empty stack, the previous entry is a fresh one holding the current folio position and
   * the sentinel article position, and it counts as a folio change. If the focus moves from 2 to 5
   * with a page width of 1024, the folio position saved is ScrollPosition(5120, 5, 5, 5).
   */
  private void saveCurrentReadingPosition()
  {
    boolean shouldSaveReadingPosition = false;
    boolean folioPositionChanged = false;
    ReadingPosition previousReadingPosition = null;
    if (this._readingPositions.isEmpty())
    {
      previousReadingPosition = new ReadingPosition();
      previousReadingPosition.folioPosition = this._folio.getScrollPosition();
      folioPositionChanged = true;
    }
    else
    {
      previousReadingPosition = this._readingPositions.peek();
    }
    ScrollPosition previousFolioSP = previousReadingPosition.folioPosition;
    int previousFocusIndex = previousFolioSP.getFocusIndex();
    int currentFocusIndex = this._folio.getScrollPosition().getFocusIndex();
    ReadingPosition readingPositionToSave = new ReadingPosition();
    readingPositionToSave.folioPosition = previousFolioSP;
    Dimension folioDimension = this._folioViewUtils.getCurrentFolioDimensions(this._folio);
    // A right-binding folio at its beginning keeps the previous folio position and does not count
    // as a folio change.
    if ((this._folio.isRightBinding()) && (ScrollPosition.BEGINNING.equals(previousFolioSP)))
    {
      folioPositionChanged = false;
    }
    else if (currentFocusIndex != previousFocusIndex)
    {
      int currentPageWidth = folioDimension.width * currentFocusIndex;
      readingPositionToSave.folioPosition = new ScrollPosition(currentPageWidth, currentFocusIndex, currentFocusIndex, currentFocusIndex);
      folioPositionChanged = true;
    }
    Article currentArticle = this._folio.getArticles().get(currentFocusIndex);

    // The portrait layout policy decides the path here. A null policy means nothing is saved.
    LayoutType layoutType = currentArticle.getPortraitLayoutPolicy();
    if (layoutType != null) {
      if (layoutType == LayoutType.HORIZONTAL)
      {
        // For the sentinel this value is -1. For example, a first save on a horizontal article
        // showing only page 0 takes the forward branch and records page 0.
        int previousArticleFocusIndex = previousReadingPosition.articlePosition.getFirstIndex();
        ScrollPosition articleScrollPosition = currentArticle.getScrollPosition();
        int firstCurrentArtPageIndex = articleScrollPosition.getFirstIndex();
        int lastCurrentArtPageIndex = articleScrollPosition.getLastIndex();
        if ((!this._folio.isRightBinding()) || (!ScrollPosition.BEGINNING.equals(articleScrollPosition)))
        {
          // The article moved backward past the saved page, so the last visible page is recorded.
          // With a saved page of 4, visible pages 2 to 3 and a width of 1024, this gives
          // ScrollPosition(3072, 3, 3, 3).
          if ((firstCurrentArtPageIndex < previousArticleFocusIndex) && (lastCurrentArtPageIndex < previousArticleFocusIndex))
          {
            int currentPageWidth = folioDimension.width * lastCurrentArtPageIndex;
            readingPositionToSave.articlePosition = new ScrollPosition(currentPageWidth, lastCurrentArtPageIndex, lastCurrentArtPageIndex, lastCurrentArtPageIndex);
            shouldSaveReadingPosition = true;
          }
          else if ((firstCurrentArtPageIndex > previousArticleFocusIndex) && (lastCurrentArtPageIndex > previousArticleFocusIndex))
          {
            // The article moved forward past the saved page, so the first visible page is
            // recorded.
            int currentPageWidth = folioDimension.width * firstCurrentArtPageIndex;
            readingPositionToSave.articlePosition = new ScrollPosition(currentPageWidth, firstCurrentArtPageIndex, firstCurrentArtPageIndex, firstCurrentArtPageIndex);
            shouldSaveReadingPosition = true;
          }
          else
          {
            // The view still covers the saved page, so an entry is saved only if the folio focus
            // changed.
            readingPositionToSave.articlePosition = articleScrollPosition;
            shouldSaveReadingPosition = folioPositionChanged;
          }
        }
      }
      else
      {
        shouldSaveReadingPosition = folioPositionChanged;
      }
    }
    if (shouldSaveReadingPosition) {
      saveReadingPosition(readingPositionToSave);
    }
  }

  public void goBackToLastSavedLocation()
  {
    if (canGoToPreviousReadingPosition())
    {
      // The top entry is the current position. Removing it exposes the one to return to, and the
      // size check guarantees that the peek is not empty.
      this._readingPositions.pop();
      ReadingPosition readingPositionToGoTo = this._readingPositions.peek();
      // Entries holding the sentinel leave the article's scroll position untouched.
      if (readingPositionToGoTo.articlePosition != DEFAULT_ARTICLE_POSITION) {
        this._folio.getArticles().get(readingPositionToGoTo.folioPosition.getFocusIndex()).setScrollPosition(readingPositionToGoTo.articlePosition, this, true);
      }
      // Both restores pass this manager as the sender, so its handlers ignore the signals they
      // trigger.
      this._folio.setScrollPosition(readingPositionToGoTo.folioPosition, this, true);
      this._navigatedBackSignal.dispatch(null);
    }
  }

  public boolean canGoToPreviousReadingPosition()
  {
    // One entry is the current position and at least one more is needed to return to.
    return this._readingPositions.size() >= 2;
  }

  public Signal<Void> getNewPositionSavedSignal()
  {
    return this._newPositionSavedSignal;
  }

  public SignalFactory.SignalImpl<Void> getNavigatedBackSignal()
  {
    return this._navigatedBackSignal;
  }

  private class ReadingPosition
  {
    public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
    public ScrollPosition articlePosition = FolioBackStackManager.DEFAULT_ARTICLE_POSITION;

    private ReadingPosition() {}
  }
}
