/*
 * Declares the application-wide Dagger 1 module. Its annotation lists every class the graph may
 * inject and every class that receives static injection, and its @Provides methods supply the
 * application object, system services and shared singletons. Most providers read the
 * MainApplication passed to the constructor, while the ImageLoader and ConnectivityManager
 * providers use the static MainApplication.getAppContext() instead. Several providers call back
 * into the application's own graph through getApplicationGraph() to inject or look up objects, so
 * that graph must already be stored on the application before they run. Methods marked @Singleton
 * run at most once per graph, and the rest run on every request.
 */
package com.evlaria.vector.free01;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.evlaria.vector.free01.analytics.AnalyticsAppStartCloseMonitor;
import com.evlaria.vector.free01.analytics.AnalyticsFolioController;
import com.evlaria.vector.free01.analytics.AnalyticsOverlayTrackingMonitor;
import com.evlaria.vector.free01.analytics.OmnitureTracker;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.analytics.TrackerServiceUtils;
import com.evlaria.vector.free01.analytics.overlays.OverlayStartTracker;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.analytics.overlays.VideoOverlayTracker;
import com.evlaria.vector.free01.auth.AuthProgressDialogFactory;
import com.evlaria.vector.free01.auth.AuthenticationFragment;
import com.evlaria.vector.free01.auth.AuthenticationHandler;
import com.evlaria.vector.free01.auth.AuthenticationHandlerFactory;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.content.AssetView;
import com.evlaria.vector.free01.content.ContentFactory;
import com.evlaria.vector.free01.content.CrossfadeView;
import com.evlaria.vector.free01.content.HtmlAssetView;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.MemoryManager;
import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory;
import com.evlaria.vector.free01.content.overlays.AnimatorSetFactory;
import com.evlaria.vector.free01.content.overlays.BackgroundAudioService;
import com.evlaria.vector.free01.content.overlays.ButtonOverlayView;
import com.evlaria.vector.free01.content.overlays.CrossfadeOverlayView;
import com.evlaria.vector.free01.content.overlays.CustomVideoControls;
import com.evlaria.vector.free01.content.overlays.CustomVideoView;
import com.evlaria.vector.free01.content.overlays.FullscreenVideoActivity;
import com.evlaria.vector.free01.content.overlays.ImageOverlayView;
import com.evlaria.vector.free01.content.overlays.ImagePanOverlayView;
import com.evlaria.vector.free01.content.overlays.ImageSequenceOverlayView;
import com.evlaria.vector.free01.content.overlays.MultiStateOverlayView;
import com.evlaria.vector.free01.content.overlays.ScrollableFrameOverlayView;
import com.evlaria.vector.free01.content.overlays.SlideshowAnimator;
import com.evlaria.vector.free01.content.overlays.VideoOverlayView;
import com.evlaria.vector.free01.content.overlays.binding.OverlayActionTasks;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.content.overlays.web.WebOverlayView;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.entitlement.DirectEntitlementParser;
import com.evlaria.vector.free01.entitlement.DirectEntitlementService;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.entitlement.EntitlementXmlParser;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.folioview.cache.ArticleCacheUtilities;
import com.evlaria.vector.free01.folioview.controller.ArticleContentViewController;
import com.evlaria.vector.free01.folioview.controller.ArticleViewController;
import com.evlaria.vector.free01.folioview.controller.FolioViewController;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.folioview.controller.ViewControllerFactory;
import com.evlaria.vector.free01.folioview.model.ContentViewModel;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.model.VideoOverlayViewModel;
import com.evlaria.vector.free01.folioview.toc.TocListAdapter;
import com.evlaria.vector.free01.folioview.toc.TocListItemView;
import com.evlaria.vector.free01.folioview.toc.TocListView;
import com.evlaria.vector.free01.folioview.view.ArticleInfoView;
import com.evlaria.vector.free01.folioview.view.ScrollView2D;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.BitmapPool;
import com.evlaria.vector.free01.instantviewing.InstantDownloadUtils;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.jsapi.AnalyticsApi;
import com.evlaria.vector.free01.jsapi.ConfigurationApi;
import com.evlaria.vector.free01.jsapi.DeviceApi;
import com.evlaria.vector.free01.jsapi.DialogApi;
import com.evlaria.vector.free01.jsapi.FolioDataApi;
import com.evlaria.vector.free01.jsapi.JsApiMediator;
import com.evlaria.vector.free01.jsapi.LibraryApi;
import com.evlaria.vector.free01.jsapi.LibraryApiMediator;
import com.evlaria.vector.free01.jsapi.ReadingApi;
import com.evlaria.vector.free01.jsapi.ReadingApiMediator;
import com.evlaria.vector.free01.jsapi.SettingsApi;
import com.evlaria.vector.free01.jsapi.TransactionApi;
import com.evlaria.vector.free01.library.CoverGridView;
import com.evlaria.vector.free01.library.CoverView;
import com.evlaria.vector.free01.library.EntitlementBannerView;
import com.evlaria.vector.free01.library.FolioOpenController;
import com.evlaria.vector.free01.library.HtmlLibraryView;
import com.evlaria.vector.free01.library.PreviewCachingStrategyFactory;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.model.LibraryViewModel;
import com.evlaria.vector.free01.library.operation.ArticleParse;
import com.evlaria.vector.free01.library.operation.BaseFolioDownload;
import com.evlaria.vector.free01.library.operation.BaseSectionDownload;
import com.evlaria.vector.free01.library.operation.DownloadManager;
import com.evlaria.vector.free01.library.operation.FolioArchive;
import com.evlaria.vector.free01.library.operation.FolioDownload;
import com.evlaria.vector.free01.library.operation.FolioParse;
import com.evlaria.vector.free01.library.operation.FolioPurchase;
import com.evlaria.vector.free01.library.operation.FolioUpdate;
import com.evlaria.vector.free01.library.operation.GetFolioInfo;
import com.evlaria.vector.free01.library.operation.LibraryUpdate;
import com.evlaria.vector.free01.library.operation.LoadPreview;
import com.evlaria.vector.free01.library.operation.OperationFactory;
import com.evlaria.vector.free01.library.operation.OperationManager;
import com.evlaria.vector.free01.library.operation.PartDownload;
import com.evlaria.vector.free01.library.operation.PersistenceUtils;
import com.evlaria.vector.free01.library.operation.RegisterReceipt;
import com.evlaria.vector.free01.library.operation.SectionDownload;
import com.evlaria.vector.free01.library.operation.SectionUpdate;
import com.evlaria.vector.free01.library.operation.SignIn;
import com.evlaria.vector.free01.library.operation.SignOut;
import com.evlaria.vector.free01.library.operation.StackDownloadManager;
import com.evlaria.vector.free01.library.operation.Subscribe;
import com.evlaria.vector.free01.library.operation.ViewFolio;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.library.preview.FolioPreviewProviderDependencyFactory;
import com.evlaria.vector.free01.library.settings.SettingsActivity;
import com.evlaria.vector.free01.library.settings.SettingsFragment;
import com.evlaria.vector.free01.logging.LoggingService;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.OtherFolioPart;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.model.Subscription;
import com.evlaria.vector.free01.net.HttpUrlConnectionFactory;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.persistence.ApplicationOpenHelper;
import com.evlaria.vector.free01.persistence.ModelObjectCache;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.persistence.UpgradeHelper;
import com.evlaria.vector.free01.placeholder.SdcardBrowserActivity;
import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.signal.collection.SignalingArrayList;
import com.evlaria.vector.free01.signal.collection.SignalingHashMap;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.AlertUtils;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.ConnectivityBroadcastReceiver;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.FolioDescriptorUtils;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.JsonUtils;
import com.evlaria.vector.free01.utils.MediaUtils;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.NotificationHelper;
import com.evlaria.vector.free01.utils.PreferencesService;
import com.evlaria.vector.free01.utils.RenditionUtils;
import com.evlaria.vector.free01.utils.SharedPreferencesFactory;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.utils.factories.ScrollerFactory;
import com.evlaria.vector.free01.utils.factories.StreamFactory;
import com.evlaria.vector.free01.utils.factories.ViewFactory;
import com.evlaria.vector.free01.web.WebViewUtils;
import com.evlaria.vector.free01.webview.DpsAbstractWebView;
import com.evlaria.vector.free01.webview.DpsWebViewClient;
import com.evlaria.vector.free01.webview.DpsWebViewGestureListener;
import com.evlaria.vector.free01.webview.DpsWebViewJavascriptInterface;
import com.evlaria.vector.free01.webview.InAppBrowserFragment;
import com.evlaria.vector.free01.webview.JavascriptEventToViewerGesture;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * The injects list must agree with INJECTS in ApplicationModule$$ModuleAdapter, and
 * staticInjections with its STATIC_INJECTIONS, class for class; nested types such as
 * ViewerSdkService.SdkBinder count as separate entries. library = true keeps providers that
 * nothing consumes from being reported as errors.
 */
@dagger.Module(injects = {
		ActivityLifecycleService.class, AlertUtils.class,
		AnalyticsAppStartCloseMonitor.class, AnalyticsApi.class,
		AnalyticsFolioController.class, AnalyticsOverlayTrackingMonitor.class,
		ApplicationOpenHelper.class, Article.class,
		ArticleCacheUtilities.class, ArticleContentViewController.class,
		ArticleInfoView.class, ArticleParse.class, ArticleViewController.class,
		AssetView.class, AuthenticationFragment.class,
		AuthenticationHandler.class, AuthenticationHandlerFactory.class,
		AuthProgressDialogFactory.class, BackgroundAudioService.class,
		BackgroundExecutor.class, BitmapFactory.class, BitmapPool.class,
		BitmapUtils.class, ButtonOverlayView.class, SettingsService.class,
		ConnectivityBroadcastReceiver.class, ContentFactory.class,
		ContentLifecycleDelegateFactory.class, ContentViewModel.class,
		CoverGridView.class, CoverView.class, CrossfadeOverlayView.class,
		CrossfadeView.class, CustomVideoControls.class, CustomVideoView.class,
		DeviceApi.class, ConfigurationApi.class, DeviceUtils.class,
		DialogApi.class, DirectEntitlementParser.class,
		DirectEntitlementService.class, DistributionService.class,
		DpsAbstractWebView.class, DpsWebViewClient.class,
		DpsWebViewGestureListener.class, DpsWebViewJavascriptInterface.class,
		EntitlementBannerView.class, EntitlementService.class,
		EntitlementXmlParser.class, ExternalIntentHandler.class,
		FileUtils.class, Folio.class, FolioActivity.class, FolioArchive.class,
		FolioDescriptorUtils.class, FolioFactory.class, FolioDataApi.class,
		FolioDownload.class, FolioOpenController.class, FolioParse.class,
		FolioPreviewProvider.class, FolioPreviewProviderDependencyFactory.class,
		FolioPurchase.class, FolioUpdate.class, FolioViewController.class,
		FolioViewModel.class, FolioViewUtils.class, FolioXmlReader.class,
		GetFolioInfo.class, FullscreenVideoActivity.class, 
		HtmlLibraryFragment.class, HtmlLibraryView.class, HtmlAssetView.class,
		HttpUrlConnectionFactory.class, HttpUtils.class, ImageOverlayView.class,
		ImagePanOverlayView.class, ImageSequenceOverlayView.class,
		JavascriptEventToViewerGesture.class, JsApiMediator.class,
		JsonUtils.class, LibraryActivity.class, LibraryApi.class,
		LibraryApiMediator.class, LibraryModel.class, LibraryUpdate.class,
		LibraryViewModel.class, LoadPreview.class, LoggingService.class,
		MediaPlaybackManager.class, MediaUtils.class, MemoryManager.class,
		ModelObjectCache.class, MultiStateOverlayView.class,
		NativeLibraryFragment.class, NavigationController.class,
		NetworkUtils.class, NotificationHelper.class, OmnitureTracker.class,
		OperationFactory.class, OperationManager.class, OtherFolioPart.class,
		OverlayActionTasks.OpenLinkActionTask.class, OverlayActionTasks.ParallelActionTask.class,
		OverlayBindingActionService.class, OverlayStartTracker.class,
		OverlayTracker.class, PartDownload.class, PdfManager.class,
		PersistenceManager.class, PersistenceUtils.class,
		PreviewCachingStrategyFactory.class, PreferencesService.class,
		PurchasingServiceFactory.class, ReadingApi.class,
		ReadingApiMediator.class, RegisterReceipt.class,
		RendererFactory.class, RenditionUtils.class,
		ScrollableFrameOverlayView.class, ScrollerFactory.class,
		ScrollView2D.class, SdcardBrowserActivity.class, ViewerSdkService.SdkBinder.class,
		Section.class, SectionDownload.class, SectionUpdate.class,
		SettingsActivity.class, SettingsApi.class, SettingsFragment.class,
		SharedPreferencesFactory.class, SignalFactory.class, SignIn.class,
		SignOut.class, InAppBrowserFragment.class, InstantDownloadUtils.class, InstantViewingUtils.class,
		SlideshowAnimator.class, StackDownloadManager.class,
		StreamFactory.class, Subscription.class, Subscribe.class,
		TransactionApi.class, ThreadUtils.class, TocListAdapter.class,
		TocListView.class, TocListItemView.class, TrackerService.class,
		TrackerServiceUtils.class, UpgradeHelper.class,
		VideoOverlayTracker.class, VideoOverlayView.class,
		VideoOverlayViewModel.class, ViewControllerFactory.class,
		ViewerSdkService.class, ViewFactory.class, ViewFolio.class,
		WebOverlayView.class, WebViewActivity.class, WebViewUtils.class
		},
		
		staticInjections = {
				BitmapFactory.class,
				FolioViewUtils.class,
				BaseFolioDownload.class,
				BaseSectionDownload.class,
				FolioArchive.class,
				Article.class,
				Folio.class,
				OtherFolioPart.class,
				Section.class,
				SignalingHashMap.class,
				SignalingArrayList.class,
				Subscription.class ,
				ARApp.class
				},
		library = true
		)
public class ApplicationModule
{	
	// The application object handed out by provideApplication, provideMainApplication and
	// provideContext. provideGraph, provideResources, providesApplicationOpenHelper,
	// provideDownloadManager and provideAuthenticationProvider also reach the application through
	// it.
	private MainApplication _app;
	
	// The only place _app is assigned, so the providers that read _app need a module built through
	// this constructor.
	public ApplicationModule (MainApplication app) {
		_app = app;
	}
	
	// Leaves _app null. ApplicationModule$$ModuleAdapter.newModule() creates instances through
	// this constructor.
	public ApplicationModule () {}
	
	// Application, MainApplication and Context all resolve to this one _app. None of the three is
	// marked @Singleton, but each call returns the same stored reference.
	@Provides
	Application provideApplication () {
		return _app;
	}
	
	@Provides
	MainApplication provideMainApplication () {
		return _app;
	}
	
	@Provides
	Context provideContext () {
		return _app;
	}
	
	// Makes the application's graph injectable. It is read from _app on every request rather than
	// held by the module.
	@Provides
	ObjectGraph provideGraph() {
		return _app.getApplicationGraph();
	}
	
	// Calls the application's getResources() on each request, with no caching in the module.
	@Provides 
	Resources provideResources () {
		return _app.getResources();
	}
	
	
	// ORMLite creates the helper itself, so the graph cannot build it through a constructor. This
	// method registers the helper class, asks OpenHelperManager for the shared instance, and then
	// injects the helper's members through the application graph. That injection is possible
	// because ApplicationOpenHelper appears in the injects list. @Singleton makes the method run
	// once per graph.
	@Provides @Singleton
	ApplicationOpenHelper providesApplicationOpenHelper (Context appContext) {
		// Must come before getHelper, so the manager knows which helper class to create when it
		// has none yet.
		OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
		// OpenHelperManager keeps one shared helper and raises its usage count on each getHelper
		// call.
		ApplicationOpenHelper appOpenHelper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
		// Fields the graph injects stay null until this line runs, because ORMLite created the
		// object without going through the graph.
		_app.getApplicationGraph().inject(appOpenHelper);
		return appOpenHelper;
	}
	
	@Provides @Singleton
	DownloadManager provideDownloadManager () {
		// Binds the DownloadManager type to a StackDownloadManager built around the application.
		// Because of @Singleton, every class that injects DownloadManager shares this one
		// instance.
		return new StackDownloadManager(_app);
	}
	
	@Provides @Singleton
	AnimatorSetFactory provideAnimatorSetFactory () {
		return new AnimatorSetFactory();
	}
	
	@Provides @Singleton
	ConnectivityManager provideConnectivityManager () {
		// Uses the static application context instead of _app, so this provider does not read the
		// module's own field.
		Context context = MainApplication.getAppContext();
		// getSystemService returns Object, so the result is cast to the type that
		// CONNECTIVITY_SERVICE yields.
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Provides @Singleton
	AuthenticationProvider provideAuthenticationProvider (SettingsService settingsService) {
		// Picks the implementation from a flag read from SettingsService: when it is true the
		// graph's DistributionService is returned, otherwise its EntitlementService. Both are
		// fetched with get() on the application graph, so they are built and injected like any
		// other entry point. Under @Singleton the choice is fixed at the first request, and a
		// later change to the setting does not swap the provider for this graph.
		return settingsService.isAdobeContentViewer() ? _app.getApplicationGraph().get(DistributionService.class) : _app.getApplicationGraph().get(EntitlementService.class);
	}
	
	/**
	 * This method sets up ImageLoader and provides a handle to the single instance we need
	 * of it, so we don't set it up more than once. 
	 */
	@Provides @Singleton
	ImageLoader provideImageLoader () {
		// Images are cached on disc but not in memory by default. Loader threads run at
		// Thread.MIN_PRIORITY + 2, which is 1 + 2 = 3, below the normal priority of 5. Tasks are
		// taken LIFO, so the most recently requested images load first.
		Context context = MainApplication.getAppContext();
		
		//	sets up the image loading defaults
		DisplayImageOptions defaultImageOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc (true)
		.cacheInMemory(false)
		.build();
		
		//	sets up the image loading global parameters
		ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
		.threadPriority (Thread.MIN_PRIORITY + 2)		//	sets a lower thread priority
		.defaultDisplayImageOptions (defaultImageOptions)
	.discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context),
			new Md5FileNameGenerator() {
				// Makes the disc cache key the URI without its query string. For example,
				// "covers/a.jpg?v=2" and "covers/a.jpg?v=3" both become "covers/a.jpg", so they
				// share one cached file, and the parent Md5FileNameGenerator hashes that shortened
				// string.
				@Override
				public String generate(String imageUri) {
					//	the cache file name ignores the query string, if there is one
					int queryStart = imageUri.indexOf("?");
					// indexOf returns -1 when there is no '?', and then the whole URI is used. A
					// '?' at index 0 leaves the empty string to be hashed.
					return super.generate (queryStart < 0 ? imageUri : imageUri.substring(0, queryStart));
				}
			}))
		.tasksProcessingOrder(QueueProcessingType.LIFO)	//	work off the stack of loading tasks -- most recent at the front
		.build();
		// The loader is a single instance for the whole process, and init installs this
		// configuration on it. @Singleton on this method keeps this graph from initialising it a
		// second time.
		ImageLoader.getInstance().init(imageLoaderConfig);

		// Returns the global instance just configured, so code that calls
		// ImageLoader.getInstance() directly and code that receives the loader by injection share
		// the same settings and disc cache.
		return ImageLoader.getInstance();
	}


	@Provides @Singleton
	ScheduledExecutorService provideScheduledExecutor () {
		// Creates a scheduled pool with six core threads, each named through ThreadUtils' factory
		// with the "ScheduledExecutor" label. As a @Singleton, the pool is shared by every class
		// that injects ScheduledExecutorService.
		return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
	}

}
