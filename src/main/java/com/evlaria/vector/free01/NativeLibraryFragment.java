/*
 * Shows the library as a grid of covers and keeps that screen in step with the library model, the
 * network, the sign-in state and purchases. The constructor injects the services. onCreate
 * subscribes signal handlers that onDestroy removes, onCreateView builds the grid and an optional
 * info view, and onStart and onStop attach and detach a preview caching strategy. Library
 * refreshes go through updateLibrary, which may ask first on a metered network. Model operations
 * report back through one-shot handlers that toggle the progress bar, refresh the menu and start
 * further updates.
 */
package com.evlaria.vector.free01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.evlaria.vector.free01.analytics.TrackerServiceUtils;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.auth.ISignInHandler;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.library.CoverAdapter;
import com.evlaria.vector.free01.library.CoverGridView;
import com.evlaria.vector.free01.library.LibraryInfoView;
import com.evlaria.vector.free01.library.PreviewCachingStrategy;
import com.evlaria.vector.free01.library.PreviewCachingStrategyFactory;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.model.LibraryViewModel;
import com.evlaria.vector.free01.library.operation.LibraryUpdate;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationState;
import com.evlaria.vector.free01.library.operation.SignIn;
import com.evlaria.vector.free01.library.operation.SignOut;
import com.evlaria.vector.free01.library.operation.Subscribe;
import com.evlaria.vector.free01.library.operation.exceptions.DistributionException;
import com.evlaria.vector.free01.library.operation.exceptions.PurchasingException;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.library.settings.SettingsActivity;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.placeholder.SdcardBrowserActivity;
import com.evlaria.vector.free01.purchasing.PurchasingService;
import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.AlertUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.PdfUtils;
import com.evlaria.vector.free01.utils.PreferencesService;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Implements ISignInHandler, so sign-in requests reach the model through signIn, which also
 * schedules a library update once the sign-in succeeds.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler

{
    @Inject
    PreviewCachingStrategyFactory _cachingStrategyFactory;
    /**
     * Created in each onStart and dropped in onStop, so it is non-null only while the fragment is
     * started.
     */
    private PreviewCachingStrategy _cachingStrategy = null;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    LibraryViewModel _libraryViewModel;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    FolioPreviewProvider _previewProvider;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    TrackerServiceUtils _trackerServiceUtils;
    @Inject
    AlertUtils _alertUtils;
    

    private CoverGridView _gridView;
    private ProgressBar _progressBar;
    /**
     * True from each onStart until a LibraryUpdate completes; while it is true, regaining a
     * network connection starts another update.
     */
    private boolean _libraryUpdateNeeded = true;
    /**
     * Set once the menu has been built and never cleared; before that, workaroundMenuPrerendering
     * does nothing.
     */
    private boolean _optionsMenuCreated = false;
    /**
     * Holds the metered-network dialog while it is open, so at most one is shown and onStop can
     * dismiss it; it is null otherwise.
     */
    private AlertDialog _meteredAlertDialog = null;
    /**
     * When a new state-changing operation starts, this shows the progress bar and arranges for the
     * bar to be hidden once that operation's work is done. A change of subscription state
     * refreshes the menu.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        public void onDispatch(List<PropertyChange<LibraryModel>> changes)
        {
            for (PropertyChange<LibraryModel> change : changes)
            {
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    // Read from the model rather than from the change entry. When the operation
                    // has been cleared this is null, so every instanceof test below fails and
                    // nothing happens.
                    Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();

                    if (currentOperation instanceof LibraryUpdate
                            || currentOperation instanceof SignOut
                            || currentOperation instanceof Subscribe)
                    {
                        // addOnce ties the handler to this one operation; a later operation gets
                        // its own registration from the next property change.
                        currentOperation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // A Subscribe gets both handlers, so a failed purchase hides the progress bar
                    // and may also show an alert.
                    if (currentOperation instanceof Subscribe)
                    {
                        ((Subscribe) currentOperation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
                    }
                }
                if (change.getPropertyName().equals("isCurrentlySubscribed"))
                {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    /**
     * Shows an alert only for a PurchasingException. Other failures and successful runs show
     * nothing, and alert skips a message id of 0.
     */
    private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            Throwable throwable = operation.getThrowable();
            if (throwable instanceof PurchasingException)
            {
                alert(((PurchasingException) throwable).getAlertMessageId());
            }
        }
    };
    
    /**
     * Starts an update when a connection comes up, but only if an update is still needed and no
     * state-changing operation is running. For example, once an update has completed in this start
     * cycle, reconnecting does nothing until the next onStart.
     */
    private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo networkInfo)
        {
            if (_libraryUpdateNeeded && networkInfo != null && networkInfo.isConnected() && _libraryModel.getCurrentStateChangingOperation() == null)
                updateLibrary();
        }
    };

    /**
     * Runs when a tracked operation's work is done. For a LibraryUpdate it either records success
     * or signs out when the error code is INVALID_TICKET. For any operation it then hides the
     * progress bar and re-evaluates the info view.
     */
    private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            if (operation instanceof LibraryUpdate)
            {
                if (operation.getState() == OperationState.COMPLETED)
                {
                    // Stops _networkChangeHandler from starting further updates until onStart sets
                    // the flag again.
                    _libraryUpdateNeeded = false;
                }
                else
                {
                    Throwable throwable = operation.getThrowable();
                    if (throwable instanceof DistributionException
                            && (((DistributionException) throwable).getErrorCode() == ViewerExceptionCode.INVALID_TICKET))
                    {
                        _libraryModel.signOut();
                    }
                }
            }

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _progressBar.setVisibility(View.INVISIBLE);
                    setupLibraryInfoView();
                }
            });
        }
    };

    /**
     * The Boolean argument is not read; any change of authentication refreshes both the menu and
     * the info view.
     */
    private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>()
    {

        @Override
        public void onDispatch(Boolean arg)
        {
            workaroundMenuPrerendering();
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    setupLibraryInfoView();
                }
            });
        }
    };

    /**
     * Registered on the same changed signal as _libraryChangeHandler; it refreshes the menu
     * whenever the subscription state changes.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes)
        {
            for (PropertyChange<LibraryModel> change : changes)
            {
                if (change.getPropertyName().equals("isCurrentlySubscribed"))
                {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    /**
     * Attached to a SignIn's removed signal; only a sign-in that ended COMPLETED starts a library
     * update.
     */
    private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>()
    {

        @Override
        public void onDispatch(Operation<Void> operation)
        {
            if (OperationState.COMPLETED.equals(operation.getState()))
            {
                updateLibrary();
            }
        }
    };
    /**
     * Attached to a Subscribe's removed signal; as with sign-in, only a COMPLETED subscription
     * starts a library update.
     */
    private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>()
    {

        @Override
        public void onDispatch(Operation<Void> operation)
        {
            if (OperationState.COMPLETED.equals(operation.getState()))
            {
                updateLibrary();
            }
        }
    };

    /**
     * Set only by onCreateOptionsMenu when the folio filter is on; otherwise both stay null.
     */
    private MenuItem _searchItem;
    private SearchView _searchView;

    private LibraryInfoView _libraryInfoView;

    /**
     * The acv:signIn URL is handled inside the app by opening authentication; any other URL is
     * passed to the system as a view intent.
     */
    private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener()
    {
        @Override
        public void onClick(String url)
        {
            if (url.equals("acv:signIn"))
            {
                showAuthentication();
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

        }
    };

    /**
     * Injects itself from the application graph, so the fields are filled even when the framework
     * creates the fragment. Retaining the instance means onCreate and onDestroy run once across
     * configuration changes while the views are rebuilt. Because the filter flag is false,
     * onCreateOptionsMenu removes the search item.
     */
    public NativeLibraryFragment()
    {
        super();
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setRetainInstance(true);
        _folioFilterOn = false;
    }

    /**
     * Registers the four handlers once per fragment life. They are field instances, so onDestroy
     * can remove exactly the same objects; two of them share the model's changed signal.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        _libraryModel.getChangedSignal().add(_libraryChangeHandler);

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        _authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);

        _libraryModel.getChangedSignal().add(_subscribedChangeHandler);        
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        _libraryModel.getChangedSignal().remove(_libraryChangeHandler);

        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);

        _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);

        _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
    }

    /**
     * The info view exists only in the content-viewer configuration, and setupLibraryInfoView
     * checks the same setting before touching it. The adapter starts from the current displayable
     * folios, and an asynchronous refresh of that list is requested right after.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.native_library, container, false);

        _progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        _progressBar.setIndeterminate(true);

        _gridView = (CoverGridView) rootView.findViewById(R.id.library_cover_grid_view);

        if (_settingsService.isAdobeContentViewer())
        {
            FrameLayout coverLayout = (FrameLayout) rootView.findViewById(R.id.library_cover_grid_layout);
            // Passing coverLayout as the root attaches the inflated info layout to it, which is
            // why the next line can find the view by id from rootView.
            inflater.inflate(R.layout.library_info, coverLayout);
            _libraryInfoView = (LibraryInfoView) rootView.findViewById(R.id.library_info);
            _libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
            setupLibraryInfoView();
        }
        
        CoverAdapter coverAdapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());
        _libraryViewModel.updateDisplayableFoliosAsync();
        
        _gridView.setAdapter(coverAdapter);

        return rootView;
    }

    /**
     * Each start gets a new caching strategy that watches both adapter data changes and scrolling;
     * onStop must detach this same instance. This needs _gridView from onCreateView.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        _libraryUpdateNeeded = true;       
        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
    }

    @Override

    public void onResume()
    {
        super.onResume();

        // A missing setting comes back as null and counts as false.
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if (showOptInDialog != null && showOptInDialog)
        {
            // Only prompt the user to enable usage tracking
            // if the user has not made a choice yet
            Boolean enableUsageTracking = _preferencesService.getBoolean(R.string.enable_usage_tracking_key);

            if (enableUsageTracking == null)
            {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
            }
        }

        // Runs on every resume, so returning to the screen always checks for library changes,
        // subject to the metered-network rule in updateLibrary.
        updateLibrary();

    }

    /**
     * Undoes onStart. The observer is unregistered before the strategy reference is dropped, then
     * preview and bitmap memory are released. An open metered dialog is dismissed and forgotten,
     * so a later updateLibrary can show a new one.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(null);
        _cachingStrategy = null;
        _previewProvider.stopCachingAndClearMemoryCache();
        _bitmapFactory.releaseResources(false);
        if (_meteredAlertDialog != null)
        {
            _meteredAlertDialog.dismiss();
            _meteredAlertDialog = null;
        }
    }

    /**
     * The sign-in item is removed only when IntegratorId is empty and AccountId is set: with
     * IntegratorId empty and AccountId present it goes, but with both empty it stays. The buy item
     * needs a default subscription product, and the privacy item needs a valid URL that is not a
     * file URI.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.native_library_menu, menu);

        if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId")) && !Strings.isNullOrEmpty(_settingsService.getString("AccountId"))){
        	menu.removeItem(R.id.action_sign_in);
        }
        if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription")))
            menu.removeItem(R.id.action_buy_subscription);
      
        String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
        if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl))          
                menu.removeItem(R.id.action_show_privacy_policy);
        
        // These three items are removed every time this fragment builds its menu.
        menu.removeItem(R.id.action_open_file);
        menu.removeItem(R.id.action_debug_refresh_library);
        menu.removeItem(R.id.action_debug_engrave_page_duration);
        
        if (_folioFilterOn)
        {
            _searchItem = menu.findItem(R.id.menu_item_nl_search);
            setupSearchView();
        }
        else
        {
            menu.removeItem(R.id.menu_item_nl_search);
        }
            
        // From here on, model and authentication changes may invalidate the menu, which reruns
        // onPrepareOptionsMenu.
        _optionsMenuCreated = true;
    }

    /**
     * Runs after each invalidateOptionsMenu. Items removed in onCreateOptionsMenu come back as
     * null and are skipped. The sign-in title follows the sign-in state, and the buy item is
     * hidden while subscribed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem signInMenuItem = menu.findItem(R.id.action_sign_in);
        if (signInMenuItem != null)
        {
            if (_libraryModel.isSignedIn())
            {
                signInMenuItem.setTitle(getResources().getString(R.string.action_sign_out));
            }
            else
            {
                signInMenuItem.setTitle(getResources().getString(R.string.action_sign_in));
            }
        }

        MenuItem subscriptionItem = menu.findItem(R.id.action_buy_subscription);
        if (subscriptionItem != null)
        {
            if (_libraryModel.isCurrentlySubscribed())
                subscriptionItem.setVisible(false);
            else
                subscriptionItem.setVisible(true);
        }        
    }

    /**
     * Returns the superclass result in every case, so an item handled here is not reported as
     * consumed unless the superclass says so.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_sign_in)
        {
            if (_libraryModel.isSignedIn())
            {
                // Signing out goes straight to the model, while signing in needs the host
                // activity's authentication screen.
                _libraryModel.signOut();
            }
            else
            {
                showAuthentication();
            }
        }
        else if (item.getItemId() == R.id.action_buy_subscription)
        {
            showSubscription();
        }
        else if (item.getItemId() == R.id.action_show_privacy_policy)
        {
            // This item exists only when the URL passed the validity checks in
            // onCreateOptionsMenu.
            Uri privacyPolicyUri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
            _externalIntentHandler.handleUriWithAnalytics(privacyPolicyUri, null, OverlayType.APPLICATION);
        }
        else if (item.getItemId() == R.id.action_about)
        {
            showAboutDialog();
        }
        else if (item.getItemId() == R.id.action_open_file)
        {
            startActivityForResult(new Intent(getActivity(), SdcardBrowserActivity.class), 0);
        }
        else if (item.getItemId() == R.id.action_debug_refresh_library)
        {
            updateLibrary();
        }
        else if (item.getItemId() == R.id.action_debug_engrave_page_duration)
        {
            // Flips a static flag, so the change applies to the whole process, not just this
            // fragment.
            PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;        	
        }
        else if (item.getItemId() == R.id.action_settings)
        {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            // REORDER_TO_FRONT brings an existing settings activity forward instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 0);
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when the host is not a LibraryActivity.
     */
    public void showAuthentication()
    {
        if (getActivity() instanceof LibraryActivity)
        {
            ((LibraryActivity) getActivity()).showAuthentication();
        }
    }

    /**
     * The activity is captured on the calling thread, and the purchase runs on the background
     * executor. An ERROR response is only logged; any other response goes to subscribe. Any
     * exception is caught and logged.
     */
    public void showSubscription()
    {

    	final LibraryActivity activity = (LibraryActivity) getActivity();

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");

                    PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(activity, productId, "");

                    if (response.response == PurchasingService.Response.ERROR)
                    {
                        // Purchase failed or cancelled by user
                        DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
                    }
                    else
                    {
                        subscribe(productId, response);
                    }
                }
                catch (Exception e)
                {
                    DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
                }
            }
        });
    }

    private void showAboutDialog()
    {
        String body =  getResources().getString(R.string.about_dialog_body) + "\n\n";
        String dpsClientVersionString = _deviceUtils.getClientVersion();
        String dpsCompiledVersion = "";
        if (!dpsClientVersionString.isEmpty())
        {
            dpsCompiledVersion = dpsClientVersionString;
        }
        else
        {
            dpsCompiledVersion = "v" + MainApplication.VIEWER_VERSION.toCompactString();
        }
        body += dpsCompiledVersion;
        if (_settingsService.isAdobeContentViewer())
        {
            body += "\n\n" + getResources().getString(R.string.ade_copyright2);
        }

        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null)
        {
            AlertDialog dialog = new AlertDialog.Builder(currentActivity).setMessage(body).setPositiveButton(R.string.alert_ok, null).show();
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
    }

    /**
     * Captures the activity before posting the runnable, and shows nothing for a message id of 0.
     */
    private void alert(final int messageId)
    {
        final Activity activity = getActivity();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (messageId != 0)
                {
                    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.alert_ok, null).show();
                }
            }
        });
    }

    /**
     * Asks the activity to rebuild the menu so onPrepareOptionsMenu picks up a new sign-in or
     * subscription state. It is skipped before the menu exists, and the null check covers a
     * fragment that is detached by the time the posted runnable runs.
     */
    private void workaroundMenuPrerendering()
    {
        if (_optionsMenuCreated)
        {
            // Work around menu prerendering
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * The info view is shown only in the content-viewer configuration, when no user is
     * authenticated and the library holds no folios. INVISIBLE, rather than GONE, keeps its layout
     * space.
     */
    private void setupLibraryInfoView()
    {
        if (_settingsService.isAdobeContentViewer())
        {
            if (_authenticationProvider.isAuthenticated() || !_libraryModel.getFolios().isEmpty())
            {
                _libraryInfoView.setVisibility(View.INVISIBLE);
            }
            else
            {
                _libraryInfoView.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * All view changes from the signal handlers go through this helper, which delegates to the
     * injected ThreadUtils.
     */
    private void runOnUiThread(Runnable runnable)
    {
        _threadUtils.runOnUiThread(runnable);
    }    

    /**
     * Updates at once when the library already has folios, the network is not metered, or the user
     * chose to always allow metered downloads. Only an empty library on a metered network without
     * that choice asks first. No second dialog is posted while _meteredAlertDialog is set.
     */
    private void updateLibrary()
    {
        Boolean value = _preferencesService.getBoolean(R.string.override_metered_network_key);
        
        // A missing preference counts as no override.
        boolean override = value != null && value.booleanValue();

        if (_libraryModel.getFolios().size() != 0 || !_networkUtils.isNetworkMetered() || override)
        {
            _libraryModel.update();
        }
        else
        {
            if (_meteredAlertDialog == null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.metered_dialog_title);
                        builder.setMessage(R.string.metered_dialog_message);
                        // Not cancelable, so it closes through one of the three buttons or in
                        // onStop, each of which clears _meteredAlertDialog.
                        builder.setCancelable(false);
                        // Yes updates this one time; the question returns on the next call.
                        builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _libraryModel.update();
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        // The neutral choice stores the override before updating, so later calls
                        // skip the dialog.
                        builder.setNeutralButton(R.string.metered_dialog_neutral, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _preferencesService.setBoolean(R.string.override_metered_network_key, true);
                                _libraryModel.update();
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        // No just closes the dialog; the next updateLibrary call, such as on the
                        // next resume, asks again.
                        builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });

                        // show returns the dialog, which is kept so onStop can dismiss it.
                        _meteredAlertDialog = builder.show();

                    }
                });
            }
        }
    }
    
    /**
     * Set to false by the constructor.
     */
    private final boolean _folioFilterOn;
    /**
     * When the action view is null, no listeners are set. Losing focus with an empty query
     * collapses the search field and clears it.
     */
    private void setupSearchView()
    {
        _searchView = (SearchView) _searchItem.getActionView();
        if (null != _searchView)
        {
            _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean isFocused)
                {
                    if (!isFocused)
                    {
                        if (null == _searchView.getQuery() || _searchView.getQuery().length() == 0)
                        {
                            _searchItem.collapseActionView();
                            _searchView.setQuery("", false);
                        }
                    }
                }
            });

            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Submitting a query filters and hides the keyboard, while typing filters on
                    // every change. Returning true marks each event as handled.
                    informAdapterToProcessFilter(query);
 
                    InputMethodManager imm = 
                        	    (InputMethodManager)MainApplication.getAppContext().getSystemService(
                        	      Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
                    
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String query)
                {
                    informAdapterToProcessFilter(query);

                    return true;
                }
            });
        }
    }
    
    /**
     * Sets the constraint on the view model and runs the adapter's own filter with the same query.
     * When the grid wraps its adapter to add headers or footers, the real adapter is unwrapped
     * first. An adapter that is not a CoverAdapter gets only the view-model constraint.
     */
    private void informAdapterToProcessFilter(String query)
    {
        _libraryViewModel.setFilterConstraint(query);
        
        ListAdapter gridAdapter = _gridView.getAdapter();
        if (gridAdapter instanceof HeaderViewListAdapter)
        {
            gridAdapter = ((HeaderViewListAdapter)gridAdapter).getWrappedAdapter();
        }
        
        if (gridAdapter instanceof CoverAdapter)
            ((CoverAdapter) gridAdapter).getFilter().filter(query);
    }
    

	/**
	 * Returns null when the model does not start a sign-in. Otherwise the handler waits for the
	 * operation to be removed and, if it ended COMPLETED, updates the library.
	 */
	@Override
	public SignIn signIn(String username, String password)
	{
		SignIn signIn = _libraryModel.signIn(username, password);
		
		if(signIn != null)
		{
			signIn.getRemovedSignal().addOnce(_signInFinishedHandler);
		}
		
		return signIn;
	}

	/**
	 * A null result from the model means another state-changing operation is running. The call is
	 * then repeated once that operation is removed, and it may wait again the same way. In that
	 * case this call returns null, and only the retry attaches _subscribeFinishedHandler.
	 */
	private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response)
	{
		Subscribe subscription = _libraryModel.subscribe(productId, response);
		if(subscription != null)
		{
			subscription.getRemovedSignal().addOnce(_subscribeFinishedHandler);
		}
		else
		{
			// Retry once the operation currently in progress is removed
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(
				new Signal.Handler() {
					@Override
					public void onDispatch(Object object)
					{
						subscribe(productId, response);
					}
				});
		}
		return subscription;
	}
}
