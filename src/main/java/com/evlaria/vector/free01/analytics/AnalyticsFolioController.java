/*
 * Turns the reader's position in a folio into tracker calls: it reports folio, article and page
 * changes, marks which pages of the current article have been seen, and reports when the end of
 * the article is reached. The single entry point, updateAnalyticsContentInformation, first resets
 * all cached state whenever the folio id changes. It then reloads article data when the focused
 * article index changes, and finally records the page. HTML articles work out their pages from the
 * scroll offset of the attached HtmlAssetView, which calls back into htmlContentHeightUpdated and
 * markPageViewedForHtmlContent. All fields together describe one current article and are cleared
 * together.
 */
package com.evlaria.vector.free01.analytics;

import com.evlaria.vector.free01.content.HtmlAssetView;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.ScrollPosition;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsFolioController
{
    @Inject TrackerService  _trackerService;
    @Inject FolioViewUtils  _folioViewUtils;

    // FYI
    // stack is article (index is cna) -- also called "vertical position", screen is page -- also called "horizontal position"

    private int                 _currentStackIndex                      = -1;       // cna
    /**
     * The -1 defaults never match a real index, so the first update after a reset always counts as
     * a new article and a new page.
     */
    private int                 _currentScreenIndex                     = -1;       // pageIndex
    private Article             _currentArticle                         = null;
    /**
     * Bit i set means page i has been seen; this is the set returned by the article's
     * getPagesViewed.
     */
    private BitSet              _pagesViewedForCurrentArticle           = null;
    /**
     * Integer.MAX_VALUE stands for an unknown page count, so the end of the article is not
     * reported in practice.
     */
    private int                 _currentArticleNumberOfPages            = Integer.MAX_VALUE;
    private HtmlAssetView       _htmlView                               = null;
    /**
     * Zero also means the height is unknown, and it makes markPageViewedForHtmlContent return
     * without marking anything.
     */
    private int                 _htmlViewHeight                         = 0;        // FYI only for HTML articles
    private String              _folioId                                = null;


    private void clearCurrentPosition()
    {
        _folioId                                = null;
        _currentStackIndex                      = -1;       // cna
        _currentScreenIndex                     = -1;       // pageIndex
        _currentArticle                         = null;
        _pagesViewedForCurrentArticle           = null;
        _currentArticleNumberOfPages            = Integer.MAX_VALUE;
        _htmlViewHeight                         = 0;        // FYI only for HTML articles
        // Unhooks the previous HTML view so it stops calling back into this controller for an
        // article that is no longer current.
        if (_htmlView != null)
            _htmlView.detachAnalyticsContentTracker();
        _htmlView                               = null;
    }

    private void updateFolioInformation(Folio folio)
    {
        // Tracker folio data is sent only when the folio id differs from the cached one, and the
        // reset drops the old article state before the new id is stored.
        if (_folioId == null || !(_folioId.equals(folio.getId())))
        {
            clearCurrentPosition();
            _folioId = folio.getId();
            _trackerService.setFolio(_folioId,folio.getIssueId(),PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),folio.getSubscriberId(),folio.getSubscriberType(),folio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsContentInformation(Article article, ArticleDescriptor articleDescriptor, boolean isHtmlArticle, IContent content)
    {
        Folio folio = article.getFolio();
        updateFolioInformation(folio);
        ScrollPosition scrollPosition = folio.getScrollPosition();
        int cna = article.getIndex();
        // Only the article that the folio scroll position focuses on is tracked; updates for
        // neighbouring, preloaded articles are ignored.
        if (cna != scrollPosition.getFocusIndex())
            return;
        boolean newArticle = (_currentStackIndex != cna);
        if (newArticle)
        {
            updateArticleInformation(cna, isHtmlArticle, content, article, articleDescriptor, folio);
        }
        updatePageInformation(newArticle, isHtmlArticle, articleDescriptor, folio);
    }
    private void updateArticleInformation(int cna, boolean isHtmlArticle, IContent content, Article article, ArticleDescriptor articleDescriptor, Folio folio)
    {
        // Detaching before the HTML view is replaced keeps only one view reporting scroll
        // positions at a time.
        if (_htmlView != null)
            _htmlView.detachAnalyticsContentTracker();

        _trackerService.setArticleInformation(article.getTitle(),article.isAdvertisement(), cna, _folioViewUtils.getCurrentArticleLayoutPolicy(article,articleDescriptor));

        // let's cache some info
        _currentStackIndex = cna;
        _currentArticle = article;
        if (isHtmlArticle)
            processHtmlArticle(content);
        else
        {
            _htmlView                   = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle,articleDescriptor);
        }
        // Fetched last, after the page count is known, so later markPageViewed calls write into
        // the new article's set.
        _pagesViewedForCurrentArticle   = _currentArticle.getPagesViewed();
    }
    private void processHtmlArticle(IContent content)
    {
        if (content instanceof HtmlAssetView)
        {
            _htmlView = (HtmlAssetView) content;
            int contentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();
            // For example, content 2500 high in a view 1000 high gives ceil(2.5) = 3 pages.
            if (contentHeight > 0 && _htmlViewHeight > 0)
            {
                _currentArticleNumberOfPages = (int) Math.ceil (contentHeight/( (double) _htmlViewHeight));
            }
            else
            {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            }
            // The flag passed is whether the content height was not yet positive, so the view can
            // report the real height later through htmlContentHeightUpdated.
            _htmlView.setAnalyticsContentTracker(this,(contentHeight <= 0));
        }
        else
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
            _htmlView                   = null;
        }
    }
    /**
     * Called back by the attached HTML view once its heights are known; it recomputes the page
     * count the same way and re-marks the page at the current scroll offset.
     */
    public void htmlContentHeightUpdated(int contentHeight, int height)
    {
        _htmlViewHeight = height;
        _currentArticleNumberOfPages = (int) Math.ceil (contentHeight/( (double) _htmlViewHeight));
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    public void markPageViewedForHtmlContent(int scrollY)
    {
        if (_htmlViewHeight == 0 )
            return;

        // Pages are scrollY / view height, rounded to the nearest page. With height 1000 and 4
        // pages, scrollY 2400 gives ratio 2.4, which marks page 2; because ceil(2.4) = 3 is the
        // last index, page 3 is marked as well. Pages past the last index are ignored.
        float ratio = ((float) scrollY / (float) _htmlViewHeight);

        int pageNumToMark = Math.round(ratio);
        if (pageNumToMark <= _currentArticleNumberOfPages -1)
        {
            markPageViewed(pageNumToMark);

            if (ratio > pageNumToMark)
            {                                   // we're in the page after, if that's the last page (i.e. index is _currentArticleNumberOfPages -1) then count it
                    if (Math.ceil(ratio) == _currentArticleNumberOfPages -1)
                        markPageViewed(_currentArticleNumberOfPages - 1);
            }
        }
    }

    private void updatePageInformation(boolean newArticle, boolean isHtmlArticle, ArticleDescriptor articleDescriptor, Folio folio)
    {
        // A smooth-scrolling article is reported as the single page 0, whatever its scroll focus.
        boolean isSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);

        ScrollPosition scrollPosition = _currentArticle.getScrollPosition();
        int pageIndex = isSmoothScrolling ? 0 : scrollPosition.getFocusIndex();
        // A content view is sent only on a new article or a changed page, so repeated updates at
        // the same position don't repeat it.
        if (newArticle || (_currentScreenIndex != pageIndex))
        {
            _trackerService.trackFolioContentView(pageIndex);
            _currentScreenIndex = pageIndex;
        }

        // HTML articles derive viewed pages from the scroll offset instead
        if (!isHtmlArticle)
        {
            markPageViewed(scrollPosition.getFocusIndex());
            // When smooth scrolling shows the last page at the bottom, that page also counts as
            // seen even if it is not the focus.
            if (isSmoothScrolling && (scrollPosition.getLastIndex() == _currentArticleNumberOfPages -1))
                markPageViewed(_currentArticleNumberOfPages - 1);
        }

        else if (_htmlView != null)
            markPageViewedForHtmlContent(_htmlView.getScrollY());
    }
    private void markPageViewed(int pageIndex)
    {
        // Only the first view of a page changes anything, so the article is told about a change
        // and the end check runs once per new page.
        if (!_pagesViewedForCurrentArticle.get(pageIndex))
        {
            _pagesViewedForCurrentArticle.set(pageIndex);
            _currentArticle.pagesViewedWasModified();
            trackEndOfArticleIfNecessary();
        }
    }

    private void trackEndOfArticleIfNecessary()
    {
        // nextClearBit(0) counts the pages seen in a row from page 0. For 3 pages, bits {0,1,2}
        // give 3 and report the end, but bits {0,2} give 1 and do not.
        int numPagesGazed = _pagesViewedForCurrentArticle.nextClearBit(0);
        if (numPagesGazed >= _currentArticleNumberOfPages)
        {
            _trackerService.trackFolioEndOfArticleReached();
        }
    }
    public void notifyOfRemovingFolio()
    {
        // During a configuration-change recreation the cached position is kept, so the same
        // article is not reported again as new.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration())
            clearCurrentPosition();
    }
}
