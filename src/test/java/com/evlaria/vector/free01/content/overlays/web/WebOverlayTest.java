package com.evlaria.vector.free01.content.overlays.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.content.overlays.SampleReader;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.view.FolioView;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.webview.DpsWebViewJavascriptInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The sample's web view overlay "web1" and the navto link on its page. Robolectric's WebView runs
 * no page, so the test does what the page's injected script does with a tapped link.
 */
@RunWith(RobolectricTestRunner.class)
public class WebOverlayTest {

    @Rule public AppRule app = new AppRule();

    @Test
    public void loadsItsPageAndANavtoLinkFromItMovesTheReader() throws Exception {
        final SampleReader reader = new SampleReader();
        WebOverlayView web = reader.view(WebOverlayView.class);
        final File page = new File(SampleReader.FOLIO, "art_raster/OverlayResources/web/index.html");
        final ShadowWebView shadow = shadowOf(web);
        SampleReader.waitFor("the page loaded", () -> Uri.fromFile(page).toString().equals(shadow.getLastLoadedUrl()));
        // The local page's scripts get no access to other origins.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        // The page loads, as a WebView tells its client; the client injects the bridge scripts.
        shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("openInNewWindow"));

        Matcher link = Pattern.compile("href=\"(navto:[^\"]+)\"").matcher(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertTrue(link.find());
        ((DpsWebViewJavascriptInterface) shadow.getJavascriptInterface("_adobedps_native_overlay")).openInNewWindow(link.group(1));
        final View pages = ((FolioView) reader.activity.findViewById(R.id.folioView)).getChildAt(0);
        SampleReader.waitFor("the PDF article shown", () -> pages.getScrollX() == pages.getWidth());
        Folio folio = AppRule.get(FolioViewModel.class).getCurrentFolio();
        assertEquals("art_pdf", folio.getArticles().get(folio.getScrollPosition().getFocusIndex()).getId());
    }
}
