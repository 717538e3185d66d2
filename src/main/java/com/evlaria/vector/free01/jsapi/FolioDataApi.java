/*
 * Serves the bridge's "folioDataService" path with facts about the folio currently shown by the
 * injected FolioViewModel: article counts, the current article position and metadata for an
 * article relative to the current one. Each call replies through sendUpdate with an update object
 * carrying the caller's callbackId and status 1 on success, or status 0 with an errorCode and
 * errorMessage on failure. FolioViewUtils supplies page counts and layout policy.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService
{
    @Override
    public String getName()
    {
        return "folioDataService";
    }

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils)
    {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    protected JSONObject getInitJson()
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            JSONObject update = new JSONObject();
            json.put("path", getName());

            // Without a current folio the update object is sent empty.
            Folio folio = _folioViewModel.getCurrentFolio();
            if (folio != null)
            {
                // Both counts use the whole folio's article list, so they are always equal here.
                update.put("totalArticlesInFolio", folio.getArticles().size());
                update.put("totalArticlesInSection", folio.getArticles().size());
            }

            json.put("update", update);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    @Override
    protected void call(JsApiAction action)
    {
        JSONObject data = action.data;

        // Extract required information from action and execute
        try
        {
            String method = data.getString("method");
            // Defaults to 0 when the caller gives no callbackId.
            int callbackId = data.optInt("callbackId");
            Folio currentFolio = _folioViewModel.getCurrentFolio();

            // With no current folio no reply is sent at all, not even an error, and unknown
            // methods are not logged.
            if (currentFolio != null)
            {
                if (method.equals("getTotalArticlesInSection"))
                {
                    JSONObject json = new JSONObject();

                    json.put("totalArticlesInSection", currentFolio.getArticles().size());

                    sendSuccessUpdate(json, callbackId);
                }
                else if (method.equals("getArticleMetaData"))
                {
                    // Defaults to 0, which asks for the focused article itself.
                    int relativeIndex = data.optInt("relativeIndex");

                    sendArticleMetadata(currentFolio, relativeIndex, callbackId);
                }
                else if (method.equals("getArticlePosition"))
                {
                    sendCurrentArticlePosition(currentFolio, callbackId);
                }
                else
                {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
                }
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException
    {
        JSONObject json = new JSONObject();
        // Index and page number are the focus indices of the folio's and the article's scroll
        // positions; section and folio indices are reported as the same value.
        int articleIndex = folio.getScrollPosition().getFocusIndex();
        Article article = folio.getArticles().get(articleIndex);

        json.put("currentIndexInFolio", articleIndex);
        json.put("currentIndexInSection", articleIndex);
        json.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
        json.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article, null));

        sendSuccessUpdate(json, callbackId);
    }

    /**
     * Steps relativeIndex articles from the focused one, backwards for right-bound folios.
     * Example: focus 3 and relativeIndex 1 give article 4, or 2 when right-bound. An out-of-range
     * index yields NO_VALID_DATA; an article whose manifest is not loaded yields
     * ARTICLE_NOT_DOWNLOADED.
     */
    private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException
    {
        int articleIndex = folio.getScrollPosition().getFocusIndex();
        int relativeArticleIndex = folio.isRightBinding() ?
                articleIndex - relativeIndex :
                articleIndex + relativeIndex;

        Article relativeArticle = relativeArticleIndex >= 0 && relativeArticleIndex < folio.getArticles().size() ?
                folio.getArticles().get(relativeArticleIndex) :
                null;

        if (relativeArticle != null && relativeArticle.isArticleManifestLoaded())
        {
            JSONObject json = new JSONObject();

            json.put("title", relativeArticle.getTitle());
            json.put("description", relativeArticle.getDescription());
            json.put("author", relativeArticle.getAuthor());
            json.put("kicker", relativeArticle.getKicker());
            json.put("articleTOCPreviewURL", relativeArticle.getTocThumbnail());
            // True only when the article's layout policy is HORIZONTAL.
            json.put("isHorizontalSwipeOnly",
                    _folioViewUtils.getCurrentArticleLayoutPolicy(relativeArticle, null) == LayoutType.HORIZONTAL);
            json.put("hasFreePreview", false);

            sendSuccessUpdate(json, callbackId);
        }
        else if (relativeArticle != null)
        {
            sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
        }
        else
        {
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        }
    }

    /**
     * Adds status and callbackId to the caller's object itself before wrapping it under update.
     */
    private void sendSuccessUpdate(JSONObject json, int callbackId) throws JSONException
    {
        JSONObject updateJson = new JSONObject();

        json.put("status", 1);
        json.put("callbackId", callbackId);
        updateJson.put("update", json);
        sendUpdate(updateJson);
    }

    private void sendErrorUpdate(int callbackId, FolioDataError error) throws JSONException
    {
        JSONObject updateJson = new JSONObject();
        JSONObject json = new JSONObject();

        json.put("status", 0);
        json.put("callbackId", callbackId);
        // The code is the enum ordinal (NO_VALID_DATA 0, ARTICLE_NOT_DOWNLOADED 1), so reordering
        // the constants changes what JavaScript receives; the message comes from toString.
        json.put("errorCode", error.ordinal());
        json.put("errorMessage", error.toString());
        updateJson.put("update", json);

        sendUpdate(updateJson);
    }

    /**
     * Each constant carries the readable message returned by toString.
     */
    private enum FolioDataError
    {
        NO_VALID_DATA("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;

        FolioDataError(String errorMessage)
        {
            _errorMessage = errorMessage;
        }

        @Override
        public String toString()
        {
            return _errorMessage;
        }
    }

    /**
     * Set once by the injected constructor and never reassigned.
     */
    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;
}
