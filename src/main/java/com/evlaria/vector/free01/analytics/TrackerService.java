/*
 * Turns activity lifecycle changes, folio reading, downloads, purchases, overlays, videos and URL
 * clicks into TrackEvent objects and hands them to a background thread that dispatches them to the
 * default tracker. Every track method first calls checkAnalyticsEnabledAndInitIfNeeded, which
 * caches the opt-in decision. On its first success it starts the HandlerThread, wires _eventSignal
 * to _defaultTracker and loads the fixed properties from settings. getBasicEvent then copies those
 * properties and the current folio and article state into a new event, and sendTrackEvent posts it
 * to the handler. Folio context set through setFolio, setArticleInformation and
 * trackFolioContentView is shared state read by later folio-related events, and a preference
 * change clears the cached decision.
 */
package com.evlaria.vector.free01.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ConfigurationUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.PreferencesService;
import com.evlaria.vector.free01.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.evlaria.vector.free01.analytics.AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice;
import static com.evlaria.vector.free01.analytics.AnalyticsEventHelper.getOrientationForFolio;
import static com.evlaria.vector.free01.analytics.AnalyticsEventHelper.getPriceFromFormattedPrice;
import static com.evlaria.vector.free01.analytics.AnalyticsEventHelper.getPriceFromPriceAmountMicros;
import static com.evlaria.vector.free01.analytics.AnalyticsOrientation.LANDSCAPE;
import static com.evlaria.vector.free01.analytics.AnalyticsOrientation.LANDSCAPE_FLIPPED;
import static com.evlaria.vector.free01.analytics.AnalyticsOrientation.OTHER;
import static com.evlaria.vector.free01.analytics.AnalyticsOrientation.PORTRAIT;
import static com.evlaria.vector.free01.analytics.AnalyticsOrientation.PORTRAIT_FLIPPED;
import static com.evlaria.vector.free01.analytics.EngagementType.USER_INITIATED;
import static com.evlaria.vector.free01.analytics.NetworkStatus.OFFLINE;
import static com.evlaria.vector.free01.analytics.NetworkStatus.ONLINE;
import static com.evlaria.vector.free01.analytics.TrackEventType.APP_URL_CLICK;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_AD_VIEW;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_ARTICLE_END_REACHED;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_CONTENT_VIEW;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_DOWNLOAD_CANCEL;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_DOWNLOAD_COMPLETE;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_DOWNLOAD_FAIL;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_DOWNLOAD_PAUSE;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_DOWNLOAD_RESUME;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_DOWNLOAD_START;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_EDIT_VIEW;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_OVERLAY_START;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_OVERLAY_STOP;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_URL_CLICK;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_VIDEO_PAUSE;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_VIDEO_RESUME;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_VIDEO_START;
import static com.evlaria.vector.free01.analytics.TrackEventType.FOLIO_VIDEO_STOP;
import static com.evlaria.vector.free01.analytics.TrackEventType.isFolioRelatedEvent;

@Singleton
public class TrackerService
    implements Application.ActivityLifecycleCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback
{
    /**
     * Cached result of checkAnalyticsEnabled. Null means it has not been read yet or was cleared
     * by setTrackerEnabled, which forces a fresh read on the next check.
     */
    private Boolean _analyticsEnabled = null;
    @Inject PreferencesService _preferenceService;
    @Inject SignalFactory _signalFactory;
    /**
     * _handler, _thread and _eventSignal are created together on the first enabled check. _handler
     * being non-null is what marks initialization as done.
     */
    private Handler _handler;
    private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
    private HandlerThread _thread;
    private String _publicationId;
    private String _segmentId;
    private String _visitorId;
    private String _viewerVersion;
    private String _appVersion;
    private String _osVersion;
    private AnalyticsMarketPlace _distributionChannel;
    private AnalyticsMarketPlace _marketplace;
    private ViewerType _viewerType;
    private String _charSet;
    private String _currencyCode;
    private String _reportSuiteId;
    private String _trackerServer;
    private String _folioId;
    private String _folioName;
    private String _subscriberId;
    private String _subscriberType;
    private PurchaseType _entitlementCategory;
    /**
     * _stackIndex comes from setArticleInformation and _screenIndex from trackFolioContentView.
     * Both start at 0 and are turned into strings for the stackId and screenId of folio events.
     */
    private int _stackIndex;
    private int _screenIndex;
    private String _contentTitle;
    private boolean _isStackAd;
    private LayoutType _folioLayoutType;
    private SupportedOrientations _folioSupportedOrientations;
    /**
     * Set from isChangingConfigurations when the folio activity stops and cleared when one
     * resumes, so it reads true only in the gap while that activity is being recreated, for
     * example on rotation.
     */
    private boolean _folioActivityChangingConfiguration;
    private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;

    @Inject DeviceUtils _deviceUtils;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;
    @Inject OmnitureTracker _defaultTracker;

    @Inject
    public TrackerService(PreferencesService preferenceService, SignalFactory signalFactory)
    {
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);

        _preferenceService = preferenceService;
        _preferenceService.registerOnChangedListener(this);

        _signalFactory = signalFactory;
        _trackerEnabledStatusSignal = _signalFactory.createSignal();
    }

    /**
     * Works on a local copy so the cache can be filled and tested in one pass. Example: with the
     * cache null, checkAnalyticsEnabled returns true, the flag is stored, _handler is null and the
     * thread is started; the next call returns true at the _handler test without rereading
     * anything.
     */
    private boolean checkAnalyticsEnabledAndInitIfNeeded()
    {
        Boolean analyticsEnabled = _analyticsEnabled;

        if (analyticsEnabled == null)
            _analyticsEnabled = analyticsEnabled = checkAnalyticsEnabled();

        if (!analyticsEnabled)
            return false;

        if (_handler != null)
            return true;

        DpsLog.e(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");

        _thread = new HandlerThread("TrackerService Thread");
        _thread.start();

        // getLooper waits until the started thread has prepared its looper, so start has to come
        // first.
        Looper looper = _thread.getLooper();

        // Passing this as the callback routes every queued message to handleMessage on the
        // background thread.
        _handler = new Handler(looper, this);

        _eventSignal = _signalFactory.createSignal();
        _eventSignal.add(_defaultTracker);
        // Properties are loaded only here, once, when the thread is first created, so later
        // settings changes do not reach them.
        initTrackerServiceProperties();

        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // key.contains matches any changed key whose name includes the subscribe key. After the
        // update, the dispatched value comes from getTrackerEnabled, which re-evaluates the
        // cleared cache and may start the thread.
        String analyticsKey = MainApplication.getAppContext().getString(R.string.analytics_subscribe_key);

        if (key.contains(analyticsKey))
        {
            setTrackerEnabled(sharedPreferences.getBoolean(analyticsKey, false));
            _trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
        }
    }

    public Signal<Boolean> getTrackerEnabledSignal() { return _trackerEnabledStatusSignal; }

    /**
     * Returns false when the opt-in dialog setting is true and the user has not turned analytics
     * on (preference null or false). Otherwise it returns true only if an account id is
     * configured. Example: dialog true with preference null gives false; dialog null with
     * preference false and an account id present gives true.
     */
    private Boolean checkAnalyticsEnabled()
    {
        Boolean analyticsEnabled = _preferenceService.getBoolean(R.string.analytics_subscribe_key);
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");

        return showOptInDialog != null && showOptInDialog && (analyticsEnabled == null || !analyticsEnabled)
                ? false
                : _settingsService.getString("Analytics/AccountId") == null ? false : true;
    }

    /**
     * Clearing the cache instead of storing enabled means the decision always comes from
     * checkAnalyticsEnabled, so the account-id requirement still applies. When enabled is true,
     * trackAnalyticsEnabled triggers that recheck and queues an ANALYTICS_ENABLED event.
     */
    protected void setTrackerEnabled(boolean enabled)
    {
        _analyticsEnabled = null;

        if (enabled)
            trackAnalyticsEnabled();
    }

    public boolean getTrackerEnabled()
    {
        return checkAnalyticsEnabledAndInitIfNeeded();
    }

    /**
     * Runs on the tracker thread. The re-check drops queued events if analytics was turned off
     * after they were posted. Any message code other than 1, which every sender here uses, is left
     * unhandled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || msg.what != 1)
            return false;

        _eventSignal.dispatch((TrackEvent) msg.obj);

        return true;
    }

    private void initTrackerServiceProperties()
    {
        // marketPlace (from settings) and marketplace (from the installer package name) are
        // different values: the first becomes _marketplace and the second _distributionChannel.
        AnalyticsMarketPlace marketPlace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
        String reportSuiteId = _settingsService.getString("Analytics/AccountId");

        // A missing account id becomes an empty string, which setReportSuiteId treats as having no
        // suffix.
        if (reportSuiteId != null)
            setReportSuiteId(reportSuiteId.trim());
        else
            setReportSuiteId("");

        String segmentId = _settingsService.getString("Analytics/SegmentId");

        if (segmentId != null)
            setSegmentId(segmentId.trim());

        Context ctx = MainApplication.getAppContext();
        String packageName = _settingsService.getString("Analytics/PublicationId");

        // Falls back to the app's package name when no publication id is configured, so
        // _publicationId is set after this either way.
        if (packageName == null)
        {
            packageName = ctx.getPackageName();
        }

        setPublicationId(packageName.trim());

        AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getDistributionChannel(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));

        if (ConfigurationUtils.isDevelopmentBuild(ctx))
            setViewerType(ViewerType.DEVELOPMENT);
        else
            setViewerType(ViewerType.DISTRIBUTION);

        setAppVersion(_deviceUtils.getMarketingVersion());
        setOsVersion("" + Build.VERSION.RELEASE);
        setDistributionChannel(marketplace);
        setMarketplace(marketPlace);
        setViewerVersion(MainApplication.VIEWER_VERSION);
        setVisitorId(_deviceUtils.getDeviceId());
        setCharSet("UTF-8");
        setCurrencyCode("USD");

        String trackerServer = _settingsService.getString("Analytics/TrackerServer");
        // A configured tracker server overrides the built-in default host.
        setTrackerServer(trackerServer != null ? trackerServer : "dps.sc.omtrdc.net");
    }

    /**
     * Uses the current activity from MainApplication and reads its class name at once, so an
     * activity has to be current when analytics is switched on.
     */
    private boolean trackAnalyticsEnabled()
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        // Refreshes network info so that getBasicEvent reads an up-to-date isOnline for
        // networkStatus.
        _networkUtils.updateNetworkInfo();

        TrackEvent event = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
        event.activity = MainApplication.getCurrentActivity();
        event.activityClassName = event.activity.getLocalClassName();

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    private boolean trackActivityStarted(Activity activity)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        // The network refresh happens before the null check, so it runs even when no event is
        // sent.
        _networkUtils.updateNetworkInfo();

        if (activity == null)
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_START);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    private boolean trackActivityPaused(Activity activity)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    private boolean trackActivityResumed(Activity activity)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    /**
     * Stop and destroy take the class name and configuration flag instead of the activity, so
     * these events carry no activity reference.
     */
    private boolean trackActivityStopped(String activityClassName, boolean isChangingConfigurations)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_STOP);
        event.activityClassName = activityClassName;
        event.isChangingConfigurations = isChangingConfigurations;

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    private boolean trackActivityDestroyed(String activityClassName, boolean isChangingConfigurations)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
        event.activityClassName = activityClassName;
        event.isChangingConfigurations = isChangingConfigurations;

        Message msg = _handler.obtainMessage(1, event);

        return _handler.sendMessage(msg);
    }

    /**
     * Maps the display rotation to an analytics orientation relative to the device's natural
     * orientation. Example: a device that is naturally portrait at ROTATION_90 gives LANDSCAPE,
     * while a naturally landscape device at ROTATION_90 gives PORTRAIT. A rotation or natural
     * orientation not listed leaves OTHER.
     */
    private AnalyticsOrientation getOrientation(Boolean isFolioRelated)
    {
        int currentRotation = _deviceUtils.getCurrentRotation();
        Orientation deviceMode = _deviceUtils.getDefaultOrientation();
        AnalyticsOrientation orientation = OTHER;

        // True for one manufacturer string except two listed model strings; when true, it swaps
        // the two landscape results for a naturally portrait device.
        boolean isAmazon = Build.MANUFACTURER.equals("Amazon") && !Build.MODEL.equals("Kindle Fire") && !Build.MODEL.equals("KFOT") ? true : false;

        if (deviceMode == Orientation.PORTRAIT)
            switch (currentRotation)
            {
                case Surface.ROTATION_90:
                    if (isAmazon)
                        orientation = LANDSCAPE_FLIPPED;
                    else
                        orientation = LANDSCAPE;

                    break;
                case Surface.ROTATION_0:
                    orientation = PORTRAIT;

                    break;
                case Surface.ROTATION_270:
                    if (isAmazon)
                        orientation = LANDSCAPE;
                    else
                        orientation = LANDSCAPE_FLIPPED;

                    break;
                case Surface.ROTATION_180:
                    orientation = PORTRAIT_FLIPPED;

                    break;
            }
        else if (deviceMode == Orientation.LANDSCAPE)
            switch (currentRotation)
            {
                case Surface.ROTATION_90:
                    orientation = PORTRAIT;

                    break;
                case Surface.ROTATION_0:
                    orientation = LANDSCAPE;

                    break;
                case Surface.ROTATION_270:
                    orientation = PORTRAIT_FLIPPED;

                    break;
                case Surface.ROTATION_180:
                    orientation = LANDSCAPE_FLIPPED;

                    break;
            }

        // For folio events the raw value is passed through getOrientationForFolio with the
        // supported orientations stored by setFolio.
        if (isFolioRelated)
            return getOrientationForFolio(_folioSupportedOrientations, orientation);
        else
            return orientation;
    }

    /**
     * Posts with message code 1, the only code handleMessage dispatches, and returns sendMessage's
     * result to the caller.
     */
    private boolean sendTrackEvent(TrackEvent trackEvent)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        Message msg = _handler.obtainMessage(1, trackEvent);

        return _handler.sendMessage(msg);
    }

    /**
     * Every event starts here. The shared properties from initTrackerServiceProperties are always
     * copied, but the folio and article fields are copied only for types that isFolioRelatedEvent
     * accepts. Callers override fields afterwards; the purchase methods, for example, replace
     * currencyCode, stackId and screenId.
     */
    TrackEvent getBasicEvent(TrackEventType eventType)
    {
        TrackEvent event = new TrackEvent(eventType);

        Boolean isFolioRelated = isFolioRelatedEvent(eventType);

        event.publicationId = _publicationId;
        event.segmentId = _segmentId;
        event.visitorId = _visitorId;
        event.viewerVersion = _viewerVersion;
        event.applicationVersion = _appVersion;
        event.osVersion = _osVersion;
        event.marketplace = _marketplace;
        event.distributionChannel = _distributionChannel;
        event.viewerType = _viewerType;
        event.currencyCode = _currencyCode;
        event.charSet = _charSet;
        event.reportSuiteId = _reportSuiteId;
        event.trackerServer = _trackerServer;
        event.networkStatus = _networkUtils.isOnline() ? ONLINE : OFFLINE;
        event.orientation = getOrientation(isFolioRelated);

        if (isFolioRelated)
        {
            event.stackId = String.valueOf(_stackIndex);
            event.folioFulfillmentId = _folioId;
            event.folioName = _folioName;
            event.screenId = String.valueOf(_screenIndex);
            event.purchaseType = _entitlementCategory;
            event.subscriberId = _subscriberId;
            event.subscriberType = _subscriberType;
            event.contentTitle = _contentTitle;
            event.folioLayoutType = _folioLayoutType;
            event.folioSupportedOrientations = _folioSupportedOrientations;
            // The content title goes to adTitle or to stackTitle depending on whether the current
            // article is an ad, never to both.
            if (_isStackAd)
                event.adTitle = _contentTitle;
            else
                event.stackTitle = _contentTitle;
        }
        return event;
    }

    /**
     * engagementType defaults to USER_INITIATED here; trackFolioOverlayStarted then overwrites it
     * with its own argument.
     */
    TrackEvent getBasicOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType)
    {
        TrackEvent event = getBasicEvent(eventType);

        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.engagementType = USER_INITIATED;

        return event;
    }

    public void setPublicationId(String publicationId)
    {
        this._publicationId = publicationId;
    }

    public void setSegmentId(String segmentId)
    {
        this._segmentId = segmentId;
    }

    public void setVisitorId(String visitorId)
    {
        this._visitorId = visitorId;
    }

    /**
     * Stored as a string, so viewerVersion must be non-null.
     */
    public void setViewerVersion(Version viewerVersion)
    {
        this._viewerVersion = viewerVersion.toString();
    }

    public void setAppVersion(String appVersion)
    {
        this._appVersion = appVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this._osVersion = osVersion;
    }

    public void setDistributionChannel(AnalyticsMarketPlace distributionChannel)
    {
        this._distributionChannel = distributionChannel;
    }

    public void setMarketplace(AnalyticsMarketPlace marketplace)
    {
        this._marketplace = marketplace;
    }

    public void setViewerType(ViewerType viewerType)
    {
        this._viewerType = viewerType;
    }

    public void setCharSet(String charSet)
    {
        this._charSet = charSet;
    }

    public void setCurrencyCode(String currencyCode)
    {
        this._currencyCode = currencyCode;
    }

    /**
     * The result is always a fixed prefix, with a comma and the id appended when an id is given.
     * Example: "abc" gives the prefix followed by ",abc", while null or "" leaves the prefix
     * alone.
     */
    public void setReportSuiteId(String reportSuiteId)
    {
        this._reportSuiteId = "YOUR_REPORT_SUITE_ID";

        if (reportSuiteId != null && reportSuiteId.length() > 0)
            this._reportSuiteId += "," + reportSuiteId;
    }

    public void setTrackerServer(String trackerServer)
    {
        this._trackerServer = trackerServer;
    }

    /**
     * This folio context stays in place until the next call replaces it, and it is copied into
     * every later folio-related event.
     */
    public void setFolio(String folioId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType, SupportedOrientations folioSupportedOrientations)
    {
        this._folioId = folioId;
        this._folioName = folioName;
        this._entitlementCategory = purchaseType;
        this._subscriberId = subscriberId;
        this._subscriberType = subscriberType;
        this._folioSupportedOrientations = folioSupportedOrientations;
    }

    /**
     * isStackAd is unboxed, so it must be non-null. Example: an ad titled "Cover" is stored as
     * "AD: Cover", which getBasicEvent later puts into adTitle.
     */
    public void setArticleInformation(String articleTitle, Boolean isStackAd, int articleIndex, LayoutType folioLayoutType)
    {
        if (isStackAd)
            this._contentTitle = "AD: " + articleTitle;
        else
            this._contentTitle = articleTitle;
        this._isStackAd = isStackAd;
        this._stackIndex = articleIndex;
        this._folioLayoutType = folioLayoutType;
    }

    /**
     * Stores the screen index first so that getBasicEvent copies it into screenId. The event then
     * gets a second type, ad view or editorial view, based on the article set last.
     */
    public boolean trackFolioContentView(int screenIndex)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        this._screenIndex = screenIndex;

        TrackEvent event = getBasicEvent(FOLIO_CONTENT_VIEW);

        if (_isStackAd)
            event.eventTypes.add(FOLIO_AD_VIEW);
        else
            event.eventTypes.add(FOLIO_EDIT_VIEW);

        return sendTrackEvent(event);
    }

    /**
     * Delegates with every screen, stack and custom argument null, so those event fields end up
     * null rather than keeping the folio values that getBasicEvent copied.
     */
    public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioName, String format, String folioFullPrice, String folioCurrencyCode)
    {
        return trackFolioPurchaseExtra(eventType, purchaseType, productId, folioFulfillmentId, folioName, format, folioFullPrice, folioCurrencyCode, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public boolean trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioName, String format, String folioFullPrice, String folioCurrencyCode, String screenId, String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(eventType);
        event.purchaseType = purchaseType;
        event.productId = productId;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;
        // The full price and its currency code are used only when both are present; otherwise
        // price and currency are parsed from the formatted string. Example: a full price with an
        // empty currency code falls back to parsing format.
        if (isNullOrEmpty(folioFullPrice) || isNullOrEmpty(folioCurrencyCode))
        {
            event.price = getPriceFromFormattedPrice(format);
            event.currencyCode = getCurrencyCodeFromFormattedPrice(format);
        }
        else
        {
            event.price = getPriceFromPriceAmountMicros(folioFullPrice);
            event.currencyCode = folioCurrencyCode;
        }
        event.custom1 = custom1;
        event.custom2 = custom2;
        event.custom3 = custom3;
        event.custom4 = custom4;
        event.custom5 = custom5;
        event.custom6 = custom6;
        event.custom7 = custom7;
        event.custom8 = custom8;
        event.custom9 = custom9;
        event.custom10 = custom10;

        return sendTrackEvent(event);
    }

    /**
     * Sets the same fields as a purchase, except that price and currency always come from the
     * formatted string and purchaseType keeps whatever getBasicEvent set.
     */
    public boolean trackCustom(TrackEventType eventType, String productId, String folioName, String format, String screenId, String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(eventType);

        event.productId = productId;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.folioName = folioName;
        event.price = getPriceFromFormattedPrice(format);
        event.currencyCode = getCurrencyCodeFromFormattedPrice(format);
        event.custom1 = custom1;
        event.custom2 = custom2;
        event.custom3 = custom3;
        event.custom4 = custom4;
        event.custom5 = custom5;
        event.custom6 = custom6;
        event.custom7 = custom7;
        event.custom8 = custom8;
        event.custom9 = custom9;
        event.custom10 = custom10;

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadStarted(String folioFulfillmentId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType)
    {
        // A missing or empty fulfillment id drops the event and returns false. The folio details
        // passed in replace the ones getBasicEvent copied.
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folioFulfillmentId == null || folioFulfillmentId.isEmpty())
            return false;

        TrackEvent event = getBasicEvent(FOLIO_DOWNLOAD_START);

        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorCode)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || errorCode == null)
            return false;

        TrackEvent event = getBasicEvent(FOLIO_DOWNLOAD_FAIL);

        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.errorType = errorCode;
        // The purchase type is derived from the folio's download entitlement type.
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType error)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || error == null)
            return false;

        TrackEvent event = getBasicEvent(FOLIO_DOWNLOAD_RECOVERABLE_ERROR);

        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.errorType = error;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadResume(String folioFulfillmentId)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folioFulfillmentId == null || folioFulfillmentId.isEmpty())
            return false;

        TrackEvent event = getBasicEvent(FOLIO_DOWNLOAD_RESUME);

        event.folioFulfillmentId = folioFulfillmentId;

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadCancelled(Folio folio)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null)
            return false;

        TrackEvent event = getBasicEvent(FOLIO_DOWNLOAD_CANCEL);

        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState state)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null)
            return false;

        TrackEvent event = getBasicEvent(FOLIO_DOWNLOAD_PAUSE);

        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.downloadState = state;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadCompleted(String folioFulfillmentId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folioFulfillmentId == null || folioFulfillmentId.isEmpty())
            return false;

        TrackEvent event = getBasicEvent(FOLIO_DOWNLOAD_COMPLETE);

        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;

        return sendTrackEvent(event);
    }

    public boolean trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
        {}
        return false;
    }

    /**
     * Uses the indexes from the latest setArticleInformation and trackFolioContentView calls, with
     * no triggering overlay.
     */
    public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType)
    {
        return trackFolioOverlayStarted(overlayName, overlayType, _stackIndex, _screenIndex, USER_INITIATED, null, null);
    }

    public boolean trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex, EngagementType engagementType, String triggeredByOverlayName, OverlayType triggeredByOverlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicOverlayEvent(FOLIO_OVERLAY_START, overlayName, overlayType);

        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);
        event.engagementType = engagementType;
        event.triggeringOverlayId = triggeredByOverlayName;
        event.triggeringOverlayType = triggeredByOverlayType;

        return sendTrackEvent(event);
    }

    public boolean trackFolioOverlayStopped(String overlayName, OverlayType overlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicOverlayEvent(FOLIO_OVERLAY_STOP, overlayName, overlayType);

        return sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex, int durationMilliseconds, int offsetMilliseconds)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return;

        TrackEvent event = getBasicOverlayEvent(FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO);

        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);
        // Integer division truncates to whole seconds: 1999 ms becomes 1, and anything under 1000
        // ms becomes 0.
        event.videoLength = (durationMilliseconds / 1000);
        event.videoOffset = (offsetMilliseconds / 1000);

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex, int offsetMilliseconds)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return;

        TrackEvent event = getBasicOverlayEvent(FOLIO_VIDEO_STOP, overlayName, OverlayType.VIDEO);

        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);
        event.videoOffset = (offsetMilliseconds / 1000);

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex, int pauseAtMilliseconds)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return;

        TrackEvent event = getBasicOverlayEvent(FOLIO_VIDEO_PAUSE, overlayName, OverlayType.VIDEO);

        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);
        event.videoOffset = (pauseAtMilliseconds / 1000);

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex, int pauseAtMilliseconds)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return;

        TrackEvent event = getBasicOverlayEvent(FOLIO_VIDEO_RESUME, overlayName, OverlayType.VIDEO);

        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);
        event.videoOffset = (pauseAtMilliseconds / 1000);

        sendTrackEvent(event);
    }

    public boolean trackURLClicks(String url, UrlDestination urlDestination, String overlayName, OverlayType overlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEventType eventType = FOLIO_URL_CLICK;

        // Application overlays count as app URL clicks; every other overlay type, including null,
        // counts as a folio URL click.
        if (overlayType == OverlayType.APPLICATION)
            eventType = APP_URL_CLICK;

        TrackEvent event = getBasicEvent(eventType);

        event.url = url;
        event.urlDestination = urlDestination;
        event.overlayName = overlayName;
        event.overlayType = overlayType;

        return sendTrackEvent(event);
    }

    public boolean trackFolioEndOfArticleReached()
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(FOLIO_ARTICLE_END_REACHED);

        return sendTrackEvent(event);
    }

    /**
     * True only between the folio activity stopping during a configuration change and a folio
     * activity resuming.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration()
    {
        return _folioActivityChangingConfiguration;
    }

    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle savedInstanceState)
    {}

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        trackActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        trackActivityResumed(activity);

        // The folio activity is recognized by its class name relative to the app package, and
        // resuming it clears the recreation flag.
        if (activity.getLocalClassName().equals("folioview.FolioActivity"))
        {
            _folioActivityChangingConfiguration = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle outState)
    {}

    @Override
    public void onActivityStarted(Activity activity)
    {
        trackActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // The flag is set from the same isChangingConfigurations value that was sent with the stop
        // event.
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());

        if (activity.getLocalClassName().equals("folioview.FolioActivity"))
        {
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
        }
    }
}
