/*
 * Shows a downloaded folio full screen. onCreate resolves the folio from the launch extras, either
 * from the library model by ID or by reading its manifest XML from a directory URI. It then
 * enforces the folio's supported orientation before building the HUD and content controllers,
 * wiring tap gestures and starting a background lazy parse of the content. The parse operation
 * reference is shared between the UI lifecycle and the parse completion handler and is only
 * touched under _folioParseOperationLock. Later callbacks persist the folio on pause, recreate the
 * activity when the device orientation no longer matches the one the content was built for, and
 * release controllers, renderer and bitmap resources when finishing or changing configuration. The
 * navigation controller's signals drive the visibility of the back menu item.
 */
package com.evlaria.vector.free01.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.content.ContentFactory;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.parser.FolioReaderException;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.folioview.controller.FolioViewController;
import com.evlaria.vector.free01.folioview.controller.HudViewController;
import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.folioview.controller.ViewControllerFactory;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.view.FolioDrawerLayout;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.BitmapPool;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.FolioParse;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationFactory;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.ContentImpl;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.ScrollPosition;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.DpsActivity;
import com.evlaria.vector.free01.utils.ModificationKey;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;

/**
 * Activity that displays the fullscreen content of the folio.
 */
public class FolioActivity extends DpsActivity {

    /**
     * Filled by the application graph in the constructor, so all of these are set before onCreate
     * runs; FolioActivity$$InjectAdapter assigns them directly from the same package, which is why
     * they are not private.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject NavigationController _navigationController;
    @Inject ContentFactory _contentFactory;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject LibraryModel _libraryModel;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewModel _viewModel;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BitmapPool _bitmapPool;
    @Inject PdfManager _pdfManager;
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject PersistenceManager _persistenceManager;
    @Inject ThreadUtils _threadUtils;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewGestureListener _gestureListener;

    /** Controller of the Activity's content view */
    private FolioViewController _folioViewController;

    /** Controller of the Activity's hud elements */
    private HudViewController _hudController;

    /**
     * Current lazy-parse operation, or null when none is tracked; it is set in onCreate and
     * cleared by the completion handler or by a cancel in onCreate or onDestroy, each time while
     * holding _folioParseOperationLock.
     */
    private FolioParse _folioParseOperation;
    private final Object _folioParseOperationLock = new Object();
    /**
     * Registered with addOnce, so it fires at most once per operation; it clears the shared
     * reference first, so a later onDestroy does not cancel an operation that has already
     * completed.
     */
    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>>() {
        @Override
        public void onDispatch(final Operation<FolioParse.Progress> op) {
            // Stays null when a cancel already cleared the reference, in which case the log shows
            // <unknown>.
            String folioId = null;

            // Discard the reference to the work-completed operation.
            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    folioId = _folioParseOperation.getFolioId();
                }

                _folioParseOperation = null;
            }

            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", folioId == null ? "<unknown>" : folioId);

            final Throwable t = op.getThrowable();
            // Only a failed parse reports a throwable; the user is then told and the activity
            // finished through postParseError, which moves that work onto the UI thread.
            if (t != null) {
                postParseError(t);
            }
        }
    };

    private MenuItem _backButton = null;
    /**
     * When true, onCreate builds only the HUD and skips content, gestures, navigation handlers and
     * the parse, and the view model orientation is not updated in that pass.
     */
    private boolean _activityNeedsRotation = false; // True if the activity needs to be rotated to match the current device orientation.
    /**
     * Drawer layout returned by the folio view controller; stays null when onCreate stopped before
     * building content, and toggleToc then leaves the drawer alone.
     */
    private FolioDrawerLayout _contentView = null;

    public FolioActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        final Folio folio = getFolioFromExtras(extras);
        // The return after finish is required: finish only schedules the end of the activity, and
        // the rest of onCreate would otherwise run with a null or unviewable folio.
        if (folio == null || !folio.isViewable()) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
            finish();
            return;
        } else {
            _viewModel.setCurrentFolio(folio);
        }

        // Created before the orientation checks and immediately hidden; onResume,
        // onWindowFocusChanged and toggleToc call it without a null check.
        _hudController = _controllerFactory.createHudViewController(FolioActivity.this, folio);
        _hudController.hideHud();

        final SupportedOrientations orientationToRequest = _viewModel.getOrientationToRequest();
        // NONE means the folio supports no orientation at all, so the user is told and the
        // activity ends.
        if (orientationToRequest == SupportedOrientations.NONE) {
            // We should not attempt to view a folio in an orientation that it does not explicitly support!
            // Alert the user why they cannot view the folio.
            DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.folio_cannot_be_displayed));
            finish();
            return;
        }

        final Orientation currentOrientation = _deviceUtils.getCurrentOrientation();

        // Check if the activity needs to change its orientation to match the supported folio view orientation(s).
        if (orientationToRequest == SupportedOrientations.PORTRAIT_ONLY) {
            // Example: PORTRAIT_ONLY with the device in LANDSCAPE sets this to true; when the
            // folio supports both orientations neither branch runs and the flag stays false.
            _activityNeedsRotation = currentOrientation == Orientation.LANDSCAPE; // Folio only supports portrait, therefore we need to force the orientation to portrait.
        } else if (orientationToRequest == SupportedOrientations.LANDSCAPE_ONLY) {
            _activityNeedsRotation = currentOrientation == Orientation.PORTRAIT; // Folio only supports landscape, therefore we need to force the orientation landscape.
        }

        // The orientation request is made in every case, including while rotation is still
        // pending, so the activity is moved to an orientation the folio supports.
        _deviceUtils.setRequestedOrientation(this, orientationToRequest, true);

        // Content is built only when the device already matches; otherwise shouldRecreate in
        // onResume or onConfigurationChanged can detect the mismatch and rebuild the activity.
        if (!_activityNeedsRotation) {
            // Tell Android that we want hardware volume controls to affect the audio stream as opposed to ringtone (default)
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            _navigationController.setCurrentFolio(folio);
            // Both handlers only touch the back menu item and the HUD; they are removed again in
            // onDestroy.
            _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
            _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

            _folioViewController = _controllerFactory.createFolioController(folio, this);

            // The cast assumes the folio controller's view is a FolioDrawerLayout; toggleToc
            // relies on that type for the left drawer.
            _contentView = (FolioDrawerLayout) _folioViewController.getView();

            setContentView(_contentView);
            // Records the orientation this content was built for;
            // isDisplayedFolioOrientationMatchDeviceOrientation compares the device against it to
            // decide on recreation.
            _viewModel.setCurrentOrientation(currentOrientation);

            _gestureListener.setRoot(_contentView);
            // Double taps are left to other listeners by returning false; a confirmed single tap
            // dismisses the soft keyboard and toggles the HUD, reporting the tap as handled only
            // when a HUD controller exists.
            _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                @Override
                public boolean onDoubleTap(final MotionEvent ev) {
                    // returning false allows other listeners to process the double-tap
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(final MotionEvent ev) {
                    // returning false allows other listeners to process the double-tap
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(final MotionEvent ev) {
                    //remove keyboard when tapping outside of a text field
                    final View focusedView = getCurrentFocus();
                    if (focusedView != null) {
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        focusedView.clearFocus();
                    }

                    // Show the HUD on a single-tap
                    boolean handled = false;
                    if (_hudController != null) {
                        if (_hudController.hudIsVisible()) {
                            _hudController.hideHud();
                        } else {
                            _hudController.showHud();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            final String folioId = folio.getId();
            // Starting article index: a folio at its beginning starts on article 0, or on the last
            // article when right-bound (10 articles gives index 9); any other scroll position
            // resumes at its saved focus index. A right-bound folio with no articles yields -1.
            int focusIdx = 0;
            if (folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                // start from the last article of a right-bound folio when the scroll position is at the beginning
                if (folio.isRightBinding()) {
                    focusIdx = folio.getArticles().size() - 1;
                }
            } else {
                focusIdx = folio.getScrollPosition().getFocusIndex();
            }

            // Kick off a background operation to lazy parse the content from the downloaded folio.
            synchronized (_folioParseOperationLock) {
                // Any operation still referenced is cancelled first, so at most one parse is
                // tracked per activity.
                if (_folioParseOperation != null) { //cancel previous op, if there was one
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }

                _folioParseOperation = _operationFactory.createFolioParse(folio, focusIdx);
                // Adding the handler before start means it is already registered whenever the
                // operation completes.
                _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
                // A DoubleStartException is only logged; the operation reference stays set and is
                // cancelled later in onDestroy.
                try {
                    _folioParseOperation.start(_executor);
                } catch (final Operation.DoubleStartException de) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, de);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _hudController.hideHud(); //make sure the hud is hidden
        // The content may have been built for a different orientation than the device now has, so
        // while the screen is on the activity is rebuilt.
        if (shouldRecreate()) {
            recreateActivity();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Touch events that no view consumed reach here and go to the injected gesture detector,
        // whose result is returned as whether the event was handled.
        return _gestureDetector.onTouchEvent(ev);
    }

    /**
     * Accepts two launch forms: a folioId extra resolved through the library model, or a folio_dir
     * extra (a Uri, or any object whose toString is a path) with optional folio_scheme and
     * folio_manifest strings defaulting to file and Folio.xml. Returns null when extras are
     * missing or the folio cannot be found or read.
     */
    private Folio getFolioFromExtras(final Bundle extras) {
        if (extras == null) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
            return null;
        }

        Folio folio = null;
        final String folioId = extras.getString("folioId");

        if (folioId != null) {
            folio = _libraryModel.getFolios().get(folioId);
        } else {
            boolean inflated = false;

            final Object rootArgument = extras.get("folio_dir");
            if (rootArgument == null) {
                DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
            } else {
                final Object schemeArgument = extras.get("folio_scheme");
                final String scheme = (schemeArgument instanceof String) ? (String) schemeArgument : "file";
                final Object manifestArgument = extras.get("folio_manifest");
                final String manifest = (manifestArgument instanceof String) ? (String) manifestArgument : "Folio.xml";

                final Uri folioUri = (rootArgument instanceof Uri) ? (Uri) rootArgument : Uri.parse(scheme + "://" + rootArgument.toString());
                final Uri folioXmlUri = Uri.withAppendedPath(folioUri, manifest);

                final Context context = this.getApplicationContext();

                InputStream inputStream = null;
                try {
                    inputStream = context.getContentResolver().openInputStream(folioXmlUri);
                    // A FolioReaderException leaves folio null and inflated false, so the method
                    // returns null without logging; a missing manifest file is logged with the
                    // same result.
                    folio = _folioXmlReader.readTopLevelFolioXml(inputStream, folioUri);

                    inflated = true;
                } catch (final FolioReaderException fre) {
                    // ignore
                } catch (final FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                }
            }

            // The folio read from XML is marked installed and viewable here; without the viewable
            // flag onCreate would reject it. The setters take the folio's own ModificationKey,
            // read from ContentImpl's private modificationKey field through reflection, and the
            // same key marks every part installed.
            if (inflated && folio != null) {
                // manually set modificationKeys on the inflated XML folio
                try {
                    final Field modificationKeyField = ContentImpl.class.getDeclaredField("modificationKey");
                    modificationKeyField.setAccessible(true);

                    final ModificationKey mk = (ModificationKey) modificationKeyField.get(folio);
                    folio.setInstalled(mk, true);
                    folio.setViewable(mk, true);

                    // Set modificationKeys on the FolioParts as well
                    final Map<String, FolioPart> partMap = folio.getPartsMap();
                    final Iterator<String> partMapKeys = partMap.keySet().iterator();
                    FolioPart fp;
                    while (partMapKeys.hasNext()) {
                        fp = partMap.get(partMapKeys.next());
                        fp.setInstalled(mk, true);
                    }
                } catch (final Exception e) {
                    // Any reflection or cast failure, such as the field being absent or the folio
                    // not being a ContentImpl, is logged and turns the result into null.
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                    folio = null;
                }
            }
        }

        return folio;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The fullscreen flag is added only when the window regains focus while the HUD is hidden;
        // losing focus or a visible HUD leaves the window flags unchanged.
        if (hasFocus && !_hudController.hudIsVisible()) {
            // Hide the status bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The folio is captured before the task is queued, so clearing the view model's folio in
        // onDestroy cannot affect a persist still waiting on the executor; a SQLException is only
        // logged.
        final Folio folio = _viewModel.getCurrentFolio();
        if (folio != null) {
            // Write the folio to the database, using the local reference.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());
                    try {
                        folio.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The injected navigation controller outlives this instance, so its handlers go with it.
        _navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
        _navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);

        // Cleanup runs only when the activity is finishing or being recreated for a configuration
        // change; in other destroy cases the parse operation, controller, shared resources and
        // view model state are left as they are.
        if (isFinishing() || isChangingConfigurations()) {
            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    // cancel even if an operation is running
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }

            if (_folioViewController != null) {
                _folioViewController.onDestroy();
                _folioViewController = null;
            }

            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);
            // Clearing the view model's folio and orientation leaves an empty state until the next
            // onCreate sets them.
            _viewModel.setCurrentFolio(null);
            _viewModel.setCurrentOrientation(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is populated only once content has been built; otherwise it stays empty, but
        // true is still returned.
        if (_folioViewController != null) {
            getMenuInflater().inflate(R.menu.folio, menu);

            menu.removeItem(R.id.menu_about);

            // The back item starts visible only when the navigation controller has a saved reading
            // position; the two signal handlers below update it afterwards.
            _backButton = menu.findItem(R.id.menu_back);
            // set the visibility of the back button to only show if we have a position to navigate to
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean consumed = false;
        // Home returns to the library, back goes to the last saved reading position and toc
        // toggles the drawer; any other item is left to the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                _navigationController.gotoLibrary();
                consumed = true;

                break;
            }
            case R.id.menu_about: {
                showAboutDialog();

                consumed = true;

                break;
            }
            case R.id.menu_back: {
                _navigationController.goToLastSavedPosition();

                consumed = true;

                break;
            }
            case R.id.menu_toc: {
                toggleToc();

                consumed = true;

                break;
            }
            default: {
                consumed = super.onOptionsItemSelected(menuItem);

                break;
            }
        }

        return consumed;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

        // Detect if the activity was launched with a different folio than the one currently being displayed.
        final Bundle extras = intent.getExtras();
        final Folio folio = getFolioFromExtras(extras);

        // isResetActivity forces recreation even for the same folio; otherwise the folio is
        // compared by reference with the one in the view model, so only a different object
        // triggers it.
        final boolean reset = extras != null && extras.getBoolean("isResetActivity");

        if ((folio != null && folio != _viewModel.getCurrentFolio()) || reset) {
            // Launched to view a different folio that this activity is not currently displaying.
            setIntent(intent); // replace existing intent in the activity...
            // recreate reuses the activity's current intent, which is why setIntent must come
            // first for the new onCreate to see the new extras.
            recreate();
        }
    }

    private void postParseError(final Throwable t) {
        // The toast and finish both run on the UI thread, since the call can come from the parse
        // completion handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.folio_cannot_be_displayed));
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

        super.onConfigurationChanged(newConfig);

        // Recreate the activity when the current configuration changes.
        if (shouldRecreate()) {
            // Applies the same orientation check as onResume after each configuration change
            // delivered here.
            recreateActivity();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean consumed;
        switch (keyCode) {
            // The hardware menu key opens or closes the table-of-contents drawer and is consumed;
            // all other keys keep their default handling.
            case KeyEvent.KEYCODE_MENU: {
                toggleToc();
                consumed = true;
                break;
            }
            default: {
                consumed = super.onKeyDown(keyCode, event);

                break;
            }
        }

        return consumed;
    }

    private void toggleToc() {
        // Leaves the drawer alone when no content view was built, but the HUD is hidden in every
        // case.
        if (_contentView != null) {
            if (_contentView.isDrawerOpen(Gravity.LEFT)) {
                _contentView.closeDrawer(Gravity.LEFT);
            } else {
                _contentView.openDrawer(Gravity.LEFT);
            }
        }

        _hudController.hideHud();
    }

    /**
     * Shows the folio's local storage ID and that of the article at the current focus index in a
     * dialog attached to MainApplication's current activity; nothing is shown when there is no
     * current folio.
     */
    private void showAboutDialog() {
        final Folio folio = _viewModel.getCurrentFolio();
        if (folio == null) {
            return;
        }

        String debugInfoMsg = "Folio ID: " + folio.getLocalStorageId() + "\n";
        final ScrollPosition scrollPosition = folio.getScrollPosition();
        final int focusIndex = scrollPosition.getFocusIndex();
        final Article article = folio.getArticles().get(focusIndex);
        debugInfoMsg += "Article ID: " + article.getLocalStorageId();

        final Activity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(debugInfoMsg)
                    .setPositiveButton(R.string.alert_ok, null)
                    .show();
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
    }

    /**
     * Determines if the Activity is valid to display in the current orientation.
     *
     * @return True if the current orientation the device is in also matches the orientation of the currently displayed folio. Otherwise false.
     */
    private boolean isDisplayedFolioOrientationMatchDeviceOrientation() {
        // Example: content built while PORTRAIT with the device now LANDSCAPE gives false, which
        // makes shouldRecreate return true while the screen is on.
        final Orientation desiredOrientation = _viewModel.getCurrentOrientation();
        final Orientation currentOrientation = _deviceUtils.getCurrentOrientation();

        return currentOrientation == desiredOrientation;
    }

    /**
     * Determines if the activity should be recreated.
     *
     * @return True if the current activity should be recreated. Otherwise, false.
     */
    private boolean shouldRecreate() {
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // With the screen off, an orientation mismatch never triggers recreation.
        return powerManager.isScreenOn() && !isDisplayedFolioOrientationMatchDeviceOrientation();
    }

    /**
     * Recreates the activity on the UI thread after a short delay.
     */
    private void recreateActivity() {
        // Posting, rather than calling recreate directly, lets the lifecycle callback that asked
        // for it return first.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 1L, false);
    }

    /**
     * Show the back button since the back stack just gained an entry.
     */
    private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void t) {
            // The handler hops to the UI thread before touching the menu item; before the options
            // menu exists _backButton is null and the signal has no effect.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_backButton != null && !_backButton.isVisible()) {
                        _backButton.setVisible(true);
                    }
                }
            });
        }
    };

    /**
     * Hide the back button if it cannot go back anymore after navigating back.
     */
    private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void t) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The item is hidden only once no earlier reading position remains, while the
                    // HUD timer restarts after every back navigation regardless.
                    if (_backButton != null && !_navigationController.canGoToPreviousReadingPosition()) {
                        _backButton.setVisible(false);
                    }
                    _hudController.startHudTimer();
                }
            });
        }
    };
}
