/*
 * Shows one article's kicker, title, author and description, and reports the download of that
 * article's part as status text or a progress bar. setArticle fills the text and, if the article
 * already has a PartDownload, attaches handlers and replays its state and progress.
 * setDistanceFromFocusArticle with 0 starts a 300 ms dwell timer whose task attaches to or waits
 * for the part download and asks the folio download to prioritize this article; any other distance
 * calls removeContent to detach every handler. Handlers may run off the UI thread, so each view
 * change goes through post.
 */
package com.evlaria.vector.free01.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.operation.BaseFolioDownload;
import com.evlaria.vector.free01.library.operation.FolioDownload;
import com.evlaria.vector.free01.library.operation.FolioDownloadProgress;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationState;
import com.evlaria.vector.free01.library.operation.PartDownload;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.AlertUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ArticleInfoView extends LinearLayout {
  /**
   * Filled by bootstrapInjection from the application graph during construction; the executor runs
   * the dwell task, so _dwellingRunnable runs on the executor's thread rather than the UI thread.
   */
  @Inject ScheduledExecutorService _executor;
  @Inject AlertUtils _alertUtils;

  /**
   * Field initializers run after the LinearLayout super constructor returns, so getResources is
   * already usable here.
   */
  final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.folio_view_waiting_to_download);
  final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.folio_view_initialize_download);

  private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;

  /**
   * Last percent shown; 0 means no progress has been shown yet, which makes the progress handler
   * swap the status text for the bar on the first nonzero percent. removeContent does not reset
   * it.
   */
  private int _downloadPercent = 0;
  private Article _article;
  private TextView _downloadState;
  private ProgressBar _progressBar;

  /*
   * Download event will trigger after the article has dwelled with an arbitrary amount of
   * time.
   */
  Runnable _dwellingRunnable = new Runnable() {
    @Override
    public void run() {
      // let the article notify us when its download operation changes.
      // the actual download operation may be picked up later in _articleChangeHandler
      _article.getChangedSignal().add(_articleChangeHandler);

      // if the article already has an active PartDownload, listen to it directly.
      Operation articleOp = _article.getCurrentStateChangingOperation();
      // The change handler is added before this check, so a download set on the article after the
      // check still reaches it; only a part download that is neither suspended nor cancelled
      // counts, and any other case falls through to the waiting text with the handler left
      // registered.
      if (articleOp instanceof PartDownload &&
          !articleOp.isSuspended() &&
          !articleOp.isCancelled()) {

        // Once the live operation is attached directly the change handler is not needed, and
        // removing it keeps _articleChangeHandler from attaching the same download again and
        // overwriting the status with the initializing text.
        _article.getChangedSignal().remove(_articleChangeHandler);

        addSignalHandlers((PartDownload)articleOp);

        // Replays the current state through the state handler so a download that has already
        // failed shows its message now instead of at the next state change.
        _articleDownloadStateChangeHandler.onDispatch((PartDownload)articleOp);
      }
      else {

        // This task runs on the executor thread, so the text update is posted to the view's UI
        // thread.
        post(new Runnable() {
          @Override
          public void run() {

            _downloadState.setText(WAITING_TO_DOWNLOAD);
            _downloadState.setVisibility(VISIBLE);
          }
        });
      }

      final Operation folioOp =
          _article.getFolio().getCurrentStateChangingOperation();

      // Registers for the folio download's work-done signal so a folio-level failure message is
      // shown, and moves this article forward in the folio's download order.
      if (folioOp instanceof FolioDownload) {
        ((FolioDownload) folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);
        ((FolioDownload) folioOp).prioritizeArticle(_article);

        // A paused or failed folio download is resumed only through the metered-connection
        // warning; the first runnable resumes it and the second hides the status text when the
        // user declines.
        if (folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED) {
          _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                    folioOp.resume();
                                                                  }
                                                                },
              new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                      // user declined to resume the download.
                                                                      _downloadState.setVisibility(INVISIBLE);
                                                                    }
                                                                  }
          );
        }
      }

      else {
        // Any other folio operation, including none, only logs; the article-level listeners added
        // above stay in place.
        DpsLog.e(LOG_CAT, "folio download cannot be null unless ArticleInfoView is alive.");
      }
    }
  };


  /**
   * Runs when the folio download's work is done; only a FAILED result carrying a ViewerException
   * with a non-null user-facing message changes the UI, showing that message in the status text.
   */
  private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler =
      new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override public void onDispatch(Operation<FolioDownloadProgress> data) {
          if (data.getState() == OperationState.FAILED) {
            Throwable throwable = data.getThrowable();

            if (throwable instanceof ViewerException) {
              final String userMsg = ((ViewerException) throwable).getUserFacingErrorMessage();
              if (userMsg != null) {
                post(new Runnable() {
                  @Override
                  public void run() {
                    _downloadState.setText(userMsg);
                    _downloadState.setVisibility(VISIBLE);
                  }
                });
              }
            }
          }
        }
      };

  private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler =
      new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> partDownloadProgressOperation) {

          PartDownload.Progress progress = partDownloadProgressOperation.getProgress();
          // Computed in long arithmetic and truncated; for example 512 of 2048 bytes gives 51200 /
          // 2048 = 25.
          final int percent = (int) (progress.getBytesDownloaded() * 100L / progress.getTotalBytes());

          // Skips repeated values so the UI is posted at most once per whole percent; since
          // _downloadPercent starts at 0, progress reported at 0% is skipped too and the bar stays
          // hidden.
          if (percent == _downloadPercent) return;

          // Shows the bar on the first nonzero percent, or again whenever the status text has been
          // made visible since, for example by a failure message or the waiting text.
          if (_downloadPercent == 0 || _downloadState.getVisibility() == VISIBLE) {

            post(new Runnable() {
              @Override
              public void run() {
                // toggle download state text and progress bar. They cannot have the same visibility.
                _downloadState.setVisibility(INVISIBLE);
                _progressBar.setVisibility(VISIBLE);
              }
            });
          }

          _downloadPercent = percent;

          post(new Runnable() {
            @Override
            public void run() {
              // Below 100 the bar shows the percent, e.g. 25; values of 100 or more set it
              // indeterminate instead of full.
              if (percent < 100) {

                _progressBar.setIndeterminate(false);
                _progressBar.setProgress(percent);
              }

              else {

                _progressBar.setIndeterminate(true);
              }
            }
          });
        }
      };


  /**
   * Fires on each state change of the part download and is also called directly with the current
   * operation when attaching; for FAILED with a ViewerException it posts the user-facing message
   * into the status text.
   */
  private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler =
      new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> data) {

          DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, data.getState().toString());

          if (data.getState() == OperationState.FAILED) {
            Throwable throwable = data.getThrowable();

            if (throwable instanceof ViewerException) {
              final String userMsg = ((ViewerException) throwable).getUserFacingErrorMessage();
              post(new Runnable() {
                @Override
                public void run() {
                  _downloadState.setText(userMsg);
                  _downloadState.setVisibility(VISIBLE);
                }
              });
            }
          }
        }
      };

  /**
   * Listens on the part download's removed signal: detaches all three part handlers from it and
   * the folio work-done handler, and leaves the views as they are.
   */
  private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler =
      new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> data) {

          removeSignalHandlers((PartDownload)data);

          DpsLog.d(LOG_CAT, "article (%s) download is done", _article);

          Folio folio = _article.getFolio();

          if (folio != null) {

            Operation operation = folio.getCurrentStateChangingOperation();
            if (operation instanceof BaseFolioDownload) {
              ((BaseFolioDownload) operation).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
            }
          }
        }
      };

  /**
   * Subscribed by the dwell task to wait for the article to get a part download; each dispatch
   * carries a batch of property changes, and only currentStateChangingOperation is looked at.
   */
  private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
      new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> data) {
          for (PropertyChange<Article> change : data) {
            if (change.getPropertyName().equals("currentStateChangingOperation")) {

              Operation currentOp = (Operation)change.getNewValue();

              // Only a PartDownload is acted on; any other new value, including null, leaves the
              // handler registered for a later change.
              if (currentOp instanceof PartDownload) {

                addSignalHandlers((PartDownload) currentOp);

                post(new Runnable() {
                  @Override
                  public void run() {

                    _downloadState.setText(INITIALIZE_DOWNLOAD);
                    _downloadState.setVisibility(VISIBLE);
                  }
                });

                // One-shot: after attaching to the new download it unsubscribes, since the part
                // handlers now report its progress.
                _article.getChangedSignal().remove(_articleChangeHandler);

                DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
              }
            }
          }
        }
      };

  /**
   * Pending dwell task from setDistanceFromFocusArticle; cancelled by removeContent.
   */
  ScheduledFuture<?> _future;

  public ArticleInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);

    bootstrapInjection(context);
  }

  public ArticleInfoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    bootstrapInjection(context);
  }

  /**
   * Requires the application context to be a MainApplication; injection fills _executor and
   * _alertUtils, which setDistanceFromFocusArticle and the dwell task use.
   */
  private void bootstrapInjection(Context context) {
    MainApplication application = (MainApplication)context.getApplicationContext();
    application.getApplicationGraph().inject(this);
  }

  /**
   * Must run before setDistanceFromFocusArticle or removeContent, which read _article directly,
   * and after the child views exist, since initContentView looks them up by id.
   */
  public void setArticle(Article article) {
    _article = article;

    initContentView();
  }

  private void initContentView() {
    _downloadState = (TextView) findViewById(R.id.article_download_state);
    _progressBar = (ProgressBar) findViewById(R.id.download_progress);

    TextView kickerTv = (TextView) findViewById(R.id.article_kicker);
    kickerTv.setText(_article.getKicker());

    TextView titleTv = (TextView) findViewById(R.id.article_title);
    titleTv.setText(_article.getTitle());

    TextView authorTv = (TextView) findViewById(R.id.article_author);
    authorTv.setText(_article.getAuthor());

    TextView descTv = (TextView) findViewById(R.id.article_description);
    descTv.setText(_article.getDescription());

    // if the article is already downloading, listen to it and show its current state and progress.
    Operation articleOp = _article.getCurrentStateChangingOperation();
    // Any PartDownload is attached here, even a suspended or cancelled one, and both its state and
    // its progress are replayed so the view shows the current status at once.
    if (articleOp instanceof PartDownload) {

      addSignalHandlers((PartDownload)articleOp);

      _articleDownloadStateChangeHandler.onDispatch((PartDownload)articleOp);
      _articleDownloadProgressHandler.onDispatch((PartDownload)articleOp);
    }

    // Debug dump of the article fields just shown.
    DpsLog.d(LOG_CAT, "==============================================");
    DpsLog.d(LOG_CAT, "| article: %s", _article);
    DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
    DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
    DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
    DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
    DpsLog.d(LOG_CAT, "==============================================");
  }

  /**
   * Undoes setDistanceFromFocusArticle and the dwell task: detaches from the part download, the
   * article change signal and the folio work-done signal; the text and bar keep their last state.
   */
  public void removeContent() {
    // terminate the dwelling timer and stop listening to the article's download.
    if (_future != null) {
      // Passing false lets a dwell task that is already running finish; only a task still waiting
      // is stopped.
      _future.cancel(false);
    }

    Operation articleOp = _article.getCurrentStateChangingOperation();
    if (articleOp instanceof PartDownload) {
      removeSignalHandlers((PartDownload)articleOp);
    }

    _article.getChangedSignal().remove(_articleChangeHandler);

    Folio folio = _article.getFolio();
    if (folio != null) {
      Operation folioOp = folio.getCurrentStateChangingOperation();
      if (folioOp instanceof BaseFolioDownload) {
        ((BaseFolioDownload) folioOp).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
      }
    }
  }

  /**
   * Distance 0 means this article is the focused one; the 300 ms delay keeps articles only swiped
   * past from subscribing and prioritizing downloads.
   */
  public void setDistanceFromFocusArticle(int distance) {
    if (distance == 0) {
      _future = _executor.schedule(_dwellingRunnable, 300, TimeUnit.MILLISECONDS);

      Operation articleOp = _article.getCurrentStateChangingOperation();
      if (articleOp instanceof PartDownload) {
        // Attaches at once so progress appears before the dwell task runs; the dwell task can
        // later attach the same operation again.
        addSignalHandlers((PartDownload)articleOp);
      }
    }

    else {
      removeContent();
    }
  }

  /**
   * The three part handlers are added here and removed in removeSignalHandlers as one set.
   */
  private void addSignalHandlers(PartDownload partDownload) {
    partDownload.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
    partDownload.getProgressSignal().add(_articleDownloadProgressHandler);
    partDownload.getRemovedSignal().add(_articleDownloadDoneHandler);
  }


  private void removeSignalHandlers(PartDownload partDownload) {
    partDownload.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
    partDownload.getProgressSignal().remove(_articleDownloadProgressHandler);
    partDownload.getRemovedSignal().remove(_articleDownloadDoneHandler);
  }
}
