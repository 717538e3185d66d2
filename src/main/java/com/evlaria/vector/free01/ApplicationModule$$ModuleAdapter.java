/*
 * Connects ApplicationModule to the Dagger 1 object graph. The constructor passes the base
 * ModuleAdapter the member-injection keys, the classes that receive static injection, and the
 * module flags. getBindings then maps each provided type's fully qualified name to a nested
 * Binding, and that Binding forwards get() to the matching method on the module instance held by
 * the base class. Bindings whose provider method takes an argument rely on a fixed order of calls:
 * attach resolves the argument's binding through the Linker, getDependencies reports it to the
 * graph, and only after that can get() read it.
 */
package com.evlaria.vector.free01;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.content.overlays.AnimatorSetFactory;
import com.evlaria.vector.free01.library.operation.DownloadManager;
import com.evlaria.vector.free01.persistence.ApplicationOpenHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for ApplicationModule.
 *
 * @see dagger.internal.ModuleAdapter
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Holds one member-injection key per class in the injects list on ApplicationModule, each made
   * of a "members/" prefix and the fully qualified class name. Nested classes use the binary '$'
   * form, so OverlayActionTasks.OpenLinkActionTask is written
   * OverlayActionTasks$OpenLinkActionTask. These are the entry points the graph validates and lets
   * inject() work on. A class added to or removed from that injects list has to change here too,
   * with the same spelling.
   */
  private static final String[] INJECTS = {
      "members/com.evlaria.vector.free01.utils.ActivityLifecycleService",
      "members/com.evlaria.vector.free01.utils.AlertUtils",
      "members/com.evlaria.vector.free01.analytics.AnalyticsAppStartCloseMonitor",
      "members/com.evlaria.vector.free01.jsapi.AnalyticsApi",
      "members/com.evlaria.vector.free01.analytics.AnalyticsFolioController",
      "members/com.evlaria.vector.free01.analytics.AnalyticsOverlayTrackingMonitor",
      "members/com.evlaria.vector.free01.persistence.ApplicationOpenHelper",
      "members/com.evlaria.vector.free01.model.Article",
      "members/com.evlaria.vector.free01.folioview.cache.ArticleCacheUtilities",
      "members/com.evlaria.vector.free01.folioview.controller.ArticleContentViewController",
      "members/com.evlaria.vector.free01.folioview.view.ArticleInfoView",
      "members/com.evlaria.vector.free01.library.operation.ArticleParse",
      "members/com.evlaria.vector.free01.folioview.controller.ArticleViewController",
      "members/com.evlaria.vector.free01.content.AssetView",
      "members/com.evlaria.vector.free01.auth.AuthenticationFragment",
      "members/com.evlaria.vector.free01.auth.AuthenticationHandler",
      "members/com.evlaria.vector.free01.auth.AuthenticationHandlerFactory",
      "members/com.evlaria.vector.free01.auth.AuthProgressDialogFactory",
      "members/com.evlaria.vector.free01.content.overlays.BackgroundAudioService",
      "members/com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor",
      "members/com.evlaria.vector.free01.image.BitmapFactory",
      "members/com.evlaria.vector.free01.image.BitmapPool",
      "members/com.evlaria.vector.free01.utils.BitmapUtils",
      "members/com.evlaria.vector.free01.content.overlays.ButtonOverlayView",
      "members/com.evlaria.vector.free01.configuration.SettingsService",
      "members/com.evlaria.vector.free01.utils.ConnectivityBroadcastReceiver",
      "members/com.evlaria.vector.free01.content.ContentFactory",
      "members/com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory",
      "members/com.evlaria.vector.free01.folioview.model.ContentViewModel",
      "members/com.evlaria.vector.free01.library.CoverGridView",
      "members/com.evlaria.vector.free01.library.CoverView",
      "members/com.evlaria.vector.free01.content.overlays.CrossfadeOverlayView",
      "members/com.evlaria.vector.free01.content.CrossfadeView",
      "members/com.evlaria.vector.free01.content.overlays.CustomVideoControls",
      "members/com.evlaria.vector.free01.content.overlays.CustomVideoView",
      "members/com.evlaria.vector.free01.jsapi.DeviceApi",
      "members/com.evlaria.vector.free01.jsapi.ConfigurationApi",
      "members/com.evlaria.vector.free01.utils.DeviceUtils",
      "members/com.evlaria.vector.free01.jsapi.DialogApi",
      "members/com.evlaria.vector.free01.entitlement.DirectEntitlementParser",
      "members/com.evlaria.vector.free01.entitlement.DirectEntitlementService",
      "members/com.evlaria.vector.free01.distribution.DistributionService",
      "members/com.evlaria.vector.free01.webview.DpsAbstractWebView",
      "members/com.evlaria.vector.free01.webview.DpsWebViewClient",
      "members/com.evlaria.vector.free01.webview.DpsWebViewGestureListener",
      "members/com.evlaria.vector.free01.webview.DpsWebViewJavascriptInterface",
      "members/com.evlaria.vector.free01.library.EntitlementBannerView",
      "members/com.evlaria.vector.free01.entitlement.EntitlementService",
      "members/com.evlaria.vector.free01.entitlement.EntitlementXmlParser",
      "members/com.evlaria.vector.free01.utils.ExternalIntentHandler",
      "members/com.evlaria.vector.free01.utils.FileUtils",
      "members/com.evlaria.vector.free01.model.Folio",
      "members/com.evlaria.vector.free01.folioview.FolioActivity",
      "members/com.evlaria.vector.free01.library.operation.FolioArchive",
      "members/com.evlaria.vector.free01.utils.FolioDescriptorUtils",
      "members/com.evlaria.vector.free01.model.FolioFactory",
      "members/com.evlaria.vector.free01.jsapi.FolioDataApi",
      "members/com.evlaria.vector.free01.library.operation.FolioDownload",
      "members/com.evlaria.vector.free01.library.FolioOpenController",
      "members/com.evlaria.vector.free01.library.operation.FolioParse",
      "members/com.evlaria.vector.free01.library.preview.FolioPreviewProvider",
      "members/com.evlaria.vector.free01.library.preview.FolioPreviewProviderDependencyFactory",
      "members/com.evlaria.vector.free01.library.operation.FolioPurchase",
      "members/com.evlaria.vector.free01.library.operation.FolioUpdate",
      "members/com.evlaria.vector.free01.folioview.controller.FolioViewController",
      "members/com.evlaria.vector.free01.folioview.model.FolioViewModel",
      "members/com.evlaria.vector.free01.folioview.controller.FolioViewUtils",
      "members/com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader",
      "members/com.evlaria.vector.free01.library.operation.GetFolioInfo",
      "members/com.evlaria.vector.free01.content.overlays.FullscreenVideoActivity",
      "members/com.evlaria.vector.free01.HtmlLibraryFragment",
      "members/com.evlaria.vector.free01.library.HtmlLibraryView",
      "members/com.evlaria.vector.free01.content.HtmlAssetView",
      "members/com.evlaria.vector.free01.net.HttpUrlConnectionFactory",
      "members/com.evlaria.vector.free01.utils.HttpUtils",
      "members/com.evlaria.vector.free01.content.overlays.ImageOverlayView",
      "members/com.evlaria.vector.free01.content.overlays.ImagePanOverlayView",
      "members/com.evlaria.vector.free01.content.overlays.ImageSequenceOverlayView",
      "members/com.evlaria.vector.free01.webview.JavascriptEventToViewerGesture",
      "members/com.evlaria.vector.free01.jsapi.JsApiMediator",
      "members/com.evlaria.vector.free01.utils.JsonUtils",
      "members/com.evlaria.vector.free01.LibraryActivity",
      "members/com.evlaria.vector.free01.jsapi.LibraryApi",
      "members/com.evlaria.vector.free01.jsapi.LibraryApiMediator",
      "members/com.evlaria.vector.free01.library.model.LibraryModel",
      "members/com.evlaria.vector.free01.library.operation.LibraryUpdate",
      "members/com.evlaria.vector.free01.library.model.LibraryViewModel",
      "members/com.evlaria.vector.free01.library.operation.LoadPreview",
      "members/com.evlaria.vector.free01.logging.LoggingService",
      "members/com.evlaria.vector.free01.content.MediaPlaybackManager",
      "members/com.evlaria.vector.free01.utils.MediaUtils",
      "members/com.evlaria.vector.free01.content.MemoryManager",
      "members/com.evlaria.vector.free01.persistence.ModelObjectCache",
      "members/com.evlaria.vector.free01.content.overlays.MultiStateOverlayView",
      "members/com.evlaria.vector.free01.NativeLibraryFragment",
      "members/com.evlaria.vector.free01.folioview.controller.NavigationController",
      "members/com.evlaria.vector.free01.utils.NetworkUtils",
      "members/com.evlaria.vector.free01.utils.NotificationHelper",
      "members/com.evlaria.vector.free01.analytics.OmnitureTracker",
      "members/com.evlaria.vector.free01.library.operation.OperationFactory",
      "members/com.evlaria.vector.free01.library.operation.OperationManager",
      "members/com.evlaria.vector.free01.model.OtherFolioPart",
      "members/com.evlaria.vector.free01.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
      "members/com.evlaria.vector.free01.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
      "members/com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService",
      "members/com.evlaria.vector.free01.analytics.overlays.OverlayStartTracker",
      "members/com.evlaria.vector.free01.analytics.overlays.OverlayTracker",
      "members/com.evlaria.vector.free01.library.operation.PartDownload",
      "members/com.evlaria.vector.free01.pdf.PdfManager",
      "members/com.evlaria.vector.free01.persistence.PersistenceManager",
      "members/com.evlaria.vector.free01.library.operation.PersistenceUtils",
      "members/com.evlaria.vector.free01.library.PreviewCachingStrategyFactory",
      "members/com.evlaria.vector.free01.utils.PreferencesService",
      "members/com.evlaria.vector.free01.purchasing.PurchasingServiceFactory",
      "members/com.evlaria.vector.free01.jsapi.ReadingApi",
      "members/com.evlaria.vector.free01.jsapi.ReadingApiMediator",
      "members/com.evlaria.vector.free01.library.operation.RegisterReceipt",
      "members/com.evlaria.vector.free01.content.RendererFactory",
      "members/com.evlaria.vector.free01.utils.RenditionUtils",
      "members/com.evlaria.vector.free01.content.overlays.ScrollableFrameOverlayView",
      "members/com.evlaria.vector.free01.utils.factories.ScrollerFactory",
      "members/com.evlaria.vector.free01.folioview.view.ScrollView2D",
      "members/com.evlaria.vector.free01.placeholder.SdcardBrowserActivity",
      "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder",
      "members/com.evlaria.vector.free01.model.Section",
      "members/com.evlaria.vector.free01.library.operation.SectionDownload",
      "members/com.evlaria.vector.free01.library.operation.SectionUpdate",
      "members/com.evlaria.vector.free01.library.settings.SettingsActivity",
      "members/com.evlaria.vector.free01.jsapi.SettingsApi",
      "members/com.evlaria.vector.free01.library.settings.SettingsFragment",
      "members/com.evlaria.vector.free01.utils.SharedPreferencesFactory",
      "members/com.evlaria.vector.free01.signal.SignalFactory",
      "members/com.evlaria.vector.free01.library.operation.SignIn",
      "members/com.evlaria.vector.free01.library.operation.SignOut",
      "members/com.evlaria.vector.free01.webview.InAppBrowserFragment",
      "members/com.evlaria.vector.free01.instantviewing.InstantDownloadUtils",
      "members/com.evlaria.vector.free01.instantviewing.InstantViewingUtils",
      "members/com.evlaria.vector.free01.content.overlays.SlideshowAnimator",
      "members/com.evlaria.vector.free01.library.operation.StackDownloadManager",
      "members/com.evlaria.vector.free01.utils.factories.StreamFactory",
      "members/com.evlaria.vector.free01.model.Subscription",
      "members/com.evlaria.vector.free01.library.operation.Subscribe",
      "members/com.evlaria.vector.free01.jsapi.TransactionApi",
      "members/com.evlaria.vector.free01.utils.concurrent.ThreadUtils",
      "members/com.evlaria.vector.free01.folioview.toc.TocListAdapter",
      "members/com.evlaria.vector.free01.folioview.toc.TocListView",
      "members/com.evlaria.vector.free01.folioview.toc.TocListItemView",
      "members/com.evlaria.vector.free01.analytics.TrackerService",
      "members/com.evlaria.vector.free01.analytics.TrackerServiceUtils",
      "members/android.support.v4.util.TimeUtils",
      "members/com.evlaria.vector.free01.persistence.UpgradeHelper",
      "members/com.evlaria.vector.free01.analytics.overlays.VideoOverlayTracker",
      "members/com.evlaria.vector.free01.content.overlays.VideoOverlayView",
      "members/com.evlaria.vector.free01.folioview.model.VideoOverlayViewModel",
      "members/com.evlaria.vector.free01.folioview.controller.ViewControllerFactory",
      "members/com.adobe.dps.sdk.ViewerSdkService",
      "members/com.evlaria.vector.free01.utils.factories.ViewFactory",
      "members/com.evlaria.vector.free01.library.operation.ViewFolio",
      "members/com.evlaria.vector.free01.content.overlays.web.WebOverlayView",
      "members/com.evlaria.vector.free01.WebViewActivity",
      "members/com.evlaria.vector.free01.web.WebViewUtils",
  };

  private static final Class<?>[] STATIC_INJECTIONS = {
      com.evlaria.vector.free01.image.BitmapFactory.class,
      com.evlaria.vector.free01.folioview.controller.FolioViewUtils.class,
      com.evlaria.vector.free01.library.operation.BaseFolioDownload.class,
      com.evlaria.vector.free01.library.operation.BaseSectionDownload.class,
      com.evlaria.vector.free01.library.operation.FolioArchive.class,
      com.evlaria.vector.free01.model.Article.class,
      com.evlaria.vector.free01.model.Folio.class,
      com.evlaria.vector.free01.model.OtherFolioPart.class,
      com.evlaria.vector.free01.model.Section.class,
      com.evlaria.vector.free01.signal.collection.SignalingHashMap.class,
      com.evlaria.vector.free01.signal.collection.SignalingArrayList.class,
      com.evlaria.vector.free01.model.Subscription.class,
      com.adobe.reader.ARApp.class,
  };

  private static final Class<?>[] INCLUDES = {
  };

  public ApplicationModule$$ModuleAdapter() {
    // The flags repeat the attributes of the @Module annotation. With overrides false, these
    // bindings cannot replace others that have the same key. With complete true, the module's
    // dependencies are expected to resolve. With library true, providers that nothing consumes are
    // not reported as errors.
    super(INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  /**
   * Builds the module with the no-argument constructor, so _app in the returned instance is null.
   */
  @Override
  protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Each key is the fully qualified name of a provided type and must equal the provide key the
   * binding passes to its Binding constructor. For example, a request for android.content.Context
   * finds ProvideContextProvidesAdapter here and ends in ApplicationModule.provideContext().
   * Map.put replaces any earlier entry, so if two providers were registered for one type, only the
   * last would remain. Every binding created here shares the same module instance.
   */
  @Override
  public void getBindings(Map<String, Binding<?>> map) {
    // Application, MainApplication and Context are three keys for the one _app object, so a class
    // asking for any of them receives the same application instance.
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("com.evlaria.vector.free01.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Binding the graph under its own type lets an injected class receive the ObjectGraph itself.
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // This key's binding and the AuthenticationProvider binding at 236 are the only two that
    // override attach and getDependencies, because their provider methods take arguments.
    map.put("com.evlaria.vector.free01.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.put("com.evlaria.vector.free01.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("com.evlaria.vector.free01.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    // The AuthenticationProvider key resolves to either DistributionService or EntitlementService,
    // whichever ApplicationModule picks at first request.
    map.put("com.evlaria.vector.free01.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    map.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
  }

  /**
   * A {@code Binding<android.app.Application>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code android.app.Application}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    /**
     * The module whose provideApplication() answers every get(). It is the same instance that
     * getBindings hands to every other binding in this file.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // The arguments are the provide key, no members key, false because provideApplication has no
      // @Singleton, and the method name that error messages use to say what required this binding.
      super("android.app.Application", null, false, "com.evlaria.vector.free01.ApplicationModule.provideApplication()");
      this.module = module;
      // Marks the binding as belonging to a library module, so the graph does not report it when
      // nothing injects Application.
      setLibrary(true);
    }

    @Override
    public Application get() {
      // Returns the MainApplication given to ApplicationModule's constructor, typed as
      // Application. Nothing is cached here, but each call returns the same stored reference.
      return module.provideApplication();
    }
  }

  /**
   * A {@code Binding<com.evlaria.vector.free01.MainApplication>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code com.evlaria.vector.free01.MainApplication}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // This key string must match the one getBindings uses for MainApplication, or a lookup under
      // that name would find no binding.
      super("com.evlaria.vector.free01.MainApplication", null, false, "com.evlaria.vector.free01.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      // Hands back _app with its concrete type, so callers can use MainApplication methods such as
      // getApplicationGraph().
      return module.provideMainApplication();
    }
  }

  /**
   * A {@code Binding<android.content.Context>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code android.content.Context}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Not singleton, but the value never changes, because provideContext returns the stored
      // application.
      super("android.content.Context", null, false, "com.evlaria.vector.free01.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      // An injected Context is the application object, not an activity, so holding it does not tie
      // the holder to any activity's lifetime.
      return module.provideContext();
    }
  }

  /**
   * A {@code Binding<dagger.ObjectGraph>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code dagger.ObjectGraph}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not singleton: each get() asks the application for its graph again, so the result is
      // whatever getApplicationGraph() returns at that moment.
      super("dagger.ObjectGraph", null, false, "com.evlaria.vector.free01.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // If the application has not yet stored its graph, this returns whatever
      // getApplicationGraph() yields before that point.
      return module.provideGraph();
    }
  }

  /**
   * A {@code Binding<android.content.res.Resources>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code android.content.res.Resources}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // The singleton flag is false, so every request runs provideResources again.
      super("android.content.res.Resources", null, false, "com.evlaria.vector.free01.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      // Calls getResources() on the application on each request, with no caching in this binding
      // or in the module.
      return module.provideResources();
    }
  }

  /**
   * A {@code Binding<com.evlaria.vector.free01.persistence.ApplicationOpenHelper>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code com.evlaria.vector.free01.persistence.ApplicationOpenHelper}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Binding for the Context argument. It stays null until attach() runs, so get() works only
     * after the graph has linked this binding.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // The singleton flag is true, matching @Singleton on providesApplicationOpenHelper, so the
      // graph builds and injects the helper once and reuses it.
      super("com.evlaria.vector.free01.persistence.ApplicationOpenHelper", null, true, "com.evlaria.vector.free01.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Requests the Context binding by its type name and records ApplicationModule.class as the
      // requirer for error messages. Within this graph it resolves to
      // ProvideContextProvidesAdapter from the same module.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting Context as a dependency lets the graph link it before this binding is used and
      // include the edge in its completeness and cycle checks.
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Resolves the Context first and passes it to the module, which opens the helper through
      // OpenHelperManager and injects the helper's own fields.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@code Binding<com.evlaria.vector.free01.library.operation.DownloadManager>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code com.evlaria.vector.free01.library.operation.DownloadManager}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      // True because provideDownloadManager is @Singleton, so every injection point shares one
      // StackDownloadManager.
      super("com.evlaria.vector.free01.library.operation.DownloadManager", null, true, "com.evlaria.vector.free01.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public DownloadManager get() {
      // Takes no dependencies, so neither attach nor getDependencies is overridden. The module
      // builds the StackDownloadManager from _app.
      return module.provideDownloadManager();
    }
  }

  /**
   * A {@code Binding<com.evlaria.vector.free01.content.overlays.AnimatorSetFactory>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code com.evlaria.vector.free01.content.overlays.AnimatorSetFactory}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton, so the AnimatorSetFactory created on the first request is the one every later
      // request receives.
      super("com.evlaria.vector.free01.content.overlays.AnimatorSetFactory", null, true, "com.evlaria.vector.free01.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@code Binding<android.net.ConnectivityManager>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code android.net.ConnectivityManager}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton, so the system service is looked up once and that reference is handed to all
      // callers.
      super("android.net.ConnectivityManager", null, true, "com.evlaria.vector.free01.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      // The module gets the service through MainApplication.getAppContext(), not through its _app
      // field.
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@code Binding<com.evlaria.vector.free01.auth.AuthenticationProvider>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code com.evlaria.vector.free01.auth.AuthenticationProvider}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Binding for the SettingsService argument, filled by attach(). SettingsService has no entry
     * in getBindings, so the Linker has to find it outside this module.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.evlaria.vector.free01.auth.AuthenticationProvider", null, true, "com.evlaria.vector.free01.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Requested by the class's fully qualified name, the same key form that getBindings uses for
      // its own entries.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", ApplicationModule.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listed so the graph links SettingsService before get() runs and sees this edge when it
      // checks for cycles.
      getBindings.add(settingsService);
    }

    @Override
    public AuthenticationProvider get() {
      // The SettingsService value decides which service the module returns. Because this binding
      // is singleton, that choice is made once, on the first request.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  /**
   * A {@code Binding<com.nostra13.universalimageloader.core.ImageLoader>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code com.nostra13.universalimageloader.core.ImageLoader}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      // Singleton matters here: the module configures and initialises the process-wide ImageLoader
      // before returning it, and this flag keeps that setup from running twice through this graph.
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "com.evlaria.vector.free01.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ImageLoader get() {
      // Returns the global loader instance, not a new one.
      return module.provideImageLoader();
    }
  }

  /**
   * A {@code Binding<java.util.concurrent.ScheduledExecutorService>} which implements
   * {@link javax.inject.Provider}, allowing the binding to be used
   * to acquire instances of {@code java.util.concurrent.ScheduledExecutorService}. It can be installed
   * in an {@link dagger.ObjectGraph} by using an {@link dagger.Module @Module}
   * annotated class with an {@link dagger.Provides @Provides}-annotated method.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton, so every class that injects ScheduledExecutorService shares the one six-thread
      // pool built by provideScheduledExecutor.
      super("java.util.concurrent.ScheduledExecutorService", null, true, "com.evlaria.vector.free01.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      // Each get() through the singleton wrapper returns that same pool.
      return module.provideScheduledExecutor();
    }
  }
}
