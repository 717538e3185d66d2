/*
 * Builds the view controllers and the back-stack manager for a folio and its articles, from one
 * injected, shared instance. The article, content and folio controllers are built from the
 * caller's arguments alone. The back-stack manager and the HUD controller also receive the
 * collaborators held in the injected fields.
 */
package com.evlaria.vector.free01.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory {

    /**
     * Filled by field injection after the empty constructor runs. createBackStackManager and
     * createHudViewController therefore rely on this instance coming from the injector rather than
     * from a plain new.
     */
    @Inject
    SignalFactory _signalFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    public ViewControllerFactory() {
    }

    public ArticleViewController createArticleController(Article article, int articleIndex, Context context,
            int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
        return new ArticleViewController(article, articleIndex, context, distanceFromFocusArticle, visibleToUser,
                scale, scaleHtmlArticlesToFillDimension);
    }

    public ArticleContentViewController createArticleContentController(Article article,
            ArticleDescriptor descriptor, Context context, int distanceFromFocusArticle, boolean visibleToUser,
            float anchorScale, Dimension fillDimension) {
        return new ArticleContentViewController(article, descriptor, context, distanceFromFocusArticle, visibleToUser,
                anchorScale, fillDimension);
    }

    public FolioViewController createFolioController(Folio folio, Context context) {
        return new FolioViewController(folio, context);
    }

    public FolioBackStackManager createBackStackManager(Folio folio) {
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity activity, Folio folio) {
        HudViewController hudViewController = new HudViewController(activity, _settingsService);
        // The HUD controller is bound to the folio here, so callers get it ready to use without
        // calling initWithFolio themselves.
        hudViewController.initWithFolio(folio);
        return hudViewController;
    }

}
