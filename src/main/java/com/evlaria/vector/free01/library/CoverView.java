/*
 * Binds one library cover to a folio and keeps its preview, its two buttons and its progress bar
 * in step with that folio. setFolio subscribes to the folio's change signal and, together with the
 * width from setCoverWidth, starts a preview request; the request's done handler retains the
 * bitmap on the thread that fulfils it and posts it to the UI thread, which shows it only if that
 * request is still current. Folio changes and download state changes post updateState, which
 * chooses both buttons' actions and, through setDownload, moves the progress, state and done
 * handlers to the folio's current download. Most signal handlers post their work to the view; the
 * download-done handler starts its view operation directly on the dispatching thread.
 */
package com.evlaria.vector.free01.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.widget.ProgressBar;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.library.operation.BaseFolioDownload;
import com.evlaria.vector.free01.library.operation.FolioDownloadProgress;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationFactory;
import com.evlaria.vector.free01.library.operation.OperationState;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.library.preview.PreviewDescriptor;
import com.evlaria.vector.free01.library.preview.PreviewLoadPriority;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.purchasing.PurchasingActivity;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.AlertUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.text.DateFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * One cover of the library: the folio's preview, its title and date, and the actions its state
 * allows (view, download, update, buy, cancel a download, archive). It follows the folio's
 * changes and the progress of its download. Its height follows the width CoverGroup gives it.
 */
public class CoverView extends FrameLayout
{
    /**
     * These five fields are set by the application graph's inject(this) call in the constructor,
     * so every later method can rely on them.
     */
    @Inject
    FolioPreviewProvider _previewProvider;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioOpenController _folioOpenController;
    @Inject
    AlertUtils _alertUtils;

    /**
     * Looked up by id in onFinishInflate and null before it, so setFolio, updateState and
     * onMeasure need inflation to have finished.
     */
    private ImageView _coverImage;
    private CoverTextView _titleView;
    private CoverTextView _dateView;
    private ProgressBar _progressBar;
    private Button _actionButton;
    private Button _secondActionButton;

    /** Null for an empty slot. */
    private Folio _folio;
    /**
     * 0 until setCoverWidth is called, and loadPreview requests nothing while it is 0 or less.
     */
    private int _coverWidth = 0;
    /**
     * Supplies the priority of each preview request; loadPreview calls getNext on it without a
     * null check, so it must be set before a folio and a positive width are both present.
     */
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    /** The preview shown or being loaded, and the request still loading it. */
    private PreviewDescriptor _previewDescriptor;
    /**
     * Cleared when its result is shown or when it is cancelled, so a non-null value always means a
     * request still pending.
     */
    private FolioPreviewProvider.RequestFuture _previewFuture;
    /**
     * Holds this view's one reference to the shown bitmap; setPreview releases it when the image
     * changes.
     */
    private RefCountedBitmap _previewBitmap;

    /** The folio's download whose progress is shown. */
    private BaseFolioDownload<?> _download;

    /**
     * Replaced on every updateState; a null action hides its button and makes a click do nothing.
     */
    private Runnable _action;
    private Runnable _secondAction;

    public CoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // The selector is drawn over the cover and shows its pressed and focused states.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        setForeground(a.getDrawable(R.styleable.CoverView_selector));
        a.recycle();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        _coverImage = (ImageView) findViewById(R.id.cover_image);
        _titleView = (CoverTextView) findViewById(R.id.cover_title);
        _dateView = (CoverTextView) findViewById(R.id.cover_date);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);
        _actionButton = (Button) findViewById(R.id.cover_action_button);
        _secondActionButton = (Button) findViewById(R.id.cover_second_action_button);

        // A tap on the cover does what its first button does.
        setOnClickListener(_actionClickListener);
        _actionButton.setOnClickListener(_actionClickListener);
        _secondActionButton.setOnClickListener(_secondActionClickListener);
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator)
    {
        _loadPriorityGenerator = generator;
    }

    /**
     * Binds the cover to a folio. Null leaves an empty, hidden slot.
     */
    public void setFolio(Folio folio)
    {
        // The handler is removed even when the same folio is bound again and is added back below,
        // so it is registered on the folio only once.
        if (_folio != null)
            _folio.getChangedSignal().remove(_folioChangeHandler);

        // Rebinding the same folio keeps the shown preview and any pending request; a different
        // folio or null drops both, so no cover of another folio stays visible.
        if (folio != _folio)
        {
            cancelPreview();
            setPreview(null);
        }

        _folio = folio;

        if (folio == null)
        {
            // An empty slot also stops following any download, and INVISIBLE keeps the slot's
            // place in the layout.
            setDownload(null);
            setVisibility(INVISIBLE);
            return;
        }

        setVisibility(VISIBLE);
        folio.getChangedSignal().add(_folioChangeHandler);

        _titleView.setText(folio.getMagazineTitle());
        // Formatted in the default locale's date style; a folio without a date shows an empty date
        // line.
        _dateView.setText(folio.getDate() != null ? DateFormat.getDateInstance().format(folio.getDate()) : "");

        // updateState reads _folio, which is why the field is assigned before this call.
        updateState();
        // Does nothing until setCoverWidth gives a positive width, or when the preview for this
        // folio and width is already requested or shown.
        loadPreview();
    }

    public void setCoverWidth(int width)
    {
        // Only a changed width leads to a new request; the same width again keeps the current
        // preview.
        if (width != _coverWidth)
        {
            _coverWidth = width;
            loadPreview();
        }
    }

    /**
     * The cover image takes the height of the folio's preview at the given width, so the view is
     * as tall as its content however CoverGroup measures its height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Uses the width of the measure spec rather than _coverWidth: a spec of 300 px asks a
        // PreviewDescriptor for the preview's dimensions at width 300 and takes their height; an
        // empty slot or a zero width gives 0.
        _coverImage.getLayoutParams().height = (_folio != null && width > 0) ? new PreviewDescriptor(_folio, Orientation.PORTRAIT, width).dimensions.height : 0;

        // The height is set before the parent measures, so the FrameLayout measures the image with
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void loadPreview()
    {
        if (_folio == null || _coverWidth <= 0)
            return;

        PreviewDescriptor descriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
        // An equal descriptor means the pending request or the shown preview already fits, because
        // the descriptor is kept after its preview is shown.
        if (descriptor.equals(_previewDescriptor))
            return;

        // The previous request loses its done handler first, so it can no longer replace the
        // preview asked for here.
        cancelPreview();
        _previewDescriptor = descriptor;
        _previewFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
        // Added before submit, so a request fulfilled at once is still seen.
        _previewFuture.getDoneSignal().add(_previewDoneHandler);
        _previewProvider.submit(_previewFuture);
    }

    private void cancelPreview()
    {
        if (_previewFuture != null)
        {
            _previewFuture.getDoneSignal().remove(_previewDoneHandler);
            _previewFuture.cancel(false);
            _previewFuture = null;
        }
        // Cleared so the next loadPreview requests again even when the descriptor is equal to the
        // old one.
        _previewDescriptor = null;
    }

    /**
     * Shows the bitmap and takes over its reference; the reference of the bitmap shown before is
     * released.
     */
    private void setPreview(RefCountedBitmap bitmap)
    {
        // The image is switched before the old bitmap is released, so the ImageView no longer
        // draws a bitmap that may go back to the pool.
        if (bitmap != null)
            _coverImage.setImageBitmap(bitmap.getBitmap());
        else
            _coverImage.setImageDrawable(null);

        if (_previewBitmap != null)
            _previewBitmap.release();

        _previewBitmap = bitmap;
    }

    /**
     * Runs on the thread that fulfils the request. The bitmap is retained at once, because the
     * provider releases its own reference after the dispatch.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future)
        {
            // Removes itself so it handles each request only once.
            future.getDoneSignal().remove(this);

            if (future.isCancelled())
                return;

            RefCountedBitmap bitmap = null;
            try
            {
                bitmap = future.get();
            }
            catch (InterruptedException e)
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Cover preview [%s] interrupted.", future.getDescriptor());
            }
            catch (ExecutionException e)
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Cover preview [%s] failed.", future.getDescriptor());
            }

            // A failed or interrupted request leaves the cover without a preview; nothing retries
            // it here.
            if (bitmap == null)
                return;

            // This reference belongs to this view: setPreview keeps it, or it is released below.
            bitmap.retain();
            final RefCountedBitmap preview = bitmap;
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A cover bound to another folio or width meanwhile drops the old preview.
                    if (future == _previewFuture)
                    {
                        // The descriptor stays set, so a later loadPreview for the same folio and
                        // width does not request it again.
                        _previewFuture = null;
                        setPreview(preview);
                    }
                    else
                    {
                        // Without this release the retained reference would keep the bitmap out of
                        // its pool.
                        preview.release();
                    }
                }
            });
        }
    };

    /**
     * One shared runnable for folio and download state changes; the slot may have been emptied
     * between posting and running, hence the null check.
     */
    private final Runnable _updateStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_folio != null)
                updateState();
        }
    };

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangeHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes)
        {
            // Posted so updateState changes the views on the UI thread, whatever thread dispatches
            // the change.
            post(_updateStateRunnable);
        }
    };

    /**
     * Sets the buttons and the progress bar from the folio's state. The first button resumes a
     * paused or failed download, else updates an updatable folio, views a viewable one, or
     * downloads or buys it. The second cancels a running download or update, else archives an
     * installed folio.
     */
    private void updateState()
    {
        Operation<?> operation = _folio.getCurrentStateChangingOperation();
        // Only a download operation drives the progress bar and the resume and cancel actions; any
        // other operation gives null here.
        final BaseFolioDownload<?> download = operation instanceof BaseFolioDownload ? (BaseFolioDownload<?>) operation : null;
        setDownload(download);

        // The actions capture this folio and download rather than reading the fields when clicked;
        // every updateState replaces them.
        final Folio folio = _folio;

        // Checked first: a paused download of a folio that can also update shows the download
        // label and resumes it instead of starting an update.
        if (download != null && (download.isPaused() || download.getState() == OperationState.FAILED))
        {
            setDownloadAction(R.string.cover_action_download, new Runnable()
            {
                @Override
                public void run()
                {
                    download.resume();
                }
            });
        }
        else if (folio.canUpdate())
        {
            setDownloadAction(R.string.cover_action_update, new Runnable()
            {
                @Override
                public void run()
                {
                    start(_operationFactory.createFolioUpdate(folio));
                }
            });
        }
        else if (folio.isViewable())
        {
            setAction(getResources().getString(R.string.cover_action_view), new Runnable()
            {
                @Override
                public void run()
                {
                    start(_operationFactory.createViewFolio(null, folio));
                }
            });
        }
        else if (folio.canDownload())
        {
            setDownloadAction(R.string.cover_action_download, new Runnable()
            {
                @Override
                public void run()
                {
                    start(_operationFactory.createFolioDownload(folio));
                }
            });
        }
        else if (folio.canPurchase())
        {
            setAction(getResources().getString(R.string.cover_action_buy, folio.getPrice()), new Runnable()
            {
                @Override
                public void run()
                {
                    // The purchase needs the view's context to be a PurchasingActivity; the cast
                    // fails for any other context.
                    start(_operationFactory.createFolioPurchase(folio, (PurchasingActivity) getContext()));
                }
            });
        }
        else
        {
            setAction(null, null);
        }

        // The cancel action wins over archive while any download of the folio is followed.
        if (download != null)
        {
            setSecondAction(getResources().getString(R.string.cover_action_cancel), new Runnable()
            {
                @Override
                public void run()
                {
                    download.cancel();
                }
            });
        }
        else if (folio.canArchive())
        {
            setSecondAction(getResources().getString(R.string.cover_action_archive), new Runnable()
            {
                @Override
                public void run()
                {
                    start(_operationFactory.createFolioArchive(folio));
                }
            });
        }
        else
        {
            setSecondAction(null, null);
        }
    }

    private void setAction(String text, Runnable action)
    {
        _action = action;
        _actionButton.setText(text);
        // The first button keeps its space when hidden, while the second one below is removed from
        // the layout with GONE.
        _actionButton.setVisibility(action != null ? VISIBLE : INVISIBLE);
    }

    /**
     * The download or update button runs it after the warning about a metered connection.
     */
    private void setDownloadAction(int textId, final Runnable download)
    {
        setAction(getResources().getString(textId), new Runnable()
        {
            @Override
            public void run()
            {
                // The download itself runs only through this call, which receives it as a
                // runnable.
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(download, null);
            }
        });
    }

    private void setSecondAction(String text, Runnable action)
    {
        _secondAction = action;
        _secondActionButton.setText(text);
        _secondActionButton.setVisibility(action != null ? VISIBLE : GONE);
    }

    private final View.OnClickListener _actionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (_action != null)
                _action.run();
        }
    };

    private final View.OnClickListener _secondActionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (_secondAction != null)
                _secondAction.run();
        }
    };

    private void start(Operation<?> operation)
    {
        try
        {
            // A second start of the same operation is logged as a warning instead of reaching the
            // click handler.
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
        }
    }

    /**
     * Follows the progress, the state and the end of the given download, and stops following the
     * one before.
     */
    private void setDownload(BaseFolioDownload<?> download)
    {
        // The same download keeps its handlers, so they are never added twice.
        if (download == _download)
            return;

        if (_download != null)
        {
            _download.getProgressSignal().remove(_progressHandler);
            _download.getStateChangeSignal().remove(_downloadStateHandler);
            _download.getWorkDoneSignal().remove(_downloadDoneHandler);
        }

        _download = download;

        if (download != null)
        {
            download.getProgressSignal().add(_progressHandler);
            download.getStateChangeSignal().add(_downloadStateHandler);
            download.getWorkDoneSignal().add(_downloadDoneHandler);
            // The current progress is shown at once instead of waiting for the next progress
            // signal.
            showProgress(download.getProgress());
            _progressBar.setVisibility(VISIBLE);
        }
        else
        {
            _progressBar.setVisibility(GONE);
        }
    }

    private void showProgress(FolioDownloadProgress progress)
    {
        long totalBytes = progress.getTotalBytes();
        // Multiplies in long before dividing: 25 of 200 bytes gives 2500 / 200 = 12; an unknown
        // total of 0 shows 0 instead of dividing by zero.
        _progressBar.setProgress(totalBytes > 0 ? (int) (progress.getBytesDownloaded() * 100L / totalBytes) : 0);
    }

    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A download no longer followed by the time this runs leaves the bar alone.
                    if (operation == _download)
                        showProgress(operation.getProgress());
                }
            });
        }
    };

    /**
     * A paused, failed or ended download changes the buttons, such as to its resume.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            // Also posted, so a download that pauses, fails or ends switches the buttons on the UI
            // thread.
            post(_updateStateRunnable);
        }
    };

    /**
     * A completed download opens the folio when the app is set to open folios once downloaded.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            // Only a BaseFolioDownload is ever given this handler through setDownload, so the cast
            // holds.
            Folio folio = ((BaseFolioDownload<?>) operation).getFolio();
            if (operation.getState() == OperationState.COMPLETED && _folioOpenController.canAutoOpenFolio(folio))
                start(_operationFactory.createViewFolio(null, folio));
        }
    };
}
