/*
 * Single injected factory that builds lifecycle delegates for HTML asset views and web overlay
 * views. Both delegate constructors are package-private, so code outside this package gets
 * delegates only through these methods. Each method passes its arguments through unchanged and
 * returns a new delegate on every call.
 */
package com.evlaria.vector.free01.content.delegates;

import com.evlaria.vector.free01.content.HtmlAssetView;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.content.overlays.web.WebOverlayView;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared across the object graph, and the factory holds no state of its own.
 */
@Singleton
public class ContentLifecycleDelegateFactory {

  @Inject
  public ContentLifecycleDelegateFactory() {
    // visible for @Inject
  }

  public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
                                                                     LoadPriority.ContentType contentType,
                                                                     SignalFactory signalFactory) {
    return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
  }

  public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
                                                                       boolean shouldAutoStart,
                                                                       int autoStartDelay,
                                                                       Executor lifecycleCallbackExecutor,
                                                                       ActivityLifecycleService activityLifecycleService,
                                                                       SignalFactory signalFactory) {
    // shouldAutoStart and autoStartDelay decide whether the overlay loads as soon as it is near or
    // in view, or waits for onAutoStart. The executor and the activity lifecycle service are
    // passed on to the delegate.
    return new WebOverlayLifecycleDelegate(webOverlayView,
                                           shouldAutoStart,
                                           autoStartDelay,
                                           lifecycleCallbackExecutor,
                                           activityLifecycleService,
                                           signalFactory);
  }

}
