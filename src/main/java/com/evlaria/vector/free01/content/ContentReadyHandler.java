/*
 * Watches a fixed list of content items and tells a listener when the whole group has reached a
 * threshold ReadyState, or has fallen back below it. An item counts as ready when its ready-state
 * ordinal is at least the threshold's ordinal. Each item is kept in either a ready set or a
 * pending set. The handler registers itself with each item's lifecycle delegate and re-sorts an
 * item whenever that delegate dispatches it. A _contentShown flag turns set changes into
 * edge-triggered onShowContent and onHideContent calls. Dispatches that arrive off the main thread
 * are re-posted to the UI thread, and setEnabled detaches or reattaches the handler.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.overlays.IOverlayView;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent>
{
    /**
     * Both callbacks receive the key given to the constructor and fire only when the shown state
     * changes, never twice in a row for the same state.
     */
    public interface ContentReadyListener
    {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

    /**
     * The listener may be called from inside this constructor. With an empty list, or with every
     * item already at the threshold, onShowContent fires before the constructor returns.
     */
    public ContentReadyHandler(
            Object key,
            List<IContent> contentList,
            ContentReadyListener listener,
            IContentLifecycle.ReadyState readyState,
            ThreadUtils threadUtils)
    {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        for (IContent content : contentList) {
            // For example, with a threshold ordinal of 2, an item at ordinal 3 or 2 goes into the
            // ready set and an item at ordinal 1 goes into the pending set.
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            }
            else {
                _pendingContent.add(content);
            }

            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        updateContentShown();
    }

    /**
     * Disabling removes the handler from every delegate and empties both sets but does not call
     * onHideContent, so _contentShown keeps its old value. On re-enable, updateContentShown
     * compares the fresh sets with that old flag. If content was shown and one item is still
     * pending, onHideContent fires.
     */
    public void setEnabled(boolean enabled)
    {
        if (_enabled != enabled) {
            _enabled = enabled;

            for (IContent content : _contentList) {
                if (_enabled) {
                    if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    }
                    else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }
                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                }
                else {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }

            if (_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data)
    {
        // Off the main thread, the same call is re-posted to the UI thread and this invocation
        // returns, so the set updates in onDispatch happen on the main thread.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onDispatch(data);
                }
            });
            return;
        }

        // Dispatches that arrive while the handler is disabled are dropped; setEnabled(true)
        // re-sorts every item anyway.
        if (_enabled) {
            IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();

            // Items move in both directions, so an item that drops below the threshold returns to
            // the pending set and can cause onHideContent.
            if (readyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            }
            else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }

            DpsLog.v(DpsLogCategory.FOLIO_VIEW,
                    "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                    _key,
                    readyState,
                    _readyState,
                    _pendingContent.size(),
                    _readyContent.size(),
                    data.getClass().getSimpleName(),
                    data instanceof IOverlayView ? ((IOverlayView) data).getData().id : null
            );

            updateContentShown();
        }
    }

    /**
     * The group shows exactly when the pending set is empty. The flag check means a second update
     * with no change makes no listener call.
     */
    private void updateContentShown()
    {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        }
        else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }

    private final Object _key;
    private final ContentReadyListener _listener;
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * Membership relies on IContent equality, and adds and removes are idempotent, so repeated
     * dispatches for one item never count it twice.
     */
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final int _readyStateOrdinal;
    private final ThreadUtils _threadUtils;
    private boolean _enabled = true;
    /**
     * Starting false makes the first update with nothing pending fire onShowContent.
     */
    private boolean _contentShown = false;
}
