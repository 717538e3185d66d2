package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.model.ScrollPosition;
import com.evlaria.vector.free01.signal.ChangeSignalMessage;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * Parses all the pages in a folio so the reader can determine when the folio is ready to be displayed either
 * in portrait-only mode, or portrait+landscape mode. Articles are parsed in an order determined by the initial
 * article index and then by their proximity to the article currently being viewed.
 * 
 */
public class FolioParse extends Operation<FolioParse.Progress>
{
    private final Folio _folio;
    private final Object _lock = new Object();

    private volatile int _currentArticleIndex;
    private boolean _needToReprioritize = false;
    @Inject
    OperationFactory _operationFactory;
    /**
     * The prioritized possibly pending set of articles to parse
     */
    PriorityBlockingQueue<Article> _articleQueue = null;

    /**
     * The set of articles waiting to be installed before they can be parsed.
     */
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());
    
    /**
     * Handler for folio changes, will update _needToReprioritize and current index as needed
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
        {
            int fi = message.getNewValue().getFocusIndex();
            synchronized (_lock)
            {
                if (_currentArticleIndex != fi)
                {
                    _currentArticleIndex = fi;
                    _needToReprioritize = true;
                }
            }
        }
    };

    /**
     * Handler for article changes, checking for spots being filled as a result of unzipping or downloads.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            for (PropertyChange<Article> change : changes)
            {
                if (change.getPropertyName().equals("isInstalled"))
                {
                    Article a = change.getChangedObject();
                    // is the asset installed or at the point that unzip is in progress
                    if (a.isInstalled() || a.isReadyToBeParsed())
                    {
                        if (a.getCurrentStateChangingOperation() != null)
                        {
                            // to prevent a stall we'll wait for the state changing op to finish before adding it
                            ((PartDownload) a.getCurrentStateChangingOperation()).getRemovedSignal().addOnce(_partDownloadDoneHandler);
                        }
                        else
                        {
                            synchronized (_lock)
                            {
                                _articleQueue.add(a);
                                removeSignalHandler(a);
                                // notify thread to wake up
                                _lock.notify();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Handler used to deal with the scenario where an operation that changes an article's state fires its removal signal
     * after we detect that a part install happened, which would mean the article's installed property will be true.
     * We can safely wait for them to finish and then cause the article to be added to the work queue as needed.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation)
        {
            Article article = (Article) operation.getOwner();
            if (article.isInstalled() || article.isReadyToBeParsed())
            {
                synchronized (_lock)
                {
                    _articleQueue.add(article);
                    removeSignalHandler(article);
                    // notify thread to wake up
                    _lock.notify();
                }
            }
        }
    };

    /**
     * Create an article parsing operation with the specified folio and index.
     * 
     * @param folio the folio with articles to parse
     * @param index the index of the article to give priority to first
     */
    public FolioParse(final Folio folio, int index)
    {
        super(false);
        
        // cancelable but not pausable
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;
        
        _folio = folio;
        _currentArticleIndex = index;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // After the id is given, so that the folio keeps the parse under its id.
        setOwner(_folio);
    }
    
    public String getFolioId()
    {
        return _folio.getId();
    }

    @Override
    public void doWork() throws Throwable
    {
        // the ordering calls it right-to-left, the folio calls it right binding
        boolean rightToLeft = _folio.isRightBinding();
        synchronized (_lock)
        {
            _articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, rightToLeft);
        }

        if (_articleQueue == null)
        {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
        }
        else
        {
            try
            {
                _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d",
                        _articleQueue.size(), _currentArticleIndex);

                boolean justWaited = false;
                // keep going until there are no more articles pending
                while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
                {
                    checkForInterruption(true);

                    synchronized (_lock)
                    {
                        // if focus index changed then recompute the order.
                        if (_needToReprioritize)
                        {
                            _needToReprioritize = false;
                            // skip the reorder once a wait has happened or when no more than one article remains,
                            // and go around again instead
                            if (justWaited || _articleQueue.size() <= 1)
                            {
                                continue;
                            }
                            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                                    "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue
                                            .size(), _currentArticleIndex);
                            _articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, rightToLeft);
                        }
                    }
                    justWaited = false;
                    Article next = _articleQueue.poll();

                    if (next == null)
                    {
                        synchronized (_lock)
                        {
                            // wait until an article is queued or the operation stops being active
                            while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE))
                            {
                                _lock.wait();
                            }
                            justWaited = true;
                        }
                        continue;
                    }
                    // check to see if we should remove this due to it already having a manifest
                    if (next.isArticleManifestLoaded())
                    {
                        continue;
                    }

                    // now we have two possibilities. Either the article is ready to be parsed...
                    if ((next.isInstalled() || next.isReadyToBeParsed()) && next.isNewStateChangingOperationAllowed())
                    {
                        parseArticle(next);
                    }
                    else
                    {
                        // ...or it isn't, in which case we should become aware of it exposing its contents at some point.
                        // Note that in that case we need to add a handler if the article was not prepared when we first
                        // looked at it and *after* its at-rest state changed when we originally got it from the queue.
                        addSignalHandler(next);
                        if ((next.isInstalled() || next.isReadyToBeParsed()) && next.isNewStateChangingOperationAllowed())
                        {
                            removeSignalHandler(next);
                            parseArticle(next);
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                if (t instanceof CancellationException)
                {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancaled.");
                }
                else if (t instanceof SuspensionException)
                {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
                }
                throw t;
            }
            finally
            {
                _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
                // detach the change handler from all articles still waiting
                synchronized (_lock)
                {
                    for (Article a : _needToBeInstalled)
                    {
                        a.getChangedSignal().remove(_changeHandler);
                    }
                    _needToBeInstalled.clear();
                }

            }
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done." );
        }
    }

    @Override
    public boolean cancel()
    {
        if (super.cancel())
        {
            synchronized (_lock)
            {
                _lock.notify();
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean suspend()
    {
    	if (super.suspend())
        {
            synchronized (_lock)
            {
                _lock.notify();
            }
            return true;
        }
        return false;
    }


    private void parseArticle(Article next) throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)",next.getIndex(), next.getId());
        
        ArticleParse ap = _operationFactory.createArticleParse(next, _folio.isRightBinding());
        ap.run();

        Throwable throwable = ap.getThrowable();
        if (throwable != null)
            throw throwable;

        // it is possible that an article may have different orientations in complex folios, but if so someone will
        // choke trying to lay it out.
        if (_folio.getSupportedOrientations() != next.getOrientations())
        {
            throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
        }
        
        updateProgress(new Progress(next));
    }

    /**
     * Add an article to the set of objects needing to have a signal handler attached
     * 
     * @param article article to add
     */
    private void addSignalHandler(Article article)
    {
        _needToBeInstalled.add(article);
        article.getChangedSignal().add(_changeHandler);

    }

    /**
     * Remove an article from the set of objects needing to have a signal handler removed
     * 
     * @param article article to remove
     */
    private void removeSignalHandler(Article article)
    {
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);
    }

    /**
     * Build the prioritized article list based on the initial article index. This guarantees that the article at the
     * initial index is first, the articles with indexes higher or lower are next, and then the rest of the articles are
     * last.
     * 
     * @param list list of articles
     * @param initialIndex the index of the article that should be opened first
     * @param rightToLeft true if the folio is reading right-to-left
     * @return priority queue of articles
     */
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> list, int initialIndex,
            boolean rightToLeft)
    {
        int numArticles = list.size();
        if (numArticles < 1)
        {
            return null;
        }
        if (initialIndex < 0 || initialIndex >= numArticles)
        {
            initialIndex = 0;
        }

        WindowThenRemainderOrder order = new WindowThenRemainderOrder(initialIndex, rightToLeft);

        // configure queue so that you drain highest priority first
        PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(numArticles, order);
        for (int i = 0; i < numArticles; i++)
        {
            queue.add(list.get(i));
        }
        return queue;
    }


    static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> oldQueue, final int initialIndex,
            boolean rightToLeft)
    {
        int numArticles = oldQueue.size();
        WindowThenRemainderOrder order = new WindowThenRemainderOrder(initialIndex, rightToLeft);
        PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(numArticles, order);
        oldQueue.drainTo(queue);
        return queue;
    }

    /**
     * Implements the priority ordering logic for reading.
     * 
     */
    private static final class WindowThenRemainderOrder implements Comparator<Article>
    {
        final int _initialArticleIndex;
        final boolean _isRightToLeft;

        WindowThenRemainderOrder(int ai, boolean isRightBinding)
        {
            _initialArticleIndex = ai;
            _isRightToLeft = isRightBinding;
        }

        @Override
        public int compare(Article a1, Article a2)
        {
            // inside window priority
            if (a1.getIndex() == _initialArticleIndex)
            {
                return -1;
            }
            if (a2.getIndex() == _initialArticleIndex)
            {
                return 1;
            }
            int article1Distance = Math.abs(a1.getIndex() - _initialArticleIndex);
            int article2Distance = Math.abs(a2.getIndex() - _initialArticleIndex);
            boolean a1IsRight = a1.getIndex() > _initialArticleIndex;
            boolean a2IsRight = a2.getIndex() > _initialArticleIndex;

            if (_initialArticleIndex > 0)
            {
                // Are the articles within 3 in distance of the selected article?
                boolean a1Near = article1Distance <= 3;
                boolean a2Near = article2Distance <= 3;
                if (a1Near)
                {
                    if (a2Near)
                    {
                        if (a1IsRight != a2IsRight)
                        {
                            // if both are near but on opposite sides, return the quadrant priority
                            if (_isRightToLeft)
                            {
                                // return the left quadrant article if rtl comic
                                return a1IsRight ? 1 : -1;
                            }
                            // return the right quadrant article if ltr binding
                            return a1IsRight ? -1 : 1;
                        }
                        else
                        {
                            // in same quadrant, make lowest distance higher
                            return article1Distance < article2Distance ? -1 : 1;
                        }
                    }
                    return -1;
                }
                else if (a2Near)
                {
                    return 1;
                }
            }
            // if neither is near set priority by quadrant. If both are on the same side
            // prioritize by distance from the initial article.
            if (a1IsRight && !a2IsRight)
            {
                // a1 is right, a2 is not
                return -1;
            }
            else if (!a1IsRight && a2IsRight)
            {
                // a1 is left, a2 is right
                return 1;
            }
            else
            {
                return article1Distance < article2Distance ? -1 : 1;
            }
        }
    }
    
    /**
     * The progress object for a folio parse includes the most recently parsed article, making it easy to determine when
     * and for which articles the processing has been done.
     */
    public static final class Progress
    {
        private Article _article;

        /**
         * Constructor for the folio parse progress object
         * 
         * @param article the article that was most recently parsed
         */
        Progress(Article article)
        {
            _article = article;
        }
    }
}
