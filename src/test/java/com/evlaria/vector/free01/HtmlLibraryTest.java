/*
 * Checks that LibraryActivity shows an HTML library when the app's assets hold library/index.html,
 * and that the page's JavaScript bridge answers. addHtmlLibrary must run before the activity is
 * built, because the activity is expected to choose the HTML fragment from the assets it finds at
 * setup. The test then plays the page's side of the bridge by calling out() directly, and reads
 * the reply from the WebView's last loaded URL.
 */
package com.evlaria.vector.free01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.webkit.WebView;

import com.evlaria.vector.free01.jsapi.JsApiMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** LibraryActivity with an HTML library among the app's assets (added for the test only). */
@RunWith(RobolectricTestRunner.class)
public class HtmlLibraryTest {

    @Rule
    public AppRule app = new AppRule();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Adds assets/library/index.html to the app's assets, as a package that holds only that file. */
    private void addHtmlLibrary() throws Exception {
        // The file is made in the rule's temporary folder, so it is removed after the test.
        File apk = temp.newFile("library.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/library/index.html"));
            zip.write("<html><body>Library</body></html>".getBytes("UTF-8"));
        }
        // addAssetPath is hidden API, so it is called through reflection; it adds the zip's
        // assets/ entries to the application's AssetManager.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));
    }

    @Test
    public void theHtmlLibraryIsShownAndItsBridgeAnswers() throws Exception {
        addHtmlLibrary();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();

        Fragment fragment = library.getFragmentManager().findFragmentByTag("libraryFragmentTag");
        assertTrue(String.valueOf(fragment), fragment instanceof HtmlLibraryFragment);
        final ShadowWebView page = shadowOf((WebView) fragment.getView());
        // The fragment's root view must be the WebView itself, or the cast fails.
        assertEquals("file:///android_asset/library/index.html", page.getLastLoadedUrl());

        JsApiMediator bridge = (JsApiMediator) page.getJavascriptInterface("_adobedps_native_bridge");
        // This first event names window.bridge as the page's bridge object, which is the prefix
        // the reply is awaited with below.
        bridge.out("{\"event\": {\"type\": \"BridgeInitialized\", \"bridgeLocation\": \"window.bridge\"}}");
        bridge.out("{\"event\": {\"type\": \"LibraryAPIReady\", \"version\": \"2.0\", \"id\": \"library\"}}");
        AppRule.waitUntil("the bridge's answer", 10000, () -> page.getLastLoadedUrl().startsWith("javascript:window.bridge.input("));
        // Only the end of the call is checked; the arguments before '_initialize' are not
        // examined.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().endsWith(",'_initialize')"));
    }
}
